/*
 * Shows a paged, pull-to-refresh list of users for one category, with an avatar and a follow
 * button on each row. initData sets the category and starts the first load, pull-down restarts
 * from offset 0, and pull-up asks for the next page at the current offset. recommendListener
 * replaces or appends rows in userList, which UserListAdapter reads. Avatar bitmaps go through the
 * shared iconCache and imageDownloader: a row downloads its own icon on bind unless the list is
 * scrolling, and ScrollIconLoader fills the visible rows once scrolling stops. A follow tap goes
 * through followListener, which flips the stored flag of followTarget and sends an event; onClose
 * unregisters both listeners and recycles the placeholder icon.
 */
package com.gardenix.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.Toast;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.Event;
import com.gardenix.framework.EventId;
import com.gardenix.msgs.MemoryCache;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.RecommendData;
import com.gardenix.request.bean.User;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The page builds its whole view tree in code; userList is the only data the adapter reads, so
 * each change to it here is followed by notifyDataSetChanged.
 */
public class UserClassifyListPage extends BasePage {
    private StatusTips statusTips;
    private PullToRefreshLayout refreshLayout;
    private ListView listView;
    @SuppressLint("UseSparseArrays")
    private UserListAdapter adapter;
    private TextView titleView;
    private ProgressDialog progressDialog;

    /**
     * Category sent with every recommend request; initData sets it, and it is null until then.
     */
    private String categoryId;
    /**
     * Count of rows already received, used as the start of the next request; refresh sets it back
     * to 0. For example, after two full pages of 20 it is 40.
     */
    private int offset = 0;
    /**
     * Rows asked for per request; a reply may hold fewer, and offset advances by the number
     * actually received.
     */
    private int pageSize = 20;

    /**
     * Lets only the first initData call start a load; later calls change the title and category
     * only.
     */
    private boolean initialized;
    private List<User> userList = new ArrayList<>();

    /**
     * Avatar updates from download callbacks are posted through this handler so the row views are
     * touched on the main looper.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True during touch scroll or fling; while it is set, bind skips avatar downloads so a fast
     * fling does not start one request per row it passes.
     */
    private boolean scrolling;
    /**
     * Placeholder decoded once in the constructor and shared by every row; onClose recycles it.
     */
    private Bitmap defaultIcon;
    /**
     * User whose follow request is in flight; followListener flips its flag on success. Only one
     * is kept, so a second tap before the reply replaces it.
     */
    private User followTarget;
    /**
     * Created on the first idle scroll state and reused after that.
     */
    private ScrollIconLoader iconLoader;

    /**
     * Pull-down restarts from offset 0, pull-up continues at the current offset, and the end of a
     * slide redraws the rows.
     */
    private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refresh();
        }

        @Override
        public void onLoadMore() {
            loadData();
        }

        @Override
        public void onSlidingFinish() {
            adapter.notifyDataSetChanged();
            PLog.out("notifyDataSetChanged()");
        }
    };

    /**
     * Asks for pageSize rows starting at offset and does not change offset itself;
     * recommendListener advances it. Two calls before a reply therefore request the same page.
     */
    private void loadData() {
        RequestUtils.getRecommendData(categoryId, offset, pageSize, recommendListener);
    }

    /**
     * Handles the reply to a follow request sent from a row's follow button.
     */
    private OnResponseListener<Common> followListener = new OnResponseListener<Common>() {

        // The server message is shown whenever it is non-empty. The flag flip, redraw and event
        // happen only when the message is non-empty and the result is a success. The flag becomes
        // "0" if isFollow() reports true, otherwise "1".
        public void handleResponse(Common data, String oriData, int rawCode) {
            if (data != null) {
                if (!TextUtils.isEmpty(data.message)) {
                    Toast.makeText(getContext(), data.message, 0).show();
                    if (DataResult.isSuccess(data.result)) {
                        if (followTarget != null) {
                            followTarget.is_follow = followTarget.isFollow() ? "0" : "1";
                        }
                        // Redraws so the row rebinds and shows the button style for the new flag.
                        adapter.notifyDataSetChanged();
                        // 发送个事件
                        Event.sendEvent(EventId.FOLLOW_ACTION, followTarget.user_id);
                    }
                }
            }
            // Runs for null data too, so the dialog opened in onRequestStateChange is closed on
            // every reply.
            progressDialog.dismiss();
        }

        @Override
        public void onResponse(Common data, String oriData, int rawCode) {
            handleResponse(data, oriData, rawCode);
        }

        // Cached follow results are ignored.
        public void handleCache(Common data) {

        }

        @Override
        public void onCacheCallback(Common data) {
            handleCache(data);
        }

        // Creates the dialog the first time and shows it on any reported state change, whatever
        // the state value; handleResponse dismisses it.
        @Override
        public void onRequestStateChange(RequestContoller.RequestState state) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getContext());
            }
            progressDialog.setMessage("请稍后");
            progressDialog.show();
        }
    };

    private OnResponseListener<RecommendData> recommendListener = new OnResponseListener<RecommendData>() {
        // The pull indicator is stopped first, whatever the result. Non-null data hides the status
        // view and then either ends the list or adds rows; null data counts as a failed load.
        public void handleResponse(RecommendData data, String oriData, int rawCode) {
            refreshLayout.onRefreshFinish();
            if (data != null) {
                statusTips.hide();
                // An empty page at offset 0 clears the rows; it means the end of the data if
                // rows still exist, or an empty category if none do.
                if (data.list == null || data.list.size() == 0) {
                    if (offset == 0) {
                        userList.clear();
                        adapter.notifyDataSetChanged();
                    }
                    if (userList.size() > 0) {
                        Toast.makeText(getContext(), "已全部加载", 0).show();
                    } else {
                        statusTips.showNoContent("暂无内容");
                    }
                } else {
                    // On refresh the old rows are dropped only when the new page arrives, so the
                    // list stays filled while the request runs.
                    if (offset == 0) {
                        userList.clear();
                    }
                    userList.addAll(data.list);
                    adapter.notifyDataSetChanged();
                    // Example: offset 20 and 20 new rows give 40, so the next load-more asks from
                    // 40. A refresh reply of 15 rows sets it to 15.
                    offset += data.list.size();
                }
            } else {
                // With no rows the full-page error view is shown, and its retry calls refresh.
                // With rows present only a toast appears and the existing rows stay.
                if (userList.size() == 0) {
                    statusTips.showAccessFail();
                } else if (data == null) {
                    Toast.makeText(getContext(), "加载失败", 0).show();
                }
            }
        }

        @Override
        public void onResponse(RecommendData data, String oriData, int rawCode) {
            handleResponse(data, oriData, rawCode);
        }

        // Cached recommend pages are ignored; the list is filled only from network replies.
        public void handleCache(RecommendData data) {

        }

        @Override
        public void onCacheCallback(RecommendData data) {
            handleCache(data);
        }

        // The centered spinner is shown only while the list is empty; when rows exist, the pull
        // indicator alone shows progress.
        @Override
        public void onRequestStateChange(RequestContoller.RequestState state) {
            if (state != RequestContoller.RequestState.FINISH && userList.size() == 0) {
                statusTips.showLoading();
            }
        }
    };


    /**
     * The placeholder is decoded before any row exists, because each UserItemView shows it as soon
     * as it is built.
     */
    public UserClassifyListPage(Context context) {
        super(context);
        defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.head_icon);
        initView(context);
    }

    /**
     * Builds the top bar, a pull-to-refresh layout holding the list below the bar, and a centered
     * status view laid over both.
     */
    private void initView(Context context) {
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
        params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        RelativeLayout topView = new RelativeLayout(context);
        topView.setBackgroundColor(getResources().getColor(R.color.top_bar_color));
        // The id must be set before the BELOW rule that places the refresh layout under the bar.
        topView.setId(Utils.generateViewId());
        addView(topView, params1);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.CENTER_IN_PARENT);

        titleView = new TextView(context);
        titleView.setText("遇见列表");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(R.integer.page_title_text_size));
        titleView.setTextColor(getResources().getColor(R.color.page_title_color));
        topView.addView(titleView, params2);

        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
        params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params3.addRule(RelativeLayout.CENTER_VERTICAL);
        ImageButton backBtn = new ImageButton(getContext());
        backBtn.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
        topView.addView(backBtn, params3);

        // The back button hands off to the hosting Activity's back handling, so the page's Context
        // must be an Activity or the cast throws ClassCastException.
        backBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).onBackPressed();
            }
        });


        adapter = new UserListAdapter();
        refreshLayout = new PullToRefreshLayout(context);
        RelativeLayout.LayoutParams pullRefreshLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        pullRefreshLayoutParams.addRule(RelativeLayout.BELOW, topView.getId());
        addView(refreshLayout, pullRefreshLayoutParams);

        listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setFadingEdgeLength(0);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        GradientDrawable gradientDrawable = new GradientDrawable();
        listView.setSelector(gradientDrawable);
        gradientDrawable.setColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        refreshLayout.addView(listView, listParams);
        refreshLayout.setRefreshMode(2);

        RelativeLayout.LayoutParams statusParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        statusParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        statusTips = new StatusTips(context);
        statusTips.setVisibility(GONE);
        // Retry from the error view reloads from offset 0.
        statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
            @Override
            public void onRetry() {
                refresh();
            }
        });
        statusTips.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                listView.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        addView(statusTips, statusParams);

        // When a scroll starts, pending avatar updates are cancelled; when the list comes to rest,
        // avatars for the rows now on screen are applied or downloaded.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        scrolling = true;
                        if (iconLoader != null) {
                            iconLoader.cancel();
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        scrolling = false;
                        if (iconLoader == null) {
                            iconLoader = new ScrollIconLoader();
                        }
                        iconLoader.loadVisibleIcons();
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        adapter.notifyDataSetChanged();
        refreshLayout.setOnRefreshListener(refreshListener);
    }

    /**
     * Resets offset only; the current rows stay until the reply replaces them in
     * recommendListener.
     */
    private void refresh() {
        offset = 0;
        loadData();
    }

    /**
     * Title and category change on every call, but only the first call loads. A later call with a
     * new id keeps showing the old rows until refresh or notifyData runs.
     */
    public void initData(String id, String title) {
        titleView.setText(title);
        this.categoryId = id;
        if (!initialized) {
            loadData();
        }
        initialized = true;
    }

    /**
     * Clears the rows at once, so the empty list lets onRequestStateChange show the loading
     * spinner, and then reloads from offset 0.
     */
    public void notifyData() {
        userList.clear();
        adapter.notifyDataSetChanged();
        refresh();
    }

    /**
     * Unregistering both listeners keeps replies that arrive after closing from touching this
     * page's views.
     */
    @Override
    public void onClose() {
        RequestUtils.removeOnResponseListener(followListener);
        RequestUtils.removeOnResponseListener(recommendListener);
        if (defaultIcon != null) {
            defaultIcon.recycle();
            defaultIcon = null;
        }
    }

    /**
     * Fills the avatars of the rows on screen after scrolling stops. The flag is volatile so that
     * a cancel written on one thread is seen by download callbacks and posted runnables.
     */
    private class ScrollIconLoader {
        private volatile boolean cancelled = false;

        /**
         * Downloads the icon at the given size; only a non-null bitmap with a non-null url reaches
         * onIconLoaded.
         */
        private void loadIcon(final String url, final int size) {
            imageDownloader.dnImg(url, size, new DnImg.OnDnImgListener() {
                @Override
                public void onProgress(String url, int loadedSize, int totalSize) {
                }

                @Override
                public void onFinish(String url, String imagePath, Bitmap bm) {
                    if (bm != null && url != null) {
                        onIconLoaded(url, bm);
                    }
                }
            });
        }

        /**
         * The bitmap is cached before the cancel check, so a later bind finds it even if this pass
         * was cancelled. The posted pass offers it to every visible row, and setAvatar keeps it
         * only in rows whose user_icon matches url.
         */
        private void onIconLoaded(final String url, final Bitmap bitmap) {
            iconCache.put(url, bitmap);

            if (listView.getChildCount() > 0) {
                if (cancelled) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < listView.getChildCount(); i++) {
                            if (cancelled) {
                                break;
                            }
                            View child = listView.getChildAt(i);
                            if (child instanceof UserItemView && !cancelled) {
                                UserItemView userItemView = (UserItemView) child;
                                if (!cancelled) {
                                    userItemView.setAvatar(bitmap, url);
                                }
                            }
                        }
                    }
                });
            }
        }

        /**
         * Clears the cancel flag, then walks the visible children by index, from 0 to last minus
         * first position. Example: positions 3 to 9 give children 0 to 6. A cached icon is applied
         * directly; a missing one is downloaded at 80 scaled pixels.
         */
        public void loadVisibleIcons() {
            cancelled = false;
            int startIndex = listView.getFirstVisiblePosition();
            int endIndex = listView.getLastVisiblePosition();
            for (int i = 0; i <= endIndex - startIndex; i++) {
                if (cancelled) {
                    break;
                }
                if (userList != null && userList.size() > i) {
                    View view = listView.getChildAt(i);
                    if (view instanceof UserItemView && !cancelled) {
                        UserItemView userItemView = (UserItemView) view;
                        User user = userItemView.getUser();
                        String url = user.user_icon;
                        if (url != null) {
                            Bitmap bitmap = iconCache.get(url);
                            if (bitmap == null) {
                                loadIcon(url, Utils.getRealPixel2(80));
                            } else {
                                if (!cancelled) {
                                    userItemView.setAvatar(bitmap, url);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Only view updates stop; downloads already started still finish and fill the cache.
         */
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Keyed by icon url and shared by ScrollIconLoader and every row, so one download serves all
     * rows with the same url.
     */
    private MemoryCache iconCache = new MemoryCache();
    /**
     * A single downloader serves both the rows' own loads and ScrollIconLoader.
     */
    private DnImg imageDownloader = new DnImg();

    /**
     * Row count comes straight from userList; rows are built and filled in getView.
     */
    private class UserListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return userList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView when given. bind resets every field, and the avatar too, so a
         * recycled row shows nothing from its previous user.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if (convertView == null) {
                view = new UserItemView(getContext());
            } else {
                view = convertView;
            }
            if (view instanceof UserItemView) {
                UserItemView userItemView = (UserItemView) view;
                userItemView.bind(userList.get(position));
            }
            return view;
        }
    }

    /**
     * One list row. Tapping the row opens that user's center page, and tapping the follow button
     * sends a follow request.
     */
    private class UserItemView extends RelativeLayout implements OnClickListener {
        private RoundedImageView avatarView;
        private TextView nameView;
        private TextView introView;
        private TextView followerView;
        private TextView fansView;
        private IconButton followButton;
        /**
         * Set by bind and read by getUser, setAvatar, the download callback and onClick; it is
         * null before the first bind.
         */
        private User user;

        /**
         * The three button backgrounds are built once per row and reused by bind for the followed
         * and not-followed states.
         */
        private GradientDrawable normalBackground;
        private GradientDrawable pressedBackground;
        private GradientDrawable followedBackground;

        public UserItemView(Context context) {
            super(context);
            initView(context);
        }

        /**
         * Content area of fixed height: avatar on the left, follow button on the right, and the
         * name, intro and counts block between them.
         */
        private void initView(Context context) {
            setOnClickListener(this);

            LayoutParams contentParams;

            contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(86));
            contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(170));
            RelativeLayout contentView = new RelativeLayout(context);
            contentView.setBackgroundColor(Color.WHITE);
            addView(contentView, contentParams);

            LayoutParams avatarParams = new LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(100));
            avatarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            avatarParams.addRule(RelativeLayout.CENTER_VERTICAL);
            avatarParams.leftMargin = Utils.getRealPixel2(24);
            avatarView = new RoundedImageView(context);
            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatarView.setId(Utils.generateViewId());
            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The placeholder stays until bind finds a cached icon or a download completes.
            avatarView.setImageBitmap(defaultIcon);
            avatarView.setOval(true);
            contentView.addView(avatarView, avatarParams);

            // follow button
            normalBackground = new GradientDrawable();
            normalBackground.setColor(0xfffebb27);
            normalBackground.setCornerRadius(Utils.getRealPixel2(22));
            pressedBackground = new GradientDrawable();
            pressedBackground.setColor(getResources().getColor(R.color.item_cilck2));
            pressedBackground.setCornerRadius(Utils.getRealPixel2(22));
            followedBackground = new GradientDrawable();
            followedBackground.setColor(0xffeeeeee);
            followedBackground.setCornerRadius(Utils.getRealPixel2(22));

            LayoutParams followButtonParams = new LayoutParams(Utils.getRealPixel2(114), Utils.getRealPixel2(44));
            followButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            followButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
            followButtonParams.rightMargin = Utils.getRealPixel2(24);
            followButton = new IconButton(context);
            followButton.setId(Utils.generateViewId());
            followButton.setOrientation(LinearLayout.HORIZONTAL);
            followButton.setOnClickListener(this);
            followButton.setText("关注");
            followButton.setTextMarginLeft(Utils.getRealPixel2(3));
            followButton.setGravity(Gravity.CENTER);
            followButton.setBackgroundDrawable(Utils.newSelector(normalBackground, pressedBackground));
            followButton.setTextColor(Color.WHITE);
            followButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            followButton.setButtonImage(R.drawable.home_page_fans_icon, R.drawable.home_page_fans_icon);
            contentView.addView(followButton, followButtonParams);

            // info
            LayoutParams infoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            infoParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // RIGHT_OF and LEFT_OF need the avatar and button ids set earlier in this method;
            // without them the info block would not sit between them.
            infoParams.addRule(RelativeLayout.RIGHT_OF, avatarView.getId());
            infoParams.addRule(RelativeLayout.LEFT_OF, followButton.getId());
            infoParams.leftMargin = Utils.getRealPixel2(21);
            infoParams.rightMargin = Utils.getRealPixel2(40);
            RelativeLayout infoView = new RelativeLayout(context);
            contentView.addView(infoView, infoParams);

            LayoutParams nameParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            nameView = new TextView(context);
            nameView.setSingleLine();
            nameView.setId(Utils.generateViewId());
            nameView.setTextColor(0xff333333);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            infoView.addView(nameView, nameParams);

            LayoutParams introParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            introParams.addRule(RelativeLayout.BELOW, nameView.getId());
            introParams.topMargin = Utils.getRealPixel2(8);
            introView = new TextView(context);
            introView.setSingleLine();
            introView.setId(Utils.generateViewId());
            introView.setTextColor(0xff333333);
            introView.setEllipsize(TextUtils.TruncateAt.END);
            introView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            infoView.addView(introView, introParams);

            LayoutParams fansInfoContainerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            fansInfoContainerParams.addRule(RelativeLayout.BELOW, introView.getId());
            fansInfoContainerParams.topMargin = Utils.getRealPixel2(8);
            LinearLayout fansInfoContainerView = new LinearLayout(context);
            infoView.addView(fansInfoContainerView, fansInfoContainerParams);

            LinearLayout.LayoutParams followerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            followerView = new TextView(context);
            followerView.setSingleLine();
            followerView.setTextColor(0xff999999);
            followerView.setEllipsize(TextUtils.TruncateAt.END);
            followerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            fansInfoContainerView.addView(followerView, followerParams);

            // The divider width is 2 raw pixels, while its height and margins are scaled with
            // getRealPixel2.
            LinearLayout.LayoutParams devideParams = new LinearLayout.LayoutParams(2, Utils.getRealPixel2(20));
            devideParams.leftMargin = Utils.getRealPixel2(5);
            devideParams.topMargin = Utils.getRealPixel2(8);
            View devideLine = new View(context);
            devideLine.setBackgroundColor(0xff999999);
            fansInfoContainerView.addView(devideLine, devideParams);

            LinearLayout.LayoutParams fansParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            fansParams.leftMargin = Utils.getRealPixel2(5);
            fansView = new TextView(context);
            fansView.setSingleLine();
            fansView.setTextColor(0xff999999);
            fansView.setEllipsize(TextUtils.TruncateAt.END);
            fansView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            fansInfoContainerView.addView(fansView, fansParams);

            LayoutParams bottomLineParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
            bottomLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            View bottomLineView = new View(context);
            bottomLineView.setBackgroundColor(0xffdddddd);
            contentView.addView(bottomLineView, bottomLineParams);
        }

        /**
         * The row may have been rebound to another user by the time the download ends, so the
         * bitmap is shown only if user_icon still equals url. Example: a row bound to A is reused
         * for B, so A's icon is cached but not shown.
         */
        private void loadIcon(final String url, final int size) {
            imageDownloader.dnImg(url, size, new DnImg.OnDnImgListener() {
                @Override
                public void onProgress(String url, int loadedSize, int totalSize) {
                }

                @Override
                public void onFinish(String url, String imagePath, Bitmap bm) {
                    if (bm != null && url != null) {
                        iconCache.put(url, bm);
                        if (user.user_icon != null && user.user_icon.equals(url)) {
                            avatarView.setImageBitmap(bm);
                        }
                    }
                }
            });
        }

        /**
         * Returns null until bind has run.
         */
        public User getUser() {
            return user;
        }

        /**
         * Ignores bitmaps for other urls, which is what lets onIconLoaded offer one bitmap to
         * every visible row.
         */
        public void setAvatar(Bitmap bitmap, String url) {
            if (user != null) {
                if (user.user_icon != null && user.user_icon.equals(url)) {
                    avatarView.setImageBitmap(bitmap);
                }
            }
        }

        /**
         * Texts are set directly, and the intro line is hidden when empty. The button style
         * follows isFollow(). The avatar comes from the cache, or else the placeholder is shown
         * and a 100-scaled-pixel download starts unless the list is scrolling. In that case
         * ScrollIconLoader handles it when the list comes to rest.
         */
        public void bind(User user) {
            this.user = user;
            nameView.setText(user.nickname);
            introView.setText(user.introduce);
            followerView.setText(user.follow);
            fansView.setText(user.fans);
            introView.setVisibility(TextUtils.isEmpty(user.introduce) ? GONE : VISIBLE);
            if (user.isFollow()) {
                followButton.setText("已关注");
                followButton.setTextColor(0xff999999);
                followButton.setBackgroundDrawable(Utils.newSelector(followedBackground, followedBackground));
                // The followed state shows no icon on the button.
                followButton.setButtonImage(null, null);
            } else {
                followButton.setText("关注");
                followButton.setBackgroundDrawable(Utils.newSelector(normalBackground, pressedBackground));
                followButton.setTextColor(0xffffffff);
                // Restores the icon, since a recycled row may have had it removed by the followed
                // branch.
                followButton.setButtonImage(R.drawable.home_page_fans_icon, R.drawable.home_page_fans_icon);
            }
            Bitmap bitmap = iconCache.get(user.user_icon);
            if (bitmap != null) {
                avatarView.setImageBitmap(bitmap);
            } else {
                avatarView.setImageBitmap(defaultIcon);
                if (!scrolling) { // 滚动的时候不加载
                    if (!scrolling) {
                        loadIcon(user.user_icon, Utils.getRealPixel2(100));
                    }
                }
            }
        }


        /**
         * A follow is sent only when logged in and not already following, so this button never
         * unfollows. Logged-out taps open the login page, and taps elsewhere on the row open the
         * user's center page, with exceptions printed.
         */
        @Override
        public void onClick(View v) {
            if (v == followButton) {
                if (Configure.isLogin()) {
                    if (!user.isFollow()) {
                        // Recorded before the request so followListener knows which user's flag to
                        // flip.
                        followTarget = user;
                        RequestUtils.followOperate(user.user_id, true, followListener);
                    }
                } else {
                    // openLoginPage
                    Main.getInstance().openLoginPage();
                }
            } else {
                UserCenterPage userCenterPage = new UserCenterPage(getContext());
                if (userCenterPage != null) {
                    try {
                        userCenterPage.setUserInfo(user.user_id);
                        Main.getInstance().popupPage(userCenterPage, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
