/*
 * Builds a three-tab search screen for share meetings, lecturers and resources. It has a search
 * box at the top, a tab indicator, and a ViewPager whose pages are tab views built in advance.
 * search() sends the box's text to the tab at the current pager position; that tab records the
 * keyword in its history, shows a loading tip and asks the shared SearchRequester for results,
 * which go to the callback most recently registered for that request kind. Hot keywords are
 * fetched once at construction and history is read from shared preferences; both fill each tab's
 * keyword chips. History is written back on pause, and closing the page drops the requester's
 * callbacks and unregisters its listeners.
 */
package com.gardenix.metting;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.gardenix.common.base.BaseAdapter;
import com.gardenix.common.base.BaseItem;
import com.gardenix.common.imageloader.ImageLoader;
import com.gardenix.ctrls.FlowLayout;
import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.ListView;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.ScrollView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.Toast;
import com.gardenix.ctrls.TopBar;
import com.gardenix.ctrls.ViewPagerIndicator;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.MeetingListInfo;
import com.gardenix.request.bean.MettingInfoData;
import com.gardenix.request.bean.ResourceData;
import com.gardenix.request.bean.SearchHistory;
import com.gardenix.request.bean.SearchHotData;
import com.gardenix.request.bean.SearchUserData;
import com.gardenix.utils.SharedPrefsUtils;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Root view of the search page and also the pager listener, the click listener for the cancel and
 * clear buttons, and the indicator tap listener, so every tab switch and button press ends in the
 * handlers at the bottom of this class.
 */
public class SearchPage extends BasePage implements ViewPager.OnPageChangeListener, View.OnClickListener,
        ViewPagerIndicator.OnChangePageListener {
    /**
     * 作用描述：搜索页
     */
    private EditText searchInput;
    private TopBar topBar;
    private TextView cancelView;
    private ImageView clearButton;
    private ViewPagerIndicator indicator;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private LinearLayout searchHintLayout;
    /**
     * Per-category keyword lists shared by all three tabs. It stays null until preferences yield
     * valid JSON or the first recordKeyword creates it, and it is written back only in onPause.
     */
    private SearchHistory history;
    /**
     * Titles in tab order; index 0, 1 and 2 must match the order of the tabs array so the
     * indicator label and the page shown agree.
     */
    private String tabTitles[] = {"分享会", "讲师", "私货"};
    /**
     * Preference key built once from the uid logged in when the page is created, e.g. uid 42 gives
     * "UID:42history", so each account's history is stored separately.
     */
    private final String historyKey = "UID:" + Configure.getLoginUid() + "history";
    /**
     * Fixed tab instances indexed by ViewPager position; search, the pager adapter and the follow
     * toggle all find the active tab with tabs[viewPager.getCurrentItem()].
     */
    private BaseTab tabs[];
    /**
     * One requester shared by all tabs; every tab's loadPage goes through this object.
     */
    private SearchRequester requester;

    public SearchPage(Context context) {
        super(context);
        setBackgroundColor(0xffffffff);
        // History is loaded before the tabs exist but is pushed into them only from the hot-search
        // callback below, so the history chips appear once that request finishes, whether it
        // succeeds or fails.
        loadHistory(context);
        // Creation order fixes pager positions: meetings at 0, lecturers at 1, resources at 2.
        tabs = new BaseTab[3];
        tabs[0] = new MeetingTab(context);
        tabs[1] = new UserTab(context);
        tabs[2] = new ResourceTab(context);
        requester = new SearchRequester();
        // The callback uses only tabs and history, both already set at this point, so it works
        // whether it runs before or after initViews.
        requester.requestHotSearch(new DataCallback<SearchHotData>() {
            // On failure each tab gets null hot keywords, which leaves its hot section hidden,
            // while the stored history is still shown.
            public void onFailure() {
                tabs[0].setHotKeywords(null);
                tabs[1].setHotKeywords(null);
                tabs[2].setHotKeywords(null);
                if (history != null) {
                    tabs[0].setHistory(history.meeting);
                    tabs[1].setHistory(history.user);
                    tabs[2].setHistory(history.creation);
                }
            }

            // Each category of the response goes to the tab at the matching index, and the history
            // lists follow the same mapping: meeting to 0, user to 1, creation to 2.
            public void onSuccess(SearchHotData data) {
                tabs[0].setHotKeywords(data.meeting);
                tabs[1].setHotKeywords(data.user);
                tabs[2].setHotKeywords(data.creation);
                if (history != null) {
                    tabs[0].setHistory(history.meeting);
                    tabs[1].setHistory(history.user);
                    tabs[2].setHistory(history.creation);
                }
            }
        });
        initViews(context);
        bindListeners();
        // Focus and keyboard are requested from a posted task 30 ms later, so they run after the
        // constructor has returned and the views built above are in place.
        postDelayed(new Runnable() {
            public void run() {
                searchInput.requestFocus();
                Utils.showInput(searchInput);
            }
        }, 30);
    }

    /**
     * Result hook used by SearchRequester: onSuccess receives non-null response data, and
     * onFailure is called when the response data is null.
     */
    interface DataCallback<T> {
        void onSuccess(T data);

        void onFailure();
    }

    // 发起搜索相关请求，并把结果分发给对应回调
    private static class SearchRequester {
        /**
         * One callback slot per request kind. Starting a request of a kind overwrites its slot, so
         * a response goes to whichever callback was registered last for that kind, not necessarily
         * the one that started the request.
         */
        private DataCallback<SearchHotData> hotCallback;
        private DataCallback<MeetingListInfo> meetingCallback;
        private DataCallback<SearchUserData> userCallback;
        private DataCallback<ResourceData> resourceCallback;
        private DataCallback<Common> commonCallback;
        /**
         * The four shared listeners follow one pattern: onResponse calls handleResponse, which
         * sends non-null data to onSuccess and null to onFailure of the current slot; cache
         * callbacks reach an empty handleCache, so cached data never reaches the tabs.
         */
        private OnResponseListener<SearchUserData> userListener = new OnResponseListener<SearchUserData>() {
            public void handleResponse(SearchUserData data, String url, int rspCode) {
                if (data != null) {
                    userCallback.onSuccess(data);
                } else {
                    userCallback.onFailure();
                }
            }

            public void handleCache(SearchUserData data) {
            }

            public void onCacheCallback(SearchUserData data) {
                handleCache(data);
            }

            public void onResponse(SearchUserData data, String url, int rspCode) {
                handleResponse(data, url, rspCode);
            }

            public void onRequestStateChange(RequestContoller.RequestState state) {
            }
        };
        /**
         * Same pattern as userListener, delivering to meetingCallback.
         */
        private OnResponseListener<MeetingListInfo> meetingListener = new OnResponseListener<MeetingListInfo>() {
            public void handleResponse(MeetingListInfo data, String url, int rspCode) {
                if (data != null) {
                    meetingCallback.onSuccess(data);
                } else {
                    meetingCallback.onFailure();
                }
            }

            public void handleCache(MeetingListInfo data) {
            }

            public void onCacheCallback(MeetingListInfo data) {
                handleCache(data);
            }

            public void onResponse(MeetingListInfo data, String url, int rspCode) {
                handleResponse(data, url, rspCode);
            }

            public void onRequestStateChange(RequestContoller.RequestState state) {
            }
        };
        /**
         * Same pattern as userListener, delivering to resourceCallback.
         */
        private OnResponseListener<ResourceData> resourceListener = new OnResponseListener<ResourceData>() {
            public void handleResponse(ResourceData data, String url, int rspCode) {
                if (data != null) {
                    resourceCallback.onSuccess(data);
                } else {
                    resourceCallback.onFailure();
                }
            }

            public void handleCache(ResourceData data) {
            }

            public void onCacheCallback(ResourceData data) {
                handleCache(data);
            }

            public void onResponse(ResourceData data, String url, int rspCode) {
                handleResponse(data, url, rspCode);
            }

            public void onRequestStateChange(RequestContoller.RequestState state) {
            }
        };
        /**
         * Same pattern as userListener, delivering to hotCallback.
         */
        private OnResponseListener<SearchHotData> hotListener = new OnResponseListener<SearchHotData>() {
            public void handleResponse(SearchHotData data, String url, int rspCode) {
                if (data != null) {
                    hotCallback.onSuccess(data);
                } else {
                    hotCallback.onFailure();
                }
            }

            public void handleCache(SearchHotData data) {
            }

            public void onCacheCallback(SearchHotData data) {
                handleCache(data);
            }

            public void onResponse(SearchHotData data, String url, int rspCode) {
                handleResponse(data, url, rspCode);
            }

            public void onRequestStateChange(RequestContoller.RequestState state) {
            }
        };

        /**
         * Called from onClose: empties every callback slot and unregisters the four shared
         * listeners from RequestUtils. The follow listener is not among them, but its check on
         * commonCallback stops it from calling back once this has run.
         */
        public void release() {
            hotCallback = null;
            meetingCallback = null;
            userCallback = null;
            resourceCallback = null;
            commonCallback = null;
            RequestUtils.removeOnResponseListener(userListener);
            RequestUtils.removeOnResponseListener(resourceListener);
            RequestUtils.removeOnResponseListener(hotListener);
            RequestUtils.removeOnResponseListener(meetingListener);
        }

        /**
         * Hot keywords are requested once per page, from the constructor.
         */
        public void requestHotSearch(DataCallback<SearchHotData> callback) {
            hotCallback = callback;
            RequestUtils.getHotSearch(hotListener);
        }

        /**
         * The tabs pass their pageIndex as page, which counts the items received so far for the
         * keyword rather than pages.
         */
        public void searchUser(String keyword, int page, int count, DataCallback<SearchUserData> callback) {
            userCallback = callback;
            RequestUtils.searchUser(keyword, page, count, userListener);
        }

        /**
         * MeetingTab always passes null as type.
         */
        public void searchMeeting(String type, String keywords, int page, int count, DataCallback<MeetingListInfo> callback) {
            meetingCallback = callback;
            RequestUtils.searchMetting(type, keywords, page, count, meetingListener);
        }

        /**
         * Unlike the other requests, this one creates a new listener per call that reports to the
         * callback captured for this call; commonCallback is read only to detect release. The
         * caller passes the opposite of the row's current follow state as isFollow.
         */
        public void followUser(String followed_id, boolean isFollow, final DataCallback<Common> callback) {
            commonCallback = callback;
            RequestUtils.followOperate(followed_id, isFollow, new OnResponseListener<Common>() {
                public void handleResponse(Common data, String url, int rspCode) {
                    // commonCallback becomes null after release(), which stops delivery to a page
                    // that has closed.
                    if (commonCallback == null) {
                        return;
                    }
                    if (data != null) {
                        callback.onSuccess(data);
                    } else {
                        callback.onFailure();
                    }
                }

                public void handleCache(Common data) {
                }

                public void onCacheCallback(Common data) {
                    handleCache(data);
                }

                public void onResponse(Common data, String url, int rspCode) {
                    handleResponse(data, url, rspCode);
                }

                public void onRequestStateChange(RequestContoller.RequestState state) {
                }
            });
        }

        public void searchResource(String keywords, int page, int count, DataCallback<ResourceData> callback) {
            resourceCallback = callback;
            RequestUtils.searchResource(keywords, page, count, resourceListener);
        }
    }

    /**
     * Must run after initViews, which creates searchInput, cancelView, clearButton and
     * searchHintLayout; the listeners below dereference all four.
     */
    private void bindListeners() {

        searchInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                // With text present, the right-hand button reads "搜索" and the clear icon shows;
                // empty text restores "取消" and hides the icon. This matches onClick, where the
                // button searches when it can and otherwise goes back.
                if (arg0.toString().length() > 0) {
                    cancelView.setText("搜索");
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    cancelView.setText("取消");
                    clearButton.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
                // Child 1 of the hint layout is the "搜索" hint text (child 0 is the icon) and is
                // hidden while the box has text. beforeTextChanged sees the old text and
                // afterTextChanged the new, so the afterTextChanged call sets the final state.
                searchHintLayout.getChildAt(1).setVisibility(
                        arg0.length() > 0 ? View.GONE : View.VISIBLE);
            }

            public void afterTextChanged(Editable arg0) {
                searchHintLayout.getChildAt(1).setVisibility(
                        arg0.length() > 0 ? View.GONE : View.VISIBLE);
            }
        });
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Enter triggers a forced search, so one press searches once;
                // returning false lets the EditText still handle the key.
                if (keyCode == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    search(true);
                }

                return false;
            }
        });

    }

    /**
     * A missing or empty preference leaves history null. Malformed JSON is caught and printed and
     * also leaves it null, and recordKeyword later creates a fresh SearchHistory.
     */
    private void loadHistory(Context context) {
        String value = SharedPrefsUtils.getStringPreference(context, historyKey);
        if (!TextUtils.isEmpty(value)) {
            Gson gson = new Gson();
            try {
                history = gson.fromJson(value, SearchHistory.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the current text as a search in the tab at the pager position and returns whether the
     * text was non-empty. It returns true even when that tab is still loading and nothing is sent,
     * which keeps cancelView from closing the page then. force goes to the tab: false skips the
     * request when the tab already holds the same keyword.
     */
    private boolean search(boolean force) {
        boolean flag = false;
        if (!(searchInput.getText().toString().isEmpty())) {
            flag = true;
            // The pager position doubles as the index into tabs.
            BaseTab tab = tabs[viewPager.getCurrentItem()];
            if (tab instanceof MeetingTab) {
                MeetingTab meetingTab = (MeetingTab) tab;
                // 如果设计加锁，会因为异常的加锁状态而没法搜索
                if (meetingTab.loading) {
                    return flag;
                }
                // The keyboard is hidden only when a request will really start; the cast requires
                // the page's context to be an Activity.
                Utils.hideInput((Activity) getContext());
                meetingTab.search(searchInput.getText().toString(), requester, force);
            } else if (tab instanceof UserTab) {
                UserTab userTab = (UserTab) tab;
                // 如果设计加锁，会因为异常的加锁状态而没法搜索
                if (userTab.loading) {
                    return flag;
                }
                Utils.hideInput((Activity) getContext());
                userTab.search(searchInput.getText().toString(), requester, force);
            } else if (tab instanceof ResourceTab) {
                ResourceTab resourceTab = (ResourceTab) tab;
                // 如果设计加锁，会因为异常的加锁状态而没法搜索
                if (resourceTab.loading) {
                    return flag;
                }
                Utils.hideInput((Activity) getContext());
                resourceTab.search(searchInput.getText().toString(), requester, force);
            }
        }
        return flag;
    }

    /**
     * Shared layout and paging state for one tab: a pull-to-refresh list for results, a scroll
     * view of hot and history keyword chips stacked above it, and a centred status tip. Subclasses
     * supply loadPage, recordKeyword and clearHistory. search() resets paging and calls them in
     * that order, and each subclass callback clears loading and advances pageIndex.
     */
    private abstract class BaseTab extends RelativeLayout {
        private final ScrollView scrollView;
        private LinearLayout contentLayout;
        private TextView hotTitle;
        private FlowLayout hotFlow;
        private RelativeLayout historyLayout;
        private TextView historyTitle;
        private ImageView clearHistoryButton;
        private FlowLayout historyFlow;
        protected StatusTips statusTips;
        protected PullToRefreshLayout refreshLayout;
        protected ListView listView;
        /**
         * True from search() until the subclass callback succeeds or fails; SearchPage.search and
         * showContent both do nothing while it is set.
         */
        public boolean loading;
        /**
         * Last keyword searched; loadMore and retry reuse it, and search() compares against it to
         * skip repeats.
         */
        protected String keyword;
        protected int pageSize = 10;
        /**
         * Counts items received for the current keyword, not pages: a first response of 10 items
         * sets it to 10, and the next loadMore asks with 10. Zero means nothing has arrived since
         * the last search.
         */
        protected int pageIndex = 0;
        /**
         * Set false by search and true by loadMore. While true, results are appended, an empty
         * response shows "无更多" and disables pull-up, and a failure becomes a toast instead of the
         * failure tip.
         */
        protected boolean endReached = false;

        public BaseTab(Context context) {
            super(context);

            // refreshLayout holds the result list and is added first, so the suggestion scroll
            // view added next draws above it; search() hides both, and the success callback
            // reveals only the list.
            refreshLayout = new PullToRefreshLayout(context);
            refreshLayout.setRefreshMode(0);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(refreshLayout, params);

            listView = new ListView(context);
            listView.setDividerHeight(0);
            listView.setFadingEdgeLength(0);
            listView.setVerticalScrollBarEnabled(false);
            refreshLayout.addView(listView, params);

            scrollView = new ScrollView(context);
            scrollView.setVerticalScrollBarEnabled(false);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            addView(scrollView, lp);

            contentLayout = new LinearLayout(context);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setPadding(0, 0, 0, Utils.getRealPixel2(82));
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            flp.setMargins(Utils.getRealPixel2(30), Utils.getRealPixel2(42), 0, 0);
            scrollView.addView(contentLayout, flp);

            hotTitle = new TextView(context);
            hotTitle.setIncludeFontPadding(false);
            hotTitle.setText("热门搜索");
            hotTitle.setVisibility(View.GONE);
            hotTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            hotTitle.setTextColor(0xff999999);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            contentLayout.addView(hotTitle, llp);

            hotFlow = new FlowLayout(context);
            hotFlow.setVisibility(View.GONE);
            llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.topMargin = Utils.getRealPixel2(2);
            llp.rightMargin = Utils.getRealPixel2(30);
            contentLayout.addView(hotFlow, llp);

            historyLayout = new RelativeLayout(context);
            historyLayout.setVisibility(View.GONE);
            llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.rightMargin = Utils.getRealPixel2(26);
            contentLayout.addView(historyLayout, llp);
            historyTitle = new TextView(context);
            historyTitle.setIncludeFontPadding(false);
            historyTitle.setText("历史搜索");
            // The title needs an id so the clear button can align to its top and the history chips
            // can sit below it.
            historyTitle.setId(Utils.generateViewId());
            historyTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            historyTitle.setTextColor(0xff999999);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rlp.topMargin = Utils.getRealPixel2(92);
            historyLayout.addView(historyTitle, rlp);

            clearHistoryButton = new ImageView(context);
            clearHistoryButton.setImageResource(R.drawable.search_history_delete);
            rlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(44), Utils.getRealPixel2(44));
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlp.addRule(RelativeLayout.ALIGN_TOP, historyTitle.getId());
            historyLayout.addView(clearHistoryButton, rlp);

            historyFlow = new FlowLayout(context);
            rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rlp.topMargin = Utils.getRealPixel2(2);
            rlp.addRule(RelativeLayout.BELOW, historyTitle.getId());
            historyLayout.addView(historyFlow, rlp);

            // Added last so the loading, empty and failure tips draw above both the list and the
            // suggestions.
            statusTips = new StatusTips(context);
            RelativeLayout.LayoutParams surp = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            surp.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(statusTips, surp);

            // initListeners is overridable, and overrides run here, before the subclass
            // constructor body. An override may touch BaseTab fields such as refreshLayout and
            // listView directly, but subclass fields such as adapter only inside listeners that
            // run later.
            initListeners();
        }

        /**
         * Brings back the suggestion view and hides the tip only before any result arrived and
         * while no request runs. For example, after a search that returned 10 items pageIndex is
         * 10, so clearing the box keeps the results visible.
         */
        public void showContent() {
            if (pageIndex == 0 && !loading) {
                scrollView.setVisibility(VISIBLE);
                statusTips.hide();
            }
        }


        public abstract void loadPage(String keyword, int page, SearchRequester requester);

        public abstract void clearHistory();

        public abstract void recordKeyword(String keyword);


        /**
         * Starts a fresh query. Unless forced, a keyword equal to the current one is ignored.
         * Otherwise paging state resets, pull-up is re-enabled, the loading tip shows, both
         * content views hide, the keyword joins history and offset 0 is requested. Recording comes
         * before the request, so a search that fails still appears in history.
         */
        public void search(String keyword, SearchRequester requester, boolean force) {
            if (!force && this.keyword != null && this.keyword.equals(keyword)) {
                return;
            }
            endReached = false;
            refreshLayout.setBottomEnable(true);
            loading = true;
            pageIndex = 0;
            showLoading();
            this.keyword = keyword;
            scrollView.setVisibility(GONE);
            refreshLayout.setVisibility(GONE);
            recordKeyword(keyword);
            loadPage(keyword, pageIndex, requester);
        }

        /**
         * Rebuilds the hot chips from scratch. Each chip stores its list index as its tag, and the
         * click handler reads the keyword back through that index from the list passed here; a
         * click fills the search box and forces a search in this tab.
         */
        public void setHotKeywords(final List<SearchHotData.KeyWord> keywords) {
            hotFlow.removeAllViews();
            if (keywords != null && keywords.size() > 0) {
                hotTitle.setVisibility(View.VISIBLE);
                hotFlow.setVisibility(View.VISIBLE);
                for (int i = 0; i < keywords.size(); i++) {
                    GradientDrawable normal = new GradientDrawable();
                    normal.setColor(0xfff6f6f6);
                    // A radius far larger than the chip's height gives each chip fully rounded
                    // ends.
                    normal.setCornerRadius(180);
                    GradientDrawable pressed = new GradientDrawable();
                    pressed.setColor(0xffeeeeee);
                    pressed.setCornerRadius(180);

                    TextView hotView = new TextView(getContext());
                    hotView.setText(keywords.get(i).name);
                    hotView.setTextSize(12);
                    hotView.setTag(i);
                    hotView.setSingleLine();
                    hotView.setEllipsize(TextUtils.TruncateAt.END);
                    hotView.setGravity(Gravity.CENTER);
                    hotView.setPadding(Utils.getRealPixel2(20), Utils.getRealPixel2(10), Utils.getRealPixel2(20), Utils.getRealPixel2(10));
                    hotView.setBackground(Utils.newSelector(normal, pressed));
                    hotView.setTextColor(0xff333333);
                    hotView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String hotKeyword = keywords.get((Integer) v.getTag()).name;
                            Utils.hideInput((Activity) getContext());
                            searchInput.requestFocus();
                            searchInput.setText(hotKeyword);
                            search(hotKeyword, requester, true);
                        }
                    });
                    FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    lp.rightMargin = Utils.getRealPixel2(30);
                    lp.topMargin = Utils.getRealPixel2(30);
                    hotFlow.addView(hotView, lp);
                }
            } else {
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) historyTitle.getLayoutParams();
                rlp.topMargin = 0;
                hotTitle.setLayoutParams(rlp);
            }
        }

        protected void showEmpty(String title) {
            statusTips.showNoContent(title);
        }

        protected void showLoading() {
            statusTips.showLoading();
        }

        protected void showToast(String string) {
            Toast.makeText(getContext(), string, 0).show();
        }

        /**
         * A null list leaves the current chips as they are, and an empty list hides the whole
         * history block. Chips store their index and look the keyword up in the same list object
         * at click time; recordKeyword calls this again after every insertion, so tags and list
         * stay aligned.
         */
        public void setHistory(final List<String> keywords) {
            if (keywords != null) {
                historyFlow.removeAllViews();
                historyLayout.setVisibility(keywords.size() > 0 ? View.VISIBLE : View.GONE);
                for (int i = 0; i < keywords.size(); i++) {
                    GradientDrawable normal = new GradientDrawable();
                    normal.setColor(0xfff6f6f6);
                    normal.setCornerRadius(180);
                    GradientDrawable pressed = new GradientDrawable();
                    pressed.setColor(0xffeeeeee);
                    pressed.setCornerRadius(180);

                    TextView keywordView = new TextView(getContext());
                    keywordView.setText(keywords.get(i));
                    keywordView.setTag(i);
                    keywordView.setTextSize(12);
                    keywordView.setSingleLine();
                    keywordView.setEllipsize(TextUtils.TruncateAt.END);
                    keywordView.setGravity(Gravity.CENTER);
                    keywordView.setPadding(Utils
                                    .getRealPixel2(20), Utils.getRealPixel2(10),
                            Utils.getRealPixel2(20), Utils.getRealPixel2(10));
                    keywordView.setBackground(Utils.newSelector(normal, pressed));
                    keywordView.setTextColor(0xff333333);
                    keywordView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String keyword = keywords.get((Integer) v.getTag());
                            Utils.hideInput((Activity) getContext());
                            searchInput.setText(keyword);
                            search(keyword, requester, true);
                        }
                    });
                    FlowLayout.LayoutParams keywordPrams = new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    keywordPrams.rightMargin = Utils.getRealPixel2(30);
                    keywordPrams.topMargin = Utils.getRealPixel2(30);
                    historyFlow.addView(keywordView, keywordPrams);
                }
            }

        }

        protected void showFailure() {
            statusTips.showAccessFail();
        }

        protected void hideStatus() {
            statusTips.hide();
        }

        /**
         * The tip's retry button re-runs the current keyword as a forced search. The clear-history
         * button empties this tab's category in the shared history and hides the block; the change
         * reaches storage at the next onPause.
         */
        public void initListeners() {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            ImageLoader.with(getContext()).resume();
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            ImageLoader.with(getContext()).pause();
                            break;
                    }
                }

                // 滚动时一直回调，直到停止滚动时才停止回调。单击时回调一次。
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });

            statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
                public void onRetry() {
                    retry();
                }
            });

            clearHistoryButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    clearHistory();
                    historyLayout.setVisibility(GONE);
                    historyFlow.removeAllViews();
                }
            });

            // Touch-scrolling the results hides the keyboard, and image loading pauses whenever
            // the list is not idle and resumes once it stops.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        Utils.hideInput((Activity) getContext());
                    }
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        ImageLoader.with(getContext()).resume();
                    } else {
                        ImageLoader.with(getContext()).pause();
                    }
                }

                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                }
            });
        }

        /**
         * Requests the next slice at offset pageIndex in append mode; loading is left unchanged,
         * so SearchPage.search is not blocked meanwhile. With 10 items shown the request passes
         * 10.
         */
        public void loadMore() {
            endReached = true;
            loadPage(keyword, pageIndex, requester);
        }

        /**
         * Forced, so the same keyword is sent again from offset 0, which clears the rows first.
         */
        public void retry() {
            search(keyword, requester, true);
        }
    }

    /**
     * Meeting results shown through a platform adapter of ShareMeetingItem rows. Requests go
     * through the outer requester field, which is the same object every caller passes in.
     */
    private class MeetingTab extends BaseTab {
        private MeetingAdapter adapter = new MeetingAdapter();

        public MeetingTab(Context context) {
            super(context);
            listView.setAdapter(adapter);
        }

        @Override
        public void loadPage(final String keyword, int page, SearchRequester requester) {
            // Offset 0 means a new search, so the old rows are dropped before the request.
            if (page == 0) {
                adapter.clear();
            }
            SearchPage.this.requester.searchMeeting(null, keyword, page, pageSize, new DataCallback<MeetingListInfo>() {
                @Override
                public void onSuccess(MeetingListInfo data) {
                    // Any response ends loading and shows the list. An empty list shows the
                    // no-results tip on a first load and marks the end of results in append mode.
                    // A non-empty list replaces rows on a first load and is appended otherwise,
                    // and pageIndex grows by the number of items received. A null list leaves rows
                    // and pageIndex unchanged.
                    hideStatus();
                    loading = false;
                    refreshLayout.setVisibility(VISIBLE);
                    if (data.list != null) {
                        if (data.list.isEmpty()) {
                            if (!endReached) {
                                showEmpty("未搜索到相关分享会");
                            } else {
                                showToast("无更多");
                                refreshLayout.setBottomEnable(false);
                            }
                        } else {
                            if (endReached) {
                                adapter.addAll(data.list);
                            } else {
                                adapter.replaceAll(data.list);
                            }
                        }
                        pageIndex += data.list.size();
                    }
                    adapter.notifyDataSetChanged();
                    refreshLayout.onRefreshFinish();
                }

                @Override
                public void onFailure() {
                    // A first load shows the failure tip with its retry button; a failed append
                    // only toasts and keeps the rows already shown.
                    if (!endReached) {
                        showFailure();
                    } else {
                        showToast("加载失败");
                    }
                    loading = false;
                    refreshLayout.onRefreshFinish();
                }
            });
        }

        @Override
        public void recordKeyword(String keyword) {
            // Puts the keyword at the front of the meeting history unless an equal entry exists,
            // in which case the order stays as it is, then redraws the chips. Creates the shared
            // history and its list on first use.
            if (history == null) {
                history = new SearchHistory();
            }
            if (history.meeting == null) {
                history.meeting = new ArrayList<String>();
            }
            boolean isExist = false;
            for (String key : history.meeting) {
                if (key.equals(keyword)) {
                    isExist = true;
                }
            }
            if (!isExist) {
                history.meeting.add(0, keyword);
            }
            setHistory(history.meeting);
        }

        @Override
        public void initListeners() {
            super.initListeners();
            // Pull-down calls a non-forced search with the current keyword, which search() skips
            // when that keyword is unchanged; pull-up loads the next slice; onSlidingFinish
            // redraws the rows.
            refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    search(keyword, requester, false);
                }

                @Override
                public void onLoadMore() {
                    loadMore();
                }

                public void onSlidingFinish() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void clearHistory() {
            // The button that calls this is visible only after setHistory showed a non-empty
            // meeting list, so the list exists by then. It is emptied in place, so the same object
            // stays in history to be saved.
            history.meeting.clear();
        }

        /**
         * Keeps rows in arrival order; the item id is simply the position.
         */
        private class MeetingAdapter extends android.widget.BaseAdapter {

            List<MettingInfoData> items = new ArrayList<MettingInfoData>();

            public void clear() {
                items.clear();
            }

            public void replaceAll(List<MettingInfoData> list) {
                items.clear();
                items.addAll(list);
            }

            public void addAll(List<MettingInfoData> list) {
                items.addAll(list);
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // A new row view is built only when none is offered for reuse; a reused view is
                // rebound to the item at this position.
                if(null == convertView) {
                    view = new ShareMeetingItem(parent.getContext());
                }
                if(view instanceof ShareMeetingItem) {
                    ((ShareMeetingItem) view).setItemInfo(items.get(position));
                }
                return view;
            }
        }
    }

    /**
     * Lecturer results with follow buttons, shown through the common BaseAdapter with UserItem
     * rows.
     */
    private class UserTab extends BaseTab {
        private UserAdapter adapter = new UserAdapter();

        public UserTab(Context context) {
            super(context);
            listView.setAdapter(adapter);
        }

        @Override
        public void loadPage(final String keyword, int page, SearchRequester requester) {
            if (page == 0) {
                adapter.clearAll();
            }
            requester.searchUser(keyword, page, pageSize, new DataCallback<SearchUserData>() {
                @Override
                public void onSuccess(SearchUserData data) {
                    // Same branching as MeetingTab's callback, with the lecturer no-results text.
                    hideStatus();
                    loading = false;
                    refreshLayout.setVisibility(VISIBLE);
                    if (data.list != null) {
                        if (data.list.isEmpty()) {
                            if (!endReached) {
                                showEmpty("未搜索到相关讲师");
                            } else {
                                showToast("无更多");
                                refreshLayout.setBottomEnable(false);
                            }
                        } else {
                            if (endReached) {
                                adapter.addAll(data.list);
                            } else {
                                adapter.replaceAll(data.list);
                            }
                        }
                        pageIndex += data.list.size();
                    }
                    refreshLayout.onRefreshFinish();
                }

                @Override
                public void onFailure() {
                    if (!endReached) {
                        showFailure();
                    } else {
                        showToast("加载失败");
                    }
                    loading = false;
                    refreshLayout.onRefreshFinish();
                }
            });
        }

        @Override
        public void recordKeyword(String keyword) {
            // Same de-duplicated front insertion as the meeting tab, applied to the user list.
            if (history == null) {
                history = new SearchHistory();
            }
            if (history.user == null) {
                history.user = new ArrayList<String>();
            }
            boolean isExist = false;
            for (String key : history.user) {
                if (key.equals(keyword)) {
                    isExist = true;
                }
            }
            if (!isExist) {
                history.user.add(0, keyword);
            }
            setHistory(history.user);
        }

        @Override
        public void initListeners() {
            super.initListeners();
            // Pull-down does nothing here; pull-up appends the next slice, and onSlidingFinish
            // redraws the rows.
            refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                }

                @Override
                public void onLoadMore() {
                    loadMore();
                }

                public void onSlidingFinish() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void clearHistory() {
            history.user.clear();
        }


        /**
         * buildItem supplies a new UserItem whenever the common adapter needs a row view.
         */
        private class UserAdapter extends BaseAdapter<SearchUserData.SearchItem> {

            @Override
            public BaseItem<SearchUserData.SearchItem> buildItem(Context context) {
                return new UserItem(context);
            }
        }

        /**
         * Row with avatar, name, introduction and follow button. A tap on the button toggles
         * following, and a tap anywhere else on the row opens the user centre. itemData, cast to
         * SearchItem, is the row's current data.
         */
        private class UserItem extends BaseItem {
            private RoundedImageView avatarView;
            private GradientDrawable solidBackground;
            private GradientDrawable grayBackground;
            private IconButton followButton;
            private TextView nameView;
            private TextView introView;
            private View divider;

            @SuppressWarnings("deprecation")
            public UserItem(Context context) {
                super(context);
                setBackground(Utils.newSelector(getContext(), R.color.white, R.color.chat_item_cilck));
                setPadding(Utils.getRealPixel2(24), 0, 0, 0);
                setOnClickListener(this);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp.topMargin = Utils.getRealPixel2(30);

                RelativeLayout contentLayout = new RelativeLayout(context);
                contentLayout.setId(Utils.generateViewId());
                addView(contentLayout, lp);
                // 头像
                avatarView = new RoundedImageView(context);
                avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                avatarView.setId(Utils.generateViewId());
                avatarView.setOval(true);
                avatarView.setImageResource(R.drawable.default_image_bg);
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(80), Utils.getRealPixel2(80));
                contentLayout.addView(avatarView, rlp);
                // 按钮
                solidBackground = new GradientDrawable();
                solidBackground.setColor(0xfffebf27);
                solidBackground.setCornerRadius(Utils.getRealPixel2(180));
                grayBackground = new GradientDrawable();
                grayBackground.setColor(0xffF2F2F2);
                grayBackground.setCornerRadius(Utils.getRealPixel2(180));
                followButton = new IconButton(context);
                followButton.setId(Utils.generateViewId());
                followButton.setBackground(solidBackground);
                followButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                followButton.setTextColor(getResources().getColor(R.color.white));
                followButton.setButtonImage(R.drawable.concern, R.drawable.concern);
                followButton.setIconSize(Utils.getRealPixel2(24), Utils.getRealPixel2(24));
                followButton.setTextMarginLeft(Utils.getRealPixel2(8));
                followButton.setGravity(Gravity.CENTER);
                followButton.setOnClickListener(this);
                rlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(114), Utils.getRealPixel2(44));
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                rlp.rightMargin = Utils.getRealPixel2(24);
                contentLayout.addView(followButton, rlp);

                // 主内容

                rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                LinearLayout itemContentLayout = new LinearLayout(context);
                itemContentLayout.setOrientation(LinearLayout.VERTICAL);
                rlp.leftMargin = Utils.getRealPixel2(24);
                rlp.rightMargin = Utils.getRealPixel2(40);
                // The text column sits between avatar and button, so long names and introductions
                // ellipsize instead of running under the button.
                rlp.addRule(RelativeLayout.RIGHT_OF, avatarView.getId());
                rlp.addRule(RelativeLayout.LEFT_OF, followButton.getId());
                rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                contentLayout.addView(itemContentLayout, rlp);
                // 名字
                LinearLayout.LayoutParams nLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                nameView = new TextView(context);
                nameView.setTextColor(0xff333333);
                nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                nameView.setSingleLine();
                nameView.setEllipsize(TextUtils.TruncateAt.END);
                itemContentLayout.addView(nameView, nLp);
                // 简介
                nLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                nLp.topMargin = Utils.getRealPixel2(8);
                introView = new TextView(context);
                introView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                introView.setSingleLine();
                introView.setEllipsize(TextUtils.TruncateAt.END);
                introView.setTextColor(0xff999999);
                itemContentLayout.addView(introView, nLp);
                // 分割线

                divider = new View(context);
                divider.setBackgroundColor(context.getResources().getColor(R.color.framework_line_color));
                rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
                rlp.addRule(RelativeLayout.BELOW, contentLayout.getId());
                rlp.topMargin = Utils.getRealPixel2(24);
                addView(divider, rlp);
            }

            /**
             * Runs after the server confirms: sets is_follow to "0" when isFollow() is true and to
             * "1" otherwise. The lecturer adapter is redrawn only when that tab is still the one
             * on screen.
             */
            private void toggleFollow() {
                ((SearchUserData.SearchItem) itemData).is_follow = ((SearchUserData.SearchItem) itemData).isFollow() ? "0" : "1";
                if (tabs[viewPager.getCurrentItem()] instanceof UserTab) {
                    ((UserTab) tabs[viewPager.getCurrentItem()]).adapter.notifyDataSetChanged();
                }
            }

            /**
             * A null or empty introduction shows a placeholder line. The follow button is hidden
             * on the logged-in user's own row and otherwise styled by the current follow state.
             * The avatar uses the head icon both while loading and on error.
             */
            public void bindItem(SearchUserData.SearchItem item, boolean init) {
                introView.setText(item.introduce == null || item.introduce.isEmpty() ? "这家伙很懒，什么都没写~" : item.introduce);
                nameView.setText(item.nickname);
                if(Configure.getLoginUid().equals(item.user_id)){
                    followButton.setVisibility(View.GONE);
                }else{
                    followButton.setVisibility(View.VISIBLE);
                    if (item.isFollow()) {
                        followButton.setBackground(grayBackground);
                        followButton.setTextColor(0xff888888);
                        followButton.setText("已关注");
                        followButton.isShowIcon(false);
                    } else {
                        followButton.setBackground(solidBackground);
                        followButton.setTextColor(getResources().getColor(R.color.white));
                        followButton.setText("关注");
                        followButton.isShowIcon(true);
                    }
                }
                ImageLoader.with(getContext()).load(item.user_icon).placeholder(R.drawable.head_icon).error(R.drawable.head_icon)
                        .size(Utils.getRealPixel2(80), Utils.getRealPixel2(80))
                        .into(avatarView, true);
            }

            @Override
            public void bindData(Object item, boolean init) {
                bindItem((SearchUserData.SearchItem) item, init);
            }

            @Override
            public void onClick(View v) {
                // Follow taps need a login, and without one the login page opens. The request asks
                // for the opposite of the current state, and the success toast is chosen before
                // toggleFollow flips it, so unfollowing a followed user yields "取消成功". A tap on
                // the rest of the row opens the user centre for this user_id.
                if (v == followButton) {
                    if(Configure.isLogin()){
                        requester.followUser(((SearchUserData.SearchItem) itemData).user_id, !((SearchUserData.SearchItem) itemData).isFollow(), new DataCallback<Common>() {
                            @Override
                            public void onSuccess(Common data) {
                                UserTab.this.showToast(((SearchUserData.SearchItem) itemData).isFollow() ? "取消成功" : "关注成功");
                                toggleFollow();
                            }
                            @Override
                            public void onFailure() {
                                UserTab.this.showToast("网络异常");
                            }
                        });
                    } else {
                        Main.getInstance().openLoginPage();
                    }
                } else {
                    IPage page = PageLoader.loadPage(PageLoader.PAGE_USER_CENTER, getContext());
                    page.callMethod("setUserInfo", ((SearchUserData.SearchItem) itemData).user_id);
                    Main.getInstance().popupPage(page, true);
                }
            }
        }
    }

    /**
     * Resource results, with the same paging and history flow as the lecturer tab, shown through
     * rows that open a resource detail page.
     */
    private class ResourceTab extends BaseTab {
        private ResourceAdapter adapter = new ResourceAdapter();

        public ResourceTab(Context context) {
            super(context);
            listView.setAdapter(adapter);
        }

        @Override
        public void loadPage(final String keyword, int page, SearchRequester requester) {
            if (page == 0) {
                adapter.clearAll();
            }
            requester.searchResource(keyword, page, pageSize, new DataCallback<ResourceData>() {
                @Override
                public void onSuccess(ResourceData data) {
                    // Same branching as MeetingTab's callback, with the resource no-results text.
                    hideStatus();
                    loading = false;
                    refreshLayout.setVisibility(VISIBLE);
                    if (data.list != null) {
                        if (data.list.isEmpty()) {
                            if (!endReached) {
                                showEmpty("未搜索到相关私货");
                            } else {
                                showToast("无更多");
                                refreshLayout.setBottomEnable(false);
                            }
                        } else {
                            if (endReached) {
                                adapter.addAll(data.list);
                            } else {
                                adapter.replaceAll(data.list);
                            }
                        }
                        pageIndex += data.list.size();
                    }
                    refreshLayout.onRefreshFinish();
                }

                @Override
                public void onFailure() {
                    if (!endReached) {
                        showFailure();
                    } else {
                        showToast("加载失败");
                    }
                    loading = false;
                    refreshLayout.onRefreshFinish();
                }
            });
        }

        @Override
        public void recordKeyword(String keyword) {
            // Resource keywords are stored in the history's creation list.
            if (history == null) {
                history = new SearchHistory();
            }
            if (history.creation == null) {
                history.creation = new ArrayList<String>();
            }
            boolean isExist = false;
            for (String key : history.creation) {
                if (key.equals(keyword)) {
                    isExist = true;
                }
            }
            if (!isExist) {
                history.creation.add(0, keyword);
            }
            setHistory(history.creation);
        }

        @Override
        public void initListeners() {
            super.initListeners();
            // Pull-down does nothing here; pull-up appends the next slice, and onSlidingFinish
            // redraws the rows.
            refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                }

                @Override
                public void onLoadMore() {
                    loadMore();
                }

                public void onSlidingFinish() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void clearHistory() {
            history.creation.clear();
        }

        private class ResourceAdapter extends BaseAdapter<ResourceData.Resource> {
            @Override
            public BaseItem<ResourceData.Resource> buildItem(Context context) {
                return new ResourceItem(context);
            }
        }

        /**
         * Keeps the ids of the bound resource in fields so a tap can open its detail page without
         * going back to the adapter.
         */
        private class ResourceItem extends BaseItem {
            private RoundedImageView imageView;
            private TextView titleView;
            private TextView descriptionView;
            private View divider;
            private String resourceId;
            private String snapshotId;

            @SuppressWarnings("deprecation")
            public ResourceItem(Context context) {
                super(context);
                setBackground(Utils.newSelector(getContext(), R.color.white, R.color.chat_item_cilck));
                setPadding(Utils.getRealPixel2(24), 0, 0, 0);
                setOnClickListener(this);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp.topMargin = Utils.getRealPixel2(30);

                RelativeLayout contentLayout = new RelativeLayout(context);
                contentLayout.setId(Utils.generateViewId());
                addView(contentLayout, lp);
                // 图片
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(80), Utils.getRealPixel2(80));
                imageView = new RoundedImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setId(Utils.generateViewId());
                imageView.setImageResource(R.drawable.default_image_bg);
                contentLayout.addView(imageView, rlp);

                // 主内容

                rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                LinearLayout itemContentLayout = new LinearLayout(context);
                itemContentLayout.setOrientation(LinearLayout.VERTICAL);
                rlp.leftMargin = Utils.getRealPixel2(24);
                rlp.rightMargin = Utils.getRealPixel2(40);
                rlp.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
                rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                contentLayout.addView(itemContentLayout, rlp);
                // 标题
                LinearLayout.LayoutParams nLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                titleView = new TextView(context);
                titleView.setIncludeFontPadding(false);
                titleView.setTextColor(0xff333333);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                titleView.setSingleLine();
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                itemContentLayout.addView(titleView, nLp);
                // 简介
                nLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                nLp.topMargin = Utils.getRealPixel2(9);

                descriptionView = new TextView(context);
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                descriptionView.setSingleLine();
                descriptionView.setIncludeFontPadding(false);
                descriptionView.setEllipsize(TextUtils.TruncateAt.END);
                descriptionView.setTextColor(0xff999999);
                itemContentLayout.addView(descriptionView, nLp);
                // 分割线

                divider = new View(context);
                divider.setBackgroundColor(context.getResources().getColor(R.color.framework_line_color));
                rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
                rlp.addRule(RelativeLayout.BELOW, contentLayout.getId());
                rlp.topMargin = Utils.getRealPixel2(26);
                addView(divider, rlp);
            }

            /**
             * The ids are overwritten on every bind, so a reused row opens whichever resource it
             * currently shows.
             */
            public void bindItem(ResourceData.Resource item, boolean init) {
                resourceId = item.resource_id;
                snapshotId = item.snapshot_id;
                descriptionView.setText(item.description);
                titleView.setText(item.title);
                ImageLoader.with(getContext()).load(item.image).placeholder(R.drawable.default_image_bg).error(R.drawable.default_image_bg)
                        .size(Utils.getRealPixel2(80), Utils.getRealPixel2(80))
                        .into(imageView, true);
            }

            @Override
            public void bindData(Object item, boolean init) {
                bindItem((ResourceData.Resource) item, init);
            }

            /**
             * Hands both the resource id and the snapshot id to the detail page through
             * callMethod, then shows that page as a popup.
             */
            @Override
            public void onClick(View v) {
                IPage page = PageLoader.loadPage(PageLoader.PAGE_RESOURCE_DETAIL, getContext());
                page.callMethod("setResourceId", resourceId, snapshotId);
                Main.getInstance().popupPage(page, true);
            }
        }
    }

    /**
     * Serves the prebuilt tabs instead of creating pages. Each tab view is its own key object, so
     * isViewFromObject is an identity check. destroyItem only removes the view, so a tab keeps its
     * rows and paging state when paged out and is added back as it was.
     */
    private class TabPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(tabs[position]);
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(tabs[position]);
            return tabs[position];
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }

    /**
     * Builds the top bar, with the search box to the left of the cancel/search button, then the
     * tab indicator below it and the pager below that; views that others align to get generated
     * ids.
     */
    private void initViews(Context context) {
        topBar = new TopBar(context);
        topBar.setId(Utils.generateViewId());
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));
        addView(topBar, rlp);

        cancelView = new TextView(getContext());
        cancelView.setId(Utils.generateViewId());
        cancelView.setText("取消");
        cancelView.setIncludeFontPadding(false);
        cancelView.setTextColor(Utils.createColorStateList(0xff555555,
                0xffAAAAAA));
        cancelView.setGravity(Gravity.CENTER_VERTICAL);
        cancelView.setOnClickListener(this);
        cancelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        cancelView.setPadding(Utils.getRealPixel2(18), 0, Utils.getRealPixel2(26), 0);
        rlp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        topBar.addView(cancelView, rlp);

        //----------搜索框begin
        GradientDrawable inputNormal = new GradientDrawable();
        inputNormal.setColor(0xffeeeeee);
        inputNormal.setCornerRadius(Utils.getRealPixel2(10));
        // This rounded gray container holds the clear button at its right, the input to the left
        // of that, and the hint overlay at its left edge.
        RelativeLayout inputLayout = new RelativeLayout(getContext());
        inputLayout.setBackground(inputNormal);
        inputLayout.setId(Utils.generateViewId());
        inputLayout.setOnClickListener(this);
        inputLayout.setFocusable(true);
        inputLayout.setFocusableInTouchMode(true);
        rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                Utils.getRealPixel2(64));
        rlp.addRule(RelativeLayout.LEFT_OF, cancelView.getId());
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.leftMargin = Utils.getRealPixel2(20);
        topBar.addView(inputLayout, rlp);
        // 清除按键
        clearButton = new ImageView(getContext());
        clearButton.setId(Utils.generateViewId());
        clearButton.setBackground(Utils.newSelector(getContext(), R.drawable.editpage_delete_pic_btn_hover,
                R.drawable.editpage_delete_pic_btn_hover));
        clearButton.setOnClickListener(this);
        clearButton.setVisibility(GONE);
        clearButton
                .setPadding(Utils.getRealPixel2(10), Utils.getRealPixel2(5),
                        Utils.getRealPixel2(10), Utils.getRealPixel2(5));
        rlp = new RelativeLayout.LayoutParams(Utils
                .getRealPixel2(26), Utils.getRealPixel2(26));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.rightMargin = Utils.getRealPixel2(20);
        inputLayout.addView(clearButton, rlp);
        // 编辑输入
        searchInput = new EditText(getContext());
        searchInput.setBackground(null);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        searchInput.setSingleLine();
        searchInput.setTextColor(0xff333333);
        searchInput.setGravity(Gravity.CENTER_VERTICAL);
        searchInput.setPadding(0, 0, 0, 0);
        searchInput.clearFocus();
        rlp = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.LEFT_OF, clearButton.getId());
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        // The left margin leaves room for the hint overlay's icon, which stays drawn over the
        // input's left side while text is typed.
        rlp.leftMargin = Utils.getRealPixel2(60);
        rlp.rightMargin = Utils.getRealPixel2(27);
        inputLayout.addView(searchInput, rlp);
        // 搜索提示
        searchHintLayout = new LinearLayout(context);
        searchHintLayout.setGravity(Gravity.CENTER);

        rlp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.leftMargin = Utils.getRealPixel2(15);
        inputLayout.addView(searchHintLayout, rlp);
        // 图标
        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageView.setImageResource(R.drawable.search_icon);
        searchHintLayout.addView(imageView, llp);
        // 文字
        TextView textView = new TextView(context);
        textView.setText("搜索");
        textView.setIncludeFontPadding(false);
        textView.setTextColor(0xffAAAAAA);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp.leftMargin = Utils.getRealPixel2(15);
        searchHintLayout.addView(textView, llp);
        //----------搜索框end


        indicator = new ViewPagerIndicator(getContext());
        indicator.setOnChangePageListener(this);
        indicator.setMode(3);
        indicator.setTextColors(0xff333333, 0xff777777);
        indicator.setTextSize(16, 16);
        indicator.setLineColors(0xfffebf27, getResources().getColor(R.color.framework_line_color));
        indicator.setLineHeight(Utils.getRealPixel2(4), Utils.getRealPixel2(1));
        indicator.setHorizontalFadingEdgeEnabled(true);
        indicator.setId(R.id.customize_indicator);
        // Each label gets an equal share of the screen width; with three titles, a screen width of
        // 1080 gives 360 each.
        indicator.setItemWidth(Utils.getScreenW() / tabTitles.length);
        indicator.setItems(tabTitles);
        indicator.setBottomSpace(Utils.getRealPixel2(25));

        rlp = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        rlp.addRule(RelativeLayout.BELOW, topBar.getId());
        addView(indicator, rlp);

        viewPager = new ViewPager(context);
        viewPager.setOffscreenPageLimit(1);
        viewPager.setOnPageChangeListener(this);
        pagerAdapter = new TabPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        rlp = new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.BELOW, indicator.getId());
        addView(viewPager, rlp);
    }

    /**
     * Indicator taps only move the pager; onPageSelected then updates the indicator and runs a
     * non-forced search.
     */
    @Override
    public void onChange(int position) {
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onClick(View v) {
        // With non-empty text the button searches, and only an empty box makes it act as back.
        // Because search() also returns true while a tab is loading, a press during loading does
        // nothing.
        if (v == cancelView) {
            if (!search(true)) {
                ((Activity) getContext()).onBackPressed();
            }
        } else if (v == clearButton) {
            // Clearing the text also tries to show the current tab's suggestions, which
            // showContent allows only before any result arrived.
            searchInput.setText("");
            tabs[viewPager.getCurrentItem()].showContent();
        }
    }

    /**
     * Teardown order: hide the keyboard, clear the image loader, drop the requester's callbacks
     * and listeners, then run the base close.
     */
    @Override
    public void onClose() {
        Utils.hideInput((Activity) getContext());
        ImageLoader.with(getContext()).clearAll();
        requester.release();
        super.onClose();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * Scroll progress moves the indicator continuously during a swipe.
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        indicator.updatePosition(arg0, arg1);
    }

    /**
     * A tab switch runs a non-forced search so the new tab catches up with the box's text. It does
     * nothing if the box is empty, if the tab already holds that keyword, or if the tab is still
     * loading.
     */
    @Override
    public void onPageSelected(int arg0) {
        indicator.setCurItem(arg0);
        search(false);
    }

    /**
     * Saves history as JSON under the per-user key. Nothing is written while history is null,
     * which happens when nothing valid was stored and no search has run yet.
     */
    @Override
    public void onPause() {
        super.onPause();
        Utils.hideInput((Activity) getContext());
        if (history != null) {
            SharedPrefsUtils.setStringPreference(getContext(), historyKey, history.toJson());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
