/*
 * Shows a paged feed of trade items in a pull-to-refresh list, with each row drawn by ItemView
 * from one shared items list. Pages are requested through RequestUtils with offset and pageSize,
 * and listListener either replaces the list or appends to it, moves offset forward, and switches
 * StatusTips between loading, empty and failure. Row images come from the shared MemoryCache or
 * are fetched by DnImg. Fetches started during binding are skipped while the list scrolls;
 * ImageLoader fills the visible rows once scrolling stops and stops touching them when scrolling
 * starts again. Callers use initData for the first load, onStart to retry an empty list,
 * notifyData to reload from scratch and onClose to detach listeners and free the placeholder
 * bitmaps.
 */
package com.gardenix.home;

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
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.common.share.SharePage;
import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.ListView;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.Toast;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.msgs.MemoryCache;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.HomeListData;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.utils.dn.DnImg.OnDnImgListener;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Root container that holds the refresh layout, which wraps the list, and the status tips centred
 * above them; every request callback below writes into the fields of this one instance.
 */
public class FollowListLayout extends RelativeLayout {

    private ListView listView;		
    private PullToRefreshLayout refreshLayout;
    private StatusTips statusTips;
    private ProgressDialog progressDialog;

    /**
     * Reads items directly, so any change to items must be followed by notifyDataSetChanged before
     * the list lays out again.
     */
    private TradeAdapter adapter;
    /**
     * Set by the first initData call. It stops later initData calls from loading again and lets
     * onStart retry only after that first load.
     */
    private boolean hasLoaded;
    /**
     * Single backing list for the adapter. A response handled with offset 0 replaces its contents,
     * and a later page is appended to it.
     */
    private List<HomeListData.TradeItem> items = new ArrayList<HomeListData.TradeItem>();

    /**
     * Start index sent with the next page request. refresh sets it to 0, a page moves it forward
     * by the number of rows received (two full pages of 20 give 40), and a failed request sets it
     * to the number of rows on screen.
     */
    private int offset = 0;
    private int pageSize = 20;
    /**
     * Bound to the main looper so that row updates from download callbacks are posted to the
     * thread that owns the views.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Placeholder avatar shared by every row. It is decoded once here and recycled in onClose.
     */
    private Bitmap headBitmap;
    /**
     * Placeholder main image shared by every row, shown until the real image is cached or
     * downloaded.
     */
    private Bitmap defaultBitmap;
    private MemoryCache memoryCache;
    private DnImg dnImg;
    /**
     * Written by the scroll listener and read in ItemView.bind, which skips starting downloads
     * while it is true.
     */
    private boolean isScrolling;
    /**
     * Bottom padding of the refresh layout before any scroll change. The extra end-of-list padding
     * is always added to this base, so scrolling back and forth never adds it twice.
     */
    private int bottomPadding = 0;

    /**
     * Decodes both placeholders before the views are built, because every ItemView reads them when
     * it is set up and when it binds.
     */
    public FollowListLayout(Context context, MemoryCache memoryCache, DnImg dnImg) {
        super(context);

        headBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.head_icon);
        defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_image_bg);
        this.memoryCache = memoryCache;
        this.dnImg = dnImg;

        initViews(context);

    }

    /**
     * Requests one page that starts at the current offset, with the reply going to listListener.
     * Load-more and refresh both come through here; refresh only sets offset to 0 first.
     */
    private void loadList() {
        RequestUtils.getHomeFollowList(offset, pageSize, listListener);
    }

    /**
     * Pull-down reloads from the first row, pull-up fetches the page after the rows already held,
     * and the end of the slide rebinds the rows that are shown.
     */
    private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
        @Override
        public void onLoadMore() {
            loadList();
        }

        @Override
        public void onRefresh() {
            refresh();
        }

        @Override
        public void onSlidingFinish() {
            adapter.notifyDataSetChanged();
            PLog.out("notifyDataSetChanged()");
        }
    };

    /**
     * Builds the view tree: the refresh layout fills this container, the list fills the refresh
     * layout, and the status tips sit centred above both. The listeners are attached last.
     */
    private void initViews(Context context) {
        adapter = new TradeAdapter();

        refreshLayout = new PullToRefreshLayout(context);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(refreshLayout, lp);
        // Read right after the refresh layout is added and before any scroll event can change its
        // padding, so the base value stays the original one.
        bottomPadding = refreshLayout.getPaddingBottom();

        listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setFadingEdgeLength(0);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        listView.setScrollBarColor(0xaafebf27);
        listView.setVerticalScrollBarEnabled(false);
        // A fully transparent selector means a tapped row shows no highlight. The colour is set
        // after setSelector, but it still applies because the list holds this same drawable
        // object.
        GradientDrawable gd = new GradientDrawable();
        listView.setSelector(gd);
        gd.setColor(0x00000000);

        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        refreshLayout.addView(listView, lp);
        refreshLayout.setRefreshMode(2);

        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);

        // Hidden until onRequestStateChange or handleList asks it to show loading, an empty notice
        // or the failure tip.
        statusTips = new StatusTips(context);
        statusTips.setVisibility(View.GONE);
        // Retry always reloads from the first page rather than continuing from offset.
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
        addView(statusTips, lp);

        listView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The last row is on screen when the first visible position plus the visible count
                // reaches the total. For example, 15 + 5 = 20 of 20 adds 99 scaled pixels of extra
                // bottom padding. An empty list (0 + 0 = 0) also gets the extra padding.
                if (totalItemCount == (firstVisibleItem + visibleItemCount)) {
                    refreshLayout.setPadding(0, 0, 0, bottomPadding + Utils.getRealPixel2(99));
                } else {
                    refreshLayout.setPadding(0, 0, 0, bottomPadding);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Idle lets the loader fill the visible rows. Touch scrolling and flinging pause
                // it, and they also set isScrolling so that bind starts no new downloads while
                // rows fly past.
                switch(scrollState) {
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        isScrolling = false;
                        // The loader is created on the first idle event. Before that, a scroll
                        // start finds it null and there is nothing to pause.
                        if (scrollLoader == null)
                            scrollLoader = new ImageLoader();
                        scrollLoader.resume();
                        break;
                    case OnScrollListener.SCROLL_STATE_FLING:
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        isScrolling = true;
                        if (scrollLoader != null)
                            scrollLoader.pause();
                        break;
                }
            }
        });

        adapter.notifyDataSetChanged();
        refreshLayout.setOnRefreshListener(refreshListener);
    }

    private void refresh() {
        offset = 0;
        loadList();
    }

    private ImageLoader scrollLoader;

    // Loads images of the visible rows once scrolling has stopped.
    private class ImageLoader {
        /**
         * Cleared by resume and set by pause, then checked before each row update so that no row
         * is changed once scrolling has started again. It is volatile so a write made on one
         * thread is seen by reads on other threads.
         */
        private volatile boolean cancelled = false;

        /**
         * Fetches the image at the given width through DnImg. Progress events are ignored, and
         * only a finished, non-null bitmap with a non-null url reaches onImageLoaded.
         */
        private void download(String url, int w) {
            dnImg.dnImg(url, w, new OnDnImgListener() {
                @Override
                public void onProgress(String url, int downloadedSize, int totalSize) {
                }

                @Override
                public void onFinish(String url, String file, Bitmap bm) {
                    if (bm != null && url != null) {
                        onImageLoaded(url, bm);
                    }
                }
            });
        }

        /**
         * Caches the bitmap even when paused, so a later bind finds it without downloading again.
         * It then posts one pass over the rows on screen and gives the bitmap to each row whose
         * current item uses this url. Matching by url rather than by position means a row that was
         * reused for another item meanwhile is left alone. If the avatar and main image share a
         * url, both are set.
         */
        private void onImageLoaded(final String url, final Bitmap bitmap) {
            memoryCache.put(url, bitmap);
            // Nothing is posted when the list has no rows or scrolling has resumed. The posted
            // pass also rechecks the flag for each row, because scrolling may start before it
            // runs.
            if (listView.getChildCount() > 0 && !cancelled) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < listView.getChildCount(); i++) {
                            if (cancelled)
                                break;

                            View child = listView.getChildAt(i);
                            if (child instanceof ItemView && !cancelled) {
                                ItemView itemView = (ItemView)child;
                                HomeListData.TradeItem item = itemView.getItem();
                                String user_icon = item.user.user_icon;
                                String image = item.image;
                                if (user_icon != null && user_icon.equals(url)) {
                                    if (!cancelled) {
                                        itemView.setAvatar(bitmap);
                                    }
                                }
                                if (image != null && image.equals(url)) {
                                    if (!cancelled)
                                        itemView.setMainImage(bitmap);
                                }
                            }
                        }
                    }
                });
            }
        }

        /**
         * Walks the children from 0 up to the number of visible rows minus one; for example,
         * visible positions 10 to 14 give children 0 to 4. Each row takes its avatar, then its
         * main image, from the cache, and a cache miss starts a download that onImageLoaded later
         * applies.
         */
        public void resume() {
            cancelled = false;
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastIndex = listView.getLastVisiblePosition();
            for (int i = 0; i <= lastIndex - firstVisiblePosition; i++) {
                if (cancelled)
                    break;

                if (items != null && items.size() > i) {
                    View child = listView.getChildAt(i);
                    if (child instanceof ItemView && !cancelled) {
                        ItemView itemView = (ItemView)child;
                        Object itemInfo = itemView.getItem();
                        if (itemInfo instanceof HomeListData.TradeItem) {
                            HomeListData.TradeItem item = (HomeListData.TradeItem)itemInfo;
                            // When a row has no user or no avatar url, continue also skips the
                            // main-image step, so that row gets neither image in this pass.
                            if (item.user == null || item.user.user_icon == null)
                                continue;

                            // icon
                            String url = item.user.user_icon;
                            Bitmap b = memoryCache.get(url);
                            if (b == null) {
                                // Downloads are requested at a scaled width of 80 for avatars and
                                // 680 for main images, the same widths bind uses.
                                download(url, Utils.getRealPixel2(80));
                            }else {
                                if (!cancelled) {
                                    itemView.setAvatar(b);
                                }
                            }

                            // image
                            url = item.image;
                            b = memoryCache.get(url);
                            if (null == b) {
                                download(url, Utils.getRealPixel2(680));
                            }else {
                                if (!cancelled)
                                    itemView.setMainImage(b);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Only raises the flag. Downloads already running still finish and fill the cache, but
         * they no longer update rows.
         */
        public void pause() {
            cancelled = true;
        }
    }

    /**
     * Shows one ItemView per entry in items and reuses recycled rows that the list hands back.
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row keeps its child views and is simply bound again to the item at this
            // position.
            View view = convertView;
            if (view == null) {
                view = new ItemView(getContext());
            }
            if (view instanceof ItemView) {
                HomeListData.TradeItem item = items.get(position);
                ((ItemView) view).bind(item);
            }
            // Padding is set on every call because a reused row may have been the last one before.
            // Only the last row gets 20 scaled pixels at the bottom as well as at the top.
            if (position == items.size() - 1)
                view.setPadding(0, Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20));
            else
                view.setPadding(0, Utils.getRealPixel2(20), 0, Utils.getRealPixel2(0));
            return view;
        }
    }

    /**
     * One feed card: a user header with a follow button, the title, a media area that switches
     * between image or video, audio and file panes, an action bar, and up to three comments. Taps
     * on the card, the header, follow, share, comment and the video icon all go to onClick.
     */
    private class ItemView extends RelativeLayout implements View.OnClickListener {

        /**
         * Item from the most recent bind. Click handling and download callbacks read it when they
         * run, so they see what the row shows at that moment.
         */
        private HomeListData.TradeItem item;
        private RoundedImageView avatarView;
        private TextView nicknameView;
        private TextView titleView;
        private ImageView imageView;
        private IconButton countButton;
        private RelativeLayout mediaContainer;
        private RelativeLayout imageContainer;
        private RelativeLayout audioContainer;
        private RelativeLayout fileContainer;
        private TextView durationView;
        private IconButton commentButton;
        private IconButton shareButton;
        private IconButton followButton;
        private TextView priceView;
        private TextView coinView;
        private LinearLayout commentsLayout;
        private TextView addTimeView;
        private RelativeLayout userRow;
        /**
         * The image pane is as tall as the screen is wide.
         */
        private int imageHeight = Utils.getScreenW();
        private ImageView videoIcon;

        /**
         * Picks a file-type icon from the lower-cased file name. The checks run in the order
         * video, audio, document, archive, picture, and the first match wins. An empty or null
         * path, or a name that matches none of them, gets the generic icon.
         */
        private int iconFor(String filePath) {
            int iconRes = R.drawable.framework_file_icon_other150;
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                String name = file.getName().toLowerCase(Locale.getDefault());
                if (Utils.isVideo(name)) {
                    iconRes = R.drawable.framework_file_icon_video150;
                } else if (Utils.isAudio(name)) {
                    iconRes = R.drawable.framework_file_icon_audio150;
                } else if (Utils.isDoc(name)) {
                    iconRes = R.drawable.framework_file_icon_doc150;
                } else if (Utils.isZip(name)) {
                    iconRes = R.drawable.framework_file_icon_zip150;
                } else if (Utils.isPicture(name)) {
                    iconRes = R.drawable.framework_file_icon_picture150;
                }
            }
            return iconRes;
        }

        private ImageView fileIcon;
        private TextView fileExt;
        /**
         * Turns milliseconds into mm:ss, or hh:mm:ss once there is at least one hour. For example,
         * 3,725,000 ms is 3725 s, which gives 1 h, 2 min and 5 s, shown as "01:02:05"; 125,000 ms
         * gives "02:05". Minutes wrap at 60 so that full hours move into the hour field. Locale.US
         * keeps the digits ASCII.
         */
        private String formatDuration(int duration) {
            int second = duration / 1000;
            int s = second % 60;
            int min = second / 60 % 60;
            int hour = second / 3600;
            String str = null;
            if (hour > 0) {
                str = String.format(Locale.US, "%02d:%02d:%02d", hour, min, s).toString();
            } else {
                str = String.format(Locale.US, "%02d:%02d", min, s).toString();
            }
            return str;
        }
        /**
         * The card itself is clickable, and a tap on it opens the resource detail page.
         */
        public ItemView(Context context) {
            super(context);
            setOnClickListener(this);

            initViews(context);
        }

        private TextView fileSize;

        /**
         * Builds the whole card once. bind later only changes text, images and which parts are
         * visible.
         */
        private void initViews(Context context) {
            // Default top gap between cards; the adapter sets padding again for each position.
            setPadding(0, Utils.getRealPixel2(20), 0, Utils.getRealPixel2(0));
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.WHITE);
            addView(layout, lp);

            // user info
            LinearLayout.LayoutParams ll = null;
            RelativeLayout.LayoutParams rl = null;
            ll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            userRow = new RelativeLayout(context);
            userRow.setPadding(Utils.getRealPixel2(24), Utils.getRealPixel2(24), Utils.getRealPixel2(24), Utils.getRealPixel2(15));
            userRow.setOnClickListener(this);
            layout.addView(userRow, ll);

            // Fixed 68-pixel oval avatar that starts with the shared placeholder until bind
            // supplies an image.
            rl = new RelativeLayout.LayoutParams(Utils.getRealPixel2(68), Utils.getRealPixel2(68));
            rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            avatarView = new RoundedImageView(context);
            avatarView.setScaleType(ScaleType.CENTER_CROP);
            // Generated ids let the nickname and the time line be placed with RIGHT_OF and BELOW
            // rules.
            avatarView.setId(Utils.generateViewId());
            avatarView.setScaleType(ScaleType.CENTER_CROP);
            avatarView.setImageBitmap(headBitmap);
            avatarView.setOval(true);
            userRow.addView(avatarView, rl);

            rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl.leftMargin = Utils.getRealPixel2(17);
            rl.addRule(RelativeLayout.RIGHT_OF, avatarView.getId());
            nicknameView = new TextView(context);
            nicknameView.setSingleLine();
            nicknameView.setId(Utils.generateViewId());
            nicknameView.setTextColor(0xFF333333);
            // Limits the nickname to half the screen width so that a long name is cut off with an
            // ellipsis instead of running into the follow button.
            nicknameView.setMaxWidth(Utils.getScreenW() / 2);
            nicknameView.setEllipsize(TextUtils.TruncateAt.END);
            nicknameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            userRow.addView(nicknameView, rl);

            rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl.topMargin = Utils.getRealPixel2(8);
            rl.leftMargin = Utils.getRealPixel2(17);
            rl.addRule(RelativeLayout.RIGHT_OF, avatarView.getId());
            rl.addRule(RelativeLayout.BELOW, nicknameView.getId());
            addTimeView = new TextView(context);
            addTimeView.setSingleLine();
            addTimeView.setTextColor(0xFF999999);
            addTimeView.setMaxWidth(Utils.getScreenW() / 2);
            addTimeView.setEllipsize(TextUtils.TruncateAt.END);
            addTimeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            userRow.addView(addTimeView, rl);

            GradientDrawable gd1 = new GradientDrawable();
            gd1.setColor(0xfffebb27);
            // A corner radius of 22 on a button 44 tall makes fully rounded ends.
            gd1.setCornerRadius(Utils.getRealPixel2(22));
            GradientDrawable gd2 = new GradientDrawable();
            gd2.setColor(getResources().getColor(R.color.item_cilck2));
            gd2.setCornerRadius(Utils.getRealPixel2(22));
            rl = new RelativeLayout.LayoutParams(Utils.getRealPixel2(114), Utils.getRealPixel2(44));
            rl.addRule(ALIGN_PARENT_RIGHT);
            rl.addRule(CENTER_VERTICAL);
            followButton = new IconButton(context);
            followButton.setOrientation(LinearLayout.HORIZONTAL);
            followButton.setOnClickListener(this);
            followButton.setText("关注");
            followButton.setTextMarginLeft(Utils.getRealPixel2(3));
            followButton.setGravity(Gravity.CENTER);
            followButton.setBackgroundDrawable(Utils.newSelector(gd1, gd2));
            followButton.setTextColor(0xffffffff);
            followButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            followButton.setButtonImage(R.drawable.home_page_fans_icon, R.drawable.home_page_fans_icon);
            userRow.addView(followButton, rl);


            ll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            ll.leftMargin = Utils.getRealPixel2(17);
            ll.rightMargin = Utils.getRealPixel2(17);
            titleView = new TextView(context);
            titleView.setTextColor(0xff666666);
            // The title is limited to three lines, and bind hides it when it is empty.
            titleView.setMaxLines(3);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            layout.addView(titleView, ll);


            ll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            ll.topMargin = Utils.getRealPixel2(20);
            // Stacks three panes in one slot. bind compares resource_type with a different literal
            // for each pane, so at most one pane is visible, and a type matching none of them
            // hides all three.
            mediaContainer = new RelativeLayout(context);
            layout.addView(mediaContainer, ll);

            rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, imageHeight);
            imageContainer = new RelativeLayout(context);
            mediaContainer.addView(imageContainer, rl);

            rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, imageHeight);
            rl.addRule(RelativeLayout.CENTER_IN_PARENT);
            imageView = new ImageView(context);
            imageView.setImageBitmap(defaultBitmap);
            imageView.setScaleType(ScaleType.CENTER_CROP);
            imageContainer.addView(imageView, rl);

            rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl.addRule(CENTER_IN_PARENT);
            // Centred over the image and shown only for video items. A tap opens the detail page,
            // just like a tap on the card.
            videoIcon = new ImageView(context);
            videoIcon.setVisibility(View.GONE);
            videoIcon.setOnClickListener(this);
            videoIcon.setBackgroundDrawable(Utils.newSelector(context, R.drawable.home_page_video_icon_normal, R.drawable.home_page_video_icon_press));
            imageContainer.addView(videoIcon, rl);

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(0x44000000);
            gd.setCornerRadius(Utils.getRealPixel2(22));
            rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(44));
            rl.addRule(ALIGN_PARENT_BOTTOM);
            rl.addRule(ALIGN_PARENT_RIGHT);
            rl.rightMargin = Utils.getRealPixel2(24);
            rl.bottomMargin = Utils.getRealPixel2(24);
            // Translucent pill at the image's bottom-right corner. bind fills it with the resource
            // count and shows it only for image items with more than one image.
            countButton = new IconButton(context);
            countButton.setButtonImage(R.drawable.album_type_image_icon, R.drawable.album_type_image_icon);
            countButton.setPadding(Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20), 0);
            countButton.setTextColor(0xffffffff);
            countButton.setBackgroundDrawable(gd);
            countButton.setTextMarginLeft(Utils.getRealPixel2(6));
            countButton.setTextSize(14);
            imageContainer.addView(countButton, rl);

            // Audio pane of fixed height: a stretched wave graphic with the formatted duration at
            // its top-right.
            rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(326));
            audioContainer = new RelativeLayout(context);
            audioContainer.setVisibility(View.GONE);
            audioContainer.setBackgroundColor(0x00f5f5f5);
            mediaContainer.addView(audioContainer, rl);

            rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            ImageView image = new ImageView(context);
            image.setImageResource(R.drawable.home_audio_default_wave);
            image.setScaleType(ScaleType.FIT_XY);
            audioContainer.addView(image, rl);

            rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl.addRule(ALIGN_PARENT_RIGHT);
            rl.rightMargin = Utils.getRealPixel2(22);
            rl.topMargin = Utils.getRealPixel2(22);
            durationView = new TextView(context);
            durationView.setTextColor(0xff666666);
            durationView.setId(Utils.generateViewId());
            durationView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            audioContainer.addView(durationView, rl);



            // File pane: a type icon with the file extension laid over its top-left corner, and
            // the file size centred under them.
            rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(326));
            fileContainer = new RelativeLayout(context);
            fileContainer.setVisibility(View.GONE);
            fileContainer.setBackgroundColor(0xfff8f8f9);
            mediaContainer.addView(fileContainer, rl);

            rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl.addRule(CENTER_IN_PARENT);
            LinearLayout lll = new LinearLayout(context);
            lll.setOrientation(LinearLayout.VERTICAL);
            fileContainer.addView(lll, rl);

            ll = new LinearLayout.LayoutParams(Utils.getRealPixel2(200), LayoutParams.WRAP_CONTENT);
            RelativeLayout rll = new RelativeLayout(context);
            lll.addView(rll, ll);

            rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl.addRule(CENTER_HORIZONTAL);
            fileIcon = new ImageView(context);
            fileIcon.setId(Utils.generateViewId());
            fileIcon.setScaleType(ScaleType.CENTER_CROP);
            rll.addView(fileIcon, rl);

            // The extension label is 88 pixels wide, aligned to the icon's left and top edges and
            // shifted 10 and 5 pixels inward so it sits on the icon. It stays hidden until bind
            // finds an extension.
            rl = new RelativeLayout.LayoutParams(Utils.getRealPixel2(88), LayoutParams.WRAP_CONTENT);
            rl.addRule(ALIGN_LEFT, fileIcon.getId());
            rl.addRule(ALIGN_TOP, fileIcon.getId());
            rl.topMargin = Utils.getRealPixel2(5);
            rl.leftMargin = Utils.getRealPixel2(10);
            fileExt = new TextView(context);
            fileExt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            fileExt.setTextColor(0xccffffff);
            fileExt.setGravity(Gravity.CENTER);
            fileExt.setSingleLine();
            fileExt.setVisibility(View.GONE);
            rll.addView(fileExt, rl);


            ll = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ll.gravity = Gravity.CENTER_HORIZONTAL;
            ll.topMargin = Utils.getRealPixel2(17);
            fileSize = new TextView(context);
            fileSize.setTextColor(0xff999999);
            fileSize.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            lll.addView(fileSize, ll);




            // Action bar 88 pixels tall: the comment count on the left, share 77 pixels to its
            // right, and the price with its coin label on the right.
            ll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(88));
            RelativeLayout actionLayout = new RelativeLayout(context);
            actionLayout.setPadding(Utils.getRealPixel2(24), 0, Utils.getRealPixel2(24), 0);
            layout.addView(actionLayout, ll);

            rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl.addRule(RelativeLayout.CENTER_VERTICAL);

            commentButton = new IconButton(context);
            // The id is needed so the share button can be placed RIGHT_OF this button.
            commentButton.setId(Utils.generateViewId());
            commentButton.setButtonImage(R.drawable.home_page_comment_icon_normal, R.drawable.home_page_comment_icon_press);
            commentButton.setOrientation(LinearLayout.HORIZONTAL);
            commentButton.setTextColor(0xff999999, 0xffcccccc);
            commentButton.setOnClickListener(this);
            commentButton.setTextMarginLeft(Utils.getRealPixel2(5));
            actionLayout.addView(commentButton, rl);



            rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl.leftMargin = Utils.getRealPixel2(77);
            rl.addRule(RelativeLayout.RIGHT_OF, commentButton.getId());
            rl.addRule(RelativeLayout.CENTER_VERTICAL);
            shareButton = new IconButton(context);
            shareButton.setButtonImage(R.drawable.home_page_share_icon_normal, R.drawable.home_page_share_icon_press);
            shareButton.setOrientation(LinearLayout.HORIZONTAL);
            shareButton.setTextColor(0xff999999, 0xffcccccc);
            shareButton.setOnClickListener(this);
            shareButton.setText("分享");
            shareButton.setTextMarginLeft(Utils.getRealPixel2(5));
            actionLayout.addView(shareButton, rl);




            rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl.addRule(RelativeLayout.CENTER_VERTICAL);
            rl.addRule(ALIGN_PARENT_RIGHT);
            RelativeLayout rLayout = new RelativeLayout(context);
            actionLayout.addView(rLayout, rl);

            rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl.addRule(RelativeLayout.CENTER_VERTICAL);
            priceView = new TextView(context);
            priceView.setTextColor(0xfffe9920);
            // The id lets the coin label line up with the price's bottom edge and sit to its
            // right.
            priceView.setId(Utils.generateViewId());
            priceView.setSingleLine();
            priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            rLayout.addView(priceView, rl);

            rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl.addRule(RelativeLayout.ALIGN_BOTTOM, priceView.getId());
            rl.addRule(RelativeLayout.RIGHT_OF, priceView.getId());
            rl.bottomMargin = Utils.getRealPixel2(5);
            rl.leftMargin = Utils.getRealPixel2(5);
            coinView = new TextView(context);
            coinView.setTextColor(0xfffe9920);
            coinView.setText("金币");
            coinView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            rLayout.addView(coinView, rl);


            ll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Container for up to three comment lines. It is hidden when the item has no comments.
            commentsLayout = new LinearLayout(getContext());
            commentsLayout.setOrientation(LinearLayout.VERTICAL);
            commentsLayout.setPadding(Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20), Utils.getRealPixel2(18));
            layout.addView(commentsLayout, ll);

            // Exactly three lines are created once. bind fills one per comment in order, and any
            // comments after the third are not shown.
            for (int i = 0; i < 3; i++) {
                ll = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                com.gardenix.ctrls.HighlightTextView textView = new com.gardenix.ctrls.HighlightTextView(getContext());
                textView.setMaxLines(2);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                textView.setHighlightTextColor(0xff333333);
                textView.setTextColor(0xff999999);
                commentsLayout.addView(textView, ll);
            }
        }
        /**
         * ImageLoader uses this to match downloaded urls against what the row currently shows.
         */
        public HomeListData.TradeItem getItem() {
            return item;
        }

        public void setMainImage(Bitmap b) {
            imageView.setImageBitmap(b);
        }
        /**
         * Because rows are reused, every view is written for each item so nothing from the
         * previous item remains. A null item leaves the row exactly as it was.
         */
        public void bind(HomeListData.TradeItem item) {
            if (item != null) {
                this.item = item;
                nicknameView.setText(item.user.nickname);
                addTimeView.setText(item.add_time);
                titleView.setText(item.title);
                commentButton.setText(item.appraise);
                titleView.setVisibility(TextUtils.isEmpty(item.title) ? View.GONE : View.VISIBLE);
                // The raw value set here is overwritten below when it parses as a number. If
                // parsing throws, the raw text stays on screen.
                durationView.setText(item.resource_duration);

                // A positive parsed price shows the item's price text at 20dip next to the coin
                // label. Zero or less shows the free label at 15dip and hides the coin label.
                float price = item.getPrice();
                if (price > 0) {
                    priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    priceView.setText(item.price);
                } else {
                    priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    priceView.setText("免费");
                }
                coinView.setVisibility(price > 0 ? View.VISIBLE : View.GONE);
                countButton.setText(item.resource_num);
                // Visible only when the type is image and the item holds more than one image.
                countButton.setVisibility("image".equals(item.resource_type) && item.getImageCount() > 1 ? View.VISIBLE : View.GONE);
                if (!TextUtils.isEmpty(item.resource_duration)) {
                    try {
                        // The value is milliseconds; for example, "65000" shows "01:05". Zero or a
                        // negative value clears the text.
                        int duration = Integer.parseInt(item.resource_duration);
                        if (duration > 0)
                            durationView.setText(formatDuration(duration));
                        else
                            durationView.setText("");
                    } catch (Exception e) {
                    }
                } else {
                    durationView.setText("");
                }

                // Video and image share the image pane; video also shows the play icon over it.
                videoIcon.setVisibility("video".equals(item.resource_type) ? View.VISIBLE : View.GONE);
                audioContainer.setVisibility("voice".equals(item.resource_type) ? View.VISIBLE : View.GONE);
                imageContainer.setVisibility("video".equals(item.resource_type) || "image".equals(item.resource_type) ? View.VISIBLE : View.GONE);
                fileContainer.setVisibility("file".equals(item.resource_type) ? View.VISIBLE : View.GONE);

                // The size and file icon are filled for every item, even when the file pane stays
                // hidden.
                fileSize.setText(Utils.getFileSizeStr(item.file_size));
                // The first entry of resource_urls is used when the list is present and non-empty;
                // otherwise resource_url is used.
                String filePath = null;
                if (item.resource_urls != null && item.resource_urls.size() > 0)
                    filePath = item.resource_urls.get(0);
                else
                    filePath = item.resource_url;
                fileIcon.setImageResource(iconFor(filePath));
                if (!TextUtils.isEmpty(filePath)) {
                    // The extension is the text after the last dot, shown in upper case. For
                    // example, "docs/report.final.pdf" gives "PDF". A path with no dot hides the
                    // label.
                    int p = filePath.lastIndexOf('.');
                    if (p != -1) {
                        fileExt.setVisibility(View.VISIBLE);
                        String ext = filePath.substring(p + 1);
                        fileExt.setText(ext.toUpperCase(Locale.getDefault()));
                    } else {
                        fileExt.setVisibility(View.GONE);
                    }
                } else {
                    fileExt.setVisibility(View.GONE);
                }

                // Hidden when the item's user is already followed or is the logged-in user; shown
                // otherwise.
                followButton.setVisibility(item.isFollow() ? View.GONE : item.user.user_id.equals(Configure.getLoginUid()) ? View.GONE : View.VISIBLE);

                commentsLayout.setVisibility(item.comment == null || item.comment.size() <= 0 ? View.GONE : View.VISIBLE);
                if (item.comment != null && item.comment.size() > 0) {
                    for (int i = 0; i < commentsLayout.getChildCount(); i++) {
                        View view = commentsLayout.getChildAt(i);
                        if (view instanceof com.gardenix.ctrls.HighlightTextView) {
                            if (i < item.comment.size()) {
                                view.setVisibility(View.VISIBLE);
                                ((com.gardenix.ctrls.HighlightTextView) view).setText(item.comment.get(i).nickname + ": " + item.comment.get(i).content);
                                ((com.gardenix.ctrls.HighlightTextView) view).setFirstHighlightText(item.comment.get(i).nickname);
                            } else {
                                view.setVisibility(View.GONE);
                            }
                        } else {
                            view.setVisibility(View.GONE);
                        }
                    }
                }

                // Placeholders are set before any download so that a reused row never shows the
                // previous item's picture. While the list scrolls, no download starts here;
                // ImageLoader handles the visible rows once scrolling stops.
                Bitmap b1 = memoryCache.get(item.user.user_icon);
                Bitmap b2 = memoryCache.get(item.image);
                if (b1 != null) {
                    avatarView.setImageBitmap(b1);
                } else {
                    avatarView.setImageBitmap(headBitmap);
                    if (!isScrolling && !isScrolling)
                        loadImage(item.user.user_icon, Utils.getRealPixel2(80));
                }

                if (b2 != null) {
                    imageView.setImageBitmap(b2);
                } else {
                    imageView.setImageBitmap(defaultBitmap);

                    if (!isScrolling)
                        loadImage(item.image, Utils.getRealPixel2(680));
                }
            }
        }

        /**
         * Caches the result, then compares the url with the item the row holds when the download
         * finishes, not when it started. A row reused for another item in the meantime therefore
         * keeps its own images.
         */
        private void loadImage(String url, int w) {
            dnImg.dnImg(url, w, new OnDnImgListener() {
                @Override
                public void onProgress(String url, int downloadedSize, int totalSize) {
                }
                @Override
                public void onFinish(String url, String file, Bitmap bm) {
                    if (bm != null && url != null) {
                        memoryCache.put(url, bm);
                        String user_icon = item.user.user_icon;
                        String image = item.image;
                        if (user_icon != null && user_icon.equals(url)) {
                            avatarView.setImageBitmap(bm);
                        }
                        if (image != null && image.equals(url)) {
                            imageView.setImageBitmap(bm);
                        }
                    }
                }
            });
        }

        public void setAvatar(Bitmap b) {
            avatarView.setImageBitmap(b);
        }

        /**
         * The header opens the author's user page, share opens the share page with the item's
         * share data, and follow requires a login. The card, the comment button and the video icon
         * all open the resource detail page by resource id.
         */
        @Override
        public void onClick(View v) {
            if (v == userRow) {

                UserCenterPage userCenterPage = new UserCenterPage(getContext());
                if (userCenterPage != null) {
                    try {
                        userCenterPage.setUserInfo(item.user.user_id);

                        Main.getInstance().popupPage(userCenterPage, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else if (v == shareButton) {
                SharePage sharePage = new SharePage(getContext());
                sharePage.setShareParams(item.share);
                Main.getInstance().popupPage(sharePage);
            } else if (v == followButton) {
                if (!Configure.isLogin()) {
                    Main.getInstance().openLoginPage();
                    return;
                }
                // Sends a request only for an unfollowed user. The tapped item is kept in
                // pendingItem so the response handler knows which flag to flip.
                if (!item.isFollow()) {
                    pendingItem = item;
                    RequestUtils.followOperate(item.user.user_id, true, followListener);
                }
            } else if (v == this || v == commentButton || v == videoIcon) {
                IPage page = PageLoader.loadPage(PageLoader.PAGE_RESOURCE_DETAIL, getContext());
                page.callMethod("setResourceId", item.resource_id, null);
                Main.getInstance().popupPage(page, true);
            }
        }
    }


    /**
     * Loads only on the first call. Later calls do nothing, and onStart takes over retrying an
     * empty list.
     */
    public void initData() {
        if (!hasLoaded)
            loadList();
        hasLoaded = true;
    }

    /**
     * Empties the list and redraws before reloading, so old rows disappear at once. With items
     * empty, the request's state callback then shows the loading tip.
     */
    public void notifyData() {
        items.clear();
        adapter.notifyDataSetChanged();
        refresh();
    }

    /**
     * Detaches all three response listeners and recycles the shared placeholders. Rows read those
     * placeholder fields when they are built and bound, so the list should not be bound again
     * after this.
     */
    public void onClose() {
        RequestUtils.removeOnResponseListener(listListener);
        RequestUtils.removeOnResponseListener(followListener);
        RequestUtils.removeOnResponseListener(likeListener);

        if (headBitmap != null) {
            headBitmap.recycle();
            headBitmap = null;
        }
        if (defaultBitmap != null) {
            defaultBitmap.recycle();
            defaultBitmap = null;
        }
    }

    /**
     * Retries only after initData has run and the list is still empty. Before the first load it
     * does nothing.
     */
    public void onStart() {
        if (items != null && items.size() == 0 && hasLoaded)
            loadList();
    }


    /**
     * Holds only the most recently tapped item. A second follow tap before the first reply arrives
     * replaces it, and that reply then updates the newer item.
     */
    private HomeListData.TradeItem pendingItem;

    private OnResponseListener<Common> followListener = new OnResponseListener<Common>() {
        @Override
        public void onResponse(Common result, String error, int errorCode) {
            handleFollow(result, error, errorCode);
        }
        @Override
        public void onRequestStateChange(RequestContoller.RequestState state) {
            // The progress dialog is created on first use and shown on every request state change.
            // handleFollow dismisses it when the reply arrives.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getContext());
            }
            progressDialog.setMessage("请稍后");
            progressDialog.show();
        }
        @Override
        public void onCacheCallback(Common result) {
            handleFollow(result);
        }

        private void handleFollow(Common result) {
        }

        // Shows the server message only when it is non-empty. On success it flips the pending
        // item's follow flag between "1" and "0" and rebinds the rows, so that item's follow
        // button is hidden. The dialog is dismissed in every case.
        private void handleFollow(Common result, String error, int errorCode) {

            if (result != null && !TextUtils.isEmpty(result.message)) {
                Toast.makeText(getContext(), result.message, 0).show();
                if (DataResult.isSuccess(result.result)) {
                    if (pendingItem != null) {
                        pendingItem.user.is_follow = pendingItem.isFollow() ? "0" : "1";
                    }
                    adapter.notifyDataSetChanged();
                }
            }
            progressDialog.dismiss();
        }
    };

    private OnResponseListener<Common> likeListener = new OnResponseListener<Common>() {
        @Override
        public void onResponse(Common result, String error, int errorCode) {
            handleLike(result, error, errorCode);
        }
        @Override
        public void onRequestStateChange(RequestContoller.RequestState state) {
        }
        @Override
        public void onCacheCallback(Common result) {
            handleLike(result);
        }

        private void handleLike(Common result) {
        }

        // On success it flips the like flag and then moves the count in the new direction, clamped
        // at zero. For example, "5" while not liked becomes liked and "6", and "0" while liked
        // becomes "0". A count that does not parse is left as it was. On failure only the message
        // is shown as a toast.
        private void handleLike(Common result, String error, int errorCode) {

            if (result != null && !TextUtils.isEmpty(result.message)) {
                if (DataResult.isSuccess(result.result)) {
                    if (pendingItem != null) {
                        pendingItem.is_like = pendingItem.isLike() ? "0" : "1";

                        try {
                            int likes = Integer.parseInt(pendingItem.like);
                            likes += pendingItem.isLike() ? 1 : -1;
                            if (likes < 0)
                                likes = 0;
                            pendingItem.like = String.valueOf(likes);
                        } catch (Exception e) {
                        }

                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(getContext(), result.message, 0).show();
                }
            }
        }
    };

    private OnResponseListener<HomeListData> listListener = new OnResponseListener<HomeListData>() {
        @Override
        public void onResponse(HomeListData result, String error, int errorCode) {
            handleList(result, error, errorCode);
        }
        @Override
        public void onRequestStateChange(RequestContoller.RequestState state) {
            // The loading tip appears only while the list is empty, so a load-more request never
            // covers rows already on screen.
            if (state != RequestContoller.RequestState.FINISH && items.size() == 0) {
                statusTips.showLoading();
            }
        }
        @Override
        public void onCacheCallback(HomeListData result) {

            handleList(result);
        }

        // Cached data fills the list only when it is empty, so it never duplicates rows. It also
        // leaves offset unchanged, so the next request still starts from 0.
        private void handleList(HomeListData result) {

            if (result != null) {
                if (result.list != null) {
                    statusTips.hide();
                    if (items.size() == 0) {
                        items.addAll(result.list);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // Ends the pull animation first in every case. A non-empty page replaces the list when
        // offset is 0 and is appended otherwise, and offset grows by the page size; for example,
        // offset 20 plus 7 rows becomes 27. An empty page clears the list when offset is 0, then
        // shows the all-loaded toast if rows remain, or the no-content tip if none do.
        private void handleList(HomeListData result, String error, int errorCode) {
            refreshLayout.onRefreshFinish();
            if (result != null) {
                statusTips.hide();
                if (result.list != null && result.list.size() != 0) {
                    if (offset == 0) {
                        items.clear();
                    }
                    items.addAll(result.list);
                    adapter.notifyDataSetChanged();
                    offset += result.list.size();
                } else {
                    if (offset == 0) {
                        items.clear();
                        adapter.notifyDataSetChanged();
                    }
                    if (items.size() > 0) {
                        Toast.makeText(getContext(), "已全部加载", 0).show();
                    } else {
                        statusTips.showNoContent("暂无关注内容");
                    }
                }
            } else {
                // A null result is a failed request. It replaces the list with the retry tip only
                // when there is nothing to keep on screen. Otherwise the current rows stay and a
                // toast is shown, and loading more goes on after them.
                offset = items.size();
                if (items.size() == 0)
                    statusTips.showAccessFail();
                else if (result == null)
                    Toast.makeText(getContext(), "加载失败", 0).show();
            }

        }
    };
}
