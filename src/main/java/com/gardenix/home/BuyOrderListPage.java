/*
 * Shows the signed-in user's purchases as five swipeable lists: joined share meetings on tab 0 and
 * bought images, audio, video and files on tabs 1 to 4. A ViewPager and a ViewPagerIndicator stay
 * in step through two listeners, and selecting a tab whose list is empty sends its first page
 * request. Meeting results come back through meetingCallback, always into tab 0; trade results
 * come back through tradeCallback into the tab recorded in tradeTab when the request was sent.
 * Each TabState keeps that tab's paging offset, and each OrderListPageView owns the rows that
 * OrderListAdapter draws with OrderItemView. List scrolling slides a shared audio control bar in
 * or out.
 */
package com.gardenix.home;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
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
import android.widget.Toast;

import com.gardenix.common.player.AudioListPlayer;
import com.gardenix.common.share.ReportPage;
import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.ListView;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.TopBar;
import com.gardenix.ctrls.ViewPagerIndicator;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.Event;
import com.gardenix.framework.EventId;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.home.media.AudioControl;
import com.gardenix.mine.CommentPage;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.GroupListData;
import com.gardenix.request.bean.MeetingListInfo;
import com.gardenix.request.bean.MettingInfoData;
import com.gardenix.request.bean.ResourceData;
import com.gardenix.request.bean.TradeData;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 已购作品页
 */
public class BuyOrderListPage extends BasePage {
	/**
	 * Both animators are created together with audioControl in showAudioControlWithData, so they
	 * are null until then and callers test audioControl first. showAnimator moves translationY
	 * from the lifted offset back to 0, the bar's parked spot just below the bottom edge;
	 * hideAnimator lifts it into view.
	 */
	private ObjectAnimator hideAnimator, showAnimator;
	/**
	 * controlShown records whether the audio bar was last lifted into view; scrollingDown is the
	 * last scroll direction seen by any of the lists, so a bar animation starts only when the
	 * direction flips.
	 */
	private boolean controlShown, scrollingDown;
	
	private AudioControl audioControl;
	/**
	 * The shared list player singleton; onStart reads its track list and current index to decide
	 * whether the audio bar is shown.
	 */
	private AudioListPlayer audioPlayer;
	/**
	 * Tab titles in pager order: index i here matches tabKeys[i], tabs[i] and listPages[i], and
	 * the array length sets both the page count and the indicator item width.
	 */
	private final String[] tabTitles = new String[] {"分享会", "图片","音频", "视频", "文件"};
	/**
	 * Scroll tracking shared by all five lists: the first visible row index and that row's
	 * on-screen Y from the last onScroll call that saw movement.
	 */
	private int lastFirstVisible, lastOffsetY;
	
	private TopBar topBar;
	private ViewPagerIndicator pagerIndicator;
	private ViewPager viewPager;
	
	private OrderPagerAdapter pagerAdapter;
	/**
	 * One page view per tab, built once in initListPages and kept for the page's life, so rows
	 * survive the pager detaching a page.
	 */
	private OrderListPageView[] listPages;
	
	private RelativeLayout titleLayout;
	private TextView titleText;
	private View titleDivider;

	private TabState[] tabs;
	/**
	 * currentTab follows the pager's selected page and is the tab that refresh, load-more and
	 * retry act on.
	 */
	private TabState currentTab;
	/** The trade tab whose request was sent last: trade responses name no tab. */
	private TabState tradeTab;
	
	/**
	 * Evaluated as a field initializer, after the BasePage constructor and before initViews runs,
	 * so OrderItemView padding can read it.
	 */
	private int pageMargin = Utils.getRealPixel2(getResources().getInteger(R.integer.page_margin));
	
	/**
	 * Request keys per tab; tab 0's key is never sent, because every path for tab 0 loads through
	 * getShareMeettingData instead.
	 */
	private String[] tabKeys = new String[]{"share","image", "voice", "video", "file"};
	/**
	 * Rows asked for per request; the offset sent next grows by the number of rows each response
	 * returns.
	 */
	private int pageSize = 30;
	
	/**
	 * One loader shared by all rows for cover images; onClose stops its pending downloads.
	 */
	private DnImg imageLoader = new DnImg();
	
	/**
	 * Every field initializer, including the listener fields declared further down, has run before
	 * initViews is called here, so the pager and indicator receive non-null listeners.
	 */
	public BuyOrderListPage(Context context) {
		super(context);
		initViews(context);
	}
	/**
	 * Builds one TabState per key with offset 0 and starts on tab 0. It runs after the adapter is
	 * set, so any listener that reads tabs finds them, and before initListPages fills the pages.
	 */
	private void initTabs(){
		tabs = new TabState[tabKeys.length];
		for (int i = 0; i < tabKeys.length; i++) {
			tabs[i] = new TabState();
			tabs[i].tabIndex =i;
			tabs[i].tabKey =tabKeys[i];
		}
		currentTab = tabs[0];
	}
	/**
	 * Stacks the white title bar, the tab strip below it and the pager below that with
	 * RelativeLayout BELOW rules, which is why the first two views get generated ids before being
	 * added.
	 */
	private void initViews(Context context) {

		RelativeLayout.LayoutParams params;
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		titleLayout = new RelativeLayout(context);
		titleLayout.setId(Utils.generateViewId());
		titleLayout.setBackgroundColor(Color.WHITE);
		addView(titleLayout, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleText = new TextView(context);
		titleText.setText("已购");
		titleText.setTextSize(18f);
		titleText.setTextColor(0xff333333);
		titleLayout.addView(titleText, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		titleDivider = new View(context);
		titleDivider.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
		titleLayout.addView(titleDivider, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(91));
		params.addRule(RelativeLayout.BELOW, titleLayout.getId());
		topBar = new TopBar(context);
		topBar.setId(Utils.generateViewId());
		topBar.setLineColor(getResources().getColor(R.color.framework_line_color));
		addView(topBar, params);
		
		//Pager切换顶部菜单
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		// Each indicator item is the screen width divided by five, so all tabs fit across the
		// screen at once.
		pagerIndicator = new ViewPagerIndicator(context);
		pagerIndicator.setMode(3);
		pagerIndicator.setTextColors(0xff333333, 0xff777777);
		pagerIndicator.setTextSize(16, 16);
		pagerIndicator.setLineColors(0xfffebf27, 0x00000000);
		pagerIndicator.setLineHeight(Utils.getRealPixel2(4), Utils.getRealPixel2(1));
		pagerIndicator.setHorizontalFadingEdgeEnabled(true);
		pagerIndicator.setTextLineMargin(0);
		pagerIndicator.setItems(tabTitles);
		pagerIndicator.setBottomSpace(Utils.getRealPixel2(25));
		pagerIndicator.setItemWidth(Utils.getScreenW() / tabTitles.length);
		pagerIndicator.setOnChangePageListener(indicatorListener);
		topBar.addView(pagerIndicator, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, topBar.getId());
		// The pager fills all space under the tab strip; the audio bar is later added to this same
		// layout on top of it.
		viewPager = new ViewPager(context);
		addView(viewPager, params);

		viewPager.setOnPageChangeListener(pageChangeListener);
		
		// The adapter reports zero pages while listPages is still null; initListPages fills the
		// array and then notifies it.
		pagerAdapter = new OrderPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		//0：分享会，1：图片，2：音频，3：视频，4：文件
		initTabs();
		initListPages(context);
		
		// Login resets every tab through loginListener; onClose removes this registration again.
		Event.addListener(loginListener);
		
		audioPlayer = AudioListPlayer.getInstance();
	}
	
	/**
	 * With scrollDown true it plays showAnimator, which drops the bar back below the bottom edge,
	 * and marks it not shown; with false it plays hideAnimator, which lifts it in. Only onScroll
	 * calls this, after checking the bar exists, is visible and is not animating.
	 */
	private void animateControl(boolean scrollDown) {
		controlShown = !scrollDown;
		if (scrollDown) {
			showAnimator.start();
		} else {
			hideAnimator.start();
		}
	}
	private void initListPages(Context context) {
		// Created up front for every tab rather than lazily in instantiateItem, so result handlers
		// can write into a tab's list even before the user has opened it.
		listPages = new OrderListPageView[tabTitles.length];
		for (int i = 0; i < tabTitles.length; i++) {
			listPages[i] = new OrderListPageView(context);
		}
		pagerAdapter.notifyDataSetChanged();
	}
	
	/**
	 * True while either animator runs; needs audioControl to have been created, since both
	 * animators are null before that.
	 */
	public boolean doAnim() {
		return showAnimator.isRunning() || hideAnimator.isRunning();
	}
	
	/**
	 * Loads one page of purchases for a trade tab; every caller in this class passes null for
	 * creation_id and order_type.
	 */
	public void getFourPagerData(String tab_key,String creation_id,String order_type, int offset, int limit) {
		// One trade request loads at a time: one still loading for another tab is dropped, and
		// that tab loads again when it is shown with no rows.
		if (tradeTab != null && tradeTab != currentTab) {
			RequestUtils.removeOnResponseListener(tradeCallback);
			listPages[tradeTab.tabIndex].finishRefresh();
		}
		// Recording the sender before the request lets tradeCallback route state changes and
		// results to this tab even after a swipe. Example: a load is sent from the video tab, then
		// the user swipes to files; the video request's listener is dropped, its spinner stopped,
		// and tradeTab becomes the files tab.
		tradeTab = currentTab;
		RequestUtils.getBuyTradeList(tab_key,creation_id,order_type,offset, limit, tradeCallback);
	}
	/**
	 * Loads a page of joined share meetings; callers pass null for user_id along with the fixed
	 * "trade_list" argument. The result always lands in tab 0 through meetingCallback.
	 */
	public void getShareMeettingData(String user_id, int offset, int limit) {
		RequestUtils.getJoinMeetingList(user_id, offset, limit, "trade_list", meetingCallback);
	}

	
	/**
	 * Plays showAnimator, which moves the bar back to translationY 0 below the parent's bottom,
	 * when the bar is visible and that animation is not already running; unlike animateControl it
	 * leaves controlShown unchanged.
	 */
	public void hideControl() {
		if (audioControl != null && audioControl.getVisibility() == VISIBLE && !showAnimator.isRunning()) {
			showAnimator.start();
		}
	}
	
	/**
	 * On login every tab's offset returns to 0 and its rows are dropped and redrawn, then the
	 * pager is sent back to tab 0 and currentTab is set to match.
	 */
	private Event.OnEventListener loginListener = new Event.OnEventListener() {
		@Override
		public void onEvent(EventId eventId, Object[] params) {
			if (eventId == EventId.LONGIN_ACTION) {
				for (int i = 0; i < tabKeys.length; i++) {
					tabs[i].offset = 0;
					listPages[i].clearItems();
					listPages[i].refreshAdapter();
				}
				currentTab = tabs[0];
				viewPager.setCurrentItem(0);
			}
		}
	};
	
	@Override
	public void onClose() {
		// Stops pending image downloads and detaches both response listeners and the login
		// listener, so late responses and login events no longer reach this page's views.
		super.onClose();
		
		if (imageLoader != null) {
			imageLoader.stopAll();
		}
		RequestUtils.removeOnResponseListener(tradeCallback);
		RequestUtils.removeOnResponseListener(meetingCallback);
		Event.removeListener(loginListener);
	}
	@Override
	public void onStart() {
		super.onStart();
		// Tab 0 is reloaded from offset 0 each time the page starts, as long as fewer than 100
		// meetings have been paged in. With offset 60 the list is cleared and the first 30 are
		// asked for again; with offset 120 the loaded rows are kept.
		if (currentTab != null && currentTab.tabIndex == 0 &&	currentTab.offset < 100) {
			currentTab.offset = 0;
			listPages[currentTab.tabIndex].clearItems();
			listPages[currentTab.tabIndex].refreshAdapter();
			getShareMeettingData(null, currentTab.offset, pageSize);
		}
		// The audio bar mirrors the shared player: shown with the player's list and index when it
		// has tracks, hidden through onHide when the list is empty and the bar is still visible.
		List<ResourceInfo> list = audioPlayer.getList();
		if(!list.isEmpty()){
			showAudioControlWithData(list, audioPlayer.getCurrentIndex());
		}else if(audioControl!=null && audioControl.getVisibility() == VISIBLE){
			audioControl.onHide();
		}
	}
	
	/**
	 * Per-tab paging state: tabKey is sent with trade list requests, tabIndex selects the matching
	 * listPages entry, and offset counts rows already received, reset to 0 on refresh, on login
	 * and after a comment or complaint.
	 */
	private class TabState {
		private String tabKey;
		private int tabIndex;
		private int offset;//分页偏移
	}
	
	/**
	 * One list row, reused by OrderListAdapter for both meeting and trade entries: a header with
	 * owner name, arrow and status, a cover with an overlay badge beside title and price, a detail
	 * line, and a row of action buttons rebuilt on each bind.
	 */
	private class OrderItemView extends RelativeLayout {
		private RelativeLayout contentLayout;
		private RelativeLayout headerLayout;
		private TextView nameText;
		private ImageView arrowIcon;
		private TextView statusText;
		private View headerDivider;
		
		private RelativeLayout infoLayout;
		private ImageView coverImage;
		private IconButton actionButton;
		private TextView titleText;
		private TextView priceText;

		private RelativeLayout bottomLayout;
		private TextView detailText;
		private View topDivider;
		private View bottomDivider;
		private LinearLayout actionsLayout;

		private View topSpacer;
		/**
		 * The entries bound last; cover image callbacks compare against them so a bitmap arriving
		 * after the row was rebound to another entry is dropped.
		 */
		private MettingInfoData meetingInfo;
		private TradeData.TradeInfo tradeInfo;
		/**
		 * Created on first use in showProgress and reused afterwards.
		 */
		private ProgressDialog progressDialog;		
		public OrderItemView(Context context) {
			super(context);
			initViews(context);
		}
		
		/**
		 * Takes milliseconds and drops any fraction of a second. Example: 3725000 ms is 3725 s,
		 * giving hour 1, minute 2, second 5 and "01:02:05"; 65000 ms has no hours and gives
		 * "01:05".
		 */
		private String formatDuration(int duration) {
			int second = duration / 1000 % 60;
			int minute = (duration / 1000 / 60) % 60;
			int hour = duration / 1000 / 3600;
			if (hour > 0) {
				return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second).toString();
			}

			return String.format(Locale.US, "%02d:%02d", minute, second).toString();
		}
		
		private void dismissProgress() {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		
		/**
		 * Vertical stack inside contentLayout: a 20-px background-coloured spacer separating rows,
		 * the 80-px header, the info block, the detail strip and the 94-px action row; each view
		 * that another view anchors to gets a generated id before use.
		 */
		private void initViews(Context context) {
			
			RelativeLayout.LayoutParams params;
			setBackgroundColor(Color.WHITE);
			
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			contentLayout = new RelativeLayout(context);
			addView(contentLayout, params);
			
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(20));
			topSpacer = new View(context);
			topSpacer.setId(Utils.generateViewId());
			topSpacer.setBackgroundColor(getResources().getColor(R.color.app_bg_color));
			contentLayout.addView(topSpacer, params);
			
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
			params.addRule(RelativeLayout.BELOW, topSpacer.getId());
			headerLayout = new RelativeLayout(context);
			headerLayout.setId(Utils.generateViewId());
			contentLayout.addView(headerLayout, params);
			
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.leftMargin = Utils.getRealPixel2(30);
			nameText = new TextView(context);
			nameText.setId(Utils.generateViewId());
			nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			nameText.setSingleLine();
			nameText.setEllipsize(TextUtils.TruncateAt.END);
			nameText.setTextColor(0xff333333);
			headerLayout.addView(nameText, params);
			
			params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(12), Utils.getRealPixel2(24));
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.RIGHT_OF, nameText.getId());
			params.leftMargin = Utils.getRealPixel2(15);
			arrowIcon = new ImageView(context);
			arrowIcon.setImageResource(R.drawable.framework_arrow_right_gray);
			headerLayout.addView(arrowIcon, params);
			//分享会状态
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.rightMargin = Utils.getRealPixel2(30);
			statusText = new TextView(context);
			statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			statusText.setTextColor(0xffff5959);
			headerLayout.addView(statusText, params);
			
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			headerDivider = new View(context);
			headerDivider.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
			headerLayout.addView(headerDivider, params);
			
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, headerLayout.getId());
			infoLayout = new RelativeLayout(context);
			infoLayout.setId(Utils.generateViewId());
			infoLayout.setPadding(pageMargin, pageMargin, pageMargin, pageMargin);
			contentLayout.addView(infoLayout, params);
			
			params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(150), Utils.getRealPixel2(150));
			coverImage = new ImageView(context);
			coverImage.setBackgroundResource(R.drawable.default_image_bg);
			coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			coverImage.setId(Utils.generateViewId());
			infoLayout.addView(coverImage, params);
			
			params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(110),Utils.getRealPixel2(30));
			params.addRule(RelativeLayout.ALIGN_BOTTOM, coverImage.getId());
			params.addRule(RelativeLayout.ALIGN_RIGHT, coverImage.getId());
			// Badge laid over the bottom-right corner of the cover, 110 by 30 scaled pixels; the
			// bind methods set its text and icon per entry type.
			actionButton = new IconButton(context);
			actionButton.setBackgroundResource(R.drawable.order_listitem_shade);
			actionButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			actionButton.setTextColor(Color.WHITE);
			actionButton.setIconSize(Utils.getRealPixel2(26), Utils.getRealPixel2(26));
			actionButton.setTextMarginLeft(Utils.getRealPixel2(8));
			actionButton.setGravity(Gravity.RIGHT);
			actionButton.setPadding(0, 0, Utils.getRealPixel2(8), 0);
			infoLayout.addView(actionButton, params);
			
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Title sits right of the cover and wraps to at most two lines; the price below it is
			// pinned to the cover's bottom edge.
			params.addRule(RelativeLayout.RIGHT_OF, coverImage.getId());
			params.leftMargin = Utils.getRealPixel2(30);
			titleText = new TextView(context);
			titleText.setId(Utils.generateViewId());
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			titleText.setTextColor(0xff333333);
			titleText.setMaxLines(2);
			titleText.setEllipsize(TextUtils.TruncateAt.END);
			infoLayout.addView(titleText, params);
			
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.RIGHT_OF, coverImage.getId());
			params.addRule(RelativeLayout.ALIGN_BOTTOM, coverImage.getId());
			params.leftMargin = Utils.getRealPixel2(30);
			params.bottomMargin = Utils.getRealPixel2(5);
			priceText = new TextView(context);
			priceText.setTextColor(0xfffe9920);
			priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			priceText.setSingleLine();
			priceText.setEllipsize(TextUtils.TruncateAt.END);
			infoLayout.addView(priceText, params);
			
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW, infoLayout.getId());
			params.leftMargin = Utils.getRealPixel2(30);
			bottomLayout = new RelativeLayout(context);
			bottomLayout.setId(Utils.generateViewId());
			contentLayout.addView(bottomLayout, params);
			
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			topDivider = new View(context);
			topDivider.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
			bottomLayout.addView(topDivider, params);
			
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			detailText = new TextView(context);
			detailText.setTextSize(12);
			detailText.setTextColor(0xff777777);
			detailText.setPadding(0, Utils.getRealPixel2(19), 0, Utils.getRealPixel2(19));
			bottomLayout.addView(detailText, params);
			
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomDivider = new View(context);
			bottomDivider.setBackgroundColor(getResources().getColor(R.color.framework_line_color));
			bottomLayout.addView(bottomDivider, params);
			
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(94));
			params.addRule(RelativeLayout.BELOW, bottomLayout.getId());
			// Right-aligned horizontal row that holds the ActionButtons created per entry; its
			// visibility is set on every bind.
			actionsLayout = new LinearLayout(context);
			actionsLayout.setPadding(0, 0, Utils.getRealPixel2(30), 0);
			actionsLayout.setOrientation(LinearLayout.HORIZONTAL);
			actionsLayout.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			contentLayout.addView(actionsLayout, params);
		}
		
		/**
		 * Fills the row from a joined meeting: status text and colour, cover, join-count badge,
		 * description as title, price, start time, and one ActionButton per action entry that
		 * opens its url. The status colour is chosen by comparing live_status with three
		 * GroupListData.Meeting constants; any other value keeps the colour already set.
		 */
		private void bindMeeting(final MettingInfoData info){
			meetingInfo = info;
			if (info.user != null && info.user.nickname != null && info.user.nickname.length() > 0) {
				nameText.setText(info.user.nickname);
			}
			
			if (info.live_status.equals(GroupListData.Meeting.STATUS_LIVE_BEFORE_START)) {
				statusText.setTextColor(0xfffead20);
			}else if(info.live_status.equals(GroupListData.Meeting.STATUS_LIVE_START)){
				statusText.setTextColor(0xffff5959);
			}else if(info.live_status.equals(GroupListData.Meeting.STATUS_LIVE_END)){
				statusText.setTextColor(0xff999999);
			}
			if (info.live_status_str != null && info.live_status_str.length() > 0) {
				statusText.setText(info.live_status_str);
			}
			// Clears the old cover first so a reused row does not show the previous entry's
			// picture while the new one downloads.
			coverImage.setImageBitmap(null);
			if (info.image != null && info.image.length() > 0) {
				imageLoader.dnImg(info.image, Utils.getRealPixel2(150), new DnImg.OnDnImgListener() {
					@Override
					public void onProgress(String url, int nRead, int max_size) {

					}
					@Override
					public void onFinish(String url, String filePath, Bitmap bitmap) {
						if (bitmap != null && meetingInfo == info) {
							coverImage.setImageBitmap(bitmap);
						}
					}
				});
			}

			if (info.join_num != null) {
				// The badge shows the join count with a "人" suffix, e.g. "12人", next to the
				// join-count icon.
				actionButton.setText(info.join_num + "人");
				actionButton.setButtonImage(R.drawable.sharemeeting_joinnum_icon, R.drawable.sharemeeting_joinnum_icon);
			}
			
			if (info.description != null && info.description.length() > 0) {
				titleText.setText(info.description);
			}
			
			if (info.price_str != null && info.price_str.length() > 0) {
				priceText.setText(info.price_str);
			}

			if (info.start_time != null && info.start_time.length() > 0) {
				detailText.setText("开课时间："+info.start_time);
			}

			// A non-empty action list shows the button row and its divider; an empty or null list
			// hides both, so the row ends at the detail strip.
			if (info.action != null && info.action.size() > 0) {
				actionsLayout.setVisibility(View.VISIBLE);//底部按钮Layout显示
				bottomDivider.setVisibility(View.VISIBLE);
				
				// Buttons from the previous bind are removed before new ones are added, so a
				// reused row never accumulates buttons.
				if (actionsLayout != null && actionsLayout.getChildCount() > 0) {
					actionsLayout.removeAllViews();
				}
				for (int i = 0; i < info.action.size(); i++) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// This local actionButton is a new ActionButton and hides the field of the
					// same name, the cover badge, inside the loop.
					ActionButton actionButton = new ActionButton(getContext());
					if (info.action.get(i) != null && info.action.get(i).title != null) {
						actionButton.setText(info.action.get(i).title);
					}
					if (info.action.get(i) != null && info.action.get(i).url != null) {
						// The index is captured so the click reads info.action at click time;
						// entries without a url get a button with no click listener.
						final int index = i;
						actionButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Main.getInstance().openLink(info.action.get(index).url);
							}
						});
					}
					actionsLayout.addView(actionButton, params);
				}
			}else{
				actionsLayout.setVisibility(View.GONE);//底部按钮Layout隐藏
				bottomDivider.setVisibility(View.GONE);
			}
			
			// Tapping the header opens the meeting owner's user center through userClickListener.
			headerLayout.setOnClickListener(userClickListener);
		}
		
		/**
		 * Fills the row from a purchase: seller name, cover, a badge chosen by resource type,
		 * title, price, the first detail line, and action buttons whose values select comment or
		 * complaint handling.
		 */
		private void bindTrade(final TradeData.TradeInfo info) {
			tradeInfo = info;
			if (info.nickname != null && info.nickname.length() > 0) {
				nameText.setText(info.nickname);
			}
			
			coverImage.setImageBitmap(null);
			if (info.creation != null && info.creation.cover != null && info.creation.cover.length() > 0) {
				imageLoader.dnImg(info.creation.cover, Utils.getRealPixel2(150), new DnImg.OnDnImgListener() {
					@Override
					public void onProgress(String url, int nRead, int max_size) {

					}
					@Override
					public void onFinish(String url, String filePath, Bitmap bitmap) {
						if (bitmap != null && tradeInfo == info) {
							coverImage.setImageBitmap(bitmap);
						}
					}
				});
			}
			
			// Image rows show resource_num; video and voice rows show resource_duration read as
			// milliseconds through formatDuration; file rows show file_size read as bytes through
			// formatSize. Integer.parseInt and Long.parseLong throw on a non-numeric string, and
			// this method does not catch it. Other types leave the badge as it was.
			if (info.creation != null && info.creation.resource_type!= null && info.creation.resource_type.length() > 0) {
				if (info.creation.resource_type.equals("image")) {//图片类型
					if (info.creation.resource_num != null) {
						actionButton.setText(info.creation.resource_num);
					}
					
					actionButton.setButtonImage(R.drawable.usercenter_image, R.drawable.usercenter_image);
				}else if(info.creation.resource_type.equals("video")){//视频类型
					if(info.creation.resource_duration != null) {
						actionButton.setText(formatDuration(Integer.parseInt(info.creation.resource_duration)));
					}
					actionButton.setButtonImage(R.drawable.usercenter_video, R.drawable.usercenter_video);
				}else if(info.creation.resource_type.equals("file")){//文件类型
					
					if (info.creation.file_size != null) {
						long file_size = Long.parseLong(info.creation.file_size);
						actionButton.setText(formatSize(file_size));
					}
					actionButton.setButtonImage(R.drawable.usercenter_file, R.drawable.usercenter_file);
				}else if(info.creation.resource_type.equals("voice")){//音频类型
					if(info.creation.resource_duration != null) {

						actionButton.setText(formatDuration(Integer.parseInt(info.creation.resource_duration)));
					}
					actionButton.setButtonImage(R.drawable.usercenter_audio, R.drawable.usercenter_audio);
				}
			}
			
			if (info.creation != null && info.creation.title != null && info.creation.title.length() > 0) {
				titleText.setText(info.creation.title);
			}
			
			if (info.creation != null && info.creation.price_str != null && info.creation.price_str.length() > 0) {
				priceText.setText(info.creation.price_str);
			}
			
			// Only the first detail entry is shown, its title and value joined with no separator,
			// so any colon or space must come with the title.
			if (info.detail != null && info.detail.size() > 0 && info.detail.get(0) != null && info.detail.get(0).title != null && info.detail.get(0).value != null) {
				detailText.setText(info.detail.get(0).title + info.detail.get(0).value);
			}
			
			if (info.action != null && info.action.size() > 0) {
				actionsLayout.setVisibility(View.VISIBLE);//底部按钮Layout显示
				bottomDivider. setVisibility(View.VISIBLE);
				
				if (actionsLayout != null && actionsLayout.getChildCount() > 0) {
					actionsLayout.removeAllViews();
				}
				for (int i = 0; i < info.action.size(); i++) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					ActionButton actionButton = new ActionButton(getContext());
					if (info.action.get(i) != null && info.action.get(i).title != null) {
						actionButton.setText(info.action.get(i).title);
					}
					// Buttons are wired only for entries with a value; at click time "appraise"
					// opens a comment page and "complain" a report page, and any other value does
					// nothing.
					if (info.action.get(i) != null && info.action.get(i).value != null) {
						final int index = i;
						actionButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Appraising needs a bound tradeInfo; the CommentPage receives it
								// and calls back once a comment is made.
								if (info.action.get(index).value.equals("appraise")) {
									if (tradeInfo != null) {
										CommentPage page = new CommentPage(getContext());
										page.setInfo(tradeInfo);
										page.setOnCommentListener(new CommentPage.OnCommentListener() {
											@Override
											public void OnCommentListener() {
												//评价后刷新当前tab
												if (currentTab.tabIndex != 0) {
													currentTab.offset = 0;
													listPages[currentTab.tabIndex].clearItems();
													listPages[currentTab.tabIndex].refreshAdapter();
													getFourPagerData(currentTab.tabKey,null,null,currentTab.offset, pageSize);
												}
											}
										});
										Main.getInstance().popupPage(page,true);
									}
								}else if(info.action.get(index).value.equals("complain")){
									// A complaint needs both order_id and order_type present. The report page
									// picks the reason; the complaint is sent with both.
									if (tradeInfo != null && tradeInfo.order_id != null && tradeInfo.order_type != null) {
										final ReportPage page = new ReportPage(getContext());
										page.setReportParams("trade",tradeInfo.order_id);
										Main.getInstance().popupPage(page);
										page.setOnReportClickListener(new ReportPage.OnReportClickListener() {
											@Override
											public void onReportClick(String type, String reason) {
												// The reason type and text chosen on the report page
												// are sent with the order's id and type.
												RequestUtils.tradeComplainOperate(tradeInfo.order_id, tradeInfo.order_type, type, reason, new OnResponseListener<Common>() {
													@Override
													public void onCacheCallback(Common result) {
													}

													@Override
													public void onRequestStateChange(RequestContoller.RequestState state) {
													}

													@Override
													public void onResponse(Common result, String error, int code) {
														// A null result gives no feedback and leaves the
														// report page open; otherwise the server message is
														// always toasted, and only a success result closes
														// the report page and reloads the current trade tab.
														if (result == null) {
															return;
														}
														Toast.makeText(getContext(), result.message, Toast.LENGTH_SHORT).show();
														if (!DataResult.isSuccess(result.result)) {
															return;
														}
														Main.getInstance().closePopupPage(page);
														//投诉后刷新当前tab
														if (currentTab.tabIndex != 0) {
															currentTab.offset = 0;
															listPages[currentTab.tabIndex].clearItems();
															listPages[currentTab.tabIndex].refreshAdapter();
															getFourPagerData(currentTab.tabKey,null,null,currentTab.offset, pageSize);
														}
													}
												});
											}
										});
									}
								}
							}
						});
					}
					actionsLayout.addView(actionButton, params);
				}
			}else{
				actionsLayout.setVisibility(View.GONE);//底部按钮Layout隐藏
				bottomDivider.setVisibility(View.GONE);
			}
			// Tapping the header opens the user center for this trade's user_id through
			// tradeClickListener.
			headerLayout.setOnClickListener(tradeClickListener);
		}
		/**
		 * The message is applied only when the dialog is first created; later calls show the
		 * existing dialog with its first message.
		 */
		private void showProgress(String message) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(getContext());
				if (message != null) {
					progressDialog.setMessage(message);
				}
			}
			progressDialog.show();
		}
		/**
		 * byte数转化成简写
		 * @param size
		 * @return
		 */
		public  String formatSize(long size) {
			if (size > 1048576.0) {// >1M
				String kbStr = String.format("%.2f", size / 1048576.0);
				// 去零
				while (!TextUtils.isEmpty(kbStr) && kbStr.endsWith("0")) {
					kbStr = kbStr.substring(0, kbStr.length() - 1);
					if (kbStr.endsWith(".")) {
						kbStr = kbStr.substring(0, kbStr.length() - 1);
						break;
					}
				}
				return kbStr + "M";
			}
			String kbStr = String.format("%.2f", size / 1024.0);
			return kbStr + "KB";
		}
		/**
		 * Dispatches on the entry's runtime type; null or any other type leaves the row as it was.
		 */
		public void bind(Object obj) {
			if (obj != null) {
				if (obj instanceof MettingInfoData) {
					MettingInfoData item = (MettingInfoData) obj;
					bindMeeting(item);
					Log.d("dddddd", "MettingInfoData----");
				}else if(obj instanceof TradeData.TradeInfo){
					TradeData.TradeInfo item= (TradeData.TradeInfo) obj;
					bindTrade(item);
					Log.d("dddddd", "TradeInfo----");
				}
			}
		}
		
		/**
		 * Shared by every bind of this row: after checking the clicked view is this row's header,
		 * it loads the user center page through PageLoader and hands it the meeting owner's
		 * user_id via callMethod. Any exception from callMethod is printed and the page is not
		 * shown.
		 */
		private View.OnClickListener userClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == OrderItemView.this.headerLayout) {
					if(OrderItemView.this.meetingInfo != null && OrderItemView.this.meetingInfo.user != null && OrderItemView.this.meetingInfo.user.user_id != null) {
						IPage page = PageLoader.loadPage(PageLoader.PAGE_USER_CENTER,getContext());
						if (page != null) {
							try {
								page.callMethod("setUserInfo", OrderItemView.this.meetingInfo.user.user_id);
								Main.getInstance().popupPage(page, false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		};
		
		/**
		 * Same flow as userClickListener, but takes the user_id straight from the bound trade
		 * entry.
		 */
		private View.OnClickListener tradeClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == OrderItemView.this.headerLayout) {
					if(OrderItemView.this.tradeInfo != null && OrderItemView.this.tradeInfo.user_id != null) {
						IPage page = PageLoader.loadPage(PageLoader.PAGE_USER_CENTER,getContext());
						if (page != null) {
							try {
								page.callMethod("setUserInfo", OrderItemView.this.tradeInfo.user_id);
								Main.getInstance().popupPage(page, false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		};
		
	}
	
	
	
	/**
	 * Rounded outline button: a 150 by 54 scaled-pixel TextView whose border and text colour come
	 * from matching two-state selectors. A corner radius of 150 exceeds half the height, so the
	 * ends are fully round.
	 */
	private class ActionButton extends RelativeLayout {
		
		private TextView text;
		private int normalColor = 0xfffead20;
		private int selectedColor = 0xffffd690;
		
		public ActionButton(Context context) {
			super(context);
			initViews(context);
		}
		
		private void initViews(Context context) {
			GradientDrawable selectedDrawable;
			GradientDrawable normalDrawable;

			normalDrawable = new GradientDrawable();
			normalDrawable.setCornerRadius(Utils.getRealPixel2(150));
			normalDrawable.setStroke(Utils.getRealPixel2(1), normalColor);
			
			selectedDrawable = new GradientDrawable();
			selectedDrawable.setCornerRadius(Utils.getRealPixel2(150));
			selectedDrawable.setStroke(Utils.getRealPixel2(1), selectedColor);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(150), Utils.getRealPixel2(54));
			
			
			text = new TextView(context); 
			text.setGravity(Gravity.CENTER);
			text.setTextSize(14f);
			text.setSingleLine();
			text.setEllipsize(TextUtils.TruncateAt.END);
			// The text colours use the same two values as the two strokes, so text and border
			// change state together.
			text.setTextColor(Utils.createColorStateList(normalColor, selectedColor));

			text.setBackground(Utils.newSelector(normalDrawable, selectedDrawable));
			
			addView(text, params);
		}
		
		public void setTextSize(int size) {
			// The size is in sp, the unit TextView uses for a bare number.
			text.setTextSize(size);
		}
		
		public void setTextColors(int normalColor, int selectedColor) {
			text.setTextColor(Utils.createColorStateList(normalColor, selectedColor));
		}
		
		public void setSelectorBackground(Drawable normalDrawable, Drawable selectedDrawable) {
			text.setBackground(Utils.newSelector(normalDrawable, selectedDrawable));
		}
		
		public void setText(String str) {
			text.setText(str);
		}
	}
	
	/**
	 * Serves the prebuilt list pages by position. destroyItem only detaches the view while the
	 * page object stays in listPages with its rows, so swiping back shows them without a reload;
	 * isViewFromObject compares by identity because the returned object is the view itself.
	 */
	private class OrderPagerAdapter extends PagerAdapter {
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(listPages[position]);
		}
		
		@Override
		public int getCount() {
			return listPages != null ? listPages.length : 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(listPages[position]);
			return listPages[position];
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
	}
	
	/**
	 * Receives every trade tab's responses; the target tab is never taken from the response but
	 * from tradeTab, which getFourPagerData sets before sending.
	 */
	private OnResponseListener<TradeData> tradeCallback = new OnResponseListener<TradeData>() {
		
		@Override
		public void onResponse(TradeData data, String errMsg, int errCode) {
			handleTradeResult(data, errMsg, errCode);
		}

		// Cached trade data goes to handleTrade, whose body is empty, so trade tabs show only
		// network results.
		@Override
		public void onCacheCallback(TradeData cacheData) {
			handleTrade(cacheData);
		}
		
		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
			// While the request has not finished, the loading tip appears on the sending tab only
			// when that tab has no rows; a tab with rows keeps showing them.
			int tabIndex = tradeTab.tabIndex;
			if (state != RequestContoller.RequestState.FINISH && !listPages[tabIndex].hasItems()) {
				listPages[tabIndex].showLoading();
			}
		}
		
		public void handleTrade(TradeData data){
			
		}
		// Results go to the tab that sent the request, also after a switch to another tab.
		public void handleTradeResult(TradeData data, String errMsg, int errCode){
			int tabIndex = tradeTab.tabIndex;
			// Any loading tip is cleared first; the branches below then settle on rows, the empty
			// tip or the failure tip.
			listPages[tabIndex].hideStatus();
			if (data != null ) {
				// A pull-to-refresh drops the old rows only now, so they stay on screen until new
				// data has arrived.
				if (listPages[tabIndex].refreshing) {
					listPages[tabIndex].clearItems();
					listPages[tabIndex].refreshing = false;
				}
				if (data.list != null && data.list.size() > 0) {
					List<Object> items = new ArrayList<Object>();
					items.addAll(data.list);
					listPages[tabIndex].addItems(items);
				}
				
				// An empty page while rows already exist means the end was reached: a toast is
				// shown and the offset stays put.
				if (data.list != null && data.list.size() == 0 && listPages[tabIndex].hasItems()) {
					Toast.makeText(getContext(), "没有更多记录", Toast.LENGTH_SHORT).show();
				}
				// Offset example: pages of 30, 30 and 12 rows give 30, 60 and 72, and the next
				// load-more asks from 72.
				if(data.list != null && data.list.size() > 0){
					tabs[tabIndex].offset += data.list.size();
				}
				// An empty list after a refresh, or a first load with no rows, shows the empty
				// tip.
				if (!listPages[tabIndex].hasItems()) {
					listPages[tabIndex].showEmpty();
				}
				listPages[tabIndex].finishRefresh();
			}else{
				// Null data means failure: rows already loaded stay; an empty tab shows the
				// failure tip, whose retry loads again through onRetry.
				if (listPages[tabIndex].hasItems()) {
					listPages[tabIndex].finishRefresh();
				}else {
					listPages[tabIndex].clearItems();
					listPages[tabIndex].finishRefresh();
					listPages[tabIndex].showLoadFailed();
				}
			}
		}
	};
	/**
	 * Receives share-meeting responses, always for tab 0, the only tab that loads meetings.
	 */
	private OnResponseListener<MeetingListInfo> meetingCallback = new OnResponseListener<MeetingListInfo>() {
		
		@Override
		public void onResponse(final MeetingListInfo data, String errMsg, int errCode) {
			handleMeetingResult(data, errMsg, errCode);
		}

		@Override
		public void onCacheCallback(MeetingListInfo cacheData) {
			handleMeeting(cacheData);
		}
		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
			// Same rule as the trade callback: the loading tip only on an empty tab 0 while the
			// request is unfinished.
			int tabIndex = 0;
			if (state != RequestContoller.RequestState.FINISH && !listPages[tabIndex].hasItems()) {
				listPages[tabIndex].showLoading();
			}
		}
		
		// Cached meetings are shown only on an empty tab 0, and refreshing is set so the network
		// result then replaces them instead of being appended after them as duplicates.
		public void handleMeeting(MeetingListInfo cacheData) {
			int tabIndex = 0;
			if (!listPages[tabIndex].hasItems() && cacheData != null && cacheData.list != null && cacheData.list.size() > 0) {
				List<Object> items = new ArrayList<Object>();
				items.addAll(cacheData.list);
				listPages[tabIndex].addItems(items);
				listPages[tabIndex].refreshing = true;
			}
		}
		
		// Same flow as handleTradeResult, for the share-meeting tab, tab 0, which alone loads
		// meetings.
		public void handleMeetingResult(MeetingListInfo data, String errMsg, int errCode) {
			int tabIndex = 0;
			listPages[tabIndex].hideStatus();
			if (data != null ) {
				if (listPages[tabIndex].refreshing) {
					listPages[tabIndex].clearItems();
					listPages[tabIndex].refreshing = false;
				}
				if (data.list != null && data.list.size() > 0) {
					List<Object> items = new ArrayList<Object>();
					items.addAll(data.list);
					listPages[tabIndex].addItems(items);
				}
				if (data.list != null && data.list.size() == 0 && listPages[tabIndex].hasItems()) {
					Toast.makeText(getContext(), "没有更多记录", Toast.LENGTH_SHORT).show();
				}
				if(data.list != null && data.list.size() > 0){
					tabs[tabIndex].offset += data.list.size();
				}
				if (!listPages[tabIndex].hasItems()) {
					listPages[tabIndex].showEmpty();
				}
				listPages[tabIndex].finishRefresh();
			}else{
				if (listPages[tabIndex].hasItems()) {
					listPages[tabIndex].finishRefresh();
				}else {
					listPages[tabIndex].clearItems();
					listPages[tabIndex].finishRefresh();
					listPages[tabIndex].showLoadFailed();
				}
			}
		}
	};
	

	/**
	 * One tab's page: a pull-to-refresh ListView over an item list shared with its adapter, plus a
	 * status tip that hides the list while it is visible.
	 */
	private class OrderListPageView extends RelativeLayout {
		
		private PullToRefreshLayout refreshLayout;
		private ListView listView;
		private RelativeLayout footerLayout;
		private View footerDivider;
		private OrderListAdapter adapter;
		private List<Object> items = new ArrayList<Object>();
		private StatusTips statusTips;
		/**
		 * Set by onRefresh and by cached meetings; the next result with data clears the rows
		 * before adding and resets it.
		 */
		private boolean refreshing;
		
		public OrderListPageView(Context context) {
			super(context);
			refreshing = false;
			initViews(context);
		}
		
		private void initViews(Context context) {
			RelativeLayout.LayoutParams params;
			
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			refreshLayout = new PullToRefreshLayout(context);
			refreshLayout.setRefreshMode(2);
			refreshLayout.setOnRefreshListener(refreshListener);
			addView(refreshLayout, params);
			
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			listView = new ListView(context);
			listView.setFadingEdgeLength(0);
			listView.setDividerHeight(0);
			listView.setCacheColorHint(Color.WHITE);
			listView.setVerticalScrollBarEnabled(false);
			listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView absListView, int i) {
					
				}
				@Override
				public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// When the last entry, footer included in the count, is on screen, the refresh
					// layout gets 97 scaled pixels of bottom padding; otherwise none.
					if ((totalItemCount == (firstVisibleItem + visibleItemCount))) {
						refreshLayout.setPadding(0, 0, 0, Utils.getRealPixel2(97));
					}else {
						refreshLayout.setPadding(0, 0, 0, 0);
					}
					if (listView.getChildCount() > 0) {
						View view = listView.getChildAt(0);
						// A first row flush with the top (getTop() 0) gives no reading and is
						// skipped.
						if (view != null && view.getTop() != 0) {
							//getTop() 在scrollview中，返回的是view左上角相对于scrollview可见顶部的距离，向上为负，向下为正。
							//getLocationOnScreen() 返回的是view左上角相对于屏幕绝对位置，与是否能滑动没关系。
							
							int[] pos = new int[2];
							view.getLocationOnScreen(pos);
							
							boolean down;
							// Direction example: first visible index moving from 3 to 4 means
							// scrolling down. With the same index, the row's Y going from 300 to
							// 280 also means down, 280 to 300 means up, and an unchanged Y returns
							// without touching any state.
							if (firstVisibleItem != lastFirstVisible) {
								down = firstVisibleItem > lastFirstVisible;
								lastFirstVisible = firstVisibleItem;
								lastOffsetY = pos[1];
							}else {
								if (lastOffsetY > pos[1]) {
									down = true;
								}else if (lastOffsetY < pos[1]) {
									down = false;
								}else {
									return;
								}
								
								lastOffsetY = pos[1];
							}
							// Only a change of direction moves the bar: scrolling down drops it
							// out of view, scrolling up lifts it in, and nothing starts while an
							// animation runs.
							if (scrollingDown != down) {
								scrollingDown = down;
								if (audioControl != null && audioControl.getVisibility() == VISIBLE && !doAnim()){
									animateControl(scrollingDown);
								}
							}
						}
					}
				}
			});
			refreshLayout.addView(listView, params);
			
			// A 50-px background-coloured strip added as the list footer, spacing the last row
			// from the bottom.
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(50));
			footerLayout = new RelativeLayout(context);
			footerDivider = new View(context);
			footerDivider.setBackgroundColor(getResources().getColor(R.color.app_bg_color));
			footerLayout.addView(footerDivider, params);
			listView.addFooterView(footerLayout);
			
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			statusTips = new StatusTips(context);
			// Retry reloads the current tab from its current offset, and only when that tab still
			// has no rows.
			statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
				@Override
				public void onRetry() {
					int tabIndex = currentTab.tabIndex;
					if (tabIndex == 0) {
						if (!listPages[tabIndex].hasItems()) {
							getShareMeettingData(null, currentTab.offset, pageSize);
						}
					}else {
						if (!listPages[tabIndex].hasItems()) {
							getFourPagerData(currentTab.tabKey,null,null, currentTab.offset, pageSize);
						}
					}
				}
			});
			statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
				@Override
				public void onVisibleChanged(boolean show) {
					// The list and the status tip never show together: a visible tip hides the
					// refresh layout.
					refreshLayout.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});
			addView(statusTips, params);
			
			// The adapter receives this page's own items list, so addItems and clearItems here
			// change what it draws.
			adapter = new OrderListAdapter(items);
			listView.setAdapter(adapter);
		}
		
		/**
		 * Acts on currentTab rather than on a stored tab, since pull gestures only reach the page
		 * that is on screen.
		 */
		private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onSlidingFinish() {
				
			}

			@Override
			public void onRefresh() {
				// Sets this page's refreshing flag and resets the offset without clearing rows;
				// the result handler clears them once data arrives.
				refreshing = true;
				currentTab.offset =0;
				if (currentTab.tabIndex == 0 ) {
					getShareMeettingData(null, currentTab.offset, pageSize);
				}else{
					getFourPagerData(currentTab.tabKey,null,null, currentTab.offset, pageSize);
				}
			}

			@Override
			public void onLoadMore() {
				// Continues from the tab's offset, e.g. 30 after one full page, so the next 30
				// rows are appended.
				if (currentTab.tabIndex == 0) {
					getShareMeettingData(null, currentTab.offset, pageSize);
				}else {
					getFourPagerData(currentTab.tabKey,null,null,currentTab.offset, pageSize);
				}
			}
		};
		
		public void finishRefresh() {
			refreshLayout.onRefreshFinish();
		}
		
		public void addItems(List<Object> items) {
			this.items.addAll(items);
			adapter.notifyDataSetChanged();
		}
		
		public void showLoading() {
			statusTips.showLoading();
		}

		public void showLoadFailed() {
			statusTips.showAccessFail();
		}
		
		public void showEmpty() {
			statusTips.showNoContent("暂无内容");
		}
		
		public void hideStatus() {
			statusTips.hide();
		}
		
		/**
		 * Does not notify the adapter; callers follow with refreshAdapter, or with addItems, which
		 * notifies.
		 */
		public void clearItems() {
			items.clear();
		}
		
		public void refreshAdapter() {
			adapter.notifyDataSetChanged();
		}

		public boolean hasItems() {
			return items.size()>0;
		}
		
	}
	
	/**
	 * Draws OrderItemView rows for a mixed list of meeting and trade entries and opens each
	 * entry's detail on tap.
	 */
	private class OrderListAdapter extends BaseAdapter {
		
		private List<Object> items = new ArrayList<Object>();
		
		/**
		 * Keeps the list passed in rather than copying it, so the default ArrayList is replaced
		 * and the page view's changes show after notifyDataSetChanged.
		 */
		public OrderListAdapter(List<Object> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position) != null ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Rows are recycled: a reused OrderItemView is rebound, so bind must set everything
			// that differs between entries.
			if (convertView == null) {
				view = new OrderItemView(getContext());
			} else {
				view = convertView;
			}
			
			if (view instanceof OrderItemView) {
				OrderItemView orderItemView = (OrderItemView) view;
				orderItemView.bind(items.get(position));
				// The entry is stored as the tag so the shared click listener can tell which entry
				// was tapped.
				orderItemView.setTag(items.get(position));
				orderItemView.setOnClickListener(itemClickListener);
			}
			
			return view;
		}
		
		/**
		 * A meeting opens its url. A trade entry needs resource_id and snapshot_id; which page
		 * opens depends on the current tab's key.
		 */
		private View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Object obj = view.getTag();
				if (obj instanceof MettingInfoData) {//参加的分享会列表
					MettingInfoData mm = (MettingInfoData)obj;
					if(mm != null && mm.url != null){
						Main.getInstance().openLink(mm.url);
					}
					
				}else if (obj instanceof TradeData.TradeInfo) {
					TradeData.TradeInfo ti = (TradeData.TradeInfo)obj;
					if (ti!=null && ti.creation != null && ti.creation.resource_id != null && ti.snapshot_id != null) {
						// On every tab except voice and video, the detail page opens for this
						// single resource with the entry's snapshot id.
						if (!((currentTab.tabKey.equals("voice"))) && !((currentTab.tabKey.equals("video")))) {
							IPage page = PageLoader.loadPage(PageLoader.PAGE_RESOURCE_DETAIL,getContext());
							page.callMethod("setResourceId", ti.creation.resource_id,ti.snapshot_id);
							Main.getInstance().popupPage(page,false);
						}
						//语音和视频
						else {
							//设置语音和视频连播
							List<ResourceData.Resource> as = new ArrayList<ResourceData.Resource>();
							// Builds a playlist of every trade row that has a creation, each
							// marked bought with is_buy "1"; currentIndex takes the position j in
							// items of the last row whose resource_id matches the tapped one.
							int currentIndex  = 0;
							int s = items.size();
							
							for (int j = 0; j < s; j++) {
								Object obb = items.get(j);
								if (obb instanceof TradeData.TradeInfo) {
									TradeData.TradeInfo tri = (TradeData.TradeInfo) obb;
									if(tri.creation != null){
										TradeData.Creation cr = tri.creation;
										ResourceData.Resource r = new ResourceData.Resource();
										r.resource_id = cr.resource_id;
										r.snapshot_id = cr.snapshot_id;
										r.resource_type = cr.resource_type;
										r.price = cr.price;
										r.resource_thumb = cr.cover;
										r.resource_duration = cr.resource_duration;
										r.title = cr.title;
										r.resource_urls = cr.resource_urls;
										r.resource_key = cr.resource_key;
										//是否购买
										r.is_buy = "1";
										as.add(r);
									
										if(ti.creation.resource_id.equals(cr.resource_id)){
											currentIndex = j;
										}
									}
								}
							}
							IPage page = PageLoader.loadPage(PageLoader.PAGE_RESOURCE_DETAIL,getContext());
							// The detail page receives the whole playlist and the start index, so
							// the tracks can play one after another from there.
							page.callMethod("setResources", as,currentIndex);
							Main.getInstance().popupPage(page,false);
						}
					}
				}
			}
		};

	}
	
	/**
	 * The first call creates the bar and adds it with bottomMargin of minus 88 so it sits just
	 * below the page's bottom edge, then builds both 160 ms animators over a 185-px translationY.
	 * Later calls only make it visible again.
	 */
	public void showAudioControlWithData(List<ResourceInfo> musicInfos, int selectedPos) {
		if (audioControl == null) {
			audioControl = new AudioControl(getContext()) {
			
				@Override
				public void onHide() {
					// Marks the bar not shown and hides it, so the next call to
					// showAudioControlWithData lifts it again.
					controlShown = false;
					audioControl.setVisibility(View.GONE);
				}
				
				@Override
				public void onResume(ResourceInfo musicInfo) {
					
				}

				@Override
				public void onPlay(ResourceInfo musicInfo) {

				}

				@Override
				public void onPause(ResourceInfo musicInfo) {
					
				}
			};

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(88));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.bottomMargin = -Utils.getRealPixel2(88);

			addView(audioControl, params);

			showAnimator = ObjectAnimator.ofFloat(audioControl, "translationY", new float[]{-Utils.getRealPixel2(185), 0}).setDuration(160);
			hideAnimator = ObjectAnimator.ofFloat(audioControl, "translationY", new float[]{0, -Utils.getRealPixel2(185)}).setDuration(160);

		} else {
			audioControl.setVisibility(View.VISIBLE);
		}
		// The pause icon follows the shared player's current state.
		audioControl.setPauseState(AudioListPlayer.getInstance().isPaused());
		// Only a bar not marked shown is lifted by hideAnimator, so repeated calls do not replay
		// the animation.
		if (!controlShown) {
			hideAnimator.start();
			controlShown = true;
		}
	}
	public void showControl() {
		// Plays hideAnimator, which lifts the bar into view, when the bar is visible and that
		// animation is not already running.
		if (audioControl != null && audioControl.getVisibility() == VISIBLE && !hideAnimator.isRunning()) {
			hideAnimator.start();
		}
	}
	/**
	 * A tap on a tab title only moves the pager; onPageSelected then updates currentTab and loads
	 * data.
	 */
	private ViewPagerIndicator.OnChangePageListener indicatorListener = new ViewPagerIndicator.OnChangePageListener() {
		
		@Override
		public void onChange(int curItem) {
			viewPager.setCurrentItem(curItem);
		}
	};
	
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {

			// currentTab changes here first, so the request sent below and later refresh,
			// load-more and retry all use the new tab.
			currentTab = tabs[position];//当前tab
			pagerIndicator.setCurItem(position);
			
			// Tab 0 loads meetings and the others load trades, each only when its list is still
			// empty, from its stored offset.
			if (position == 0 ) {
				if (!listPages[position].hasItems()) {
					getShareMeettingData(null, currentTab.offset, pageSize);
				}
			}else {
				if (!listPages[position].hasItems()) {
					getFourPagerData(currentTab.tabKey,null,null,currentTab.offset, pageSize);
				}
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Keeps the indicator's underline following the finger while the pager is being
			// dragged.
			pagerIndicator.updatePosition(position, positionOffset);
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};
	
}
