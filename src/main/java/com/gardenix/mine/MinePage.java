/*
 * Builds the account ("mine") page: a pinned header with avatar, nickname, ID and intro, a wallet
 * summary, and a scrolling column of menu rows that setInfo fills from user-center data. onStart
 * scrolls to the top and calls RequestUtils.loadMineData. responseListener receives cached data,
 * which is applied only when its user_id matches the logged-in uid, and network data, and both
 * reach setInfo. setInfo updates the views, copies the link fields into Configure's web URLs and
 * saves the config. One clickListener, shared by the settings icon, header, wallet and every row,
 * routes by comparing the clicked view with these fields. statusTips covers the scroll area while
 * loading or after a failure.
 */
package com.gardenix.mine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.ScrollView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.home.FollowAndFansListPage;
import com.gardenix.home.PersonalEditPage;
import com.gardenix.msgs.consult.ConsultListPage;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.UserCenterData;
import com.gardenix.setting.SettingPage;
import com.gardenix.utils.SharedPrefsUtils;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.ConfigInfo;
import com.gardenix.xiake.pro.ConfigIni;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.HashMap;

/**
 * Page shown as a RelativeLayout-style container: header first, scroll view below it, and
 * statusTips centred on top. Field initializers, including clickListener and responseListener, run
 * after super(context) and before initViews, so both listeners already exist when views attach
 * them and when loadData first runs.
 */
public class MinePage extends BasePage {

    private HeaderView headerView;
    private ScrollView scrollView;
    private WalletView walletView;
    /**
     * Rows whose visibility setInfo changes: lecturerItem and applyLecturerItem swap on
     * isLecturer, managerItem follows isManager, and inviteItem follows whether an invite link is
     * present.
     */
    private MenuItemView applyLecturerItem;
    private MenuItemView joinMeetingItem;
    private MenuItemView lecturerItem;
    private MenuItemView managerItem;
    private MenuItemView treasureOrderItem;
    private MenuItemView treasureCollectItem;
    private MenuItemView redPacketItem, customerServiceItem;
    private MenuItemView myFollowItem;
    private MenuItemView inviteItem;

    /**
     * Last data given to setInfo, or null before any arrives. Click handlers read links from it
     * first, showsThisAccount compares its user_id, and onRequestStateChange shows loading only
     * while it is null.
     */
    private UserCenterData userInfo;
    /**
     * Downloads the avatar; onClose stops all of its pending work.
     */
    private DnImg imageLoader = new DnImg();
    private StatusTips statusTips;
    /**
     * Compares the clicked view with each field by identity, so each registered view matches
     * exactly one branch. A view with no branch is ignored.
     */
    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The settings icon in the header opens the settings page.
            if (v == headerView.settingView) {
                SettingPage settingPage = new SettingPage(getContext());
                Main.getInstance().popupPage(settingPage, true);
            } else if (v == headerView.headerLayout) {
                // Lecturers get their public profile page; everyone else, including the case where
                // no data has loaded yet, gets the edit page.
                if (userInfo != null && userInfo.is_lecturer != null && userInfo.isLecturer()) { // 讲师个人主页
                    // PageLoader may return null, and then the tap does nothing.
                    IPage lecturerPage = PageLoader.loadPage(PageLoader.PAGE_USER_CENTER, getContext());
                    if (lecturerPage != null) {
                        try {
                            // The method is invoked by name. If it throws, the exception is only
                            // printed and the page is not shown.
                            lecturerPage.callMethod("setUserInfo", userInfo.user_id);
                            Main.getInstance().popupPage(lecturerPage, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else { // 个人信息编辑页
                    // The edit page receives the current userInfo, which may still be null.
                    PersonalEditPage editPage = new PersonalEditPage(getContext());
                    editPage.setInfo(userInfo);
                    Main.getInstance().popupPage(editPage, true);
                    // The listener ignores the data passed back and reloads everything through
                    // loadData, so the header and rows refresh from the server.
                    editPage.setRefreshListener(new PersonalEditPage.RefreshListener() {

                        @Override
                        public void refresh(UserCenterData data) {
                            loadData();
                        }
                    });
                }
            } else if (v == walletView) { // 账户管理
                // Link precedence: userInfo.wallet_url, then the accountManage URL stored in
                // Configure, then a built-in address. setInfo copies wallet_url into Configure, so
                // the second step still works before the first load of a new page.
                if (userInfo != null && userInfo.wallet_url != null && !userInfo.wallet_url.isEmpty()) {
                    Main.getInstance().openLink(userInfo.wallet_url);
                } else {
                    if (!TextUtils.isEmpty(Configure.getWebUrls().accountManage))
                        Main.getInstance().openLink(Configure.getWebUrls().accountManage);
                    else
                        Main.getInstance().openLink("http://share.example/pages/wallet/");
                }
            } else if (v == joinMeetingItem || v == managerItem) {
                // Both rows open the same list page. The type passed is 1 for joinMeetingItem and
                // 3 for managerItem.
                MeetingListPage page = new MeetingListPage(getContext());
                page.setOrderPageType((v == joinMeetingItem ? 1 : 3));
                Main.getInstance().popupPage(page, true);
            } else if (v == treasureOrderItem) { // 私货订单
                // The order page is loaded by key and given a fixed pid parameter. It is shown
                // only if setParams succeeds.
                IPage page = PageLoader.loadPage(PageLoader.PAGE_BUYLIST, getContext());
                if (page != null) {
                    try {
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("pid", "1330013");
                        page.callMethod("setParams", params);
                        Main.getInstance().popupPage(page, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (v == lecturerItem) { // 讲师后台
                // The lecturer backend page gets the current userInfo. This row is visible only
                // after setInfo has seen a lecturer.
                LecturerBackgroundPage page = new LecturerBackgroundPage(getContext());
                page.setAppraise(userInfo);
                Main.getInstance().popupPage(page, true);
            } else if (v == treasureCollectItem) { // 私货收藏
                CollectPage page = new CollectPage(getContext());
                Main.getInstance().popupPage(page, true);
            } else if (v == myFollowItem) { // 我的关注
                // Follow list for the logged-in uid from Configure rather than userInfo,
                // restricted to followed users.
                FollowAndFansListPage page = new FollowAndFansListPage(getContext());
                page.setUserId(Configure.getLoginUid());
                page.setOnlyFollow();
                Main.getInstance().popupPage(page, true);
            } else if (v == customerServiceItem) { // 联系客服
                // Same three-step order as the wallet: the link in userInfo, then Configure's
                // customerService URL, then a built-in address.
                if (userInfo != null && userInfo.customer_service != null && !userInfo.customer_service.isEmpty()) {
                    Main.getInstance().openLink(userInfo.customer_service);
                } else {
                    if (!Configure.getWebUrls().customerService.isEmpty()) {
                        Main.getInstance().openLink(Configure.getWebUrls().customerService);
                    } else {
                        Main.getInstance().openLink("http://share.example/pages/mine/lxkf.php");
                    }

                }
            } else if (v == applyLecturerItem) { //申请成为讲师
                // Same three-step order, using lecturer_apply and then Configure's applyLecturer
                // URL.
                if (userInfo != null && userInfo.lecturer_apply != null && !userInfo.lecturer_apply.isEmpty()) {
                    Main.getInstance().openLink(userInfo.lecturer_apply);
                } else {
                    if (!Configure.getWebUrls().applyLecturer.isEmpty()) {
                        Main.getInstance().openLink(Configure.getWebUrls().applyLecturer);
                    } else {
                        Main.getInstance().openLink("http://share.example/pages/mine/apply_share_meeting.php");
                    }

                }
            } else if (v == redPacketItem) { // 我的红包讨教
                // Opens the consult list with type 1, using the single-argument popupPage.
                ConsultListPage page = new ConsultListPage(getContext());
                page.setConsultType(1);
                Main.getInstance().popupPage(page);
            } else if (v == inviteItem) { // 邀请新人
                // Opens the invite link only when userInfo carries one. No fallback URL is used
                // here.
                if (userInfo != null && !TextUtils.isEmpty(userInfo.invite_newbie)) {
                    Main.getInstance().openLink(userInfo.invite_newbie);
                }
                // Tapping always hides the badge. Clearing the "newUser" preference makes every
                // later setInfo read false, so the badge is not added again.
                inviteItem.hideBadge();
                // newUser holds the value read during the last setInfo that had an invite link, or
                // true if none has run yet.
                if (newUser) {
                    SharedPrefsUtils.setBooleanPreference(getContext(), "newUser", false);
                }
            }
        }


    };
    /**
     * Cached copy of the "newUser" preference; true until setInfo reads it.
     */
    private boolean newUser = true;
    /**
     * Makes addBadge run at most once per page instance. Each addBadge call adds a new ImageView,
     * so repeated responses would otherwise stack badges.
     */
    private boolean firstShow = true;

    public MinePage(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Only starts the request. Results arrive asynchronously in responseListener through
     * onCacheCallback, onRequestStateChange and onResponse.
     */
    private void loadData() {
        RequestUtils.loadMineData(responseListener);

    }

    /**
     * Builds the fixed view tree once in the constructor. setInfo later changes only texts, images
     * and visibility.
     */
    private void initViews(Context context) {
        setBackgroundColor(0xfff7f7f9);
        headerView = new HeaderView(getContext());
        // The header needs an id so the scroll view's BELOW rule can refer to it.
        headerView.setId(Utils.generateViewId());
        RelativeLayout.LayoutParams headerLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(headerView, headerLp);

        scrollView = new ScrollView(context);
        scrollView.setFadingEdgeLength(0);
        scrollView.setVerticalFadingEdgeEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        RelativeLayout.LayoutParams scrollViewLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollViewLp.addRule(RelativeLayout.BELOW, headerView.getId());
        addView(scrollView, scrollViewLp);

        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        walletView = new WalletView(getContext());
        walletView.setOnClickListener(clickListener);
        // Hidden when ConfigIni.miniVer ends with the given suffix. Any setInfo with non-null data
        // sets wallet visibility again from is_auditing, which overrides this initial choice.
        walletView.setVisibility(ConfigIni.miniVer != null && ConfigIni.miniVer.endsWith("r19") ? GONE : VISIBLE);
        LinearLayout.LayoutParams walletViewLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // A topMargin of 20 scaled pixels starts a new visual group. Rows without it sit directly
        // under the previous row.
        walletViewLp.topMargin = Utils.getRealPixel2(20);
        contentLayout.addView(walletView, walletViewLp);

        lecturerItem = new MenuItemView(getContext());
        lecturerItem.setIcon(R.drawable.lecturer);
        lecturerItem.setTitle("讲师后台");
        lecturerItem.setOnClickListener(clickListener);
        LinearLayout.LayoutParams lecturerItemLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        lecturerItemLp.topMargin = Utils.getRealPixel2(20);
        contentLayout.addView(lecturerItem, lecturerItemLp);
        // Stays hidden until setInfo sees a lecturer.
        lecturerItem.setVisibility(View.GONE);

        managerItem = new MenuItemView(getContext());
        managerItem.setIcon(R.drawable.manager);
        managerItem.setTitle("我是管理员");
        managerItem.setOnClickListener(clickListener);
        managerItem.setBottomLineVisible(true);
        LinearLayout.LayoutParams managerItemLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        contentLayout.addView(managerItem, managerItemLp);
        // Stays hidden until setInfo sees a manager.
        managerItem.setVisibility(View.GONE);

        joinMeetingItem = new MenuItemView(getContext());
        joinMeetingItem.setIcon(R.drawable.mine_joinmeeting);
        joinMeetingItem.setTitle("参加的分享会");
        joinMeetingItem.setOnClickListener(clickListener);
        LinearLayout.LayoutParams joinMeetingItemLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        joinMeetingItemLp.topMargin = Utils.getRealPixel2(20);
        contentLayout.addView(joinMeetingItem, joinMeetingItemLp);

        applyLecturerItem = new MenuItemView(getContext());
        applyLecturerItem.setIcon(R.drawable.mine_applymeeting);
        applyLecturerItem.setTitle("申请成为讲师");
        applyLecturerItem.setOnClickListener(clickListener);
        LinearLayout.LayoutParams applyLecturerItemLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        contentLayout.addView(applyLecturerItem, applyLecturerItemLp);
        // Starts visible. setInfo hides it when the data has no invite link.
        inviteItem = new MenuItemView(getContext());
        inviteItem.setIcon(R.drawable.invite_user);
        inviteItem.setTitle("邀请新人");
        inviteItem.setOnClickListener(clickListener);
        inviteItem.setBottomLineVisible(true);
        LinearLayout.LayoutParams inviteUserItemLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        inviteUserItemLp.topMargin = Utils.getRealPixel2(20);
        contentLayout.addView(inviteItem, inviteUserItemLp);

        treasureOrderItem = new MenuItemView(getContext());
        treasureOrderItem.setIcon(R.drawable.mine_treasure);
        treasureOrderItem.setTitle("私货订单");
        treasureOrderItem.setOnClickListener(clickListener);
        treasureOrderItem.setBottomLineVisible(true);
        LinearLayout.LayoutParams treasureItemLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        contentLayout.addView(treasureOrderItem, treasureItemLp);

        treasureCollectItem = new MenuItemView(getContext());
        treasureCollectItem.setIcon(R.drawable.mine_treasurecollect);
        treasureCollectItem.setTitle("私货收藏");
        treasureCollectItem.setOnClickListener(clickListener);
        treasureCollectItem.setBottomLineVisible(true);
        LinearLayout.LayoutParams treasureCollectItemLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        contentLayout.addView(treasureCollectItem, treasureCollectItemLp);

        myFollowItem = new MenuItemView(getContext());
        myFollowItem.setIcon(R.drawable.mine_myfollow);
        myFollowItem.setTitle("我的关注");
        myFollowItem.setOnClickListener(clickListener);
        myFollowItem.setBottomLineVisible(true);
        LinearLayout.LayoutParams myFollowItemLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        contentLayout.addView(myFollowItem, myFollowItemLp);

        redPacketItem = new MenuItemView(getContext());
        redPacketItem.setIcon(R.drawable.mine_redpatckt);
        redPacketItem.setTitle("我的红包讨教");
        redPacketItem.setOnClickListener(clickListener);
        LinearLayout.LayoutParams redPacketItemLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        contentLayout.addView(redPacketItem, redPacketItemLp);

        customerServiceItem = new MenuItemView(getContext());
        customerServiceItem.setIcon(R.drawable.mine_callservicer);
        customerServiceItem.setTitle("联系客服");
        customerServiceItem.setOnClickListener(clickListener);
        LinearLayout.LayoutParams customerServiceItemLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
        customerServiceItemLp.topMargin = Utils.getRealPixel2(20);
        contentLayout.addView(customerServiceItem, customerServiceItemLp);

        // Blank space of 149 scaled pixels at the end of the column.
        View bottonSpace = new View(getContext());
        LinearLayout.LayoutParams bottonSpaceLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(149));
        contentLayout.addView(bottonSpace, bottonSpaceLp);

        // statusTips is added last, so it is drawn above the scroll view and centred in the page.
        RelativeLayout.LayoutParams statusTipsLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        statusTipsLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        statusTips = new StatusTips(context);
        statusTips.setVisibility(View.GONE);
        addView(statusTips, statusTipsLp);
        // Retry issues the same request as loadData, with the same listener.
        statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
            @Override
            public void onRetry() {
                RequestUtils.loadMineData(responseListener);
            }
        });

        // Hides the scroll view whenever the tips are shown and restores it when they hide, so the
        // menu and the tip never appear together.
        statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
            @Override
            public void onVisibleChanged(boolean visible) {
                scrollView.setVisibility(visible ? GONE : VISIBLE);
            }
        });

    }

    /**
     * Stops avatar downloads and removes responseListener from RequestUtils before the base class
     * closes, so responses arriving later do not reach setInfo.
     */
    @Override
    public void onClose() {
        imageLoader.stopAll();
        RequestUtils.removeOnResponseListener(responseListener);
        super.onClose();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each start returns the list to the top and reloads the data.
     */
    @Override
    public void onStart() {
        super.onStart();
        scrollView.smoothScrollTo(0, 0);
        loadData();

        // The guide image is shown once: the help flag is checked and then cleared, so later
        // starts skip it.
        if (Configure.queryHelpFlag("mine_guide_1.2")) {
            Main.getInstance().addGuide(R.drawable.guide_mine);
            Configure.clearHelpFlag("mine_guide_1.2");
        }
    }

    /** Whether the data on screen belongs to the account logged in now. */
    private boolean showsThisAccount() {
        // True when some data is shown and its user_id equals the login uid, as compared by
        // TextUtils.equals. With no data yet it is false, which lets the loading and failure tips
        // appear.
        return userInfo != null && TextUtils.equals(userInfo.user_id, Configure.getLoginUid());
    }

    /**
     * Stores info even when it is null. Null data changes no view and writes nothing to Configure.
     */
    public void setInfo(UserCenterData info) {
        userInfo = info;
        if (info != null) {
            if (info.user_icon != null) {
                // Requests the avatar at 160 scaled pixels. Each callback touches the avatar only
                // for the icon URL of the current userInfo, so a slow download started for earlier
                // data cannot overwrite a newer avatar.
                imageLoader.dnImg(info.user_icon, Utils.getRealPixel2(160), new DnImg.OnDnImgCacheListener() {

                    @Override
                    public void onProgress(String url, int rate, int state) {
                        // While a download is in progress the default head icon is shown.
                        headerView.avatarView.setImageResource(R.drawable.head_icon);
                    }

                    @Override
                    public void onFinish(String url, String filepath, Bitmap bm) {
                        // A null bitmap falls back to the default head icon, decoded from
                        // resources.
                        if (url.equals(userInfo.user_icon)) {
                            if (bm == null)
                                headerView.avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head_icon));
                            else
                                headerView.avatarView.setImageBitmap(bm);
                        }
                    }

                    @Override
                    public void onCache(String url, String filepath, Bitmap bm) {
                        // Same rule as onFinish, for an image served from the cache.
                        if (url.equals(userInfo.user_icon)) {
                            if (bm == null)
                                headerView.avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head_icon));
                            else
                                headerView.avatarView.setImageBitmap(bm);
                        }
                    }
                });

            }
            // Header texts. The ID line is prefixed with "ID:" and shows the raw user_id.
            headerView.nicknameView.setText(info.nickname);
            headerView.idView.setText("ID:" + info.user_id);
            // An empty or null intro shows the fixed placeholder text instead.
            headerView.introView.setText(!TextUtils.isEmpty(info.introduce) ?info.introduce:"这家伙很懒，什么都没写~");
            // The divider under joinMeetingItem appears unless the user is a lecturer and not a
            // manager. A lecturer who is not a manager gets false, and the apply row below is
            // hidden. A non-lecturer gets true, and the apply row below is visible.
            joinMeetingItem.setBottomLineVisible(info.isManager() || !info.isLecturer());
            managerItem.setVisibility(info.isManager() ? VISIBLE : GONE);
            // Configure stores is_lecturer as given for lecturers and "0" otherwise.
            if (info.isLecturer()) {
                lecturerItem.setVisibility(View.VISIBLE);
                applyLecturerItem.setVisibility(View.GONE);
                Configure.setLecturer(info.is_lecturer);
            } else {
                lecturerItem.setVisibility(View.GONE);
                applyLecturerItem.setVisibility(View.VISIBLE);
                Configure.setLecturer("0");
            }
            // Only the exact string "1" hides the wallet. Any other value, including null, shows
            // it.
            if ("1".equals(info.is_auditing)) {
                walletView.setVisibility(View.GONE);
            } else {
                walletView.setVisibility(View.VISIBLE);
                // Null amounts leave the previous text, which is "0" on a fresh page.
                if (info.balance != null) {
                    walletView.setBalance(info.balance);
                }
                if (info.coins != null) {
                    walletView.setCoins(info.coins);
                }
            }

            // Each non-empty link is written into Configure's web URLs by reading them, changing
            // one field and setting them back. Empty values keep the URL stored earlier, which the
            // click fallbacks then use.
            if (!TextUtils.isEmpty(info.wallet_url)) {//账户管理
                ConfigInfo.WebUrls urls = Configure.getWebUrls();
                urls.accountManage = info.wallet_url;
                Configure.setWebUrls(urls);
            }

            if (!TextUtils.isEmpty(info.recharge)) {//充值
                ConfigInfo.WebUrls urls = Configure.getWebUrls();
                urls.recharge = info.recharge;
                Configure.setWebUrls(urls);
            }

            if (!TextUtils.isEmpty(info.lecturer_apply)) {//申请成为讲师
                ConfigInfo.WebUrls urls = Configure.getWebUrls();
                urls.applyLecturer = info.lecturer_apply;
                Configure.setWebUrls(urls);
            }

            if (!TextUtils.isEmpty(info.customer_service)) {//联系客服
                ConfigInfo.WebUrls urls = Configure.getWebUrls();
                urls.customerService = info.customer_service;
                Configure.setWebUrls(urls);
            }
            if (!TextUtils.isEmpty(info.invite_newbie)) {//邀请新人
                inviteItem.setVisibility(VISIBLE);
                ConfigInfo.WebUrls urls = Configure.getWebUrls();
                urls.inviteUser = info.invite_newbie;
                Configure.setWebUrls(urls);
                // The preference is read again on every response, so a tap that cleared it takes
                // effect from the next setInfo.
                newUser = SharedPrefsUtils.getBooleanPreference(getContext(), "newUser", true);
                // Example: first response with a link while the preference is true adds the badge
                // and sets firstShow false. Later responses skip this, and after a tap the
                // preference is false.
                if (newUser && firstShow) {
                    firstShow = false;
                    inviteItem.addBadge(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, R.drawable.mycenter_beseller_hot);
                }
                // Setting the subtitle also makes it visible. Nothing in this page hides it again.
                inviteItem.setSubtitle("领金币");
            } else {
                // Without an invite link the item is hidden. A later response that carries one
                // shows it again.
                inviteItem.setVisibility(GONE);
            }
            // Saves once, after all the URL and lecturer changes above.
            Configure.saveConfig(getContext());
        }
    }

    /**
     * Yellow header block: settings icon at top right, and below it a tappable area with the round
     * avatar, a column of nickname, ID and intro, and an arrow. The outer class reads its private
     * fields directly to set texts and images and to match clicks.
     */
    private class HeaderView extends LinearLayout {

        private ImageView settingView;
        private RelativeLayout headerLayout;
        private LinearLayout infoLayout;
        private TextView nicknameView;
        private TextView idView;
        private TextView introView;
        private ImageView entryArrow;
        private RoundedImageView avatarView;

        public HeaderView(Context context) {
            super(context);
            initViews();
        }

        private void initViews() {
            setOrientation(VERTICAL);
            RelativeLayout mineLayout = new RelativeLayout(getContext());
            mineLayout.setBackgroundColor(0xffffe04e);
            LayoutParams mineLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            addView(mineLayout, mineLp);

            settingView = new ImageView(getContext());
            // The id lets headerLayout sit BELOW the settings icon.
            settingView.setId(Utils.generateViewId());
            settingView.setBackground(Utils.newSelector(getContext(), R.drawable.mine_setting_icon_normal, R.drawable.mine_setting_icon_press));
            settingView.setOnClickListener(clickListener);
            RelativeLayout.LayoutParams settingViewlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
            settingViewlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mineLayout.addView(settingView, settingViewlp);

            headerLayout = new RelativeLayout(getContext());
            headerLayout.setOnClickListener(clickListener);
            RelativeLayout.LayoutParams headerlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(181));
            headerlp.addRule(RelativeLayout.BELOW, settingView.getId());
            mineLayout.addView(headerLayout, headerlp);

            avatarView = new RoundedImageView(getContext());
            // The ids of avatar and arrow anchor infoLayout between them through RIGHT_OF and
            // LEFT_OF.
            avatarView.setId(Utils.generateViewId());
            avatarView.setOval(true);
            avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            avatarView.setImageResource(R.drawable.head_icon);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(121), Utils.getRealPixel2(121));
            // Side margins come from the page_margin integer resource, scaled by getRealPixel2
            // like every size here.
            lp.setMargins(Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin)), Utils.getRealPixel2(30), Utils.getRealPixel2(20), Utils.getRealPixel2(30));
            headerLayout.addView(avatarView, lp);

            entryArrow = new ImageView(getContext());
            entryArrow.setId(Utils.generateViewId());
            entryArrow.setBackground(Utils.newSelector(getContext(), R.drawable.mine_entryinfo_icon_normal, R.drawable.mine_entryinfo_icon_press));
            RelativeLayout.LayoutParams entryArrowlp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(18), Utils.getRealPixel2(30));
            entryArrowlp.setMargins(Utils.getRealPixel2(50), 0, Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin)), 0);
            entryArrowlp.addRule(RelativeLayout.CENTER_VERTICAL);
            entryArrowlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            headerLayout.addView(entryArrow, entryArrowlp);


            // Wrap width plus the RIGHT_OF and LEFT_OF rules keep long text from running under the
            // arrow. Each line is single-line and ellipsized at the end.
            infoLayout = new LinearLayout(getContext());
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams infoLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            infoLp.addRule(RelativeLayout.RIGHT_OF, avatarView.getId());
            infoLp.addRule(RelativeLayout.LEFT_OF, entryArrow.getId());
            infoLp.addRule(RelativeLayout.CENTER_VERTICAL);
            infoLp.leftMargin = Utils.getRealPixel2(5);
            headerLayout.addView(infoLayout, infoLp);

            nicknameView = new TextView(getContext());
            nicknameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            nicknameView.setTextColor(0xff493305);
            nicknameView.setSingleLine();
            nicknameView.setEllipsize(TruncateAt.END);
            nicknameView.getPaint().setFakeBoldText(true);
            infoLayout.addView(nicknameView);

            LayoutParams idViewLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            idView = new TextView(getContext());
            idView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            idView.setTextColor(0xff573c03);
            idView.setSingleLine();
            idView.setEllipsize(TruncateAt.END);
            infoLayout.addView(idView, idViewLp);

            introView = new TextView(getContext());
            introView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            introView.setTextColor(0xff573c03);
            introView.setSingleLine();
            introView.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
            LayoutParams introViewLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            introViewLp.topMargin = Utils.getRealPixel2(8);
            infoLayout.addView(introView, introViewLp);

        }
    }

    /**
     * Wallet card: a title row with an arrow, a divider, then two columns each half the screen
     * width, for cash and coin balances, split by a short vertical line. The whole card is one
     * click target.
     */
    private class WalletView extends LinearLayout {

        private TextView balanceView;
        private TextView coinsView;
        private LinearLayout coinsLayout;

        public WalletView(Context context) {
            super(context);
            initViews();
        }

        private void initViews() {
            setOrientation(LinearLayout.VERTICAL);
            // The selector gives a pressed colour, since the whole card is clickable.
            setBackground(Utils.newSelector(getContext(), R.color.white, R.color.item_cilck));

            LayoutParams layoutLp = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
            layoutLp.gravity = Gravity.CENTER;
            RelativeLayout layout = new RelativeLayout(getContext());
            addView(layout, layoutLp);

            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp1.leftMargin = Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin));
            lp1.addRule(RelativeLayout.CENTER_VERTICAL);
            TextView textView = new TextView(getContext());
            textView.setTextColor(0xff666666);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setText("我的钱包");
            layout.addView(textView, lp1);

            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(Utils.getRealPixel2(14), Utils.getRealPixel2(24));
            lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lp2.addRule(RelativeLayout.CENTER_VERTICAL);
            lp2.rightMargin = Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin));
            ImageView imageView = new ImageView(getContext());
            imageView.setBackgroundResource(R.drawable.framework_arrows);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            layout.addView(imageView, lp2);

            View line = new View(getContext());
            line.setBackgroundColor(0xffebebeb);
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1)));

            LinearLayout moneyLayout = new LinearLayout(getContext());
            moneyLayout.setGravity(Gravity.CENTER_VERTICAL);
            addView(moneyLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            LinearLayout balanceLayout = new LinearLayout(getContext());
            balanceLayout.setOrientation(VERTICAL);
            balanceLayout.setGravity(Gravity.CENTER);
            balanceLayout.setPadding(0, Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20));
            // Each column takes half of Utils.getScreenW(), so the two sit side by side across the
            // screen.
            moneyLayout.addView(balanceLayout, new LinearLayout.LayoutParams(Utils.getScreenW() / 2, LayoutParams.WRAP_CONTENT));
            TextView balanceNameView = new TextView(getContext());
            balanceNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            balanceNameView.setTextColor(0xffaaaaaa);
            balanceNameView.setText("现金余额");
            balanceLayout.addView(balanceNameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            balanceView = new TextView(getContext());
            balanceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            balanceView.setTextColor(0xff333333);
            balanceView.getPaint().setFakeBoldText(true);
            // Shows "0" until setBalance is called with a non-null value.
            balanceView.setText("0");
            LinearLayout.LayoutParams balancetlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            balanceLayout.addView(balanceView, balancetlp);

            View lineVertical = new View(getContext());
            lineVertical.setBackgroundColor(0xffebebeb);
            LayoutParams bottomLp2 = new LayoutParams(Utils.getRealPixel2(1), Utils.getRealPixel2(56));
            moneyLayout.addView(lineVertical, bottomLp2);

            coinsLayout = new LinearLayout(getContext());
            coinsLayout.setOrientation(VERTICAL);
            coinsLayout.setGravity(Gravity.CENTER);
            coinsLayout.setPadding(0, Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20));
            LayoutParams coinsLp = new LayoutParams(Utils.getScreenW() / 2, LayoutParams.WRAP_CONTENT);
            moneyLayout.addView(coinsLayout, coinsLp);

            TextView coinsNameView = new TextView(getContext());
            coinsNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            coinsNameView.setTextColor(0xffaaaaaa);
            coinsNameView.setText("金币余额");
            LinearLayout.LayoutParams teturLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            coinsLayout.addView(coinsNameView, teturLp);

            coinsView = new TextView(getContext());
            coinsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            coinsView.setTextColor(0xff333333);
            coinsView.getPaint().setFakeBoldText(true);
            coinsView.setText("0");
            LinearLayout.LayoutParams coinsViewLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            coinsLayout.addView(coinsView, coinsViewLp);
        }

        /**
         * Shows the string as given, with no formatting.
         */
        public void setBalance(String balance) {
            balanceView.setText(balance);
        }

        public void setCoins(String coins) {
            coinsView.setText(coins);
        }
    }

    /**
     * Menu row: left icon, title, optional grey subtitle and badge, right arrow, and a hidden top
     * line plus an inset bottom divider. Row height comes from the caller's LayoutParams.
     */
    private class MenuItemView extends RelativeLayout {
        private ImageView iconView;
        private TextView titleView;
        private View topLine;
        private View bottomLine;
        private ImageView arrowView;
        private TextView subtitleView;
        private ImageView badgeIcon;

        public MenuItemView(Context context) {
            super(context);
            initViews(context);
        }

        private void initViews(Context context) {
            setBackground(Utils.newSelector(context, R.color.white, R.color.item_cilck));
            LayoutParams iconViewlp = new LayoutParams(Utils.getRealPixel2(40), Utils.getRealPixel2(40));
            iconViewlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            iconViewlp.addRule(RelativeLayout.CENTER_VERTICAL);
            iconViewlp.leftMargin = Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin));

            iconView = new ImageView(context);
            iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Every row uses the same resource id for its icon. RIGHT_OF looks only among
            // siblings, so each title still finds its own icon.
            iconView.setId(R.id.minepage_item_icon);
            addView(iconView, iconViewlp);

            RelativeLayout.LayoutParams titlelp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            titlelp.addRule(RelativeLayout.CENTER_VERTICAL);
            titlelp.leftMargin = Utils.getRealPixel2(20);
            titlelp.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
            titleView = new TextView(context);
            // The generated id lets addBadge place the badge RIGHT_OF the title.
            titleView.setId(Utils.generateViewId());
            titleView.setTextColor(0xff333333);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            addView(titleView, titlelp);


            LayoutParams arrowViewlp = new LayoutParams(Utils.getRealPixel2(12), Utils.getRealPixel2(20));
            arrowViewlp.addRule(RelativeLayout.CENTER_VERTICAL);
            arrowViewlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            arrowViewlp.rightMargin = Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin));
            arrowView = new ImageView(context);
            // The arrow's id lets the subtitle sit LEFT_OF it.
            arrowView.setId(Utils.generateViewId());
            arrowView.setBackgroundResource(R.drawable.framework_arrows);
            addView(arrowView, arrowViewlp);

            subtitleView = new TextView(getContext());
            subtitleView.setTextColor(0xffaaaaaa);
            subtitleView.setVisibility(View.GONE);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            LayoutParams subtitleViewLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            subtitleViewLp.addRule(RelativeLayout.CENTER_VERTICAL);
            subtitleViewLp.addRule(RelativeLayout.LEFT_OF, arrowView.getId());
            subtitleViewLp.rightMargin = Utils.getRealPixel2(13);
            addView(subtitleView, subtitleViewLp);

            LayoutParams topLineLp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
            topLineLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            topLine = new View(context);
            topLine.setBackgroundColor(getResources().getColor(R.color.line_color));
            topLine.setVisibility(View.GONE);
            addView(topLine, topLineLp);

            RelativeLayout.LayoutParams bottomLinelp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
            bottomLinelp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The bottom divider is one raw pixel high and inset on the left by the page margin.
            // It stays hidden until setBottomLineVisible(true).
            bottomLinelp.leftMargin = Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin));
            bottomLine = new View(context);
            bottomLine.setVisibility(GONE);
            bottomLine.setBackgroundColor(0xffeeeeee);
            addView(bottomLine, bottomLinelp);
            bottomLine.setVisibility(View.GONE);
        }

        /**
         * Does nothing when no badge has been added.
         */
        public void hideBadge() {
            if (badgeIcon != null) {
                badgeIcon.setVisibility(GONE);
            }
        }

        public void setIcon(int drawable) {
            iconView.setImageResource(drawable);
        }

        /**
         * Each call creates and adds a new ImageView and keeps only the newest in badgeIcon, so
         * callers add a badge once; MinePage does this through firstShow.
         */
        public void addBadge(int width, int height, int drawable) {
            badgeIcon = new ImageView(getContext());
            badgeIcon.setImageResource(drawable);
            LayoutParams badgeLp = new LayoutParams(width, height);
            badgeLp.addRule(RelativeLayout.RIGHT_OF, titleView.getId());
            badgeLp.leftMargin = Utils.getRealPixel2(14);
            // No vertical rule is set, so the badge sits 20 scaled pixels from the row top instead
            // of being centred.
            badgeLp.topMargin = Utils.getRealPixel2(20);
            addView(badgeIcon, badgeLp);
        }

        public void setSubtitle(String subtitle) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(VISIBLE);
        }


        public void setBottomLineVisible(boolean visible) {
            bottomLine.setVisibility(visible ? VISIBLE : GONE);
        }

        public void setTitle(String title) {
            titleView.setText(title);
        }
    }

    /**
     * Receives results of loadMineData and of retry. Cached data passes through handleData's uid
     * check, while network data is applied directly.
     */
    private OnResponseListener<UserCenterData> responseListener = new OnResponseListener<UserCenterData>() {

        @Override
        public void onResponse(UserCenterData itemList, String error, int errorType) {
            // Non-null data hides any tip and is applied. Null means failure, and error and
            // errorType are not used.
            if (itemList != null) {
                statusTips.hide();

                setInfo(itemList);
            } else {
                // A failed request leaves earlier data of this account on screen. The failure
                // tip with retry appears when nothing of this account is shown yet.
                if (!showsThisAccount()) {
                    statusTips.showAccessFail();
                }
            }
        }

        @Override
        public void onCacheCallback(UserCenterData cache) {
            // Cached data goes through the uid check in handleData.
            handleData(cache);
        }

        @Override
        public void onRequestStateChange(RequestContoller.RequestState state) {
            // Loading is shown only before any data has been applied and while the request has not
            // finished. Later refreshes keep the current content on screen.
            if (userInfo == null && state != RequestContoller.RequestState.FINISH) {
                statusTips.showLoading();
            }

        }

        // Cached data is only shown if it belongs to the logged-in user
        public void handleData(UserCenterData cache) {
            // Example: a cache with user_id "42" while the login uid is "42" is shown. After
            // switching to another account it takes the else branch.
            if (cache != null && cache.user_id != null && cache.user_id.equals(Configure.getLoginUid())) {
                statusTips.hide();
                setInfo(cache);
            } else {
                // A cache with no user id, or one for another account, does not touch userInfo.
                // The loading tip goes up only if nothing of this account is shown yet, and
                // onResponse later replaces it with data or with the failure tip.
                if (!showsThisAccount()) {
                    statusTips.showLoading();
                }
            }
        }

    };
}
