/*
 * Shows a paged, pull-to-refresh feed of trade items. Each item is drawn by a reusable row view
 * with user info, a media block chosen by resource type, a price and up to three comment lines.
 * Pages come from RequestUtils.getHomeResourceList through listListener, which fills the shared
 * items list and advances offset; refreshList resets offset to 0 so the next reply replaces the
 * rows, while load more appends. Images come from the supplied MemoryCache first, and misses are
 * downloaded only while the list is idle, with ScrollImageLoader filling visible rows once
 * scrolling stops. The host calls initData to load once, onStart to reload an empty list, and
 * onClose to detach listeners and free the placeholder bitmaps.
 */
package com.gardenix.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.common.share.SharePage;
import com.gardenix.ctrls.HighlightTextView;
import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.ListView;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.Toast;
import com.gardenix.framework.Event;
import com.gardenix.framework.EventId;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.msgs.MemoryCache;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.HomeListData;
import com.gardenix.request.bean.User;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Root view that stacks the pull-to-refresh list and, centered above it, the status tip used for
 * the loading, empty and failure states.
 */
public class HotListLayout extends RelativeLayout{
    /**
     * The one list of rows read by the adapter, the event handler, the follow reply and the image
     * loader; it is cleared when a page arrives at offset 0 and appended to otherwise.
     */
    private List<HomeListData.TradeItem> items = new ArrayList<HomeListData.TradeItem>();
    private TradeAdapter adapter;
    private ListView listView;
    private PullToRefreshLayout refreshLayout;
    private StatusTips statusTips;
    /**
     * Position of the next row to request. It grows by the size of each non-empty page, is reset
     * to 0 by refreshList, and on a failed reply is set back to the number of rows already shown.
     */
    private int offset = 0;
    /**
     * Number of rows asked for in each request.
     */
    private int pageSize = 20;
    /**
     * The pull-to-refresh layout's own bottom padding, read once in initViews so the scroll
     * listener can add footer space to it and later restore it exactly.
     */
    private int bottomPadding = 0;
    /**
     * Set after the first initData call so later calls do not request again; onStart also checks
     * it so nothing loads before the host has called initData.
     */
    private boolean initialized;
    private MemoryCache memoryCache;
    private DnImg imageDownloader;
    private ScrollImageLoader scrollLoader;
    /**
     * True while the user drags or flings. bind then shows placeholders without starting
     * downloads, leaving the images to ScrollImageLoader once the list settles.
     */
    private boolean scrolling;
    /**
     * Lets image-download callbacks post their view updates onto the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog progressDialog;
    /**
     * Row whose follow request is in flight; followListener uses its user id to update every row
     * of that user when the reply arrives. A second tap before the reply replaces it.
     */
    private HomeListData.TradeItem pendingFollowItem;
    /**
     * Placeholder avatar shared by every row view; onClose recycles it and sets it to null, so
     * rows must not be bound after close.
     */
    private Bitmap headIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.head_icon);
    /**
     * Placeholder for the media picture, shared by every row view and likewise recycled in
     * onClose.
     */
    private Bitmap defaultImageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_image_bg);
    /**
     * The cache and downloader are supplied by the host, so the bitmaps this layout caches live in
     * a cache it does not own.
     */
    public HotListLayout(Context context, MemoryCache memoryCache, DnImg imageDownloader) {
        super(context);
        this.memoryCache = memoryCache;
        this.imageDownloader = imageDownloader;
        initViews(context);
    }

    /**
     * Requests pageSize rows starting at the current offset; with offset 40 and pageSize 20 it
     * asks for 20 rows from position 40, and listListener appends them.
     */
    private void loadList() {
        RequestUtils.getHomeResourceList(offset, pageSize, listListener);
    }

    /**
     * Builds the view tree once: the list inside the pull-to-refresh layout, the status tip over
     * it, then the scroll, refresh and global event listeners.
     */
    private void initViews(Context context) {
        RelativeLayout.LayoutParams lp;

        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        adapter = new TradeAdapter();

        refreshLayout = new PullToRefreshLayout(context);
        addView(refreshLayout, lp);
        // Read right after the layout is added and before any scroll, so it holds the base padding
        // and not the extra footer space the scroll listener adds later.
        bottomPadding = refreshLayout.getPaddingBottom();

        listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setFadingEdgeLength(0);
        listView.setDividerHeight(0);
        // A transparent cache hint and an empty transparent selector keep the list from tinting
        // rows when they are pressed or scrolled over their own backgrounds.
        listView.setCacheColorHint(0x00000000);
        listView.setScrollBarColor(0xaafebf27);
        listView.setVerticalScrollBarEnabled(false);

        GradientDrawable gd = new GradientDrawable();
        listView.setSelector(gd);
        gd.setColor(0x00000000);

        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        refreshLayout.addView(listView, lp);
        refreshLayout.setRefreshMode(2);

        lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Added to the root after refreshLayout, so it draws above the list and stays centered
        // while hidden or shown.
        statusTips = new StatusTips(context);
        statusTips.setVisibility(View.GONE);
        statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
            @Override
            public void onRetry() {
                refreshList();
            }
        });
        statusTips.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int arg0) {
                if (arg0 == View.SYSTEM_UI_FLAG_VISIBLE) {
                    listView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                }
            }
        });
        addView(statusTips, lp);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
                // arg1 is the first visible position, arg2 the visible count and arg3 the total
                // count. When the last row is on screen, as with first 15, visible 5 and total 20,
                // 99 scaled pixels are added below the list. An empty list (0, 0, 0) also matches.
                if (arg3 == arg2 + arg1) {
                    refreshLayout.setPadding(0, 0, 0, Utils.getRealPixel2(99) + bottomPadding);
                } else {
                    refreshLayout.setPadding(0, 0, 0, bottomPadding);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
                // A drag or fling pauses image work so rows are not updated while moving. Settling
                // to idle creates the loader on first use and fills the rows now on screen; before
                // the first idle state there is no loader to pause.
                switch (arg1) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        scrolling = false;
                        if (scrollLoader == null) {
                            scrollLoader = new ScrollImageLoader();
                        }

                        scrollLoader.loadVisibleImages();
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        scrolling = true;
                        if (scrollLoader != null) {
                            scrollLoader.pause();
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        adapter.notifyDataSetChanged();

        refreshLayout.setOnRefreshListener(refreshListener);
        // Registered for the layout's whole life; onClose removes it again.
        Event.addListener(eventListener);

    }

    /**
     * Setting offset to 0 is what makes listListener clear the old rows, so the list is replaced
     * only when the new first page arrives, not at call time.
     */
    private void refreshList() {
        offset = 0;
        RequestUtils.getHomeResourceList(offset, pageSize, listListener);
    }

    /**
     * Loads only on the first call. Later calls do nothing even if the list is still empty;
     * onStart covers that case.
     */
    public void initData() {
        if (!initialized) {
            loadList();
        }
        initialized = true;
    }

    /**
     * Empties the visible list at once and then requests the first page. Because the list is now
     * empty, listListener shows the loading tip during the request.
     */
    public void notifyData() {
        items.clear();
        adapter.notifyDataSetChanged();
        refreshList();
    }

    /**
     * Detaches both response listeners and the event listener so no reply or event reaches this
     * layout after close. It then recycles the two shared placeholders, which row views may still
     * display.
     */
    public void onClose() {
        RequestUtils.removeOnResponseListener(listListener);
        RequestUtils.removeOnResponseListener(followListener);
        Event.removeListener(eventListener);


        if (headIconBitmap != null) {
            headIconBitmap.recycle();
            headIconBitmap = null;
        }


        if (defaultImageBitmap != null) {
            defaultImageBitmap.recycle();
            defaultImageBitmap = null;
        }
    }

    /**
     * Reloads when init has happened but no rows are shown, for example after a failed first load.
     * In that case offset is already 0, because a failure resets it to the row count.
     */
    public void onStart() {
        if (items != null && items.size() == 0 && initialized) {
            loadList();
        }
    }

    /**
     * Keeps the follow flag consistent for every row of the user whose id arrives as the first
     * event parameter, since one user can own several rows. Events without a String first
     * parameter are ignored.
     */
    private Event.OnEventListener eventListener = new Event.OnEventListener() {
        @Override
        public void onEvent(EventId event, Object[] params) {

            if (items != null && params != null && params.length > 0 && params[0] instanceof String) {
                if (EventId.FOLLOW_ACTION == event) {
                    String uid = (String)params[0];
                    for (HomeListData.TradeItem item : items) {
                        if (item.user != null && !TextUtils.isEmpty(item.user.user_id) && item.user.user_id.equals(uid)) {
                            item.user.is_follow = "1";
                        }
                    }
                    adapter.notifyDataSetChanged();

                } else if (EventId.UNFOLLOW_ACTION == event) {
                    String uid = (String)params[0];
                    for (HomeListData.TradeItem item : items) {
                        if (item.user != null && !TextUtils.isEmpty(item.user.user_id) && item.user.user_id.equals(uid)) {
                            item.user.is_follow = "0";
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * A pull-down refresh restarts from offset 0, and a pull-up load more continues from the
     * current offset. The adapter is also refreshed whenever a slide finishes.
     */
    private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
        @Override
        public void onSlidingFinish() {
            adapter.notifyDataSetChanged();
            PLog.out("notifyDataSetChanged()");
        }

        @Override
        public void onRefresh() {
            refreshList();
        }

        @Override
        public void onLoadMore() {
            loadList();
        }
    };
    /**
     * Handles the reply to a follow request started from a row. The progress dialog is created on
     * the first state change and reused for later requests.
     */
    private OnResponseListener<Common> followListener = new OnResponseListener<Common>() {
        @Override
        public void onRequestStateChange(RequestContoller.RequestState state) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getContext());
            }

            progressDialog.setMessage("请稍后");
            progressDialog.show();
        }

        @Override
        public void onResponse(Common data, String msg, int statusCode) {
            applyResult(data, msg, statusCode);
        }

        @Override
        public void onCacheCallback(Common data) {
            applyCache(data);
        }

        public void applyCache(Common data) {

        }

        // Acts only on a reply that carries a non-empty message. On success every row of the
        // pending user flips its follow flag, and FOLLOW_ACTION is sent with the user id for other
        // listeners of that event. The dialog is dismissed in every case, which relies on
        // onRequestStateChange having created it.
        public void applyResult(Common data, String msg, int statusCode) {
            if (data != null && !TextUtils.isEmpty(data.message)) {
                Toast.makeText(getContext(), data.message, 0).show();
                if (DataResult.isSuccess(data.result)) {
                    if (pendingFollowItem != null && !TextUtils.isEmpty(pendingFollowItem.user.user_id)) {
                        for (HomeListData.TradeItem item : items) {
                            if (item.user != null && pendingFollowItem.user.user_id.equals(item.user.user_id)) {
                                // The flag is flipped from each row's current state. Since onClick
                                // sends only follow requests, rows that were not yet followed
                                // become "1" here.
                                item.user.is_follow = item.isFollow() ? "0" : "1";
                            }
                        }
                        Event.sendEvent(EventId.FOLLOW_ACTION, pendingFollowItem.user.user_id);
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            progressDialog.dismiss();
        }
    };
    /**
     * Handles list pages. The cache callback may fill an empty list early, and the network reply
     * then replaces or extends those rows.
     */
    private OnResponseListener<HomeListData> listListener = new OnResponseListener<HomeListData>() {
        @Override
        public void onRequestStateChange(RequestContoller.RequestState state) {
            // The loading tip appears only while no rows are shown, so a pull-to-refresh over
            // existing rows leaves them visible.
            if (state != RequestContoller.RequestState.FINISH && items.size() == 0) {
                statusTips.showLoading();
            }
        }

        @Override
        public void onResponse(HomeListData data, String msg, int statusCode) {
            applyResult(data, msg, statusCode);
        }

        @Override
        public void onCacheCallback(HomeListData data) {
            applyCache(data);
        }

        // Cached data is used only when nothing is shown yet, so it never mixes with loaded rows.
        // offset is not advanced here, so the reply to the first-page request still arrives at
        // offset 0 and clears the cached rows before adding its own.
        public void applyCache(HomeListData data) {
            if (data != null && data.list != null && items.size() == 0) {
                statusTips.hide();
                items.addAll(data.list);
                adapter.notifyDataSetChanged();
            }

        }

        // The pull-to-refresh animation is always ended first. A non-empty page replaces the rows
        // when offset is 0 and appends otherwise, then advances offset by its size, so after two
        // pages of 20 offset is 40. An empty page shows a toast when rows exist and the empty tip
        // when none do.
        public void applyResult(HomeListData data, String msg, int statusCode) {
            refreshLayout.onRefreshFinish();
            if (data != null) {
                statusTips.hide();
                if (data.list != null && data.list.size() != 0) {
                    if (offset == 0) {
                        items.clear();
                    }

                    items.addAll(data.list);
                    adapter.notifyDataSetChanged();
                    offset += data.list.size();

                } else {
                    if (items.size() > 0) {
                        Toast.makeText(getContext(), "已全部加载", 0).show();
                    } else {
                        statusTips.showNoContent("暂热门内容");
                    }
                }
            } else {
                // Null data means the request failed. With no rows, the retryable error tip is
                // shown. With rows, a toast keeps them visible, and loading more goes on after them.
                offset = items.size();
                if (items.size() == 0) {
                    statusTips.showAccessFail();
                } else if(data == null) {
                    Toast.makeText(getContext(), "加载失败", 0).show();
                }
            }
        }
    };

    /**
     * Adapter over items; rows read their data by position from items directly rather than through
     * getItem.
     */
    private class TradeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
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
         * Reuses convertView when one is given and creates a TradeItemView otherwise, then binds
         * the item at this position and sets the row padding.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = new TradeItemView(getContext());
            }

            if (itemView instanceof TradeItemView) {
                HomeListData.TradeItem item = items.get(position);
                ((TradeItemView)itemView).bind(item);
            }

            // Padding is set on every call because a reused view may have been the last row
            // before. With 10 items, position 9 gets 20 scaled pixels at the bottom and the others
            // get 0.
            if (position == items.size() - 1) {
                itemView.setPadding(0, Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20));
            } else {
                itemView.setPadding(0, Utils.getRealPixel2(20), 0, Utils.getRealPixel2(0));
            }
            return itemView;
        }

    }

    /**
     * One feed row. Taps on the row itself, the user row, the follow, share and comment buttons
     * and the play icon all go to onClick, and bind swaps in the data of whichever item the view
     * is reused for.
     */
    private class TradeItemView extends RelativeLayout implements View.OnClickListener {
        /**
         * The item last bound. Download callbacks and ScrollImageLoader compare URLs against it
         * because the view may be rebound while a download runs.
         */
        private HomeListData.TradeItem item;
        private RoundedImageView avatarView;
        private TextView nicknameView;
        private TextView dateView;
        private TextView titleView;
        private ImageView pictureView;
        private IconButton imageCountButton;
        private TextView durationView;
        private TextView priceView;
        private TextView coinView;
        private ImageView videoPlayIcon;
        private IconButton followButton;
        private IconButton commentButton;
        private IconButton shareButton;
        private LinearLayout commentsLayout;
        private RelativeLayout userRow;
        /**
         * Screen width, used as the height of the picture area so it is square across a full-width
         * row.
         */
        private int mediaHeight = Utils.getScreenW();
        private RelativeLayout mediaContainer;
        private RelativeLayout imageContainer;
        private RelativeLayout voiceContainer;
        private RelativeLayout fileContainer;
        private ImageView fileIcon;
        private TextView fileExtView;
        private TextView fileSizeView;
        public TradeItemView(Context context) {
            super(context);
            setOnClickListener(this);
            initViews(context);
        }

        /**
         * Picks an icon from the lowercased file name, trying video, audio, doc, zip and picture
         * in that order. An empty url or an unmatched name keeps the generic icon.
         */
        private int getFileIcon(String url) {
            int resid = R.drawable.framework_file_icon_other150;
            if (!TextUtils.isEmpty(url)) {
                File file = new File(url);
                String fileName = file.getName().toLowerCase(Locale.getDefault());
                if (Utils.isVideo(fileName)) {
                    resid = R.drawable.framework_file_icon_video150;
                } else if (Utils.isAudio(fileName)) {
                    resid = R.drawable.framework_file_icon_audio150;
                } else if (Utils.isDoc(fileName)) {
                    resid = R.drawable.framework_file_icon_doc150;
                } else if (Utils.isZip(fileName)) {
                    resid = R.drawable.framework_file_icon_zip150;
                } else if (Utils.isPicture(fileName)) {
                    resid = R.drawable.framework_file_icon_picture150;
                }
            }
            return resid;
        }
        /**
         * Takes milliseconds and truncates them to whole seconds. 3725000 gives 1 h 2 min 5 s,
         * shown as "01:02:05"; 125000 gives "02:05" because the hour field is dropped when it is
         * zero.
         */
        private String formatDuration(int duration) {
            duration/=1000;
            int sec = duration%60;
            int min = duration/60%60;
            int hour = duration/3600;
            if(hour>0){
                return String.format(Locale.US, "%02d:%02d:%02d", hour,min, sec).toString();
            } else {
                return String.format(Locale.US, "%02d:%02d", min, sec).toString();
            }
        }
        /**
         * Builds the fixed row layout once per view, including the blocks for every resource type.
         * bind later changes only text, visibility and images.
         */
        private void initViews(Context context) {
            setPadding(0, Utils.getRealPixel2(20), 0, Utils.getRealPixel2(0));

            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setBackgroundColor(0xFFFFFFFF);
            addView(container, lp);


            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            userRow = new RelativeLayout(context);
            userRow.setPadding(Utils.getRealPixel2(24), Utils.getRealPixel2(24), Utils.getRealPixel2(24), Utils.getRealPixel2(15));
            userRow.setOnClickListener(this);
            container.addView(userRow, lp2);
            {
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(68), Utils.getRealPixel2(68));
                rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                avatarView = new RoundedImageView(context);
                avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Generated ids let the name, date and follow button be placed relative to the
                // avatar and to each other.
                avatarView.setId(Utils.generateViewId());
                avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                avatarView.setImageBitmap(headIconBitmap);
                avatarView.setOval(true);
                userRow.addView(avatarView, rlp);

                rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT
                        , LayoutParams.WRAP_CONTENT);
                rlp.leftMargin = Utils.getRealPixel2(17);
                rlp.addRule(RelativeLayout.RIGHT_OF, avatarView.getId());
                nicknameView = new TextView(context);
                nicknameView.setSingleLine();
                nicknameView.setId(Utils.generateViewId());
                nicknameView.setTextColor(0xFF333333);
                nicknameView.setMaxWidth(Utils.getScreenW() / 2);
                nicknameView.setEllipsize(TextUtils.TruncateAt.END);
                nicknameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                userRow.addView(nicknameView, rlp);

                rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT
                        , LayoutParams.WRAP_CONTENT);
                rlp.topMargin = Utils.getRealPixel2(8);
                rlp.leftMargin = Utils.getRealPixel2(17);
                rlp.addRule(RelativeLayout.RIGHT_OF, avatarView.getId());
                rlp.addRule(RelativeLayout.BELOW, nicknameView.getId());
                dateView = new TextView(context);
                dateView.setSingleLine();
                dateView.setTextColor(0xFF999999);
                dateView.setMaxWidth(Utils.getScreenW() / 2);
                dateView.setEllipsize(TextUtils.TruncateAt.END);
                dateView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                userRow.addView(dateView, rlp);

                // Follow button background: yellow normally and a color resource when pressed,
                // both with the same rounded corners.
                GradientDrawable normal = new GradientDrawable();
                normal.setColor(0xFFfebb27);
                normal.setCornerRadius(Utils.getRealPixel2(22));
                GradientDrawable press = new GradientDrawable();
                press.setColor(getResources().getColor(R.color.item_cilck2));
                press.setCornerRadius(Utils.getRealPixel2(22));
                rlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(114), Utils.getRealPixel2(44));

                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                followButton = new IconButton(context);
                followButton.setOrientation(LinearLayout.HORIZONTAL);
                followButton.setOnClickListener(this);
                followButton.setText("关注");
                followButton.setTextMarginLeft(Utils.getRealPixel2(3));
                followButton.setGravity(Gravity.CENTER);
                followButton.setBackgroundDrawable(Utils.newSelector(normal, press));
                followButton.setTextColor(0xffffffff);
                followButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                followButton.setButtonImage(R.drawable.home_page_fans_icon, R.drawable.home_page_fans_icon);
                userRow.addView(followButton, rlp);
            }

            {
                lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT
                        , LayoutParams.WRAP_CONTENT);
                lp2.leftMargin = Utils.getRealPixel2(17);
                lp2.rightMargin = Utils.getRealPixel2(17);
                titleView = new TextView(context);
                titleView.setTextColor(0xFF666666);
                titleView.setMaxLines(3);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

                container.addView(titleView, lp2);
            }

            lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT
                    , LayoutParams.WRAP_CONTENT);
            lp2.topMargin = Utils.getRealPixel2(20);
            // Holds three alternative media blocks: picture/video, voice and file. bind makes at
            // most one of them visible, chosen by resource_type.
            mediaContainer = new RelativeLayout(context);
            container.addView(mediaContainer, lp2);

            //图片视频类型
            {
                // Picture area height is mediaHeight, the screen width, so pictures are cropped to
                // a square.
                RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, mediaHeight);
                imageContainer = new RelativeLayout(context);
                mediaContainer.addView(imageContainer, rlp2);

                RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, mediaHeight);
                lp3.addRule(RelativeLayout.CENTER_IN_PARENT);
                pictureView = new ImageView(context);
                pictureView.setImageBitmap(defaultImageBitmap);
                pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageContainer.addView(pictureView, lp3);

                lp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp3.addRule(RelativeLayout.CENTER_IN_PARENT);
                videoPlayIcon = new ImageView(context);
                // Hidden until bind sees a video item; tapping it opens the detail page like the
                // row does.
                videoPlayIcon.setVisibility(GONE);
                videoPlayIcon.setOnClickListener(this);
                videoPlayIcon.setBackgroundDrawable(Utils.newSelector(context, R.drawable.home_page_video_icon_normal, R.drawable.home_page_video_icon_press));
                imageContainer.addView(videoPlayIcon, lp3);

                GradientDrawable gd = new GradientDrawable();
                gd.setColor(0x44000000);
                gd.setCornerRadius(Utils.getRealPixel2(22));
                rlp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(44));
                rlp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rlp2.rightMargin = Utils.getRealPixel2(24);
                rlp2.bottomMargin = Utils.getRealPixel2(24);
                // Image-count badge in the bottom right corner, made visible only for image items
                // with more than one image.
                imageCountButton = new IconButton(context);
                imageCountButton.setButtonImage(R.drawable.album_type_image_icon, R.drawable.album_type_image_icon);
                imageCountButton.setPadding(Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20), 0);
                imageCountButton.setTextColor(0xffffffff);
                imageCountButton.setBackgroundDrawable(gd);
                imageCountButton.setTextMarginLeft(Utils.getRealPixel2(6));
                imageCountButton.setTextSize(14);
                imageContainer.addView(imageCountButton, rlp2);
            }

            //音频类型
            {
                // Voice block of fixed height, with a wave image and the formatted duration in its
                // top right corner.
                RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(326));
                voiceContainer = new RelativeLayout(context);
                voiceContainer.setVisibility(GONE);
                voiceContainer.setBackgroundColor(0x00f5f5f5);
                mediaContainer.addView(voiceContainer, rlp2);

                RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                ImageView voiceIcon = new ImageView(context);
                voiceIcon.setImageResource(R.drawable.home_audio_default_wave);
                voiceIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                voiceContainer.addView(voiceIcon, rlp3);

                rlp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                rlp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rlp3.rightMargin = Utils.getRealPixel2(22);
                rlp3.topMargin = Utils.getRealPixel2(22);
                durationView = new TextView(context);
                durationView.setTextColor(0xFF666666);
                durationView.setId(Utils.generateViewId());
                durationView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                voiceContainer.addView(durationView, rlp3);
            }

            // 文件类型
            {
                RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(326));
                fileContainer = new RelativeLayout(context);
                fileContainer.setVisibility(GONE);
                fileContainer.setBackgroundColor(0xfff8f8f9);
                mediaContainer.addView(fileContainer, rlp2);

                RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                rlp3.addRule(RelativeLayout.CENTER_IN_PARENT);
                LinearLayout fileContainer2 = new LinearLayout(context);
                fileContainer2.setOrientation(LinearLayout.VERTICAL);
                fileContainer.addView(fileContainer2, rlp3);

                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(200), LinearLayout.LayoutParams.WRAP_CONTENT);
                RelativeLayout rl = new RelativeLayout(context);
                fileContainer2.addView(rl, llp);

                rlp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                rlp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
                fileIcon = new ImageView(context);
                fileIcon.setId(Utils.generateViewId());
                fileIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                rl.addView(fileIcon, rlp3);

                // The extension label is laid over the top left of the file icon and stays hidden
                // until bind finds an extension.
                rlp3 = new RelativeLayout.LayoutParams(Utils.getRealPixel2(88), LayoutParams.WRAP_CONTENT);
                rlp3.addRule(RelativeLayout.ALIGN_LEFT, fileIcon.getId());
                rlp3.addRule(RelativeLayout.ALIGN_TOP, fileIcon.getId());
                rlp3.topMargin = Utils.getRealPixel2(5);
                rlp3.leftMargin = Utils.getRealPixel2(10);
                fileExtView = new TextView(context);
                fileExtView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                fileExtView.setTextColor(0xCCffffff);
                fileExtView.setGravity(Gravity.CENTER);
                fileExtView.setSingleLine();
                fileExtView.setVisibility(GONE);
                rl.addView(fileExtView, rlp3);


                llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                llp.gravity = Gravity.CENTER_HORIZONTAL;
                llp.topMargin = Utils.getRealPixel2(17);
                fileSizeView = new TextView(context);
                fileSizeView.setTextColor(0xff999999);
                fileSizeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

                fileContainer2.addView(fileSizeView, llp);
            }

            {
                lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT
                        , Utils.getRealPixel2(88));
                RelativeLayout controlsContainer = new RelativeLayout(context);
                controlsContainer.setPadding(Utils.getRealPixel2(24), 0, Utils.getRealPixel2(24), 0);
                container.addView(controlsContainer, lp2);

                RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                rlp2.addRule(RelativeLayout.CENTER_VERTICAL);
                commentButton = new IconButton(context);
                commentButton.setId(Utils.generateViewId());
                commentButton.setButtonImage(R.drawable.home_page_comment_icon_normal, R.drawable.home_page_comment_icon_press);
                commentButton.setOrientation(LinearLayout.HORIZONTAL);
                commentButton.setTextColor(0xFF999999, 0xFFCCCCCC);
                commentButton.setOnClickListener(this);
                commentButton.setTextMarginLeft(Utils.getRealPixel2(5));
                controlsContainer.addView(commentButton, rlp2);

                rlp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                rlp2.leftMargin = Utils.getRealPixel2(77);
                rlp2.addRule(RelativeLayout.RIGHT_OF, commentButton.getId());
                rlp2.addRule(RelativeLayout.CENTER_VERTICAL);
                shareButton = new IconButton(context);
                shareButton.setButtonImage(R.drawable.home_page_share_icon_normal, R.drawable.home_page_share_icon_press);
                shareButton.setOrientation(LinearLayout.HORIZONTAL);
                shareButton.setTextColor(0xFF999999, 0xFFCCCCCC);
                shareButton.setOnClickListener(this);
                shareButton.setText("分享");
                shareButton.setTextMarginLeft(Utils.getRealPixel2(5));
                controlsContainer.addView(shareButton, rlp2);


                rlp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                rlp2.addRule(RelativeLayout.CENTER_VERTICAL);
                rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                RelativeLayout pricePanel = new RelativeLayout(context);
                controlsContainer.addView(pricePanel, rlp2);

                rlp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                rlp2.addRule(RelativeLayout.CENTER_VERTICAL);
                priceView = new TextView(context);
                priceView.setTextColor(0xFFfe9920);
                priceView.setId(Utils.generateViewId());
                priceView.setSingleLine();
                priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                pricePanel.addView(priceView, rlp2);

                rlp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                rlp2.addRule(RelativeLayout.ALIGN_BOTTOM, priceView.getId());
                rlp2.addRule(RelativeLayout.RIGHT_OF, priceView.getId());
                rlp2.bottomMargin = Utils.getRealPixel2(5);
                rlp2.leftMargin = Utils.getRealPixel2(5);
                coinView = new TextView(context);
                coinView.setTextColor(0xFFfe9920);
                coinView.setText("金币");
                coinView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                pricePanel.addView(coinView, rlp2);

                lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT
                        , LayoutParams.WRAP_CONTENT);
                commentsLayout = new LinearLayout(context);
                commentsLayout.setOrientation(LinearLayout.VERTICAL);
                commentsLayout.setPadding(Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20), Utils.getRealPixel2(18));
                container.addView(commentsLayout, lp2);
            }

            // Creates exactly three comment lines. bind fills as many as the item has comments and
            // hides the rest, so comments beyond the third are not shown.
            for (int i = 0; i < 3; i++) {
                lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT
                        , LayoutParams.WRAP_CONTENT);
                HighlightTextView commentView = new HighlightTextView(context);
                commentView.setMaxLines(2);
                commentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                commentView.setHighlightTextColor(0xFF333333);
                commentView.setTextColor(0xFF999999);
                commentsLayout.addView(commentView, lp2);
            }
        }

        /**
         * Downloads the image at width w and caches it. On completion it updates the avatar or
         * picture only if the URL still matches the item this view is bound to, because the view
         * may have been reused for another row meanwhile.
         */
        private void downloadImage(String url, final int w) {
            imageDownloader.dnImg(url, w, new DnImg.OnDnImgListener() {
                @Override
                public void onProgress(String url, int progress, int total) {

                }

                @Override
                public void onFinish(String url, String path, Bitmap bitmap) {
                    if (bitmap != null && url != null) {
                        memoryCache.put(url, bitmap);
                        String url2 = item.user.user_icon;
                        String url3 = item.image;
                        if (url2 != null && url2.equals(url)) {
                            avatarView.setImageBitmap(bitmap);
                        }

                        if (url3 != null && url3.equals(url)) {
                            pictureView.setImageBitmap(bitmap);
                        }
                    }

                }
            });
        }

        public HomeListData.TradeItem getItem() {
            return item;
        }

        /**
         * Called by ScrollImageLoader after it has matched this view's item to a cached or
         * downloaded picture.
         */
        public void setPictureBitmap(Bitmap bitmap) {
            pictureView.setImageBitmap(bitmap);
        }
        /**
         * Sets every control from the item on each call, because a reused view still carries the
         * previous item's state; a null item leaves the view as it was.
         */
        public void bind(HomeListData.TradeItem item) {
            if (item != null) {
                this.item = item;
                nicknameView.setText(item.user.nickname);
                dateView.setText(item.add_time);
                titleView.setText(item.title);
                commentButton.setText(item.appraise);

                titleView.setVisibility(TextUtils.isEmpty(item.title) ? View.GONE : View.VISIBLE);

                // The raw duration string is set first, so if the parse below throws, that raw
                // text stays on screen.
                durationView.setText(item.resource_duration);
                // A price above zero shows item.price at 20 dip with the coin label; zero or less
                // shows the free label at 15 dip without it.
                float price = item.getPrice();
                if (price > 0.0f) {
                    priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    priceView.setText(item.price);
                } else {
                    priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    priceView.setText("免费");
                }
                coinView.setVisibility(price > 0.0f ? VISIBLE : GONE);
                imageCountButton.setText(item.resource_num);
                imageCountButton.setVisibility("image".equals(item.resource_type) && item.getImageCount() > 1 ? VISIBLE : GONE);

                // A positive value is formatted as milliseconds; zero, a negative value or an
                // empty string clears the label.
                if (!TextUtils.isEmpty(item.resource_duration)) {
                    try {
                        int duration = Integer.parseInt(item.resource_duration);
                        if (duration > 0) {
                            durationView.setText(formatDuration(duration));
                        } else {
                            durationView.setText("");
                        }
                    } catch (Exception e) {
                    }
                } else {
                    durationView.setText("");
                }
                // Video and image share the picture area, with video adding the play icon over it.
                // Voice and file use their own blocks, and any other type shows no media block at
                // all.
                videoPlayIcon.setVisibility("video".equals(item.resource_type) ? VISIBLE : GONE);
                voiceContainer.setVisibility("voice".equals(item.resource_type) ? VISIBLE : GONE);
                imageContainer.setVisibility("video".equals(item.resource_type) || "image".equals(item.resource_type) ? VISIBLE : GONE);

                fileContainer.setVisibility("file".equals(item.resource_type) ? VISIBLE : GONE);

                // File size and file icon are set for every item, though they are only seen when
                // the file block is visible.
                fileSizeView.setText(Utils.getFileSizeStr(item.file_size));
                String filePath;
                // The first entry of resource_urls is preferred, with resource_url used when that
                // list is missing or empty.
                if (item.resource_urls != null && item.resource_urls.size() > 0) {
                    filePath = item.resource_urls.get(0);
                } else {
                    filePath = item.resource_url;
                }
                fileIcon.setImageResource(getFileIcon(filePath));

                if (!TextUtils.isEmpty(filePath)) {
                    // The extension is the text after the last dot, uppercased, so "report.pdf"
                    // gives "PDF"; a path without a dot hides the label.
                    int pos = filePath.lastIndexOf('.');
                    if (pos != -1) {
                        fileExtView.setVisibility(VISIBLE);
                        String fileExt = filePath.substring(pos + 1);
                        fileExtView.setText(fileExt.toUpperCase(Locale.getDefault()));
                    } else {
                        fileExtView.setVisibility(GONE);
                    }
                } else {
                    fileExtView.setVisibility(GONE);
                }

                // The follow button is hidden when the user is already followed or is the
                // logged-in user.
                followButton.setVisibility(item.isFollow() ? GONE : (item.user.user_id.equals(Configure.getLoginUid()) ? GONE : VISIBLE));
                // The comment block is shown only when the item has comments; each shown line
                // highlights the commenter's name at its start.
                commentsLayout.setVisibility(item.comment != null && item.comment.size() > 0 ? VISIBLE : GONE);
                if (item.comment != null && item.comment.size() > 0) {
                    for (int i = 0; i < commentsLayout.getChildCount(); i++) {
                        View childView = commentsLayout.getChildAt(i);
                        if (childView instanceof HighlightTextView) {
                            if (i < item.comment.size()) {
                                // recycled views may have hidden this row for an earlier item
                                childView.setVisibility(VISIBLE);
                                ((HighlightTextView)childView).setText(item.comment.get(i).nickname + ": " + item.comment.get(i).content);
                                ((HighlightTextView)childView).setFirstHighlightText(item.comment.get(i).nickname);
                            } else {
                                childView.setVisibility(GONE);
                            }
                        } else {
                            childView.setVisibility(GONE);
                        }
                    }
                }

                // Cached bitmaps are shown straight away. A miss shows the placeholder and starts
                // a download only when the list is not scrolling; otherwise ScrollImageLoader
                // fetches it once the list settles.
                Bitmap iconBitmap = memoryCache.get(item.user.user_icon);
                Bitmap imageBitmap = memoryCache.get(item.image);
                if (iconBitmap != null) {
                    avatarView.setImageBitmap(iconBitmap);
                } else {
                    avatarView.setImageBitmap(headIconBitmap);
                    if (!scrolling && !scrolling) {
                        downloadImage(item.user.user_icon, Utils.getRealPixel2(80));
                    }
                }

                if (imageBitmap != null) {
                    pictureView.setImageBitmap(imageBitmap);
                } else {
                    pictureView.setImageBitmap(defaultImageBitmap);
                    if (!scrolling) {
                        downloadImage(item.image, Utils.getRealPixel2(680));
                    }
                }
            }
        }

        public void setAvatarBitmap(Bitmap bitmap) {
            avatarView.setImageBitmap(bitmap);
        }
        /**
         * Routes taps: the user row opens that user's page and the share button opens the share
         * page. The follow button needs a login and sends only follow requests. The row itself,
         * the comment button and the play icon open the detail page.
         */
        @Override
        public void onClick(View v) {
            if (v == userRow) {
                UserCenterPage page = new UserCenterPage(getContext());
                if (page != null) {
                    try {
                        page.setUserInfo(item.user.user_id);
                        Main.getInstance().popupPage(page, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (v == shareButton) {
                SharePage page = new SharePage(getContext());
                page.setShareParams(item.share);
                Main.getInstance().popupPage(page);
            } else if (v == followButton) {
                if (Configure.isLogin()) {
                    // The row is stored before the request is sent so followListener can find the
                    // matching rows when the reply arrives.
                    boolean follow = !item.isFollow();
                    if (follow) {
                        pendingFollowItem = item;
                        RequestUtils.followOperate(item.user.user_id, follow, followListener);
                    }
                } else {
                    Main.getInstance().openLoginPage();
                }
            } else if (v == this || v == commentButton || v == videoPlayIcon) {
                // The detail page is loaded through PageLoader and receives its resource id by
                // method name through callMethod.
                IPage page = PageLoader.loadPage(PageLoader.PAGE_RESOURCE_DETAIL, getContext());
                page.callMethod("setResourceId", item.resource_id, null);
                Main.getInstance().popupPage(page, true);
            }
        }
        
    }

    /**
     * Loads images for the rows on screen once scrolling stops. pause sets a flag that is checked
     * before every view update, so a new scroll stops pending updates to rows that are moving.
     */
    private class ScrollImageLoader {
        /**
         * Written by the scroll listener and read in download callbacks and posted runnables;
         * volatile makes each write visible to those reads.
         */
        private volatile boolean paused = false;

        private void downloadImage(String url, final int w) {
            imageDownloader.dnImg(url, w, new DnImg.OnDnImgListener() {
                @Override
                public void onProgress(String url, int progress, int total) {

                }

                @Override
                public void onFinish(String url, String path, Bitmap bitmap) {
                    if (bitmap != null && url != null) {
                        onImageLoaded(url, bitmap);
                    }

                }
            });
        }

        /**
         * Caches the bitmap even when paused, so a later bind or loadVisibleImages finds it. The
         * view update runs on the main thread and scans the current children for any whose item
         * uses this URL as avatar or picture.
         */
        private void onImageLoaded(final String url, final Bitmap bitmap) {
            memoryCache.put(url, bitmap);
            if (listView.getChildCount() > 0 && !paused) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < listView.getChildCount() && !paused; i++) {
                            View itemView = listView.getChildAt(i);
                            if (itemView instanceof TradeItemView && !paused) {
                                TradeItemView itemView2 = (TradeItemView)itemView;
                                HomeListData.TradeItem item = itemView2.getItem();
                                String url2 = item.user.user_icon;
                                String url3 = item.image;

                                if (url2 != null && url2.equals(url) && !paused) {
                                    itemView2.setAvatarBitmap(bitmap);
                                }

                                if (url3 != null && url3.equals(url) && !paused) {
                                    itemView2.setPictureBitmap(bitmap);
                                }
                            }
                        }
                    }
                });
            }
        }
        /**
         * Clears the pause flag, then walks the children on screen: with first visible 4 and last
         * visible 6, count is 2, so children 0, 1 and 2 are checked. Each child shows its cached
         * avatar and picture or starts downloads for the misses.
         */
        public void loadVisibleImages() {
            paused = false;
            int firstVisible = listView.getFirstVisiblePosition();
            int lastVisible = listView.getLastVisiblePosition();
            int count = lastVisible - firstVisible;
            for (int i = 0; i <= count && !paused; i++) {
                // Compares the child index with the number of items, so a list with fewer items
                // than visible slots stops early.
                if (items != null && items.size() > i) {
                    View itemView = listView.getChildAt(i);
                    if (itemView instanceof TradeItemView && !paused) {
                        TradeItemView tradeItemView = (TradeItemView)itemView;
                        Object obj = tradeItemView.getItem();
                        if (obj instanceof HomeListData.TradeItem) {
                            HomeListData.TradeItem item2 = (HomeListData.TradeItem) obj;
                            if (item2.user != null && item2.user.user_icon != null) {
                                Bitmap bitmap = memoryCache.get(item2.user.user_icon);
                                if (bitmap == null) {
                                    downloadImage(item2.user.user_icon, Utils.getRealPixel2(80));
                                } else if (!paused) {
                                    tradeItemView.setAvatarBitmap(bitmap);
                                }

                                bitmap = memoryCache.get(item2.image);
                                if (bitmap == null) {
                                    downloadImage(item2.image, Utils.getRealPixel2(680));
                                } else if (!paused) {
                                    tradeItemView.setPictureBitmap(bitmap);
                                }
                            }
                        } else if (obj instanceof User) {
                            User item2 = (User) obj;
                            if (item2.user_icon != null) {
                                Bitmap bitmap = memoryCache.get(item2.user_icon);
                                if (bitmap == null) {
                                    downloadImage(item2.user_icon, Utils.getRealPixel2(80));
                                } else if(!paused){
                                    tradeItemView.setAvatarBitmap(bitmap);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Only sets the flag. Downloads already started still finish and are cached, but their
         * view updates are skipped until loadVisibleImages runs again.
         */
        public void pause() {
            paused = true;
        }
    }

}
