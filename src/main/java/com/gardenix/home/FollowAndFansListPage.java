/*
 * Shows a two-tab page of users: one tab lists whom a user follows and the other lists that user's
 * fans, and each tab is a pull-to-refresh list that pages through server results twenty rows at a
 * time. The pager adapter builds one UserListView per tab when the pager asks for it. Each view
 * issues its own list requests and keeps the received rows in a list it shares with its row
 * adapter. Avatars go into a page-wide memory cache and are fetched only while the list is not
 * scrolling. Tapping a follow button sends a follow or unfollow request; on success, or when a
 * follow event arrives from elsewhere, updateFollowState flips that user's flag and fan count in
 * every tab. setUserId has to be called before the tabs issue their first request, and onClose
 * detaches the request and event listeners.
 */
package com.gardenix.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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

import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.ListView;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.Toast;
import com.gardenix.ctrls.TopBar;
import com.gardenix.ctrls.ViewPagerIndicator;
import com.gardenix.framework.BasePage;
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
import com.gardenix.request.bean.FollowListData;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the pager, the tab indicator that serves as the title, and the state both tabs share: the
 * avatar cache and downloader, the progress dialog, and the id of the user whose follow request is
 * in flight.
 */
public class FollowAndFansListPage extends BasePage {
    private int backgroundColor = 0xfff7f7f9;

    private ViewPager viewPager;
    private PagesAdapter pagerAdapter;
    private ViewPagerIndicator indicator;

    private TextView titleView;
    private ImageView backButton;

    /**
     * Tab captions, index-aligned with tabTypes and with the slots of pages; the pager position is
     * the index into all three.
     */
    private String[] tabTitles = new String[]{"关注", "粉丝"};
    private int[] tabTypes = new int[]{TYPE_FOLLOW, TYPE_FANS};

    public static final int TYPE_FOLLOW = 1;
    public static final int TYPE_FANS = 2;

    /**
     * One slot per tab, filled by PagesAdapter.instantiateItem and set back to null by
     * destroyItem, so a slot can be null while its tab is not attached.
     */
    private UserListView[] pages = new UserListView[tabTitles.length];

    /**
     * Avatar bitmaps keyed by icon URL, shared by both tabs so a user who appears in both lists is
     * fetched once.
     */
    private MemoryCache imageCache = new MemoryCache();
    private DnImg imageLoader = new DnImg();
    private ProgressDialog progressDialog;

    /**
     * Used to move avatar results onto the UI thread before any row view is touched.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Id of the user whose follow or unfollow request is awaiting its reply; set on a button tap
     * and reset to an empty string when the reply arrives.
     */
    private String pendingUserId;

    /**
     * Whose lists are shown; it is passed to every list request and compared with the logged-in id
     * to tell whether the follow list is the viewer's own.
     */
    private String userId;

    public FollowAndFansListPage(Context context){
        super(context);

        initView();
    }

    private void initView() {
        setBackgroundColor(backgroundColor);

        LayoutParams params;

        // The top bar height comes from an integer resource scaled through Utils.getRealPixel2,
        // like the other pixel sizes on this page.
        params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
        params.addRule(ALIGN_PARENT_TOP);
        TopBar topbar = new TopBar(getContext());
        topbar.setId(Utils.generateViewId());
        addView(topbar, params);

        // Centred in the top bar, the indicator acts as both title and tab switcher; taps on its
        // items reach indicatorListener.
        indicator = new ViewPagerIndicator(getContext());
        indicator.setBackgroundColor(Color.TRANSPARENT);
        indicator.setOnChangePageListener(indicatorListener);
        indicator.setMode(2);
        indicator.setTextColors(0xff333333, 0xff777777);
        indicator.setTextSize(17, 17);
        indicator.setLineColors(0xfffebf27, Color.TRANSPARENT);
        indicator.setLineHeight(Utils.getRealPixel2(4), Utils.getRealPixel2(1));
        indicator.setHorizontalFadingEdgeEnabled(true);
        indicator.setItemSpace(Utils.getRealPixel2(60));
        indicator.setBottomSpace(Utils.getRealPixel2(10));
        indicator.setItems(tabTitles);
        indicator.setHeightType(LayoutParams.WRAP_CONTENT);

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        topbar.addView(indicator, params);

        // Plain title used in place of the indicator when setOnlyFollow turns the page into a
        // single follow list; it stays hidden until then.
        titleView = new TextView(getContext());
        titleView.setText("关注");
        titleView.setTextColor(0xff333333);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        topbar.addView(titleView, params);
        titleView.setVisibility(GONE);


        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(CENTER_VERTICAL);
        backButton = new ImageView(getContext());
        backButton.setOnClickListener(backClickListener);
        Drawable drawable = Utils.newSelector(getContext(), R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
        backButton.setBackgroundDrawable(drawable);
        topbar.addView(backButton, params);

        pagerAdapter = new PagesAdapter();
        viewPager = new ViewPager(getContext());
        // With two tabs and an offscreen limit of one, the pager keeps both tab views attached, so
        // switching tabs does not destroy a list and drop its loaded rows.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setOnPageChangeListener(pageChangeListener);
        viewPager.setAdapter(pagerAdapter);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The pager is laid out below the top bar, which is why the bar is given a generated id.
        params.addRule(BELOW, topbar.getId());
        addView(viewPager, params);
		
		// Registered for the page's lifetime and removed in onClose, so follow events raised
		// elsewhere update these lists while the page is open.
		Event.addListener(eventListener);
    }

    /**
     * Shared by the indicator and the pager listener; when the position changes, the pager reports
     * it through onPageSelected, which moves the indicator.
     */
    private void selectPage(int position) {
        viewPager.setCurrentItem(position);
    }

    /**
     * The dialog is built once and its message is set only at that moment, so a different msg
     * passed on a later call is not applied.
     */
    private void showProgress(String msg){
        if(progressDialog == null){
            progressDialog = new ProgressDialog(getContext());
            if(msg != null)
                progressDialog.setMessage(msg);
        }
        progressDialog.show();
    }

    private void hideProgress(){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Called with the id of a user whose follow state changed. In each tab, the first row with
     * that id has is_follow flipped between "1" and "0" and its fans text moved by one, and then
     * the tab's adapter is notified. The digits of the fans text form the count and its other
     * characters follow it as a suffix: "12 fans" becomes "11 fans" on unfollow and "13 fans" on
     * follow. The break leaves only the inner loop, so each tab still gets searched.
     */
    private void updateFollowState(String userId){
        // doRefresh records a match in the first tab, refresh a match in any later tab.
        boolean doRefresh = false;
        boolean refresh = false;
        for(int j=0;j<pages.length;j++) {
            for(int i=0;i<pages[j].users.size();i++) {
                FollowListData.FollowUserInfo userInfo = pages[j].users.get(i);
                if(userInfo.user_id.equals(userId)){
                    if(userInfo.is_follow != null && userInfo.is_follow.equals("1")){
                        userInfo.is_follow = "0";
                        // fans must contain at least one digit here, since parseInt of the empty
                        // digit string throws NumberFormatException.
                        userInfo.fans = Integer.parseInt(userInfo.fans.replaceAll("[^0-9]", "")) - 1 + "" + userInfo.fans.replaceAll("[0-9]", "");
                    }else{
                        userInfo.is_follow = "1";
                        userInfo.fans = Integer.parseInt(userInfo.fans.replaceAll("[^0-9]", "")) + 1 + "" + userInfo.fans.replaceAll("[0-9]", "");
                    }
                    if(j == 0)
                        doRefresh = true;
                    else
                        refresh = true;
                    break;
                }
            }
            
            // Every tab is notified whether or not it held the user.
            pages[j].adapter.notifyDataSetChanged();
        }
        
        // a change seen only on the fans list means the follow list must be reloaded
        if(refresh && !doRefresh){
            // reload asks again from offset zero with a size that covers every row loaded so far.
            pages[0].reload();
        }
    }

    /**
     * Clears cached bitmaps and stops pending avatar downloads. Then it detaches each tab's list
     * listener and the follow-action listener, so none of this page's listeners stay registered
     * with RequestUtils or Event.
     */
    @Override
    public void onClose() {
        if(imageCache != null){
            imageCache.clear();
        }
        if(imageLoader != null){
            imageLoader.stopAll();
        }
        for(int i=0;i< pages.length;i++) {
            pages[i].cancelRequests();
        }
        RequestUtils.removeOnResponseListener(followActionListener);
		
		Event.removeListener(eventListener);
        super.onClose();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

	/**
	 * Tab index chosen by setInitType; stays -1 until a type matches.
	 */
	private int initPosition = -1;

    /**
     * Maps a TYPE_ constant to its tab index and switches to that tab 100 ms later, on a Handler
     * bound to the calling thread's looper. A type absent from tabTypes leaves initPosition
     * unchanged, and nothing is posted while it is still -1.
     */
    public void setInitType(int type){
        for (int j = 0; j < tabTypes.length; j++) {
            if (tabTypes[j] == type) {
                initPosition = j;
                break;
            }
        }
		if(initPosition != -1){
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run(){
					selectPage(initPosition);
				}
			}, 100);
		}
    }

    /**
     * Reduces the page to one follow list. It shows the plain title, hides the indicator, and
     * replaces pages and tabTypes with one-element arrays, then notifies the adapter so getCount
     * returns 1. tabTitles keeps both captions, but the indicator that shows them is hidden.
     */
    public void setOnlyFollow(){

        titleView.setVisibility(VISIBLE);
        indicator.setVisibility(GONE);


        pages = new UserListView[1];

        tabTypes = new int[]{TYPE_FOLLOW};


        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Must be set before the pager creates its tab views, since each view requests its first page
     * from its constructor.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Hands the ViewPager the tab views themselves as page keys, which is why isViewFromObject
     * compares by identity.
     */
    class PagesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // An existing view in the slot is re-added instead of rebuilt, so it keeps its rows.
            if (pages[position] == null) {
                UserListView view = new UserListView(getContext(), tabTypes[position]);
                pages[position] = view;
            }
            ((ViewPager) container).addView(pages[position]);
            return pages[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            UserListView view = pages[position];
            view.cancelRequests();
            container.removeView(view);
            pages[position] = null;
        }
    }




    /**
     * Keeps the indicator in step with swipes: the fractional scroll offset moves its underline
     * while dragging, and the settled position becomes its current item.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (indicator != null)
                indicator.updatePosition(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            selectPage(position);
            if (indicator != null)
                indicator.setCurItem(position);
        }
    };

    /**
     * Tapping a tab in the indicator moves the pager, which in turn calls onPageSelected above.
     */
    private ViewPagerIndicator.OnChangePageListener indicatorListener = new ViewPagerIndicator.OnChangePageListener() {
        @Override
        public void onChange(int position) {
            selectPage(position);
        }
    };

    /**
     * Needs the page's context to be an Activity; any other context makes the cast throw
     * ClassCastException.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                Activity a = (Activity) getContext();
                a.onBackPressed();
            }
        }
    };

    /**
     * One tab's list: a StatusTips overlay for loading, empty and failure states, laid over a
     * pull-to-refresh layout that wraps the ListView. users is the very list the adapter reads, so
     * changes to it are what the rows show after a notify.
     */
    private class UserListView extends RelativeLayout {
        private ListView listView;
        private UserAdapter adapter;
        private PullToRefreshLayout refreshLayout;
        private StatusTips statusTips;

        /**
         * Avatar download helper; it is cancelled while the list scrolls and resumed when the list
         * settles.
         */
        private IconLoader iconLoader = new IconLoader();

        /**
         * Start index of the next loadMore request; reload resets it to 0 and each reply advances
         * it by that reply's row count.
         */
        private int offset = 0;
        /**
         * Rows asked for per load-more, and the threshold for a full page: a reply with fewer rows
         * turns off pulling for more.
         */
        private int pageSize = 20;
        private int listType;
        /**
         * True during touch scrolling or a fling; bind then skips starting avatar downloads.
         */
        private boolean scrolling;
        private List<FollowListData.FollowUserInfo> users = new ArrayList<>();

        /**
         * Set from listType in setup: the follow tab shows follow buttons and opens a user's page
         * on a row tap, and the fans tab does neither.
         */
        private boolean showButton = false;
        private boolean clickable = false;

        public UserListView(Context context, int listType) {
            super(context);

            setup(listType);
        }

        private void setup(int listType) {

            this.listType = listType;
            if (this.listType == TYPE_FANS) {

                showButton = false;
                clickable = false;
            } else if (this.listType == TYPE_FOLLOW) {
                showButton = true;
                clickable = true;
            }


            refreshLayout = new PullToRefreshLayout(getContext());
            refreshLayout.setOnRefreshListener(refreshListener);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(refreshLayout, params);

            listView = new ListView(getContext());
            listView.setFadingEdgeLength(0);
            listView.setDividerHeight(Utils.getRealPixel2(0));
            listView.setCacheColorHint(0);
            listView.setScrollBarColor(0);
            GradientDrawable drawable = new GradientDrawable();
            // The transparent selector drawable removes the pressed highlight from rows.
            listView.setSelector(drawable);
            drawable.setColor(Color.TRANSPARENT);
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            refreshLayout.addView(listView, params);
            refreshLayout.setRefreshMode(2);
            adapter = new UserAdapter(users);
            listView.setAdapter(adapter);

            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(CENTER_IN_PARENT);
            statusTips = new StatusTips(getContext());
            statusTips.setVisibility(GONE);
            addView(statusTips, params);
            // A retry after a failure starts over from offset zero.
            statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
                @Override
                public void onRetry() {
                    reload();
                }
            });

            // While the list holds no rows, the overlay and the list take turns: showing tips
            // hides the refresh layout and hiding them brings it back. Once rows exist, the list
            // stays visible under the tips.
            statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener(){
                @Override
                public void onVisibleChanged(boolean visible){
                    if(users == null || users.size() == 0){
                        refreshLayout.setVisibility(visible ? GONE : VISIBLE);

                    }
                }
            });

            // First page request, issued at construction with offset 0 and the current userId.
            loadMore();

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // Icon loading pauses while the finger drags or the list flings, and resumes
                    // for the on-screen rows once the list is idle, so rows passed during a fling
                    // start no downloads.
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            scrolling = true;
                            if (iconLoader != null) {
                                iconLoader.cancel();
                            }
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            scrolling = false;
                            if (iconLoader == null) {
                                iconLoader = new IconLoader();
                            }
                            iconLoader.loadVisibleIcons();
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {


                }
            });
        }

        /**
         * Pulling down reloads from the top, pulling up loads the next page, and the end of a
         * slide notifies the adapter so rows added by a reply are drawn.
         */
        private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onSlidingFinish() {

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onRefresh() {
                UserListView.this.reload();
            }

            @Override
            public void onLoadMore() {
                UserListView.this.loadMore();
            }
        };

        private void reload() {
            // A reload asks for every row loaded so far in one request: after 45 rows the request
            // is 45 rows from offset 0, and after 10 rows it is still the minimum of 20. The
            // full-page check in the reply handlers compares against the field pageSize, not this
            // local value.
            int pageSize = offset > this.pageSize ? offset : this.pageSize;
            offset = 0;
            if (listType == TYPE_FANS)
                RequestUtils.getFansList(userId, offset, pageSize, fansResponseListener);
            else if (listType == TYPE_FOLLOW)
                RequestUtils.getFollowList(userId, offset, pageSize, followResponseListener);
        }

        /**
         * Receives fans-list replies. Cached data goes to a handler that does nothing, so only
         * network replies change the list.
         */
        private OnResponseListener<FollowListData> fansResponseListener = new OnResponseListener<FollowListData>() {

            @Override
            public void onCacheCallback(FollowListData data) {
                handleData(data);
            }

            @Override
            public void onRequestStateChange(RequestContoller.RequestState state) {
                // Loading tips only cover an empty list, so a load-more or reload with rows on
                // screen shows no spinner over them.
                if (state != RequestContoller.RequestState.FINISH && users.size() == 0) {
                    statusTips.showLoading();
                }
            }

            @Override
            public void onResponse(FollowListData data, String msg, int statusCode) {
                handleData(data, msg, statusCode);
            }

            private void handleData(FollowListData data) {

            }

            // Applies one reply. A non-empty list is appended, replacing the old rows first when
            // offset is 0. An empty list when no rows are held or offset is 0 shows the empty
            // placeholder. An empty list in any other case, or a null list, means there is nothing
            // more to fetch. A null reply counts as a failure.
            private void handleData(FollowListData data, String msg, int statusCode) {
                statusTips.hide();
                // Pulling for more is turned off first and turned back on below only when the
                // reply allows it.
                refreshLayout.setBottomEnable(false);
                refreshLayout.setVisibility(VISIBLE);
                if (data != null) {
                    if (data.list != null && data.list.size() != 0) {
                        // offset 0 marks a first load or a reload, whose rows replace the current
                        // ones instead of following them.
                        if (offset == 0) {
                            users.clear();
                            refreshLayout.setBottomEnable(true);
                        }

                        users.addAll(data.list);
                        offset = offset + data.list.size();

                        // A short page ends the list: with pageSize 20, a reply of 20 rows leaves
                        // pull-up enabled, and a reply of 7 disables it.
                        if (data.list.size() < pageSize)
                            refreshLayout.setBottomEnable(false);
                        else
                            refreshLayout.setBottomEnable(true);
                    } else if (data.list != null && data.list.size() == 0 && (users.size() == 0 || offset == 0)) {

                        // An empty reply to a first load or a reload clears the rows and hides the
                        // list behind the empty placeholder.
                        users.clear();
                        adapter.notifyDataSetChanged();
                        refreshLayout.setVisibility(GONE);
                        statusTips.showNoContent("列表为空", R.drawable.followlist_nocontent);

                    } else {
                        // Reached for an empty list while rows are held at a later offset, or for
                        // a reply whose list is null.
                        Toast.makeText(getContext(), "已全部加载", 0).show();
                        refreshLayout.setBottomEnable(false);
                    }

                    // The pull animation is ended in every case that has data.
                    refreshLayout.onRefreshFinish();
                } else {
                    if (users.size() == 0) {
                        statusTips.showAccessFail();
                    }
                    // A failed reload leaves offset at 0, so it is set back to the rows kept for
                    // the next load-more.
                    offset = users.size();
                    refreshLayout.setBottomEnable(users.size() != 0);
                    refreshLayout.onRefreshFinish();
                }
            }
        };
        /**
         * Requests the next pageSize rows from offset for this tab's type. Only the reply handler
         * advances offset, so two calls made before a reply ask for the same range.
         */
        public void loadMore() {
            if (listType == TYPE_FANS)
                RequestUtils.getFansList(userId, offset, pageSize, fansResponseListener);
            else if (listType == TYPE_FOLLOW)
                RequestUtils.getFollowList(userId, offset, pageSize, followResponseListener);
        }

        /**
         * Receives follow-list replies. The flow matches the fans handler, with two differences: a
         * follow flag is set on each row, and the empty branch leaves the held rows in place.
         */
        private OnResponseListener<FollowListData> followResponseListener = new OnResponseListener<FollowListData>() {

            @Override
            public void onCacheCallback(FollowListData data) {
                handleData(data);
            }

            @Override
            public void onRequestStateChange(RequestContoller.RequestState state) {
                if (state != RequestContoller.RequestState.FINISH && users.size() == 0) {
                    statusTips.showLoading();
                }
            }

            @Override
            public void onResponse(FollowListData data, String msg, int statusCode) {
                handleData(data, msg, statusCode);
            }

            private void handleData(FollowListData data) {

            }

            private void handleData(FollowListData data, String msg, int statusCode) {
            	statusTips.hide();
                refreshLayout.setBottomEnable(false);
                refreshLayout.setVisibility(VISIBLE);
                if (data != null) {
                    statusTips.hide();
                    if (data.list != null && data.list.size() != 0) {
                        if (offset == 0) {
                            users.clear();
                            refreshLayout.setBottomEnable(true);
                        }
                        // On the logged-in user's own follow list, each incoming row is marked
                        // is_follow "1" whatever the server sent. userId must be non-null here,
                        // because equals is called on it.
                        if (userId.equals(Configure.getLoginUid())) {
                            for (int i = 0; i < data.list.size(); i++) {
                                FollowListData.FollowUserInfo u = data.list.get(i);
                                u.is_follow = "1";
                            }
                        }
                        users.addAll(data.list);
                        offset = offset + data.list.size();

                        if (data.list.size() < pageSize)
                            refreshLayout.setBottomEnable(false);
                        else
                            refreshLayout.setBottomEnable(true);

                    } else if (data.list != null && data.list.size() == 0 && (users.size() == 0 || offset == 0)) {
                       
                        // An empty reply at offset 0 shows the placeholder even while old rows
                        // are still held. A reload does not clear users before its reply arrives.
                        refreshLayout.setVisibility(GONE);
                        statusTips.showNoContent("列表为空",R.drawable.followlist_nocontent);
                        
                    } else {
                        Toast.makeText(getContext(), "已全部加载", 0).show();
                        refreshLayout.setBottomEnable(false);
                    }

                    refreshLayout.onRefreshFinish();
                } else {
                	if(users.size() == 0) {

                        statusTips.showAccessFail();
                    }
                    // A failed reload leaves offset at 0, so it is set back to the rows kept for
                    // the next load-more.
                    offset = users.size();
                    refreshLayout.setBottomEnable(users.size() != 0);
                    refreshLayout.onRefreshFinish();
                }
            }


        };

        /**
         * Detaches this tab's reply listener from RequestUtils; it is called when the pager
         * destroys the tab and when the page closes.
         */
        public void cancelRequests(){
            if(listType == TYPE_FANS)
                RequestUtils.removeOnResponseListener(fansResponseListener);
            else if(listType == TYPE_FOLLOW)
                RequestUtils.removeOnResponseListener(followResponseListener);
        }

        /**
         * Downloads avatars through the page's DnImg and puts them into the shared cache.
         * cancelled stops rows being updated, but it does not stop downloads already started.
         */
        private class IconLoader {
            /**
             * Read in download callbacks and in a task posted to the UI thread, and written from
             * scroll callbacks.
             */
            private volatile boolean cancelled = false;

            private void loadIcon(final String src, int width) {
                imageLoader.dnImg(src, width, new DnImg.OnDnImgListener() {

                    @Override
                    public void onProgress(String name, int offset, int length) {
                        //进度

                    }

                    @Override
                    public void onFinish(String name, String path, Bitmap bitmap) {

                        // A finished download with no bitmap or no name is ignored, so the row
                        // keeps the placeholder avatar.
                        if (bitmap != null && name != null) {
                            onIconLoaded(name, bitmap);
                        }
                    }
                });
            }

            /**
             * Caches the bitmap first, so later binds find even a result that arrived while
             * cancelled. Then, on the main looper, it sets the bitmap on each visible row whose
             * user_icon equals the downloaded URL; recycled rows may by now show a different user.
             */
            private void onIconLoaded(final String src, final Bitmap bitmap) {
                imageCache.put(src, bitmap);
                if (listView.getChildCount() > 0 && !cancelled) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0; i < listView.getChildCount() && !cancelled; i++) {
                                View view = listView.getChildAt(i);
                                if (view instanceof UserItemView && !cancelled) {
                                    UserItemView itemView = (UserItemView) view;

                                    String name = itemView.userInfo.user_icon;
                                    if (name != null && name.equals(src) && !cancelled) {
                                        itemView.avatarView.setImageBitmap(bitmap);
                                    }
                                }
                            }
                        }
                    });
                }
            }

            /**
             * Walks the on-screen rows, shows cached avatars and starts downloads for the rest at
             * 80 scaled pixels. bind asks for 100, but the cache key is the URL alone, so
             * whichever size arrives first is reused. Calling this clears any earlier cancel.
             */
            public void loadVisibleIcons() {
                cancelled = false;
                int start = listView.getFirstVisiblePosition();
                int end = listView.getLastVisiblePosition();
                // i counts child views from the first visible one, and the users check skips child
                // indexes at or past the row count.
                for (int i = 0; i <= end - start && !cancelled; i++) {
                    if (users == null || users.size() <= i) {
                        continue;
                    }
                    View view = listView.getChildAt(i);
                    if (view instanceof UserItemView && !cancelled) {
                        UserItemView itemView = (UserItemView) view;

                        FollowListData.FollowUserInfo user = itemView.userInfo;
                        if (user != null && user.user_icon != null) {
                            Bitmap bitmap = imageCache.get(user.user_icon);
                            if (bitmap == null) {
                                String url = user.user_icon;
                                int width = Utils.getRealPixel2(80);


                                loadIcon(url, width);
                            } else {
                                if (!cancelled) {
                                    itemView.avatarView.setImageBitmap(bitmap);
                                }
                            }

                        }

                    }
                }
            }

            public void cancel() {
                cancelled = true;
            }
        }
        
        /**
         * Reads the same list object as users rather than a copy. getItem returns null and
         * getItemId returns 0 for every position, so rows are reached only through items.
         */
        private class UserAdapter extends BaseAdapter {

            List<FollowListData.FollowUserInfo> items = new ArrayList<FollowListData.FollowUserInfo>();

            public UserAdapter(List<FollowListData.FollowUserInfo> items) {
                this.items = items;
            }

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
                // convertView is reused when the list offers one; bind then replaces its user and
                // flags.
                View view = convertView;
                if (view == null) {
                    view = new UserItemView(getContext());
                }
                if (view instanceof UserItemView) {

                    ((UserItemView) view).bind(items.get(position), showButton, clickable);
                }
                return view;
            }

        }

        /**
         * One row: an avatar on the left, a follow button on the right, and the name, introduction
         * and follow and fans counts between them. The row is its own click listener for both
         * itself and the button.
         */
        private class UserItemView extends RelativeLayout implements View.OnClickListener {
            private FollowListData.FollowUserInfo userInfo;
            private RoundedImageView avatarView;

            private IconButton followButton;

            private TextView nameView;
            private TextView introView;

            private TextView fansView;
            private TextView followsView;

            private LinearLayout countsLayout;

            public UserItemView(Context context) {
                super(context);

                setBackgroundColor(Color.WHITE);

                RelativeLayout layout = new RelativeLayout(getContext());
                layout.setPadding(Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin)), 0, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin)), 0);
                LayoutParams params;
                addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                avatarView = new RoundedImageView(getContext());
                avatarView.setId(Utils.generateViewId());
                avatarView.setOval(true);
                avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                avatarView.setPadding(0, Utils.getRealPixel2(35), 0, Utils.getRealPixel2(35));
                avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head_icon));
                // The avatar box is 100 scaled pixels wide and 170 tall, with 35 of padding above
                // and below, which leaves a 100 by 100 image area.
                params = new LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(170));
                layout.addView(avatarView, params);

                followButton = new IconButton(getContext());
                followButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                followButton.setTextColor(0xffffffff);
                followButton.setSpace(Utils.getRealPixel2(8));
                followButton.setPadding(Utils.getRealPixel2(14), 0, Utils.getRealPixel2(14), 0);

                followButton.setId(Utils.generateViewId());
                followButton.setOnClickListener(this);
                followButton.setGravity(Gravity.CENTER);

                followButton.setButtonImage(R.drawable.followandfans_follow_icon, R.drawable.followandfans_follow_icon);
                params = new LayoutParams(Utils.getRealPixel2(114), Utils.getRealPixel2(44));
                params.addRule(CENTER_VERTICAL);
                params.addRule(ALIGN_PARENT_RIGHT);
                layout.addView(followButton, params);
                // The button starts in the not-followed style until bind sets the real state.
                updateFollowButton(false);

                LinearLayout infoLayout = new LinearLayout(getContext());
                infoLayout.setOrientation(LinearLayout.VERTICAL);
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // The text column spans from the avatar's right edge to the button's left edge, so
                // both views need ids before this rule is added.
                params.addRule(RIGHT_OF, avatarView.getId());
                params.addRule(LEFT_OF, followButton.getId());
                params.addRule(CENTER_VERTICAL);
                params.leftMargin = Utils.getRealPixel2(24);
                layout.addView(infoLayout, params);

                nameView = new TextView(getContext());
                nameView.setTextColor(0xff333333);
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                nameView.setSingleLine();
                nameView.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lparams.rightMargin = Utils.getRealPixel2(37);
                infoLayout.addView(nameView, lparams);

                introView = new TextView(getContext());
                introView.setTextColor(0xff333333);
                introView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                introView.setSingleLine();
                introView.setEllipsize(TextUtils.TruncateAt.END);
                lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lparams.topMargin = Utils.getRealPixel2(10);
                lparams.rightMargin = Utils.getRealPixel2(37);
                infoLayout.addView(introView, lparams);

                countsLayout = new LinearLayout(getContext());
                lparams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lparams.topMargin = Utils.getRealPixel2(5);
                infoLayout.addView(countsLayout, lparams);

                followsView = new TextView(getContext());
                followsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                followsView.setTextColor(0xff999999);
                countsLayout.addView(followsView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                View divider = new View(getContext());
                divider.setBackgroundColor(0xff999999);
                lparams = new LinearLayout.LayoutParams(Utils.getRealPixel2(1), Utils.getRealPixel2(20));
                lparams.gravity = Gravity.CENTER_VERTICAL;
                lparams.leftMargin = Utils.getRealPixel2(12);
                lparams.rightMargin = Utils.getRealPixel2(12);
                countsLayout.addView(divider, lparams);

                fansView = new TextView(getContext());
                fansView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                fansView.setTextColor(0xff999999);
                countsLayout.addView(fansView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

                View line = new View(getContext());
                line.setBackgroundColor(0xffebebeb);
                params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
                params.addRule(ALIGN_PARENT_BOTTOM);
                params.topMargin = Utils.getRealPixel2(24);
                params.leftMargin = Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin));
                addView(line, params);
            }

            /**
             * Followed shows a grey pill without the icon, and not followed shows a yellow pill
             * with the icon. A corner radius of 180 scaled pixels is more than half the 44-pixel
             * button height, so both ends come out fully round.
             */
            private void updateFollowButton(boolean followed) {
                if (followed) {

                    GradientDrawable d = new GradientDrawable();
                    d.setCornerRadius(Utils.getRealPixel2(180));
                    d.setColor(0xfff2f2f2);
                    followButton.setText("已关注");
                    followButton.setTextColor(0xff888888);
                    followButton.isShowIcon(false);
                    followButton.setBackgroundDrawable(d);
                } else {

                    GradientDrawable d = new GradientDrawable();
                    d.setCornerRadius(Utils.getRealPixel2(180));
                    d.setColor(0xfffebf27);
                    followButton.setText("关注");
                    followButton.setTextColor(0xffffffff);
                    followButton.isShowIcon(true);
                    followButton.setBackgroundDrawable(d);
                }
            }

            /**
             * Fills the row from userInfo; user_id must be non-null. click adds the row tap
             * listener. The button is hidden on the logged-in user's own row, and show false hides
             * it on every row.
             */
            public void bind(FollowListData.FollowUserInfo userInfo, boolean show, boolean click) {
                this.userInfo = userInfo;
                if (click) {

                    setOnClickListener(this);
                }
                if (userInfo != null) {
                    if (userInfo.nickname != null)
                        nameView.setText(userInfo.nickname);

                    if (userInfo.introduce != null && !userInfo.introduce.trim().isEmpty()) {
                        introView.setText(userInfo.introduce);
                        introView.setVisibility(VISIBLE);
                    } else
                        introView.setVisibility(GONE);

                    if (userInfo.fans != null)
                        fansView.setText(userInfo.fans);

                    if (userInfo.follow != null)
                        followsView.setText(userInfo.follow);

                    if (userInfo.user_id.equals(Configure.getLoginUid())) {

                        followButton.setVisibility(GONE);
                    } else {
                        updateFollowButton(userInfo.isFollow());
                        followButton.setVisibility(VISIBLE);
                    }

                    if (!show)
                        followButton.setVisibility(GONE);

                    // A cached avatar shows at once. Otherwise the placeholder shows and a
                    // download starts unless the list is scrolling; loadVisibleIcons covers rows
                    // bound during a scroll once the list goes idle.
                    Bitmap bitmap = imageCache.get(userInfo.user_icon);
                    if (bitmap != null) {
                        avatarView.setImageBitmap(bitmap);
                    } else {
                        avatarView.setImageResource(R.drawable.head_icon);
                        if (!scrolling && userInfo.user_icon != null) {

                            iconLoader.loadIcon(userInfo.user_icon, Utils.getRealPixel2(100));
                        }
                    }
                }
            }


            /**
             * A button tap remembers the user in pendingUserId and asks the server for the
             * opposite of the current state, with a progress dialog shown until the reply. A row
             * tap opens the user-centre page for this user through PageLoader.
             */
            @Override
            public void onClick(View v) {
                if (v == followButton && userInfo != null) {

                    if (userInfo.user_id != null && !userInfo.user_id.isEmpty()) {
                        showProgress("请稍后");
                        // Only one pending id is held at a time, and a later tap replaces it.
                        pendingUserId = userInfo.user_id;
                        RequestUtils.followOperate(userInfo.user_id, !userInfo.isFollow(), followActionListener);
                    }
                }

                if(v == this) {

                    IPage page = PageLoader.loadPage(PageLoader.PAGE_USER_CENTER, getContext());
                    if(page != null && userInfo != null && userInfo.user_id != null){
                        try{
                            // setUserInfo is invoked by name; any exception from it or from
                            // popupPage is printed and otherwise ignored.
                            page.callMethod("setUserInfo", userInfo.user_id);
                            Main.getInstance().popupPage(page, true);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }



    /**
     * Handles the reply to a follow or unfollow request: it hides the dialog, shows the server's
     * message, and on success flips the pending user in every tab. pendingUserId is cleared
     * afterwards whatever the outcome.
     */
    private OnResponseListener<Common> followActionListener = new OnResponseListener<Common>() {
        @Override
        public void onCacheCallback(Common data) {
            handleCache(data);
        }

        @Override
        public void onRequestStateChange(RequestContoller.RequestState state) {

        }

        @Override
        public void onResponse(Common data, String msg, int statusCode) {
            handleResponse(data, msg, statusCode);
        }

        private void handleCache(Common data) {

        }

        private void handleResponse(Common data, String msg, int statusCode) {
            hideProgress();
            if (data != null) {

                Toast.makeText(getContext(), data.message, 0).show();
                // pendingUserId must be non-null here; the empty check skips a reply that arrives
                // after the id was already cleared.
                if(DataResult.isSuccess(data.result) && !pendingUserId.trim().isEmpty()){

                    updateFollowState(pendingUserId);
                }
                
            }

            pendingUserId = "";
        }
    };



	/**
	 * Follow changes made elsewhere arrive as events that carry the user id at params[0]. Each one
	 * toggles that user here the same way a local success does, without regard to which of the two
	 * events arrived.
	 */
	private Event.OnEventListener eventListener = new Event.OnEventListener(){
		public void onEvent(EventId id, Object[] params){
			if(id.equals(EventId.FOLLOW_ACTION) || id.equals(EventId.UNFOLLOW_ACTION)){
				String userId = (String) params[0];
				updateFollowState(userId);
			}
		}
	};
}
