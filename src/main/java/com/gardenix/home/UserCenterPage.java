/*
 * Builds and runs a scrolling profile page for one user. It has a cover-and-avatar header, a
 * three-tab strip, one list whose adapter is swapped per tab, a top bar that fades in over the
 * cover and, for other users, a follow/chat/red-packet bottom bar. setUserInfo, called directly or
 * through setParams, stores the id and sets up own-page or other-user layout. After a short delay
 * it requests the profile and the entry tab's list. Each request reports to its own listener
 * field, which fills userData or one tab's BaseListAdapter and drives the shared contentTips and
 * overlayTips status views. Tab changes, load-more and retry all go through switchPage, and
 * onClose unregisters the listeners.
 */
package com.gardenix.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.poco.utils.JniUtils;

import com.gardenix.common.imageloader.ImageLoader;
import com.gardenix.ctrls.HeaderGridView.OnScrollChangedListener;
import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.ListView;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.PullToRefreshLayout.OnRefreshListener;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.StatusTips.OnVisibleChangeListener;
import com.gardenix.ctrls.ViewPagerIndicator;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.Event;
import com.gardenix.framework.Event.OnEventListener;
import com.gardenix.framework.EventId;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.metting.ShareMeetingItem;
import com.gardenix.mine.StarBar;
import com.gardenix.mine.resource.AlbumListPage;
import com.gardenix.mine.resource.AlbumPage;
import com.gardenix.msgs.consult.CreateOrReplyPage;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestContoller.RequestState;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.AlbumsListData;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.MeetingListInfo;
import com.gardenix.request.bean.MettingInfoData;
import com.gardenix.request.bean.UserAppraiseData;
import com.gardenix.request.bean.UserCenterData;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.utils.dn.DnImg.OnDnImgListener;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Instance field initializers, including all listener fields, run after super(context) and before
 * the constructor body, so they already exist when initViews wires them into ProfileHeaderView,
 * the top bar and the tab strip.
 */
public class UserCenterPage extends BasePage {
    /**
     * Id of the profile shown. setUserInfo sets it, and every list request, retry, login reload
     * and edit refresh reuses it.
     */
    private String userId;
    /**
     * Last successful profile response. It stays null until the first success, and the follow,
     * chat, red-packet and edit handlers do nothing useful while it is null. followUser and the
     * album follow callback change its is_follow in place.
     */
    private UserCenterData userData;
    /**
     * True when userId equals the logged-in uid. The overlay visibility listener reads it and
     * keeps the bottom bar hidden on one's own page.
     */
    private boolean isSelfPage;
    private PullToRefreshLayout refreshLayout;
    private ScrollListView listView;
    private LinearLayout headerLayout;
    private ProfileHeaderView headerView;
    private View footerView;
    private RelativeLayout topBar;
    private TextView titleText;
    private ImageView backButton;
    private AlbumAdapter albumAdapter;
    private AppraiseAdapter appraiseAdapter;
    private MeetingAdapter meetingAdapter;
    private ImageView editButton;
    private int listBgColor = 0xffffffff;
    private ViewPagerIndicator tabIndicator;
    /**
     * Order must match the adapters array (meeting, album, appraise) and the case numbers in
     * loadTabData.
     */
    private String[] tabTitles = new String[]{"分享会", "私货", "评价"};
    private StatusTips contentTips;
    private RelativeLayout bottomBar;
    /**
     * Height of the action row. setUserInfo copies it into refreshLayout's bottom margin so the
     * list ends above the bar, and sets it to 0 for one's own page; once zeroed it stays zero for
     * this page instance.
     */
    private int bottomBarHeight = Utils.getRealPixel2(98);
    private View topLine;
    private StatusTips overlayTips;
    private IconButton followButton;
    private IconButton chatButton;
    private IconButton redPacketButton;
    private ProgressDialog progressDialog;
    /**
     * Indexed by tab position; initViews builds it in the same order as tabTitles.
     */
    private BaseListAdapter[] adapters;
    /**
     * Computed in a field initializer, which runs after super(context), so getContext() already
     * returns the page's context here.
     */
    private int itemMargin = Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin));
    /**
     * Tab that setUserInfo's load opens. The delayed load reads it when it runs, so a value set
     * shortly after setUserInfo still takes effect.
     */
    private int entryPageIndex = 0;
    /**
     * Stays -1 until the first switchPage. initViews only calls showPage, so the tab listener
     * treats index 0 as a change on the first tap.
     */
    private int currentPage = -1;
    /**
     * Timestamp taken in setUserInfo and compared against the 350 ms delay there.
     */
    private long lastSetUserTime;

    /**
     * initViews needs every field initializer to have run, which Java guarantees before the
     * constructor body.
     */
    public UserCenterPage(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Pull-to-refresh callbacks. Load-more fetches the next page of the current tab, and
     * sliding-finish redraws the review list.
     */
    private OnRefreshListener refreshListener = new OnRefreshListener() {
        @Override
        public void onRefresh() {
        }

        @Override
        public void onLoadMore() {
            // Passing currentPage as both indexes goes through switchPage with refresh set.
            // loadTabData then sends the adapter's current pageOffset, which after one page of 20
            // items is 20, so the next page is fetched.
            reloadPage(currentPage, currentPage);
        }

        @Override
        public void onSlidingFinish() {
            // Refreshes only the review adapter; the other two tabs are not notified here.
            appraiseAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Tab-strip listener; selecting the already current tab does nothing.
     */
    private ViewPagerIndicator.OnChangePageListener pageChangeListener = new ViewPagerIndicator.OnChangePageListener() {
        @Override
        public void onChange(int index) {
            if (index != currentPage) {
                // needsReload is true only until loadTabData first runs for that adapter. Each tab
                // therefore fetches on its first visit, and later visits just reattach the items
                // it already holds.
                switchPage(currentPage, index, adapters[index].needsReload);
            }
        }
    };

    /**
     * Dismisses only a dialog that exists and is showing, so it can be called after any follow
     * response.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Clears needsReload before sending, so switching away and back while the request is pending
     * does not send it again. Meeting and review requests carry pageOffset and pageSize (at first
     * 0 and 20); the album request carries only the user id.
     */
    private void loadTabData(int index) {
        adapters[index].needsReload = false;

        switch (index) {
            case 0:
                RequestUtils.getMeetingList(userId, meetingAdapter.pageOffset, meetingAdapter.pageSize, meetingListener);
                break;
            case 1:
                RequestUtils.getAlbumsList(userId, albumsListener);
                break;
            case 2:
                RequestUtils.getUserAppraise(userId, appraiseAdapter.pageOffset, appraiseAdapter.pageSize, appraiseListener);
                break;
        }
    }

    /**
     * Attaches the adapter for tab index and turns bottom pulling (load-more) on or off from its
     * hasMore flag. oldIndex is not read.
     */
    private void showPage(int oldIndex, int index) {
        tabIndicator.updatePosition(index, 0);
        tabIndicator.setCurItem(index);
        // Loads the no-content text and icon of the new tab first and then hides the view, so a
        // later VISIBLE or a listener's showNoContent shows the right tab's empty state.
        contentTips.showNoContent(adapters[index].emptyText, adapters[index].emptyIconRes);
        contentTips.setVisibility(GONE);

        BaseListAdapter adapter = adapters[index];
        listView.setAdapter(adapter);
        refreshLayout.setBottomEnable(adapter.hasMore);

        footerView.setVisibility(GONE);

        // Only an adapter with no items reveals contentTips. A tab that still holds items shows
        // them at once, with no status view over the list.
        if (adapter.items == null || adapter.items.size() == 0) {
            contentTips.setVisibility(VISIBLE);
        }
    }

    /**
     * Shows the tab before requesting so responses land on the attached adapter. currentPage is
     * set last, and onChange compares against it on the next tab tap.
     */
    private void switchPage(int oldIndex, int index, boolean refresh) {
        showPage(oldIndex, index);

        if (refresh) {
            loadTabData(index);
        }

        currentPage = index;
    }

    /**
     * One handler for every clickable view on the page. Each branch compares v by identity, and
     * the branches are separate ifs, so a view matches at most one of them.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                ((Activity) getContext()).onBackPressed();
            }

            // Both count items open the same list page for this userId, differing only in the
            // initial type passed.
            if (v == headerView.followStat) {
                FollowAndFansListPage followAndFansListPage = new FollowAndFansListPage(getContext());
                followAndFansListPage.setUserId(userId);
                followAndFansListPage.setInitType(FollowAndFansListPage.TYPE_FOLLOW);
                Main.getInstance().popupPage(followAndFansListPage, true);
            }

            if (v == headerView.fansStat) {
                FollowAndFansListPage followAndFansListPage = new FollowAndFansListPage(getContext());
                followAndFansListPage.setUserId(userId);
                followAndFansListPage.setInitType(FollowAndFansListPage.TYPE_FANS);
                Main.getInstance().popupPage(followAndFansListPage, true);
            }

            // Follow toggles only for a logged-in user with a loaded profile; otherwise the login
            // page opens.
            if (v == followButton) {
                if (Configure.isLogin()) {
                    if (userData == null)
                        return;
                    // followUser also calls showProgress. The dialog is created once and reshown,
                    // so the second call only shows it again.
                    showProgress("请稍后...");
                    // Requests the opposite of the stored state. With is_follow "1", isFollow() is
                    // presumably true, so follow=false is sent.
                    followUser(userData.user_id, !userData.isFollow(), null);
                } else {
                    Main.getInstance().openLoginPage();
                }
            }

            // Chat needs a follow. A followed user's chat opens at once; otherwise a popup offers
            // to follow first.
            if (v == chatButton) {
                if (Configure.isLogin()) {
                    if (userData == null)
                        return;

                    if (userData.isFollow()) {
                        Main.getInstance().openChatPage(userData.user_id, userData.nickname);
                    } else {
                        final FollowPopupPage popup = new FollowPopupPage(getContext());
                        popup.setTitle("要先关注才能和Ta私聊哦！");
                        popup.setOnFollowBtnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The runnable runs only after a successful follow response. It
                                // then opens the chat and closes the popup; a failed follow leaves
                                // the popup open.
                                followUser(userData.user_id, !userData.isFollow(), new Runnable() {
                                    @Override
                                    public void run() {
                                        Main.getInstance().openChatPage(userData.user_id, userData.nickname);
                                        Main.getInstance().closePopupPage(popup);
                                    }
                                });
                            }
                        });
                        Main.getInstance().popupPage(popup);
                    }
                } else {
                    Main.getInstance().openLoginPage();
                }
            }

            if (v == redPacketButton) {
                if (Configure.isLogin()) {
                    if (userData == null)
                        return;

                    // Compares the profile id with the logged-in uid so a user cannot start a
                    // red-packet question to themselves.
                    if (userData.user_id.equals(Configure.getLoginUid())) {
                        Toast.makeText(getContext(), "不能对自己发起红包讨教", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    CreateOrReplyPage page = new CreateOrReplyPage(getContext());
                    page.setTargetId(userData.user_id);
                    // Closing the question page opens the chat with the same user.
                    page.setOnCloseListener(new CreateOrReplyPage.OnCloseListener() {
                        @Override
                        public void close() {
                            Main.getInstance().openChatPage(userData.user_id, userData.nickname);
                        }
                    });
                    Main.getInstance().popupPage(page, true);
                } else {
                    Main.getInstance().openLoginPage();
                }
            }

            // The edit button is visible only on one's own page. After the edit page reports a
            // change, the whole profile is requested again with userInfoListener, and the result
            // repaints the header.
            if (v == editButton) {
                if (userData != null) {
                    PersonalEditPage personPage = new PersonalEditPage(getContext());
                    personPage.setInfo(userData);
                    Main.getInstance().popupPage(personPage, true);
                    personPage.setRefreshListener(new PersonalEditPage.RefreshListener() {
                        @Override
                        public void refresh(UserCenterData data) {
                            RequestUtils.loadUserCenterInfo(userInfoListener, userId);
                        }
                    });
                }
            }

            if (v == headerView.intro) {
                // Clicks on the intro card toggle expansion; setExpanded ignores the call when the
                // card shows the placeholder or fits in two lines.
                headerView.intro.setExpanded(!headerView.intro.expanded);
            }
        }
    };

    /**
     * Receives profile responses. Cache callbacks go to an empty handleData, so only network
     * responses change the page.
     */
    private OnResponseListener<UserCenterData> userInfoListener = new OnResponseListener<UserCenterData>() {
        @Override
        public void onCacheCallback(UserCenterData data) {
            handleData(data);
        }

        @Override
        public void onResponse(UserCenterData data, String error, int flags) {
            handleResponse(data, error, flags);
        }

        @Override
        public void onRequestStateChange(RequestState state) {
            // The full-page loading overlay appears only before any profile has arrived. Later
            // reloads (login event, edit refresh, retry after success) keep the current page on
            // screen.
            if (userData == null &&
                    state != RequestContoller.RequestState.FINISH) {
                overlayTips.showLoading();
            }
        }

        public void handleData(UserCenterData data) {
        }

        // Always hides the overlay first. A success stores and renders the data, a server failure
        // shows its message, and a null response shows the access-failure state whose retry
        // reloads the profile.
        public void handleResponse(UserCenterData data, String error, int flags) {
            overlayTips.hide();

            if (data != null) {
                if (DataResult.isSuccess(data.result)) {
                    userData = data;
                    setInfo(data);
                } else {
                    overlayTips.showNoContent(data.message);
                }
            } else {
                overlayTips.showAccessFail();
            }
        }
    };

    /**
     * Album tab listener; its data comes as one request with no paging parameters.
     */
    private OnResponseListener<AlbumsListData> albumsListener = new OnResponseListener<AlbumsListData>() {

        @Override
        public void onResponse(AlbumsListData data, String error, int flags) {
            handleResponse(data, error, flags);
        }

        @Override
        public void onRequestStateChange(RequestState state) {
            // Shows loading in contentTips only while the album list is empty and the request is
            // not finished.
            if ((albumAdapter.items == null || albumAdapter.items.size() == 0)
                    && state != RequestState.FINISH) {
                contentTips.showLoading();
            }
        }

        @Override
        public void onCacheCallback(AlbumsListData data) {
            handleData(data);
        }

        // Every album response turns load-more off and clears hasMore, so the album tab never asks
        // for a second page by pulling.
        public void handleResponse(final AlbumsListData data, String error, int flags) {
            boolean refresh = false;

            refreshLayout.onRefreshFinish();

            refreshLayout.setBottomEnable(false);
            albumAdapter.hasMore = false;

            contentTips.hide();

            if (data != null) {
                if (data.list != null && data.list.size() != 0) {
                    // pageOffset 0 marks a first load: old items are dropped and the adapter is
                    // notified. With a nonzero offset the new albums are appended and no notify
                    // call is made here.
                    if (albumAdapter.pageOffset == 0) {
                        albumAdapter.items.clear();
                        refresh = true;
                    }

                    albumAdapter.items.addAll(data.list);
                    // pageOffset counts albums received so far; 8 albums on the first response
                    // leave it at 8.
                    albumAdapter.pageOffset += data.list.size();

                    if (refresh) {
                        albumAdapter.notifyDataSetChanged();
                    }
                } else {
                    // The empty state appears only when the reply is an empty list and nothing was
                    // loaded before. A null list, or an empty reply after items were loaded, shows
                    // the loaded-all toast instead.
                    if (data.list != null && data.list.size() == 0 && albumAdapter.items.size() == 0) {
                        contentTips.showNoContent(albumAdapter.emptyText, albumAdapter.emptyIconRes);
                    } else {
                        Toast.makeText(getContext(), "已全部加载", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                contentTips.showAccessFail();
            }
        }

        public void handleData(AlbumsListData data) {
        }
    };

    /**
     * Review tab listener, paged with pageOffset and pageSize.
     */
    private OnResponseListener<UserAppraiseData> appraiseListener = new OnResponseListener<UserAppraiseData>() {
        @Override
        public void onCacheCallback(UserAppraiseData data) {
            handleData(data);
        }

        @Override
        public void onResponse(UserAppraiseData data, String error, int flags) {
            handleResponse(data, error, flags);
        }

        @Override
        public void onRequestStateChange(RequestState state) {
            // Loading appears only while no reviews are held, so load-more requests keep the
            // existing rows visible.
            if ((appraiseAdapter.items == null || appraiseAdapter.items.size() == 0)
                    && state != RequestState.FINISH) {
                contentTips.showLoading();
            }
        }

        // Each response recomputes hasMore. It ends true only when a non-empty list filled a whole
        // page; empty, null and failed responses leave it false.
        public void handleResponse(UserAppraiseData data, String error, int flags) {
            boolean refresh = false;
            boolean hasMore = false;

            contentTips.hide();

            if (data != null) {
                if (data.list != null && data.list.size() != 0) {
                    if (appraiseAdapter.pageOffset == 0) {
                        appraiseAdapter.items.clear();
                        refresh = true;
                    }

                    appraiseAdapter.items.addAll(data.list);
                    appraiseAdapter.pageOffset += data.list.size();
                    // With pageSize 20, a reply of 20 sets hasMore and pageOffset becomes 20; a
                    // following reply of 7 clears hasMore and leaves pageOffset at 27.
                    hasMore = data.list.size() >= appraiseAdapter.pageSize ? true : false;

                    appraiseAdapter.notifyDataSetChanged();
                } else {
                    if (data.list != null && data.list.size() == 0 && appraiseAdapter.items.size() == 0) {
                        contentTips.showNoContent(appraiseAdapter.emptyText, appraiseAdapter.emptyIconRes);
                    } else {
                        Toast.makeText(getContext(), "已全部加载", Toast.LENGTH_SHORT).show();
                    }
                }
                // Ends the pull animation on both data paths so the refresh layout never stays in
                // its loading state.
                refreshLayout.onRefreshFinish();
            } else {
                contentTips.showAccessFail();
                refreshLayout.onRefreshFinish();
            }

            // Written last so load-more follows this response for both the layout and the adapter,
            // which showPage reads on the next tab switch.
            refreshLayout.setBottomEnable(hasMore);
            appraiseAdapter.hasMore = hasMore;
        }

        public void handleData(UserAppraiseData data) {
        }
    };

    /**
     * Meeting tab listener; same paging rules as the review listener.
     */
    private OnResponseListener<MeetingListInfo> meetingListener = new OnResponseListener<MeetingListInfo>() {

        @Override
        public void onResponse(MeetingListInfo data,
                               String error, int flags) {
            handleResponse(data, error, flags);
        }

        @Override
        public void onRequestStateChange(RequestState state) {
            // Loading appears only while the meeting list is empty and the request is not
            // finished.
            if ((meetingAdapter.items == null || meetingAdapter.items.size() == 0)
                    && state != RequestState.FINISH) {
                contentTips.showLoading();
            }
        }

        @Override
        public void onCacheCallback(MeetingListInfo data) {
            handleData(data);
        }

        // Same flow as the review handler: clear on offset 0, append, advance pageOffset by the
        // count received, and derive hasMore from a full page.
        public void handleResponse(MeetingListInfo data,
                                   String error, int flags) {
            boolean refresh = false;
            boolean hasMore = false;

            contentTips.hide();

            if (data != null) {
                if (data.list != null && data.list.size() != 0) {
                    if (meetingAdapter.pageOffset == 0) {
                        meetingAdapter.items.clear();
                        refresh = true;
                    }

                    meetingAdapter.items.addAll(data.list);
                    meetingAdapter.pageOffset += data.list.size();
                    // A full page of 20 meetings means another request may return more; fewer than
                    // 20 ends paging.
                    hasMore = data.list.size() >= meetingAdapter.pageSize ? true : false;

                    meetingAdapter.notifyDataSetChanged();

                    meetingAdapter.hasMore = refresh;
                } else {
                    if (data.list != null && data.list.size() == 0 && meetingAdapter.items.size() == 0) {
                        contentTips.showNoContent(meetingAdapter.emptyText, meetingAdapter.emptyIconRes);
                    } else {
                        Toast.makeText(getContext(), "已全部加载", Toast.LENGTH_SHORT).show();
                    }
                }

                refreshLayout.onRefreshFinish();
            } else {
                contentTips.showAccessFail();
                refreshLayout.onRefreshFinish();
            }

            // The value written at the end is the one in force after this response.
            refreshLayout.setBottomEnable(hasMore);
            meetingAdapter.hasMore = hasMore;
        }

        public void handleData(MeetingListInfo data) {
        }
    };

    /**
     * Listens for app-wide events registered in initViews and removed in onClose.
     */
    private OnEventListener eventListener = new OnEventListener() {

        public void onEvent(EventId eventId, Object[] params) {
            // On a login event the profile is fetched again, so the follow button reflects the new
            // session.
            if (eventId.equals(EventId.LONGIN_ACTION)) {
                RequestUtils.loadUserCenterInfo(userInfoListener, userId);
            }
        }
    };

    /**
     * Row for one review. On the left is an avatar. To its right is a column with the nickname and
     * star rating, the time, the text and an optional bar linking to the reviewed resource. A
     * divider follows below. Only the resource bar uses this class as its click listener.
     */
    private class AppraiseItemView extends RelativeLayout implements OnClickListener {
        private RoundedImageView avatar;
        private StarBar starBar;
        private TextView nicknameText;
        private TextView timeText;
        private TextView contentText;
        private RelativeLayout resourceBar;
        private TextView resourceTitle;
        private ImageView typeIcon;
        private View divider;
        private UserAppraiseData.Appraise appraise;

        public AppraiseItemView(Context context) {
            super(context);
            setBackgroundColor(0xffffffff);

            // Avatar side length; the content column aligns its top with the avatar.
            int size = Utils.getRealPixel2(60);

            avatar = new RoundedImageView(getContext());
            avatar.setId(R.id.usercenter_listitem_icon);
            avatar.setOval(true);
            avatar.setScaleType(ScaleType.CENTER_CROP);
            avatar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head_icon));
            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(size, size);
            lParams.topMargin = itemMargin;
            lParams.leftMargin = itemMargin;
            addView(avatar, lParams);

            RelativeLayout container = new RelativeLayout(getContext());
            container.setId(R.id.usercenter_listitem_content);
            lParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // The content column starts right of the avatar and shares its top, so nickname and
            // avatar line up.
            lParams.addRule(RelativeLayout.RIGHT_OF, avatar.getId());
            lParams.addRule(RelativeLayout.ALIGN_TOP, avatar.getId());
            lParams.leftMargin = Utils.getRealPixel2(20);
            addView(container, lParams);

            LinearLayout ll = new LinearLayout(getContext());
            ll.setOrientation(LinearLayout.VERTICAL);
            lParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lParams.rightMargin = itemMargin;
            container.addView(ll, lParams);

            // Holds nickname, stars and time so the stars can sit at the right edge while the
            // nickname fills the rest.
            RelativeLayout middleRowContainer = new RelativeLayout(getContext());
            ll.addView(middleRowContainer, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            starBar = new StarBar(getContext());
            // Five-star scale, which bind fills from the rating string.
            starBar.setMax(5);
            starBar.setStarW(Utils.getRealPixel2(20));
            starBar.setStarH(Utils.getRealPixel2(20));
            starBar.setSpace(Utils.getRealPixel2(5));
            starBar.drawStar();
            starBar.setId(Utils.generateViewId());
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl.rightMargin = Utils.getRealPixel2(30);
            rl.addRule(RelativeLayout.CENTER_VERTICAL);
            rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            middleRowContainer.addView(starBar, rl);

            nicknameText = new TextView(getContext());
            nicknameText.setTextColor(0xff333333);
            nicknameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            nicknameText.setId(Utils.generateViewId());
            nicknameText.setSingleLine();
            nicknameText.setEllipsize(TruncateAt.valueOf("END"));
            rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rl.rightMargin = Utils.getRealPixel2(45);
            // Placing the nickname left of the stars lets a long name end in an ellipsis before it
            // reaches them.
            rl.addRule(RelativeLayout.LEFT_OF, starBar.getId());
            middleRowContainer.addView(nicknameText, rl);

            timeText = new TextView(getContext());
            timeText.setTextColor(0xffaaaaaa);
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The time sits below the nickname inside the same row container.
            rl.addRule(RelativeLayout.BELOW, nicknameText.getId());
            rl.rightMargin = Utils.getRealPixel2(40);
            middleRowContainer.addView(timeText, rl);

            contentText = new TextView(getContext());
            contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            contentText.setTextColor(0xff666666);
            contentText.setPadding(0, 0, Utils.getRealPixel2(10), 0);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.topMargin = Utils.getRealPixel2(14);
            ll.addView(contentText, llp);

            // Grey bar linking to the reviewed resource; bind shows it only when the review has a
            // resource.
            resourceBar = new RelativeLayout(getContext());
            resourceBar.setBackgroundColor(0xfff8f8f9);
            resourceBar.setOnClickListener(this);
            llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(64));
            llp.topMargin = Utils.getRealPixel2(15);
            ll.addView(resourceBar, llp);

            typeIcon = new ImageView(getContext());
            typeIcon.setId(R.id.usercenter_listitem_typeicon);
            rl = new RelativeLayout.LayoutParams(Utils.getRealPixel2(26), Utils.getRealPixel2(26));
            rl.leftMargin = Utils.getRealPixel2(20);
            rl.addRule(RelativeLayout.CENTER_VERTICAL);
            resourceBar.addView(typeIcon, rl);

            resourceTitle = new TextView(getContext());
            resourceTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            resourceTitle.setTextColor(0xff999999);
            rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rl.leftMargin = Utils.getRealPixel2(15);
            rl.addRule(RelativeLayout.CENTER_VERTICAL);
            rl.addRule(RelativeLayout.RIGHT_OF, typeIcon.getId());
            resourceBar.addView(resourceTitle, rl);

            ImageView ivArrows = new ImageView(getContext());
            ivArrows.setBackgroundResource(R.drawable.framework_arrows);
            rl = new RelativeLayout.LayoutParams(Utils.getRealPixel2(14), Utils.getRealPixel2(24));
            rl.addRule(RelativeLayout.CENTER_VERTICAL);
            rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rl.rightMargin = Utils.getRealPixel2(20);
            resourceBar.addView(ivArrows, rl);

            divider = new View(getContext());
            // Placed below the whole content column; bind changes its top margin per row.
            divider.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
            rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
            rl.addRule(RelativeLayout.BELOW, container.getId());
            rl.topMargin = Utils.getRealPixel2(24);
            rl.leftMargin = itemMargin;
            addView(divider, rl);
        }

        /**
         * A null field leaves the text the reused view showed before. A null review changes only
         * the divider margin.
         */
        public void bind(UserAppraiseData.Appraise appraise, boolean hideDivider) {
            this.appraise = appraise;

            LayoutParams rl = (LayoutParams) divider.getLayoutParams();
            // The last row (hideDivider true) gets 50 instead of 24 above its divider, which adds
            // space at the end of the list.
            rl.topMargin = hideDivider ? Utils.getRealPixel2(50) : Utils.getRealPixel2(24);

            if (appraise != null) {
                if (appraise.nickname != null) {
                    nicknameText.setText(appraise.nickname);
                }

                if (appraise.add_time != null) {
                    timeText.setText(appraise.add_time);
                }

                if (appraise.content != null) {
                    contentText.setText(appraise.content);
                }

                if (appraise.rating != null) {
                    // The rating arrives as a string and is parsed to a float for the star bar.
                    starBar.setRate(Float.parseFloat(appraise.rating));
                }

                // Hiding the bar when there is no resource stops a reused row from showing the
                // previous review's resource.
                if (appraise.resource != null) {
                    resourceBar.setVisibility(VISIBLE);

                    if (appraise.resource.title != null) {
                        resourceTitle.setText(appraise.resource.title);
                    }

                    if (appraise.resource.getResource_type() != null) {
                        // Grey icon set for the review bar; setTypeIcon leaves the icon unchanged
                        // for an unknown type.
                        setTypeIcon(appraise.resource.getResource_type(), typeIcon, R.drawable.usercenter_image_gray, R.drawable.usercenter_video_gray, R.drawable.usercenter_audio_gray, R.drawable.usercenter_file_gray);
                    }
                } else {
                    resourceBar.setVisibility(GONE);
                }

                // load image
                ImageLoader.with(getContext()).load(appraise.user_icon).placeholder(R.drawable.head_icon).error(R.drawable.head_icon).size(Utils.getRealPixel2(60), Utils.getRealPixel2(60)).into(avatar, true);
            }
        }

        /**
         * Opens the resource detail page through PageLoader by id, then passes resource and
         * snapshot ids through callMethod by name. The bar is clickable only while visible, which
         * needs a non-null resource.
         */
        @Override
        public void onClick(View v) {
            if (v == resourceBar) {

                IPage page = PageLoader.loadPage(PageLoader.PAGE_RESOURCE_DETAIL, getContext());
                page.callMethod("setResourceId", appraise.resource.resource_id, appraise.resource.snapshot_id);
                Main.getInstance().popupPage(page, true);
            }
        }
    }

    /**
     * Shared paging state for the three tabs, with subclasses supplying rows. pageOffset counts
     * items received and is sent as the next offset. hasMore enables load-more, and emptyText and
     * emptyIconRes feed contentTips.
     */
    private class BaseListAdapter extends BaseAdapter {
        public int pageOffset = 0;
        public int pageSize = 20;
        public boolean hasMore = true;
        public List<Object> items = new ArrayList<Object>();
        public String emptyText;
        public int emptyIconRes;
        /**
         * True until loadTabData first runs for this adapter; the tab listener fetches only while
         * it is set.
         */
        private boolean needsReload = true;

        public int getCount() {
            return 0;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return null;
        }
    }

    /**
     * Review tab adapter, one AppraiseItemView per review.
     */
    private class AppraiseAdapter extends BaseListAdapter {
        public AppraiseAdapter() {
            super();
            emptyText = "暂无评价";
            emptyIconRes = R.drawable.usercenter_appraise_nocontent;
        }

        public int getCount() {
            // Counts through the outer appraiseAdapter field. After onClose sets that field to
            // null, the count is 0.
            return appraiseAdapter != null && appraiseAdapter.items != null ? appraiseAdapter.items.size() : 0;
        }

        /**
         * Returns the position itself; rows read their data straight from items.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given, so bind must reset every part of a row that differs
         * between reviews.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = new AppraiseItemView(getContext());
            } else {
                view = convertView;
            }

            // Marks the last row, for example position 4 of 5 items, since 5 - 4 == 1.
            if (view instanceof AppraiseItemView) {
                ((AppraiseItemView) view).bind((UserAppraiseData.Appraise) appraiseAdapter.items.get(position), appraiseAdapter.items.size() - position == 1 ? true : false);
            }

            return view;
        }
    }

    /**
     * Card for one album. It holds a spacer, then a square cover with a translucent bottom bar
     * (type icon, title, item count). Two thin bars under the cover hint at a stack of items.
     */
    private class AlbumItemView extends LinearLayout implements OnClickListener {
        private RoundedImageView coverImage;
        private TextView titleText;
        private LinearLayout piecesLayout;
        private RelativeLayout titleBar;
        /**
         * Half of 636 design pixels, or 318 per card. Two cards plus the row margins of 30, 24 and
         * 30 fill 720, the cover width used in the header.
         */
        private int coverSize = (Utils.getRealPixel2(636) / 2);
        private ImageView typeIcon;
        private AlbumsListData.Album album;
        private TextView countText;

        public AlbumItemView(Context context) {
            super(context);
            setOrientation(VERTICAL);

            int topMargin = Utils.getRealPixel2(30);
            View space = new View(getContext());
            space.setBackgroundColor(0);
            addView(space, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, topMargin));

            RelativeLayout rl = new RelativeLayout(getContext());
            addView(rl, new LinearLayout.LayoutParams(coverSize, coverSize));

            coverImage = new RoundedImageView(context);
            coverImage.setCornerRadius(Utils.getRealPixel2(4));
            coverImage.setScaleType(ScaleType.CENTER_CROP);
            coverImage.setOnClickListener(this);
            coverImage.setImageResource(R.drawable.default_image_bg);
            coverImage.setBorderWidth(Utils.getRealPixel2(1));
            coverImage.setBorderColor(0xffebebeb);
            rl.addView(coverImage, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            float radius = 0;
            float[] radiusList = new float[]{Utils.getScreenW(), Utils.getScreenW(), radius, radius, radius, radius, Utils.getScreenW(), Utils.getScreenW()};
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(0x4c000000);
            drawable.setCornerRadii(radiusList);

            // Corner radii go in top-left, top-right, bottom-right, bottom-left pairs. Only the
            // bottom corners are rounded, matching the cover's lower edge.
            radiusList = new float[]{0, 0, 0, 0, Utils.getRealPixel2(5), Utils.getRealPixel2(5), Utils.getRealPixel2(5), Utils.getRealPixel2(5)};
            GradientDrawable bgd = new GradientDrawable();
            bgd.setColor(0x66000000);
            bgd.setCornerRadii(radiusList);
            titleBar = new RelativeLayout(context);
            titleBar.setBackgroundDrawable(bgd);
            // 88 pixels tall, aligned to the cover's bottom so title and count overlay the image.
            RelativeLayout.LayoutParams titleBarParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(88));
            titleBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rl.addView(titleBar, titleBarParams);

            LinearLayout ll = new LinearLayout(getContext());
            ll.setId(R.id.usercenter_griditem_titleLayout);
            ll.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = Utils.getRealPixel2(16);
            titleBar.addView(ll, layoutParams);

            typeIcon = new ImageView(context);
            typeIcon.setScaleType(ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(26), Utils.getRealPixel2(26));
            llp.leftMargin = Utils.getRealPixel2(20);
            llp.rightMargin = Utils.getRealPixel2(12);
            ll.addView(typeIcon, llp);

            titleText = new TextView(context);
            titleText.setTextColor(0xffffffff);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            titleText.setSingleLine();
            titleText.setEllipsize(TruncateAt.valueOf("END"));
            ll.addView(titleText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // The count line sits below the icon-and-title line inside the title bar.
            layoutParams.addRule(RelativeLayout.BELOW, ll.getId());
            LinearLayout countLayout = new LinearLayout(getContext());
            titleBar.addView(countLayout, layoutParams);

            TextView textView = new TextView(context);
            textView.setText("共");
            textView.setTextColor(0xfff5f5f5);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
            llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.leftMargin = Utils.getRealPixel2(20);
            countLayout.addView(textView, llp);

            countText = new TextView(context);
            countText.setTextColor(0xfff5f5f5);
            countText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
            llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.leftMargin = Utils.getRealPixel2(8);
            countLayout.addView(countText, llp);

            textView = new TextView(context);
            textView.setText("个私货");
            textView.setTextColor(0xfff5f5f5);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
            llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.leftMargin = Utils.getRealPixel2(8);
            countLayout.addView(textView, llp);

            // Two grey bars under the cover. The first is inset 8 on each side and the second 12,
            // so the lower one is narrower.
            piecesLayout = new LinearLayout(getContext());
            piecesLayout.setOrientation(VERTICAL);
            addView(piecesLayout, new LinearLayout.LayoutParams(coverSize, LayoutParams.WRAP_CONTENT));

            drawable = new GradientDrawable();
            drawable.setColor(0xffdddddd);
            space = new View(getContext());
            space.setBackgroundDrawable(drawable);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(3));
            layoutParams1.setMargins(Utils.getRealPixel2(8), Utils.getRealPixel2(3), Utils.getRealPixel2(8), 0);
            piecesLayout.addView(space, layoutParams1);

            drawable = new GradientDrawable();
            drawable.setColor(0xffdddddd);
            space = new View(getContext());
            space.setBackgroundDrawable(drawable);
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(3));
            layoutParams2.setMargins(Utils.getRealPixel2(12), Utils.getRealPixel2(3), Utils.getRealPixel2(12), Utils.getRealPixel2(3));
            piecesLayout.addView(space, layoutParams2);
        }

        /**
         * The bottom margin of the stack bars creates the extra space after the last row.
         */
        public void bind(AlbumsListData.Album album, boolean hideDivider) {
            this.album = album;
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) piecesLayout.getLayoutParams();
            layoutParams.bottomMargin = hideDivider ? Utils.getRealPixel2(50) : 0;
            piecesLayout.setLayoutParams(layoutParams);

            if (album != null) {
                titleBar.setVisibility(VISIBLE);

                if (album.getCover() != null) {
                    // Tags the cover with its URL before ImageLoader fills it.
                    coverImage.setTag(album.getCover());
                }

                if (album.getTitle() != null) {
                    titleText.setText(album.getTitle());
                }

                // INVISIBLE rather than GONE keeps the bars' space, so single-item and multi-item
                // cards stay the same height in a row.
                if (album.total() <= 1) {
                    piecesLayout.setVisibility(View.INVISIBLE);
                } else {
                    piecesLayout.setVisibility(View.VISIBLE);
                }

                if (album.total_str != null) {
                    countText.setText(album.total);
                }

                if (album.album_type != null) {
                    // White icon set, drawn over the dark title bar.
                    setTypeIcon(album.album_type, typeIcon, R.drawable.usercenter_image, R.drawable.usercenter_video, R.drawable.usercenter_audio, R.drawable.usercenter_file);
                }

                // load image
                ImageLoader.with(getContext()).load(album.cover).placeholder(R.drawable.default_image_bg).error(R.drawable.default_image_bg).size(coverSize, coverSize).into(coverImage, true);
            }
        }

        /**
         * Opens the album in browse mode for the profile owner, which needs userData to be loaded.
         */
        public void onClick(View v) {
            if (v == coverImage) {
                AlbumPage albumPage = new AlbumPage(getContext());
                albumPage.setPageType(AlbumListPage.TYPE_BROWSE);
                albumPage.setAlbum(album, userData.user_id);
                Main.getInstance().popupPage(albumPage, true);
                albumPage.setOnFollowStateChangeListener(new AlbumPage.OnFollowStateChangeListener() {
                    @Override
                    public void onFollowStateChange(boolean isFollowed) {
                        // The album page reports a follow change; the button and stored state are
                        // set to followed.
                        setFollowView(true);
                        userData.is_follow = "1";
                    }
                });
            }
        }
    }

    /**
     * One list row holding two album cards side by side. The adapter hides the right card when the
     * row has only one album.
     */
    private class AlbumRowView extends LinearLayout {
        private AlbumItemView leftItem;
        private AlbumItemView rightItem;

        public AlbumRowView(Context context) {
            super(context);
            initViews();
        }

        private void initViews() {
            setBackgroundColor(0xffffffff);

            leftItem = new AlbumItemView(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = Utils.getRealPixel2(30);
            addView(leftItem, layoutParams);

            rightItem = new AlbumItemView(getContext());
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = Utils.getRealPixel2(24);
            layoutParams.rightMargin = Utils.getRealPixel2(30);
            addView(rightItem, layoutParams);
        }
    }

    /**
     * Album tab adapter: two albums per list row.
     */
    private class AlbumAdapter extends BaseListAdapter {
        public AlbumAdapter() {
            super();
            emptyText = "暂无私货";
            emptyIconRes = R.drawable.usercenter_nocontent;
        }

        @Override
        public int getCount() {
            if (albumAdapter != null && albumAdapter.items != null) {
                // Rounds up: 5 albums give 5/2 + 1 = 3 rows, and 6 give 3.
                return (albumAdapter.items.size() % 2 == 0) ? albumAdapter.items.size() / 2 : (albumAdapter.items.size() / 2 + 1);
            } else {
                return 0;
            }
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
            // Every row this adapter creates is an AlbumRowView, so a reused view can be cast
            // directly.
            AlbumRowView albumRowView = null;
            if (convertView != null) {
                albumRowView = (AlbumRowView) convertView;
            } else {
                albumRowView = new AlbumRowView(getContext());
            }
            // Row position maps to the left album's index: row 2 starts at album 4.
            int itemPosition = position * 2;
            boolean hideDivider = false;

            boolean hasRightItem = (albumAdapter.items.size() % 2 == 0) ? true : false;
            // For 6 albums row 2 starts at 4, and 6 - 4 <= 2 marks it last. For 5 albums row 2
            // starts at 4, and 5 - 4 <= 1 marks it last while row 1 (5 - 2 = 3) is not.
            hideDivider = (albumAdapter.items.size() - itemPosition <= (hasRightItem ? 2 : 1));

            albumRowView.leftItem.bind((AlbumsListData.Album) albumAdapter.items.get(itemPosition), hideDivider);
            // The right card is bound only when index + 1 exists. With 5 albums, row 2 hides it.
            if (itemPosition + 1 <= albumAdapter.items.size() - 1) {
                albumRowView.rightItem.bind((AlbumsListData.Album) albumAdapter.items.get(itemPosition + 1), hideDivider);
                albumRowView.rightItem.setVisibility(View.VISIBLE);
            } else {
                albumRowView.rightItem.setVisibility(View.GONE);
            }

            return albumRowView;
        }
    }

    /**
     * Meeting tab adapter, one ShareMeetingItem per meeting.
     */
    private class MeetingAdapter extends BaseListAdapter {
        public MeetingAdapter() {
            super();
            emptyText = "暂无分享会";
            emptyIconRes = R.drawable.usercenter_appraise_nocontent;
        }

        public int getCount() {
            return meetingAdapter != null && meetingAdapter.items != null ? meetingAdapter.items.size() : 0;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                // The person area inside each meeting card is made unclickable, since the page
                // already shows that person.
                view = new ShareMeetingItem(getContext());
                ((ShareMeetingItem) view).canCLickPresonLayout(false);
            } else {
                view = convertView;
            }

            // Reused views are rebound to the meeting at this position.
            if (view instanceof ShareMeetingItem) {
                ((ShareMeetingItem) view).setItemInfo((MettingInfoData) meetingAdapter.items.get(position));
            }

            return view;
        }
    }

    /**
     * ListView that forwards each onScrollChanged to one listener. initScrollListener uses it to
     * fade the top bar.
     */
    private static class ScrollListView extends ListView {
        private OnScrollChangedListener scrollListener;

        public ScrollListView(Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            if (scrollListener != null) {
                scrollListener.onScrollChanged(l, t, oldl, oldt);
            }
        }

        public void setScrollChangedListener(OnScrollChangedListener listener) {
            scrollListener = listener;
        }
    }

    /**
     * Card showing the user's introduction clamped to two lines, with a toggle row to expand or
     * collapse. In the folded state the placeholder text is shown in grey with no toggle.
     */
    private static class IntroView extends RelativeLayout {
        private TextView introText;
        private TextView toggleText;
        private ImageView toggleIcon;
        private LinearLayout toggleRow;
        /**
         * Current expansion; setIntro reapplies it after measuring.
         */
        private boolean expanded = false;
        private View spacer;
        /**
         * True while the placeholder text is shown; it blocks expansion and the measurement step.
         */
        private boolean folded = false;
        /**
         * False when the text fits in two lines, so setExpanded has nothing to toggle.
         */
        private boolean canExpand = true;
        private LinearLayout container;

        public IntroView(Context context) {
            super(context);
            initViews();
        }

        private void initViews() {
            setPadding(0, 0, 0, Utils.getRealPixel2(20));

            GradientDrawable drawable = new GradientDrawable();
            // Faint top-to-bottom shade behind the white rounded card.
            drawable.setColors(new int[]{0x0d333333, 0x03000000});
            drawable.setOrientation(Orientation.TOP_BOTTOM);
            drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            setBackground(drawable);

            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(Utils.getRealPixel2(4));
            bg.setColor(0xffffffff);
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rl.leftMargin = Utils.getRealPixel2(20);
            rl.rightMargin = Utils.getRealPixel2(20);

            container = new LinearLayout(getContext());
            container.setBackground(bg);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(container, rl);

            introText = new TextView(getContext());
            introText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            introText.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = Utils.getRealPixel2(30);
            layoutParams.leftMargin = Utils.getRealPixel2(40);
            layoutParams.rightMargin = Utils.getRealPixel2(40);
            container.addView(introText, layoutParams);

            toggleRow = new LinearLayout(getContext());
            toggleRow.setPadding(0, Utils.getRealPixel2(20), 0, 0);
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;

            container.addView(toggleRow, layoutParams);

            toggleText = new TextView(getContext());
            toggleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            toggleText.setTextColor(0xffaaaaaa);
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            toggleRow.addView(toggleText, layoutParams);

            toggleIcon = new ImageView(getContext());
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = Utils.getRealPixel2(5);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            toggleRow.addView(toggleIcon, layoutParams);

            spacer = new View(getContext());
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(30));
            container.addView(spacer, lParams);

            // Hidden until setIntro has measured the text.
            toggleRow.setVisibility(View.GONE);
        }

        /**
         * The line count is read in a posted runnable, after layout. setInfo calls setFolded right
         * after setIntro, and the runnable reads the folded value in force when it runs.
         */
        public void setIntro(String intro) {
            introText.setMaxLines(2);
            introText.setText(intro);

            // line count is only known after layout
            post(new Runnable() {

                @Override
                public void run() {
                    if (!folded) {
                        int count = introText.getLineCount();
                        // Two lines or fewer: no toggle and a taller spacer of 35. Longer text
                        // shows the toggle with a spacer of 25, so the card's bottom space is the
                        // same either way.
                        if (count <= 2) {
                            toggleRow.setVisibility(View.GONE);
                            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(35));
                            spacer.setLayoutParams(lParams);
                            canExpand = false;
                        } else {
                            toggleRow.setVisibility(View.VISIBLE);
                            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(25));
                            spacer.setLayoutParams(lParams);
                            canExpand = true;
                        }
                        // Reapplies the stored state so max lines and the toggle label match after
                        // new text.
                        setExpanded(expanded);
                    }
                }
            });
        }

        /**
         * Folding changes only colour and toggle visibility; setExpanded is then ignored until
         * folding is turned off.
         */
        public void setFolded(boolean folded) {
            this.folded = folded;
            if (folded) {
                introText.setTextColor(0xffaaaaaa);
                toggleRow.setVisibility(View.GONE);
            } else {
                introText.setTextColor(0xff555555);
            }
        }

        /**
         * Expanded removes the line limit, and collapsed restores two lines. Either way the toggle
         * label and icon are updated to match.
         */
        public void setExpanded(boolean expanded) {
            if (!folded && canExpand) {
                this.expanded = expanded;

                if (expanded) {
                    introText.setMaxLines(Integer.MAX_VALUE);
                    toggleText.setText("收起");
                    toggleIcon.setBackgroundResource(R.drawable.usercenter_packup_icon);
                } else {
                    introText.setMaxLines(2);
                    toggleText.setText("查看全部");
                    toggleIcon.setBackgroundResource(R.drawable.usercenter_show_icon);
                }
            }
        }
    }

    /**
     * Label-and-number pair used for the follow and fan counts, with an optional thin vertical
     * divider on its right.
     */
    private static class CountItemView extends RelativeLayout {
        private TextView firstText;
        private TextView secondText;
        private View divider;
        private LinearLayout textRow;

        public CountItemView(Context context) {
            super(context);
            initViews(context);
        }

        private void initViews(Context context) {
            textRow = new LinearLayout(getContext());
            textRow.setGravity(Gravity.CENTER_VERTICAL);
            textRow.setId(Utils.generateViewId());
            textRow.setPadding(Utils.getRealPixel2(20), Utils.getRealPixel2(0), Utils.getRealPixel2(20), Utils.getRealPixel2(0));

            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl.addRule(RelativeLayout.CENTER_VERTICAL);
            addView(textRow, rl);

            firstText = new TextView(getContext());
            firstText.setTextColor(0xffffffff);
            firstText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textRow.addView(firstText, layoutParams);

            secondText = new TextView(getContext());
            secondText.setTextColor(0xffffffff);
            secondText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = Utils.getRealPixel2(12);
            textRow.addView(secondText, layoutParams);

            divider = new View(getContext());
            divider.setBackgroundColor(0xfff5f5f5);
            rl = new RelativeLayout.LayoutParams(Utils.getRealPixel2(1), Utils.getRealPixel2(18));
            // The divider sits right of the text row and is vertically centred, separating this
            // count from the next.
            rl.addRule(RelativeLayout.RIGHT_OF, textRow.getId());
            rl.addRule(RelativeLayout.CENTER_VERTICAL);
            addView(divider, rl);
        }

        public void setFirstText(String text) {
            firstText.setText(text);
        }

        public void setDividerVisible(boolean visible) {
            if (visible) {
                divider.setVisibility(VISIBLE);
            } else {
                divider.setVisibility(GONE);
            }
        }

        public void setSecondText(String text) {
            secondText.setText(text);
        }
    }

    /**
     * Profile header. The blurred cover with a mask sits behind a ringed avatar. Below come the
     * name and id lines, the follow and fan counts, and the intro card.
     */
    private class ProfileHeaderView extends RelativeLayout {
        private CountItemView followStat;
        private CountItemView fansStat;
        private ImageView coverImage;
        private RoundedImageView avatar;
        private TextView nameText;
        private TextView signText;
        /**
         * Used in initViews to pull the tab strip up: its top margin is 20 minus this 12.
         */
        private int avatarSize = Utils.getRealPixel2(12);
        private IntroView intro;
        private LinearLayout followRow;

        public ProfileHeaderView(Context context) {
            super(context);

            coverImage = new ImageView(context);
            coverImage.setId(Utils.generateViewId());
            coverImage.setScaleType(ScaleType.CENTER_CROP);
            coverImage.setImageResource(R.drawable.default_image_bg);
            // Cover and mask share the same 720 by 470 box, so the mask lies exactly over the
            // blurred image.
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(Utils.getRealPixel2(720), Utils.getRealPixel2(470));
            addView(coverImage, rl);

            ImageView maskImg = new ImageView(context);
            maskImg.setId(Utils.generateViewId());
            maskImg.setScaleType(ScaleType.FIT_XY);
            maskImg.setImageResource(R.drawable.usercenter_picturewall_mask);
            rl = new RelativeLayout.LayoutParams(Utils.getRealPixel2(720), Utils.getRealPixel2(470));
            addView(maskImg, rl);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(0x99ffffff);
            drawable.setCornerRadius(Utils.getRealPixel2(70));

            // Translucent white ring behind the avatar. It is 140 across with corner radius 70,
            // which makes a circle. The 130 avatar starts 5 lower, leaving a 5-pixel ring on every
            // side.
            View view = new RoundedImageView(context);
            view.setBackground(drawable);
            view.setId(Utils.generateViewId());
            rl = new RelativeLayout.LayoutParams(Utils.getRealPixel2(140), Utils.getRealPixel2(140));
            rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rl.topMargin = Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height) + 20);
            addView(view, rl);

            avatar = new RoundedImageView(context);
            avatar.setId(Utils.generateViewId());
            avatar.setOval(true);
            avatar.setScaleType(ScaleType.CENTER_CROP);
            rl = new RelativeLayout.LayoutParams(Utils.getRealPixel2(130), Utils.getRealPixel2(130));
            rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rl.topMargin = Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height) + 25);
            addView(avatar, rl);

            LinearLayout nameLayout = new LinearLayout(getContext());
            nameLayout.setOrientation(LinearLayout.VERTICAL);
            nameLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            // Fixed id so the intro card can be placed below this layout.
            nameLayout.setId(R.id.usercenter_namelayout);
            rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rl.topMargin = Utils.getRealPixel2(25);
            rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rl.addRule(RelativeLayout.BELOW, avatar.getId());
            addView(nameLayout, rl);

            nameText = new TextView(context);
            nameText.setTextColor(0xffffffff);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            nameText.getPaint().setFakeBoldText(true);
            nameLayout.addView(nameText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            signText = new TextView(context);
            signText.setTextColor(0xffffffff);
            signText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            signText.getPaint().setFakeBoldText(true);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = Utils.getRealPixel2(7);
            nameLayout.addView(signText, layoutParams);

            followRow = new LinearLayout(context);
            followRow.setId(Utils.generateViewId());
            layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(60));
            layoutParams.topMargin = Utils.getRealPixel2(5);
            nameLayout.addView(followRow, layoutParams);

            followStat = new CountItemView(context);
            followStat.setFirstText("关注");
            followStat.setDividerVisible(true);
            followStat.setOnClickListener(clickListener);
            followRow.addView(followStat, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

            fansStat = new CountItemView(context);
            fansStat.setFirstText("粉丝");
            fansStat.setId(Utils.generateViewId());
            fansStat.setDividerVisible(false);
            fansStat.setOnClickListener(clickListener);
            followRow.addView(fansStat, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

            // The intro card shares the page click handler, which toggles its expansion.
            intro = new IntroView(context);
            intro.setOnClickListener(clickListener);
            intro.setId(Utils.generateViewId());
            rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rl.topMargin = Utils.getRealPixel(12);
            rl.addRule(RelativeLayout.BELOW, nameLayout.getId());
            addView(intro, rl);
        }
    }

    /**
     * Drops the adapters and removes all four response listeners and the event listener. After
     * this, late responses or login events do not reach the page.
     */
    public void onClose() {
        if (appraiseAdapter != null) {
            appraiseAdapter = null;
        }

        if (albumAdapter != null) {
            albumAdapter = null;
        }

        RequestUtils.removeOnResponseListener(userInfoListener);
        RequestUtils.removeOnResponseListener(albumsListener);
        RequestUtils.removeOnResponseListener(appraiseListener);
        RequestUtils.removeOnResponseListener(meetingListener);
        Event.removeListener(eventListener);
        // Clears the image loader for this context when the page closes.
        ImageLoader.with(getContext()).clearAll();
        super.onClose();
    }

    public void onStart() {
        super.onStart();
    }

    /**
     * The message is set only when the dialog is first created. Later calls with other text reshow
     * the first message.
     */
    private void showProgress(String text) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            if (text != null) {
                progressDialog.setMessage(text);
            }
        }
        progressDialog.show();
    }

    /**
     * Maps a type string to one of four icons. Null input or any other type leaves the view
     * unchanged.
     */
    private void setTypeIcon(String type, ImageView view, int imgRes, int videoRes, int audioRes, int fileRes) {
        if (type == null || view == null)
            return;

        if (type.equals("image")) {
            view.setImageResource(imgRes);
        } else if (type.equals("video")) {
            view.setImageResource(videoRes);
        } else if (type.equals("voice")) {
            view.setImageResource(audioRes);
        } else if (type.equals("file")) {
            view.setImageResource(fileRes);
        }
    }

    /**
     * Shows progress, then sends the follow request. Cache callbacks are ignored, and the progress
     * dialog is dismissed on every network response.
     */
    private void followUser(String targetUid, boolean follow, final Runnable runnable) {
        showProgress("请稍后...");

        RequestUtils.followOperate(targetUid, follow, new OnResponseListener<Common>() {
            @Override
            public void onResponse(Common data, String error, int flags) {
                handleResponse(data, error, flags);
            }

            @Override
            public void onRequestStateChange(RequestState state) {

            }

            @Override
            public void onCacheCallback(Common data) {
                handleData(data);
            }

            public void handleResponse(Common data, String error, int flags) {
                dismissProgress();
                if (data != null) {
                    Toast.makeText(getContext(), data.message, Toast.LENGTH_SHORT).show();
                    if (DataResult.isSuccess(data.result)) {
                        // Flips the stored state rather than using the follow argument. It sends
                        // an unfollow or follow event carrying the user id so other pages can
                        // update.
                        if (userData.is_follow.equals("1")) {
                            userData.is_follow = "0";
                            Event.sendEvent(EventId.UNFOLLOW_ACTION, userData.user_id);
                        } else {
                            userData.is_follow = "1";
                            Event.sendEvent(EventId.FOLLOW_ACTION, userData.user_id);
                        }
                        // The button is redrawn from the new state, and the caller's runnable runs
                        // only after a successful response.
                        setFollowView(userData.isFollow());
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                }
            }

            public void handleData(Common data) {
            }
        });
    }

    /**
     * reverse true is the over-cover look: no title or bottom line, and the default back and edit
     * selectors. false shows the title and line with the alternate back selector and the black
     * edit selector.
     */
    private void setTopBarStyle(boolean reverse) {
        if (reverse) {
            titleText.setVisibility(GONE);
            topLine.setVisibility(GONE);
            backButton.setBackground(Utils.newSelector(getContext(), R.drawable.resourcedetail_back_normal, R.drawable.resourcedetail_back_press));
            editButton.setBackground(Utils.newSelector(getContext(), R.drawable.usercenter_edit_normal, R.drawable.usercenter_edit_press));
        } else {
            titleText.setVisibility(VISIBLE);
            topLine.setVisibility(VISIBLE);
            backButton.setBackground(Utils.newSelector(getContext(), R.drawable.resourcedetail_back_normal1, R.drawable.resourcedetail_back_press1));
            editButton.setBackground(Utils.newSelector(getContext(), R.drawable.usercenter_edit_black_normal, R.drawable.usercenter_edit_black_press));
        }
    }

    /**
     * The top bar fades from clear to opaque as the header scrolls under it.
     */
    private void initScrollListener() {
        listView.setScrollChangedListener(new OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // Once the header has scrolled past the cover minus the top bar's height, the bar
                // is fully opaque with the normal style.
                if (headerLayout.getTop() != 0 && -headerLayout.getTop() > headerView.coverImage.getHeight() - topBar.getHeight()) {
                    setTopBarStyle(false);
                    topBar.setBackgroundColor(Color.argb(255, 250, 250, 250));
                    backButton.setAlpha(1f);
                } else {
                    setTopBarStyle(true);
                    // With a cover 470 tall and a top bar 88 tall, scrolling 191 gives 191 / 382 *
                    // 255 = 127.5. The bar alpha becomes 127 and the back button alpha 0.5.
                    float ratio = -headerLayout.getTop() / ((float) headerView.coverImage.getHeight() - topBar.getHeight()) * 255;
                    if (ratio > 0) {
                        if (ratio < 255) {
                            topBar.setBackgroundColor(Color.argb((int) ratio, 250, 250, 250));
                            backButton.setAlpha((255 - ratio) / 255f);
                        }
                    } else {
                        topBar.setBackgroundColor(Color.argb(0, 250, 250, 250));
                        backButton.setAlpha(1f);
                    }
                }
            }
        });
    }

    /**
     * Always refetches, unlike a tab tap, which fetches only on first visit.
     */
    private void reloadPage(int oldIndex, int index) {
        switchPage(oldIndex, index, true);
    }

    /**
     * Top bar laid over the list, with back, centred title, edit button and a one-pixel bottom
     * line.
     */
    private void initTopBar(Context context) {
        topBar = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.topbar_height)));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(topBar, layoutParams);

        backButton = new ImageView(context);
        backButton.setOnClickListener(clickListener);
        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        topBar.addView(backButton, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleText = new TextView(context);
        titleText.setSingleLine();
        // Caps the title at half the screen width so it cannot reach the side buttons.
        titleText.setMaxWidth(Utils.getScreenW() / 2);
        titleText.setTextColor(0xff333333);
        titleText.setText("讲师主页");
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        topBar.addView(titleText, layoutParams);

        editButton = new ImageView(getContext());
        editButton.setBackgroundDrawable(Utils.newSelector(getContext(), R.drawable.usercenter_edit_normal, R.drawable.usercenter_edit_press));
        editButton.setOnClickListener(clickListener);
        layoutParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        topBar.addView(editButton, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        topLine = new View(context);
        topLine.setBackgroundColor(0x22000000);
        topBar.addView(topLine, layoutParams);

        // Starts in the over-cover look, since the page opens scrolled to the top.
        setTopBarStyle(true);
    }

    /**
     * The bar is 12 taller than the button row, and the extra strip holds a soft shadow above the
     * buttons.
     */
    private void initBottomBar(Context context) {
        bottomBar = new RelativeLayout(getContext());
        bottomBar.setId(Utils.generateViewId());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Utils.getScreenW(), bottomBarHeight + Utils.getRealPixel2(12));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(bottomBar, layoutParams);

        // Stays hidden until the overlay's visibility listener shows it, and only for other users'
        // pages.
        bottomBar.setVisibility(GONE);

        RelativeLayout.LayoutParams RL = new RelativeLayout.LayoutParams(Utils.getScreenW(), bottomBarHeight);
        RelativeLayout bottomBarL = new RelativeLayout(getContext());
        bottomBarL.setId(Utils.generateViewId());
        RL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.addView(bottomBarL, RL);

        RelativeLayout.LayoutParams arrowsRL = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(12));
        arrowsRL.addRule(RelativeLayout.ABOVE, bottomBarL.getId());
        View arrowsImageView = new View(context);
        GradientDrawable drawable = new GradientDrawable();
        // Shadow fading from faint black at the bottom to clear at the top, above the white button
        // row.
        drawable.setColors(new int[]{0x07000000, 0x00000000});
        drawable.setOrientation(Orientation.BOTTOM_TOP);
        drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        arrowsImageView.setBackground(drawable);
        bottomBar.addView(arrowsImageView, arrowsRL);

        LinearLayout ll = new LinearLayout(getContext());
        ll.setBackgroundColor(0xffffffff);
        bottomBarL.addView(ll, new RelativeLayout.LayoutParams(Utils.getScreenW(), bottomBarHeight));

        followButton = new IconButton(context);
        followButton.setText("关注");
        followButton.setTextColor(Utils.createColorStateList(0xfffebf27, 0xfffed268));
        followButton.setGravity(Gravity.CENTER);
        followButton.setTextSize(16);
        followButton.setButtonImage(R.drawable.usercenter_follow_normal, R.drawable.usercenter_follow_press);
        followButton.setSpace(Utils.getRealPixel2(10));
        followButton.setOnClickListener(clickListener);
        followButton.setBackgroundColor(0xffffffff);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Three buttons with weight 1 each split the row into equal thirds between the two 1-pixel
        // separators.
        llp.weight = 1;
        ll.addView(followButton, llp);

        // Starts in the not-followed look until a profile arrives.
        setFollowView(false);

        View view = new View(getContext());
        view.setBackgroundColor(0xffe2e2e2);
        llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(1), Utils.getRealPixel2(40));
        llp.gravity = Gravity.CENTER_VERTICAL;
        ll.addView(view, llp);

        chatButton = new IconButton(context);
        chatButton.setText("私聊");
        chatButton.setGravity(Gravity.CENTER);
        chatButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        chatButton.setSpace(Utils.getRealPixel2(10));
        chatButton.setBackgroundColor(0xffffffff);
        chatButton.setButtonImage(R.drawable.usercenter_tochat_normal, R.drawable.usercenter_tochat_press);
        chatButton.setTextColor(Utils.createColorStateList(0xff777777, 0xffbbbbbb));
        chatButton.setOnClickListener(clickListener);
        llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        llp.weight = 1;
        ll.addView(chatButton, llp);

        view = new View(getContext());
        view.setBackgroundColor(0xffe2e2e2);
        llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(1), Utils.getRealPixel2(40));
        llp.gravity = Gravity.CENTER_VERTICAL;
        ll.addView(view, llp);

        redPacketButton = new IconButton(context);
        redPacketButton.setText("红包讨教");
        redPacketButton.setTextColor(Utils.createColorStateList(0xff777777, 0xffbbbbbb));
        redPacketButton.setGravity(Gravity.CENTER);
        redPacketButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        redPacketButton.setButtonImage(R.drawable.usercenter_redpacket, R.drawable.usercenter_redpacket_press);
        redPacketButton.setSpace(Utils.getRealPixel2(10));
        redPacketButton.setBackgroundColor(0xffffffff);
        redPacketButton.setOnClickListener(clickListener);
        llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        llp.weight = 1;
        ll.addView(redPacketButton, llp);
    }

    /**
     * Shows the followed look only when both followed and logged in. A logged-out user always sees
     * the follow label.
     */
    private void setFollowView(boolean followed) {
        if (!followed || !Configure.isLogin()) {
            followButton.setText("关注");
            followButton.setTextColor(Utils.createColorStateList(0xfffebf27, 0xfffed268));
            followButton.setButtonImage(R.drawable.usercenter_follow_normal, R.drawable.usercenter_follow_press);
        } else {
            followButton.setText("已关注");
            followButton.setTextColor(Utils.createColorStateList(0xff777777, 0xffbbbbbb));
            followButton.setButtonImage(R.drawable.usercenter_hasfollow_normal, R.drawable.usercenter_hasfollow_press);
        }
    }

    /**
     * Fills the header from a successful profile: name, id line, intro or placeholder, follow
     * state, counts, then the avatar and blurred cover.
     */
    private void setInfo(UserCenterData data) {
        if (data == null)
            return;

        if (data.getNickname() != null) {
            headerView.nameText.setText(data.getNickname());
        }
        // Always shows the id, even without a nickname.
        headerView.signText.setText("ID:" + data.user_id);

        // A null or empty intro shows the placeholder in folded mode. Because setFolded runs
        // before the posted measurement, that measurement is skipped.
        if (data.getIntroduce() != null && !data.getIntroduce().isEmpty()) {
            headerView.intro.setIntro(data.getIntroduce());
            headerView.intro.setFolded(false);
        } else {
            headerView.intro.setIntro("这个家伙很懒，什么都没写~");
            headerView.intro.setFolded(true);
        }

        setFollowView(data.isFollow());

        if (data.trends != null) {
            if (data.trends.fans != null) {
                headerView.fansStat.setSecondText(data.trends.fans);
            }

            if (data.trends.follow != null) {
                headerView.followStat.setSecondText(data.trends.follow);
            }
        }

        // The same icon URL is used for both the avatar and the cover.
        headerView.coverImage.setTag(data.user_icon);
        headerView.avatar.setTag(data.user_icon);
        headerView.avatar.setImageResource(R.drawable.head_icon);

        headerView.coverImage.setImageResource(R.drawable.head_icon);
        DnImg dnImg = new DnImg();
        // Downloads the icon once at size 110 and uses it for the avatar and, blurred, for the
        // cover.
        dnImg.dnImg(data.user_icon, Utils.getRealPixel2(110), new OnDnImgListener() {
            @Override
            public void onProgress(String url, int progress, int max) {
            }

            @Override
            public void onFinish(String url, String imagePath, Bitmap bitmap) {
                // Ignores a download whose URL no longer matches the current profile's icon, so a
                // late image from an earlier profile is not shown.
                if (bitmap != null && url != null && url.equals(userData.user_icon)) {
                    headerView.avatar.setImageBitmap(bitmap);
                    // The blur gets a mutable ARGB_8888 copy, so the bitmap shown in the avatar is
                    // passed on unchanged.
                    Bitmap glass_bitmap = getGlassBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true));
                    headerView.coverImage.setImageBitmap(glass_bitmap);
                    headerView.coverImage.postInvalidate();
                }
            }
        });

    }

    /**
     * Converts to ARGB_8888 when needed, then blurs with blurRadius through the native helper.
     */
    public Bitmap getGlassBitmap(Bitmap bitmap) {
        Bitmap ret = bitmap;
        if (ret != null && ret.getConfig() != Config.ARGB_8888) {
            ret = Utils.scaleBitmap(ret, ret.getWidth(), ret.getHeight(), Config.ARGB_8888);
        }

        ret = JniUtils.glassBlur2(ret, blurRadius);

        return ret;
    }

    /**
     * Blur strength passed to glassBlur2; a field initializer, so it is set before any download
     * finishes.
     */
    private int blurRadius = 25;

    public void setEntryPageIndex(int pageIndex) {
        entryPageIndex = pageIndex;
    }

    /**
     * Expects the profile id under the key "userId"; with null params nothing is loaded.
     */
    @Override
    public void setParams(HashMap<String, String> params) {
        super.setParams(params);
        if (params != null) {
            String id = params.get("userId");
            setUserInfo(id);
        }
    }

    /**
     * Sets own-page or other-user mode and the list's bottom margin, then loads the profile and
     * the entry tab.
     */
    public void setUserInfo(final String userId) {
        this.userId = userId;

        lastSetUserTime = System.currentTimeMillis();

        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
        // Own page: the edit button shows and the bottom bar's space is removed. Other users: the
        // edit button is hidden and the list keeps room for the bar.
        if (Configure.getLoginUid().equals(userId)) {
            isSelfPage = true;
            editButton.setVisibility(VISIBLE);
            bottomBarHeight = 0;
        } else {
            isSelfPage = false;
            editButton.setVisibility(GONE);
        }
        rl.bottomMargin = bottomBarHeight;
        refreshLayout.setLayoutParams(rl);

        // lastSetUserTime was taken just above, so this is only the time spent on the layout work.
        // The load normally goes through the delayed branch, about 350 ms after the call.
        long elapsedTime = System.currentTimeMillis() - lastSetUserTime;

        if (elapsedTime >= 350) {
            RequestUtils.loadUserCenterInfo(userInfoListener, userId);
            reloadPage(0, entryPageIndex);
        } else {
            long time = 350 - elapsedTime;

            // Posts to the main looper, so the delayed load runs on the UI thread whichever thread
            // called this.
            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RequestUtils.loadUserCenterInfo(userInfoListener, userId);
                    reloadPage(0, entryPageIndex);
                }
            }, time);
        }
    }

    /**
     * Builds the view tree in stacking order: the refresh layout holding the list, then the top
     * bar, the bottom bar and the overlay, so later views draw above the list.
     */
    private void initViews(Context context) {
        setBackgroundColor(0xffffffff);

        appraiseAdapter = new AppraiseAdapter();
        albumAdapter = new AlbumAdapter();
        meetingAdapter = new MeetingAdapter();
        // Order matches tabTitles: meetings at 0, albums at 1, reviews at 2.
        adapters = new BaseListAdapter[]{meetingAdapter, albumAdapter, appraiseAdapter};

        refreshLayout = new PullToRefreshLayout(getContext());
        refreshLayout.setRefreshMode(0);
        refreshLayout.setOnRefreshListener(refreshListener);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(refreshLayout, rl);

        headerLayout = new LinearLayout(getContext());
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setBackgroundColor(0xffffffff);

        headerView = new ProfileHeaderView(context);
        headerView.setBackgroundColor(0xfff7f7f9);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        headerLayout.addView(headerView, layoutParams);

        tabIndicator = new ViewPagerIndicator(context);
        tabIndicator.setOnChangePageListener(pageChangeListener);
        tabIndicator.setMode(3);
        tabIndicator.setTextColors(0xff333333, 0xff777777);
        tabIndicator.setTextSize(16, 16);
        tabIndicator.setLineColors(0xfffebf27, getResources().getColor(R.color.framework_line_color));
        tabIndicator.setLineHeight(Utils.getRealPixel2(4), Utils.getRealPixel2(1));
        tabIndicator.setHorizontalFadingEdgeEnabled(true);
        tabIndicator.setItems(tabTitles);
        tabIndicator.setId(Utils.generateViewId());
        tabIndicator.setTextLineMargin(0);
        tabIndicator.setBottomSpace(Utils.getRealPixel2(20));
        layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
        // 20 minus the 12 of avatarSize, so the tabs sit 8 below the header.
        layoutParams.topMargin = Utils.getRealPixel2(20) - headerView.avatarSize;
        headerLayout.addView(tabIndicator, layoutParams);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp.topMargin = Utils.getRealPixel2(100);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        // contentTips lives in the list header under the tabs, so loading and empty messages
        // scroll with the header instead of covering it.
        contentTips = new StatusTips(getContext());
        contentTips.setVisibility(GONE);
        headerLayout.addView(contentTips, llp);
        contentTips.setOnRetryListener(new StatusTips.OnRetryListener() {
            @Override
            public void onRetry() {
                // Retry forces a fetch for the current tab from its current pageOffset.
                reloadPage(currentPage, currentPage);
            }
        });

        listView = new ScrollListView(getContext());
        listView.setFadingEdgeLength(0);
        listView.setDividerHeight(0);
        listView.setHeaderDividersEnabled(false);
        listView.setCacheColorHint(0);
        listView.setBackgroundColor(listBgColor);
        listView.setScrollBarColor(0);

        rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        refreshLayout.addView(listView, rl);
        // The list header holds header, tabs and tips. Its getTop() is what the scroll listener
        // measures to fade the top bar.
        listView.addHeaderView(headerLayout);

        LinearLayout ll = new LinearLayout(getContext());
        footerView = new View(getContext());
        footerView.setBackgroundColor(0xfff7f7f9);
        ll.addView(footerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(50)));
        // The footer view sits inside a wrapper so showPage can hide the coloured block while the
        // list keeps the wrapper as its footer.
        listView.addFooterView(ll);

        initTopBar(context);
        initBottomBar(context);
        initScrollListener();

        rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        overlayTips = new StatusTips(getContext());
        overlayTips.setVisibility(GONE);
        // Added after everything else so the overlay draws on top of the list and both bars.
        addView(overlayTips, rl);
        overlayTips.setOnRetryListener(new StatusTips.OnRetryListener() {
            @Override
            public void onRetry() {
                RequestUtils.loadUserCenterInfo(userInfoListener, userId);
            }
        });
        // While the overlay is visible, the list and bottom bar are hidden; once hidden, they
        // return, with the bottom bar only for other users.
        overlayTips.setOnVisibleChangeListener(new OnVisibleChangeListener() {
            @Override
            public void onVisibleChanged(boolean visible) {
                refreshLayout.setVisibility(visible ? GONE : VISIBLE);
                if (!isSelfPage) {
                    bottomBar.setVisibility(visible ? GONE : VISIBLE);
                }
            }
        });
        // The page opens in the loading state until the first profile response hides the overlay.
        overlayTips.showLoading();

        Event.addListener(eventListener);

        // Attaches the meeting adapter with no items, so the list has an adapter before any user
        // is set. currentPage stays -1.
        showPage(0, 0);

        // The guide image is shown the first time this help flag is set, and clearing the flag
        // keeps it from showing again.
        if (Configure.queryHelpFlag("user_center_guide_1.2")) {
            Main.getInstance().addGuide(R.drawable.guide_user_center);
            Configure.clearHelpFlag("user_center_guide_1.2");
        }
    }
}
