/*
 * Builds and drives the detail screen for one resource. The screen has a player header, title and
 * author rows, a two-tab body (description or paged comments) inside a pull-to-refresh list, a top
 * bar that fades in as the list scrolls, a bottom bar with chat, favorite and buy actions, and a
 * small pop-up menu. setResourceId, reached directly or through setParams, setResourceInfos or
 * setResources, stores the ids and fires a detail request and a first-page comment request. Their
 * listeners fill detailData and commentList, which the click handlers and the adapter then read.
 * The full-screen toggle, onBack and onConfigurationChanged switch together between the normal
 * layout and a player-only view, and onClose unregisters the five response listeners and releases
 * the player and image loaders.
 */
package com.gardenix.mine.resource;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.common.player.MediaPlayerView;
import com.gardenix.common.player.VideoPlayerView;
import com.gardenix.common.richtextview.RichTextView;
import com.gardenix.common.share.SharePage;
import com.gardenix.common.statistics.ThirdPartyStat;
import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.LineEdgingButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.PullToRefreshLayout;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StarBar;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.ViewPagerIndicator;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.home.FollowPopupPage;
import com.gardenix.mine.CommentPage;
import com.gardenix.mine.resource.upload.ResourceInfo;
import com.gardenix.msgs.SmileyParser;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller.RequestState;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.CommentListData;
import com.gardenix.request.bean.CommentListData.Comment;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.ResourceData;
import com.gardenix.request.bean.ResourceDetailData;
import com.gardenix.request.bean.ShowCaseHomeData;
import com.gardenix.request.bean.TradeData;
import com.gardenix.utils.ListViewImgLoader;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A framework page: the framework drives it through setParams, onBack, onClose and the lifecycle
 * hooks overridden below. Most child views are created in the constructor, so the fields holding
 * them are set before any listener can fire.
 */
public class ResourceDetailPage extends BasePage {
	private ScrollListView listView;
	private CommentAdapter commentAdapter;
	/**
	 * Shared by the adapter, the load-more request (its size is the next offset) and the refresh
	 * listener, which clears and refills it.
	 */
	private List<Comment> commentList = new ArrayList<CommentListData.Comment>();
	/**
	 * Stays null until the first non-null detail response; the click handlers dereference it and
	 * its nested user without checks.
	 */
	private ResourceDetailData detailData;

	private PullToRefreshLayout refreshLayout;

	private FrameLayout contentContainer;
	private ContentView headerContent;
	private AuthorView authorView;
	private TitleView titleInfoView;
	private ViewPagerIndicator tabIndicator;
	private RichTextView descriptionView;

	private StatusTips statusTips;

	private RelativeLayout topBar;
	private LineEdgingButton buyButton;
	private ImageButton moreButton;
	private ImageButton shareButton;
	private ImageButton backButton;
	private IconButton chatButton;
	private AnimateButton favorButton;
	private View bottomBar;

	/**
	 * Kept so retry, the login-change reload in onStart and load-more can repeat requests for the
	 * same resource.
	 */
	private String resourceId;
	private String snapshotId;

	/**
	 * Downloads the author's avatar only; onClose stops its pending work.
	 */
	private DnImg imageLoader = new DnImg();
	private SmileyParser smileyParser;

	/**
	 * Comment page size: each comment request asks for this many, and a reply with fewer rows is
	 * taken as the last page.
	 */
	private int pageSize = 20;

	/**
	 * Gradient overlay placed over the top bar for resource types other than voice and file; its
	 * alpha is driven by the scroll listener and it is null otherwise.
	 */
	private View topMaskView;

	private MediaPlayerView mediaPlayer;

	private ProgressDialog progressDialog;

	private RelativeLayout menuLayout;
	private IconButton homeButton;
	private IconButton reportButton;
	private LinearLayout descriptionContainer;
	private LinearLayout commentContainer;
	private LinearLayout descriptionStatusContainer;
	private StatusTips commentStatusTips;
	private StatusTips descriptionStatusTips;

	private RelativeLayout titleBar;
	private ImageButton titleBackButton;
	private TextView titleText;
	private View titleDivider;

	/**
	 * Loads comment avatars for list rows; paused and resumed with the page and closed in onClose.
	 */
	private ListViewImgLoader listImageLoader = new ListViewImgLoader();

	/**
	 * While true, dispatchTouchEvent sends every touch to the player only.
	 */
	private boolean fullScreen;

	private View footerView;
	
	/**
	 * These three icon pairs start as the set drawn over the player; setInfo swaps them to the
	 * alternate set for voice and file resources, and updateTopBarStyle falls back to whichever
	 * pair is stored here while the bar is still transparent.
	 */
	private int shareNormalRes =  R.drawable.resourcedetail_share_normal;
	private int sharePressRes = R.drawable.resourcedetail_share_press;
	
	private int moreNormalRes =  R.drawable.resourcedetail_more_normal;
	private int morePressRes = R.drawable.resourcedetail_more_press;
	
	private int backNormalRes =  R.drawable.resourcedetail_back_normal;
	private int backPressRes = R.drawable.resourcedetail_back_press;

	/**
	 * Login state seen at build time or at the last onStart; a change triggers a detail reload so
	 * follow, favor and buy state match the new user.
	 */
	private boolean loggedIn = false;
	
	public ResourceDetailPage(Context context) {
		super(context);
		initViews();
	}

	/**
	 * Build order matters here: the header content (which creates the tab indicator, containers
	 * and player) must exist before switchTab(1), and topBar must have its id before createMenu
	 * places the menu below it.
	 */
	private void initViews() {
		setBackgroundColor(0xfff7f7f9);
		commentAdapter = new CommentAdapter();
		listImageLoader.setVisibleItemCount(8);
		// Memory cache gets one tenth of the maximum heap, e.g. a 256 MB heap gives about 25.6 MB
		// for comment avatars.
		listImageLoader.setMemoryCacheSize((int) (Runtime.getRuntime().maxMemory() / 10));
		smileyParser = new SmileyParser(getContext());
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentContainer = new FrameLayout(getContext());
		addView(contentContainer, params);
		// Hidden until the status tips go away; the visibility listener set further down toggles
		// it.
		contentContainer.setVisibility(View.GONE);
		
		loggedIn = Configure.isLogin();
		
		// ListView
		refreshLayout = new PullToRefreshLayout(getContext());
		refreshLayout.setRefreshMode(0);
		refreshLayout.setOnRefreshListener(refreshListener);
		
		// The trailing 1 is a layout weight, which a FrameLayout does not use.
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
		
		contentContainer.addView(refreshLayout, params1);
		
		// The bottom bar overlays the list at the bottom of the FrameLayout rather than sitting
		// below it; the list footer supplies trailing space so the last comment can scroll above
		// the bar.
		bottomBar = createBottomBar();
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.BOTTOM;
		contentContainer.addView(bottomBar, params2);

		// TopBar
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(98));
		params3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topBar = new RelativeLayout(getContext());
		topBar.setId(Utils.generateViewId());
		// Added after contentContainer so it is drawn over the scrolling list.
		addView(topBar, params3);
		
		RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(98));
		params4.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleBar = new RelativeLayout(getContext());
		titleBar.setId(Utils.generateViewId());
		// A plain opaque bar with only a back button, shown only while the status tips are
		// visible, so the user can leave during loading or after a failure.
		addView(titleBar, params4);
		titleBar.setVisibility(View.GONE);
		
		// The coloured area is one pixel shorter than the bar so the one-pixel line below it still
		// fits inside the 98-unit bar.
		RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(97));
		params8.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		RelativeLayout v = new RelativeLayout(getContext());
		v.setId(Utils.generateViewId());
		v.setBackgroundColor(getResources().getColor(R.color.top_bar_color));
		titleBar.addView(v, params8);
		
		RelativeLayout.LayoutParams params9 = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
		params9.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params9.addRule(RelativeLayout.CENTER_VERTICAL);
		titleBackButton = new ImageButton(getContext());
		titleBackButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
		titleBackButton.setOnClickListener(clickListener);
		
		titleBar.addView(titleBackButton, params9);
		
		RelativeLayout.LayoutParams params10 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		params10.addRule(RelativeLayout.BELOW, v.getId());
		View line = new View(getContext());
		line.setBackgroundColor(0x26000000);
		titleBar.addView(line, params10);

		RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		RelativeLayout titleContainer = new RelativeLayout(getContext());
		topBar.addView(titleContainer, params5);
		
		// BackButton
		RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
		params6.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params6.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageButton(getContext());
		backButton.setButtonImage(backNormalRes, backPressRes);
		backButton.setOnClickListener(clickListener);
		
		topBar.addView(backButton, params6);

		// MoreButton
		RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
		params7.addRule(RelativeLayout.CENTER_VERTICAL);
		params7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		moreButton = new ImageButton(getContext());
		moreButton.setButtonImage(moreNormalRes, morePressRes);
		moreButton.setOnClickListener(clickListener);
		topBar.addView(moreButton, params7);

		// ShareButton
		RelativeLayout.LayoutParams params11 = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
		params11.addRule(RelativeLayout.CENTER_VERTICAL);
		// Placed by a fixed left margin rather than relative to the more button.
		params11.leftMargin = Utils.getRealPixel2(531);
		shareButton = new ImageButton(getContext());
		shareButton.setButtonImage(shareNormalRes, sharePressRes);
		shareButton.setOnClickListener(clickListener);
		topBar.addView(shareButton, params11);

		RelativeLayout.LayoutParams params12 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params12.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleText = new TextView(getContext());
		titleText.setSingleLine();
		// Capped at half the screen width so a long title cannot push over the side buttons.
		titleText.setMaxWidth(Utils.getScreenW()/2);
		titleText.setTextColor(0xff333333);
		titleText.setText("私货详情");
		// Stays hidden until the bar turns opaque in updateTopBarStyle.
		titleText.setVisibility(View.GONE);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		topBar.addView(titleText, params12);
		
		RelativeLayout.LayoutParams params13 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		params13.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		titleDivider = new View(getContext());
		titleDivider.setVisibility(View.GONE);
		titleDivider.setBackgroundColor(0x22000000);
		topBar.addView(titleDivider, params13);
		
		// Header
		listView = new ScrollListView(getContext());
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setFadingEdgeLength(0);
		listView.setDivider(null);
		listView.setCacheColorHint(0);
		listView.setVerticalScrollBarEnabled(false);
		// Must be set before the list can scroll: ScrollListView calls the listener without a null
		// check.
		listView.setScrollListener(scrollListener);
		
		RelativeLayout.LayoutParams params14 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		refreshLayout.addView(listView, params14);
		
		headerContent = new ContentView(getContext());
		// The whole header scrolls with the comment rows; its getTop value is what the scroll
		// listener turns into the top bar's alpha.
		listView.addHeaderView(headerContent);
		headerContent.setFocusable(true);
		headerContent.setFocusableInTouchMode(true);
		headerContent.requestFocus();
		
		// Footer
		footerView = new View(getContext());
		footerView.setBackgroundColor(0xffffffff);
		footerView.setMinimumHeight(Utils.getRealPixel2(150));
		listView.addFooterView(footerView);
		
		// The header and footer are added before setAdapter, which ListView required on older
		// platform versions.
		listView.setAdapter(commentAdapter);
		
		// 非正常状态
		RelativeLayout.LayoutParams params15 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params15.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusTips = new StatusTips(getContext());
		statusTips.setVisibility(View.GONE);
		addView(statusTips, params15);
		
		statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
			
			@Override
			public void onRetry() {
				// Retry repeats only the detail request; comments are loaded separately.
				RequestUtils.getResourceDetail(resourceId, snapshotId, detailListener);
			}
		});
		
		statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
			
			@Override
			public void onVisibleChanged(boolean visible) {
				// Keeps the content and the plain title bar mutually exclusive: one is visible
				// exactly when the status tips are hidden.
				contentContainer.setVisibility(visible ? View.GONE : View.VISIBLE);
				titleBar.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
		
		createMenu();
		
		// The page starts in the loading state on the description tab until setResourceId is
		// called and its responses arrive.
		statusTips.showLoading();
		switchTab(1);
	}

	/**
	 * Index 1 selects the description tab, any other value the comment tab, so a 0-based indicator
	 * index needs +1 (0 gives 1). The adapter's getCount reads the indicator's current item, so
	 * notifyDataSetChanged after setCurItem empties or refills the rows. Load-more at the bottom
	 * is enabled only on the comment tab.
	 */
	private void switchTab(int index) {
		if (index == 1) {
			tabIndicator.setCurItem(0);
			tabIndicator.updatePosition(0, 0);
			descriptionContainer.setVisibility(View.VISIBLE);
			commentContainer.setVisibility(View.GONE);
			descriptionStatusContainer.setVisibility(View.VISIBLE);
			commentAdapter.notifyDataSetChanged();
			refreshLayout.setBottomEnable(false);
		} else {
			tabIndicator.setCurItem(1);
			tabIndicator.updatePosition(1, 0);
			descriptionContainer.setVisibility(View.GONE);
			commentContainer.setVisibility(View.VISIBLE);
			descriptionStatusContainer.setVisibility(View.GONE);
			commentAdapter.notifyDataSetChanged();
			refreshLayout.setBottomEnable(true);
		}
	}

	/**
	 * The dialog is reused while the field is non-null, so the message is applied only when a new
	 * dialog is created; dismissProgress nulls the field, so the next call builds a fresh dialog
	 * with its own message.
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
	 * Header stacked top to bottom: player, title, author, tabs, then a comment container, a
	 * description status container and the description container. The comment container holds only
	 * the empty-state tips; the comment rows themselves come from the adapter below this header.
	 */
	class ContentView extends LinearLayout {

		public ContentView(Context context) {
			super(context);
			initViews();
		}

		private void initViews() {
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(0xfff8f8f9);
			
			// 音频播放控件
			mediaPlayer = new MediaPlayerView(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			addView(mediaPlayer, params);
			
			mediaPlayer.setOnFullScreenClickListener(new VideoPlayerView.OnFullScreenClickListener() {
				
				@Override
				public void onClick(int videoW, int videoH) {
					// A video wider than tall takes the landscape path, e.g. 1920x1080 rotates the
					// screen, while 720x1280 stays portrait and grows the player to the page
					// height.
					toggleFullScreen(videoW > videoH);
				}
			});
			
			titleInfoView = new TitleView(getContext());
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			addView(titleInfoView, params2);
			
			// 作者信息
			authorView = new AuthorView(getContext());
			LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			addView(authorView, params3);
			
			// Tab
			tabIndicator = new ViewPagerIndicator(getContext());
			LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(80));
			params4.topMargin = Utils.getRealPixel2(20);
			
			tabIndicator.setItems(new String[] { "介绍", "评价" });
			tabIndicator.setTextSize(16, 16);
			tabIndicator.setLineColors(0xfffebf27, 0xffebebeb);
			tabIndicator.setTextColors(0xff333333, 0xff777777);
			tabIndicator.setBottomSpace(Utils.getRealPixel2(23));
			tabIndicator.setLineHeight(Utils.getRealPixel2(4), 1);
			addView(tabIndicator, params4);
			
			tabIndicator.setOnChangePageListener(new ViewPagerIndicator.OnChangePageListener() {
				
				@Override
				public void onChange(int index) {
					// The indicator reports a 0-based index while switchTab takes 1-based values.
					switchTab(index + 1);
					if (index == 1) {
						// A statistics event is sent only when the comment tab is chosen.
						ThirdPartyStat.onEvent(getContext(), "1330011", "私货详情-评价标签");
					}
				}
			});
			
			// 评论容器
			LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Holds only commentStatusTips; switchTab shows it on the comment tab.
			commentContainer = new LinearLayout(getContext());
			commentContainer.setBackgroundColor(0xffffffff);
			commentContainer.setOrientation(VERTICAL);
			addView(commentContainer, params5);
			
			LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params8.gravity = Gravity.CENTER;
			params8.topMargin = Utils.getRealPixel2(100);
			params8.bottomMargin = Utils.getRealPixel2(100);
			commentStatusTips = new StatusTips(getContext());
			commentStatusTips.setVisibility(View.GONE);
			commentContainer.addView(commentStatusTips, params8);
			
			LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			descriptionStatusContainer = new LinearLayout(getContext());
			descriptionStatusContainer.setBackgroundColor(0xffffffff);
			descriptionStatusContainer.setOrientation(VERTICAL);
			addView(descriptionStatusContainer, params6);
			
			LinearLayout.LayoutParams params7 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params7.gravity = Gravity.CENTER;
			params7.topMargin = Utils.getRealPixel2(100);
			params7.bottomMargin = Utils.getRealPixel2(100);
			descriptionStatusTips = new StatusTips(getContext());
			descriptionStatusTips.setVisibility(View.GONE);
			descriptionStatusContainer.addView(descriptionStatusTips, params7);
			
			LinearLayout.LayoutParams params9 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			descriptionContainer = new LinearLayout(getContext());
			descriptionContainer.setBackgroundColor(0xffffffff);
			descriptionContainer.setOrientation(VERTICAL);
			addView(descriptionContainer, params9);
			
			// 描述内容
			LinearLayout.LayoutParams params10 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params10.topMargin = Utils.getRealPixel2(23);
			params10.leftMargin = Utils.getRealPixel2(30);
			params10.rightMargin = Utils.getRealPixel2(30);
			descriptionView = new RichTextView(getContext());
			descriptionContainer.addView(descriptionView, params10);
			// Keeps the description area at least this tall while rich text is empty or still
			// being laid out.
			descriptionView.setMinimumHeight(Utils.getRealPixel2(300));
		}

	}

	/**
	 * The resource title line; its titleText field shadows the page's own titleText inside this
	 * class.
	 */
	private class TitleView extends LinearLayout {

		private TextView titleText;

		public TitleView(Context context) {
			super(context);
			initViews(context);
		}

		private void initViews(Context context) {
			setBackgroundColor(0xffffffff);
			setOrientation(VERTICAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = Utils.getRealPixel2(20);
			params.leftMargin = Utils.getRealPixel2(30);
			params.rightMargin = Utils.getRealPixel2(30);

			titleText = new TextView(context);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			titleText.setTextColor(0xff333333);
			addView(titleText, params);

			setPadding(0, 0, 0, Utils.getRealPixel2(5));
		}

		/**
		 * A null detail leaves the previous title in place.
		 */
		public void bindTitle(ResourceDetailData detail) {
			if (detail != null) {
				titleText.setText(detail.title);
			}
		}
	}

	/**
	 * The clickListener compares clicked views with followButton, avatarView and infoLayout
	 * directly, so these fields must keep pointing at the attached views.
	 */
	class AuthorView extends RelativeLayout {

		private RoundedImageView avatarView;
		private TextView nicknameText;
		private TextView timeText;
		private IconButton followButton;
		private LinearLayout infoLayout;

		public AuthorView(Context context) {
			super(context);
			initViews();
		}

		private void initViews() {
			setBackgroundColor(0xffffffff);
			setPadding(0, 0, 0, Utils.getRealPixel2(30));

			RelativeLayout layout = new RelativeLayout(getContext());
			layout.setId(Utils.generateViewId());
			RelativeLayout.LayoutParams tmpParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			tmpParams.leftMargin = Utils.getRealPixel2(30);
			tmpParams.topMargin = Utils.getRealPixel2(30);
			addView(layout, tmpParams);

			avatarView = new RoundedImageView(getContext());
			avatarView.setId(Utils.generateViewId());
			avatarView.setOval(true);
			avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			avatarView.setOnClickListener(clickListener);
			// Shows the bundled head icon until the downloaded avatar arrives.
			avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head_icon));
			
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(Utils.getRealPixel2(80), Utils.getRealPixel2(80));
			layout.addView(avatarView, params2);

			GradientDrawable normalDrawable = new GradientDrawable();
			normalDrawable.setColor(0xfffebf27);
			normalDrawable.setCornerRadius(Utils.getRealPixel2(50));
			
			GradientDrawable pressDrawable = new GradientDrawable();
			pressDrawable.setColor(0xfffed268);
			pressDrawable.setCornerRadius(Utils.getRealPixel2(50));
			
			RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(Utils.getRealPixel2(122), Utils.getRealPixel2(50));
			params4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params4.addRule(RelativeLayout.CENTER_VERTICAL);
			params4.rightMargin = Utils.getRealPixel2(30);
			followButton = new IconButton(getContext());
			followButton.setId(Utils.generateViewId());
			followButton.setOrientation(LinearLayout.HORIZONTAL);
			
			followButton.setOnClickListener(clickListener);
			followButton.setText("关注");
			followButton.setTextMarginLeft(Utils.getRealPixel2(3));
			followButton.setGravity(Gravity.CENTER);
			// Pressed and normal pill backgrounds are combined into one state selector.
			followButton.setBackgroundDrawable(Utils.newSelector(normalDrawable, pressDrawable));
			followButton.setTextColor(0xffffffff);
			followButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			followButton.setButtonImage(R.drawable.home_page_fans_icon, R.drawable.home_page_fans_icon);
			layout.addView(followButton, params4);

			infoLayout = new LinearLayout(getContext());
			infoLayout.setOrientation(LinearLayout.VERTICAL);
			// 用户昵称   发布时间
			infoLayout.setOnClickListener(clickListener);
			RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params5.addRule(RelativeLayout.RIGHT_OF, avatarView.getId());
			// The text column sits between the avatar and the follow button, so a long nickname is
			// cut off instead of overlapping the button.
			params5.addRule(RelativeLayout.LEFT_OF, followButton.getId());
			params5.addRule(RelativeLayout.CENTER_VERTICAL);
			params5.leftMargin = Utils.getRealPixel2(20);
			layout.addView(infoLayout, params5);

			nicknameText = new TextView(getContext());
			nicknameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			nicknameText.setTextColor(0xff666666);
			nicknameText.setSingleLine();
			nicknameText.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
			LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params6.rightMargin = Utils.getRealPixel2(50);
			infoLayout.addView(nicknameText, params6);
			
			timeText = new TextView(getContext());
			timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			timeText.setTextColor(0xff999999);
			timeText.setSingleLine();
			
			LinearLayout.LayoutParams params7 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params7.topMargin = Utils.getRealPixel2(5);
			infoLayout.addView(timeText, params7);
		}

		/**
		 * The follow button is shown only when the author has an id that differs from the
		 * logged-in user's id; null fields leave the previous text in place, so a partial detail
		 * keeps older values.
		 */
		public void bindAuthor(ResourceDetailData detail) {
			if (detail != null) {
				if (detail.user != null && detail.user.user_id != null && !detail.user.user_id.equals(Configure.getLoginUid())) {
					updateFollowButton(detail.user.isFollow());
					followButton.setVisibility(View.VISIBLE);
				} else {
					followButton.setVisibility(View.GONE);
				}
				
				if (detail.add_time != null) {
					timeText.setText(detail.add_time);
				}
				
				if (detail.user != null) {
					if (detail.user.nickname != null) {
						nicknameText.setText(detail.user.nickname);
					}

					if (detail.user.user_icon != null && detail.user.user_icon.length() > 0) {
						// Downloads at a scaled 70-unit size and puts the bitmap into the avatar
						// only when the download finishes.
						imageLoader.dnImg(detail.user.user_icon, Utils.getRealPixel2(70),
								new DnImg.OnDnImgListener() {

									@Override
									public void onProgress(String path, int progress, int max) {
									}

									@Override
									public void onFinish(String url, String path, Bitmap bitmap) {
										avatarView.setImageBitmap(bitmap);
									}
								});
					}
				}
				
				
			}
		}
	}

	/**
	 * Serves comment rows below the header; getCount returns 0 while the description tab is
	 * selected, so only the header and footer remain.
	 */
	class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return tabIndicator != null && tabIndicator.getCurItem() == 0 ? 0 : commentList.size();
		}

		@Override
		public Object getItem(int position) {
			return commentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CommentItemView itemView;
			if (convertView != null) {
				// Every view this adapter returns is a CommentItemView, so recycled views can be
				// cast back.
				itemView = (CommentItemView) convertView;
			} else {
				itemView = new CommentItemView(getContext());
			}

			itemView.bindComment(commentList.get(position));
			
			// Only the last row hides its divider, e.g. with 3 comments the row at position 2.
			if (position == commentList.size() - 1) {
				itemView.setDividerVisible(false);
			} else {
				itemView.setDividerVisible(true);
			}
			
			return itemView;
		}

	}

	/**
	 * One comment row: avatar at the left, nickname, time, content and a divider in a column, and
	 * a star rating at the top right.
	 */
	class CommentItemView extends RelativeLayout {

		private RoundedImageView avatarView;
		private TextView timeText;
		private TextView nicknameText;
		private TextView contentText;
		private StarBar ratingBar;
		private View divider;

		public CommentItemView(Context context) {
			super(context);
			initViews();
		}

		private void initViews() {
			setBackgroundColor(0xffffffff);
			// Left padding comes from the shared page_margin integer resource, scaled like the
			// other sizes.
			this.setPadding(Utils.getRealPixel2(getContext().getResources().getInteger(R.integer.page_margin)), 0, 0, 0);
			
			avatarView = new RoundedImageView(getContext());
			avatarView.setId(Utils.generateViewId());
			avatarView.setOval(true);
			avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			avatarView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head_icon));
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(60), Utils.getRealPixel2(60));
			params.topMargin = Utils.getRealPixel2(30);
			addView(avatarView, params);
			
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params2.topMargin = Utils.getRealPixel2(26);
			LinearLayout infoLayout = new LinearLayout(getContext());
			infoLayout.setOrientation(LinearLayout.VERTICAL);
			addView(infoLayout, params2);
			infoLayout.setId(Utils.generateViewId());
			
			nicknameText = new TextView(getContext());
			nicknameText.setTextColor(0xff333333);
			nicknameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(Utils.getRealPixel2(400), LayoutParams.WRAP_CONTENT);
			// The 80-unit left margin on each text leaves room for the 60-unit avatar plus a gap.
			params3.leftMargin = Utils.getRealPixel2(80);
			
			nicknameText.setSingleLine();
			nicknameText.setEllipsize(TextUtils.TruncateAt.END);
			infoLayout.addView(nicknameText, params3);
			
			timeText = new TextView(getContext());
			timeText.setId(Utils.generateViewId());
			timeText.setTextColor(0xffaaaaaa);
			timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params4.leftMargin = Utils.getRealPixel2(80);
			infoLayout.addView(timeText, params4);
			
			contentText = new TextView(getContext());
			contentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			contentText.setTextColor(0xff666666);
			contentText.setId(Utils.generateViewId());
			LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params5.topMargin = Utils.getRealPixel2(12);
			params5.rightMargin = Utils.getRealPixel2(30);
			params5.leftMargin = Utils.getRealPixel2(80);
			infoLayout.addView(contentText, params5);
			
			divider = new View(getContext());
			LinearLayout.LayoutParams params7 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
			params7.topMargin = Utils.getRealPixel2(24);
			divider.setBackgroundColor(0xffebebeb);
			infoLayout.addView(divider, params7);
			
			RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params6.addRule(ALIGN_PARENT_RIGHT);
			params6.topMargin = Utils.getRealPixel2(50);
			params6.rightMargin = Utils.getRealPixel2(30);
			ratingBar = new StarBar(getContext());
			addView(ratingBar, params6);
		}

		/**
		 * A null comment leaves the row unchanged, as does any null field; content is run through
		 * the smiley parser before display.
		 */
		public void bindComment(final Comment comment) {
			if (comment != null) {
				
				if (comment.nickname != null) {
					nicknameText.setText(comment.nickname);
				}

				if (comment.add_time != null) {
					timeText.setText(comment.add_time);
				}

				if (comment.content != null) {
					contentText.setText(smileyParser.replace4List(comment.content));
				}

				ratingBar.setStarNum(comment.getRating());

				if (comment.user_icon != null) {
					// The request is keyed by this row view's hashCode. onFinish ignores a bitmap
					// whose url differs from the icon url this bind asked for, while a null url is
					// accepted.
					listImageLoader.loadImage(hashCode(), comment.user_icon, Utils.getRealPixel2(70), new DnImg.OnDnImgListener() {

						@Override
						public void onProgress(String path, int progress, int max) {
						}

						@Override
						public void onFinish(String url, String path, Bitmap bitmap) {
							if (url != null && !url.equals(comment.user_icon)) {
								return;
							}
							avatarView.setImageBitmap(bitmap);
						}
					});
				}
			}
		}
		
		/**
		 * INVISIBLE rather than GONE keeps the divider's space, so the last row is as tall as the
		 * others.
		 */
		public void setDividerVisible(boolean visible) {
			if (visible) {
				divider.setVisibility(View.VISIBLE);
			} else {
				divider.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Forwards every scroll change of the list to the page's listener.
	 */
	class ScrollListView extends ListView {
		
		public OnScrollChangedListener scrollListener;

		public ScrollListView(Context context) {
			super(context);
		}
		
		public void setScrollListener(OnScrollChangedListener listener) {
			this.scrollListener = listener;
		}
		
		@Override
		protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
			super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
			scrollListener.onScrollChanged(horiz, vert, oldHoriz, oldVert);
		}
		
	}

	public interface OnScrollChangedListener {
		
		public void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert);
		
	}
	
	/**
	 * Maps how far the header has scrolled up onto 0–255. len is the player height minus the top
	 * bar height, e.g. 720 - 98 = 622; a header top of -311 gives alpha 311 * 255 / 622 = 127,
	 * still the light style (below 128), and any top of -622 or less is capped at 255. The bar
	 * background grows more opaque as the mask over it fades by the same amount.
	 */
	private OnScrollChangedListener scrollListener = new OnScrollChangedListener() {
		
		@Override
		public void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
			// 要滑出播放器
			int len = mediaPlayer.getHeight() - topBar.getHeight();
			// Skips the update while the player is not yet laid out taller than the bar, which
			// also avoids division by zero.
			if (len > 0) {
				int alpha = -headerContent.getTop() * 255 / len;
				alpha = alpha > 255 ? 255 : alpha;
				
				updateTopBarStyle(alpha < 128);
				topBar.setBackgroundColor(Color.argb(alpha, 250, 250, 250));
				if (topMaskView != null) {
					topMaskView.setAlpha((255 - alpha) / 255f);
				}
			}
		}
	};

	/**
	 * Pull-down refresh does nothing here; only pulling up at the bottom loads more comments.
	 */
	private PullToRefreshLayout.OnRefreshListener refreshListener = new PullToRefreshLayout.OnRefreshListener() {

		@Override
		public void onSlidingFinish() {
			// Comment rows appended by commentListListener reach the list through this notify.
			commentAdapter.notifyDataSetChanged();
		}

		@Override
		public void onRefresh() {
		}

		@Override
		public void onLoadMore() {
			// Uses the current list size as the offset, e.g. with 20 comments loaded the next
			// request asks for 20 more starting at 20.
			RequestUtils.getResourceCommentList(resourceId, commentList.size(), pageSize, commentListListener);
		}
	};
	
	/**
	 * One listener for every button on the page, dispatching on the clicked view's identity.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == backButton || v == titleBackButton) {
				((Activity)getContext()).onBackPressed();

			} else if (v == shareButton) {
				SharePage sharePage = new SharePage(getContext());

				sharePage.setShareParams(detailData.share);
				Main.getInstance().popupPage(sharePage);

			} else if (v == moreButton) {
				// The more button toggles the pop-up menu; the home and report entries close it
				// themselves.
				if (menuLayout.getVisibility() == View.VISIBLE) {
					menuLayout.setVisibility(View.GONE);
				} else {
					menuLayout.setVisibility(View.VISIBLE);
				}

			} else if (v == authorView.followButton) {
				ThirdPartyStat.onEvent(getContext(), "1330007", "私货详情-关注");
				if (!Configure.isLogin()) {
					Main.getInstance().openLoginPage();
				} else {
					showProgress("请稍后...");
					// Cleared so a plain follow does not run a chat action left over from an
					// earlier chat-button flow.
					followListener.afterFollow = null;
					// Sends the opposite of the current follow state, so the same button follows
					// and unfollows.
					RequestUtils.followOperate(detailData.user.user_id, !detailData.user.isFollow(), followListener);
				}

			} else if (v == authorView.avatarView || v == authorView.infoLayout) {
				IPage page = PageLoader.loadPage(PageLoader.PAGE_USER_CENTER, getContext());
				if (page != null) {
					try {
						// The user center page is reached through a method called by name, and any
						// exception is printed and swallowed.
						page.callMethod("setUserInfo", detailData.user.user_id);
						Main.getInstance().popupPage(page, true);
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}

			} else if (v == homeButton) {
				Main.getInstance().openHomePage();
				menuLayout.setVisibility(View.GONE);

			} else if (v == reportButton) {
				if (detailData.share != null) {
					IPage page = PageLoader.loadPage(PageLoader.PAGE_REPORT, getContext());
					page.callMethod("setReportParams", "opus", detailData.resource_id);
					Main.getInstance().popupPage(page);
				}
				// The menu closes whether or not a report page was opened.
				menuLayout.setVisibility(View.GONE);
			} else if(v == buyButton) {
				// 已购买
				if (detailData.isBuy()) {
					//已购买，且没有评价
					if (!detailData.isAppraise()) {
						
						ThirdPartyStat.onEvent(getContext(), "1330010", "私货详情-立即评论");
						
						// Rating one's own resource is refused with a centred toast.
						if (detailData.user.user_id.equals(Configure.getLoginUid())) {
							Toast toast = Toast.makeText(getContext(), "不能评价自己", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						} else {
							// The rating page gets an order description assembled from the current
							// detail data.
							TradeData.TradeInfo tradeInfo = new TradeData.TradeInfo();
							tradeInfo.creation = new TradeData.Creation();
							
							tradeInfo.order_id = detailData.order_id;
							tradeInfo.nickname = detailData.user.nickname;
							tradeInfo.snapshot_id = detailData.snapshot_id;
							tradeInfo.resource_id = detailData.resource_id;
							tradeInfo.user_id = detailData.user.user_id;
							tradeInfo.creation.cover = detailData.image;
							tradeInfo.creation.resource_type = detailData.resource_type;
							tradeInfo.creation.price = detailData.price;
							tradeInfo.creation.price_str = detailData.price_str;
							tradeInfo.creation.title = detailData.title;
							tradeInfo.creation.file_size = detailData.file_size;
							tradeInfo.creation.resource_id = detailData.resource_id;
							tradeInfo.creation.resource_duration = detailData.resource_duration;
							
							CommentPage commentPage = new CommentPage(getContext());
							commentPage.setInfo(tradeInfo);
							
							Main.getInstance().popupPage(commentPage, true);
							
							commentPage.setOnCommentListener(new CommentPage.OnCommentListener() {
								
								@Override
								public void OnCommentListener() {
									// After a rating is posted, the page marks it locally, turns
									// the buy button into its disabled bought state, and reloads
									// the first comment page through the refresh listener, which
									// replaces the list.
									detailData.is_appraise = "1";
									
									updateBuyButton(true, false, detailData.getPrice() == 0);
									
									RequestUtils.getResourceCommentList(resourceId, 0, pageSize, commentRefreshListener);
								}
							});
						}
						
					}
				} else { // 未购买
					ThirdPartyStat.onEvent(getContext(), "1330009", "私货详情-购买按钮");
					// The player handles payment and reports back through the pay listener set in
					// setInfo.
					mediaPlayer.buy();
				}
			} else if (v == favorButton) {
				ThirdPartyStat.onEvent(getContext(), "1330008", "私货详情-收藏");
				if (!Configure.isLogin()) {
					Main.getInstance().openLoginPage();
				} else if (detailData.user.user_id.equals(Configure.getLoginUid())) {
					Toast toast = Toast.makeText(getContext(), "不能收藏自己的商品", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					showProgress("请稍后...");
					// Sends the opposite of the current favor state; favorListener flips the local
					// flag and icon on success.
					RequestUtils.favorResource(detailData.resource_id, !detailData.isFavor(), favorListener);
				}
				
			} else if(v == chatButton) {
				if (!Configure.isLogin()) {
					Main.getInstance().openLoginPage();
				} else if (detailData.user.isFollow()) {
					Main.getInstance().openChatPage(detailData.user.user_id, detailData.user.nickname);
				} else {
					final FollowPopupPage popup = new FollowPopupPage(getContext());
					popup.setTitle("要先关注才能和Ta私聊哦！");
					popup.setOnFollowBtnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Main.getInstance().closePopupPage(popup);
							
							showProgress("请稍后...");
							// Set just before the follow request so FollowResponseListener opens
							// the chat only after a successful follow.
							followListener.afterFollow = new Runnable() {
								
								@Override
								public void run() {
									Main.getInstance().openChatPage(
											detailData.user.user_id, 
											detailData.user.nickname);
								}
							};
							RequestUtils.followOperate(
									detailData.user.user_id, 
									!detailData.user.isFollow(), followListener);
						}
					});
					Main.getInstance().popupPage(popup);
				}
			}
		}
	};

	/**
	 * Handles the detail response. Cache callbacks go to the one-argument overload, which does
	 * nothing, so only network responses update the page.
	 */
	private OnResponseListener<ResourceDetailData> detailListener = new OnResponseListener<ResourceDetailData>() {

		@Override
		public void onResponse(ResourceDetailData data, String extra, int code) {
			onDetailResult(data, extra, code);
		}

		public void onDetailResult(ResourceDetailData detail) {
		}

		// A null response keeps the page if something was already shown and shows the
		// access-failure state only when nothing was ever loaded.
		public void onDetailResult(ResourceDetailData detail, String extra, int code) {
			if (detail != null) {
				detailData = detail;
				// The status tips are hidden before setInfo, which may show them again with a
				// no-content message.
				statusTips.hide();
				setInfo(detail);
				
			} else if(detailData == null) {
				statusTips.showAccessFail();
			} else {
				statusTips.hide();
			}
			
		}

		@Override
		public void onRequestStateChange(RequestState state) {
			// Any state other than FINISH shows the loading tips, including retries and
			// login-change reloads.
			if (state != RequestState.FINISH) {
				statusTips.showLoading();
			}
		}

		@Override
		public void onCacheCallback(ResourceDetailData data) {
			onDetailResult(data);
		}
	};
	
	/**
	 * Fills every view from one detail response and sets up the buy flow. A result that is present
	 * and not "1" shows the server's message (or a default) and stops; a missing result counts as
	 * success.
	 */
	private void setInfo(final ResourceDetailData detail) {
		if (detail.result != null && !"1".equals(detail.result)) {
			String tip = detail.message != null ? detail.message : "私货已删除";
			statusTips.showNoContent(tip);
			return;
		}

		// A detail without a snapshot id takes the one the page was opened with.
		if (TextUtils.isEmpty(detail.snapshot_id)) {
			detail.snapshot_id = snapshotId;
		}

		mediaPlayer.setPayUrl(detail.pay_url);
		mediaPlayer.setResource(detail);

		// Voice and file resources push the player below the 88-unit top bar, switch to the
		// alternate icons and drop the mask; other types get a fresh mask over the top bar, with
		// any previous one removed first so reloads do not stack masks.
		if (detail.resource_type != null && (detail.resource_type.equals("voice") || detail.resource_type.equals("file"))) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mediaPlayer.getLayoutParams();
			params.topMargin = Utils.getRealPixel2(88);
			mediaPlayer.setLayoutParams(params);
			
			shareNormalRes =  R.drawable.resourcedetail_share_normal1;
			sharePressRes = R.drawable.resourcedetail_share_press1;
			
			moreNormalRes =  R.drawable.resourcedetail_more_normal1;
			morePressRes = R.drawable.resourcedetail_more_press1;
			
			backNormalRes =  R.drawable.resourcedetail_back_normal1;
			backPressRes = R.drawable.resourcedetail_back_press1;
			
			moreButton.setButtonImage(moreNormalRes, morePressRes);
			shareButton.setButtonImage(shareNormalRes, sharePressRes);
			backButton.setButtonImage(backNormalRes, backPressRes);
			
			if (topMaskView != null) {
				topBar.removeView(topMaskView);
				topMaskView = null;
			}
			
		} else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			if (topMaskView != null) {
				topBar.removeView(topMaskView);
			}
			topMaskView = new View(getContext());
			topMaskView.setBackgroundResource(R.drawable.resourcedetail_topmask);
			topBar.addView(topMaskView, params);
		}

		updateFavorIcon(detail.isFavor());

		authorView.bindAuthor(detail);
		
		titleInfoView.bindTitle(detail);

		// An empty description shows a no-content tip in its own container and hides the rich text
		// view.
		if (!TextUtils.isEmpty(detail.description)) {
			descriptionView.setUBBString(detail.description);
		} else {
			descriptionStatusTips.showNoContent("暂无内容");
			descriptionView.setVisibility(View.GONE);
		}
		
		// A price that fails to parse is treated as 0, so "0.00" and unparsable text both count as
		// free, while "9.9" counts as paid.
		if (detail != null && !TextUtils.isEmpty(detail.price)) {
			float price = 0;
			try {
				price = Float.parseFloat(detail.price);
			} catch (Exception e) {
			}
			
			if (price == 0) {
				// The second argument passes !isAppraise, so true there means the user has not
				// rated yet.
				updateBuyButton(detail.isBuy(), !detail.isAppraise(), true);
			} else {
				updateBuyButton(detail.isBuy(), !detail.isAppraise(), false);
			}
			
			// Only an unbought resource gets a pay listener; a completed payment records the order
			// id and marks the resource bought and unrated, which enables the rating button.
			if (!detail.isBuy()) {
				mediaPlayer.setPayListener(new MediaPlayerView.OnPayListener() {

					@Override
					public void onPaid(String order_id) {
						detailData.order_id = order_id;
						detailData.is_appraise = "0";
						detailData.is_buy = "1";
						
						updateBuyButton(true, true, false);
					}
				});
			}

		} else {
			// A missing or empty price falls to the paid label rather than the free one.
			updateBuyButton(detail.isBuy(), !detail.isAppraise(), false);
		}
	}
	
	/**
	 * Four states: bought and isAppraise true gives an enabled rating button, bought and
	 * isAppraise false a grey disabled one, unbought and canReceive a free-claim label, and
	 * otherwise a buy label with the raw price string. Labels for unbought states are set only
	 * once detailData exists.
	 */
	private void updateBuyButton(boolean isBuy, boolean isAppraise, boolean canReceive) {
		if (isBuy) {
			if (isAppraise) {
				buyButton.setInsideColor(0xfffebf27, 0xfffed268);
				buyButton.setEnabled(true);
				buyButton.setText("评价");
			} else {
				buyButton.setInsideColor(0xffcccccc);
				buyButton.setEnabled(false);
				buyButton.setText("已购买");
			}
		} else {
			
			if (canReceive) {
				buyButton.setInsideColor(0xfffebf27, 0xfffed268);
				if (detailData != null) {
					buyButton.setText("免费领取");
				}
			} else {
				buyButton.setInsideColor(0xfffebf27, 0xfffed268);
				if (detailData != null) {
					// Shows the price string exactly as received, without the parsing used in
					// setInfo.
					buyButton.setText("购买￥" + detailData.price);
				}
			}
			
			buyButton.setEnabled(true);
		}
	}
	
	/**
	 * Both states use one image for normal and pressed, so the icon does not change while pressed.
	 */
	private void updateFavorIcon(boolean isFavor) {
		if (isFavor) {
			favorButton.setButtonImage(R.drawable.home_page_like_check, R.drawable.home_page_like_check);
		} else {
			favorButton.setButtonImage(R.drawable.home_page_like_uncheck, R.drawable.home_page_like_uncheck);
		}
	}
	
	private View createBottomBar() {
		// Sets the whole page's background, replacing the colour set at the start of initViews.
		setBackgroundColor(0xfffafafa);
		RelativeLayout bottomBar = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(98));
		params.topMargin = Utils.getRealPixel2(12);
		LinearLayout buttonLayout = new LinearLayout(getContext());
		bottomBar.addView(buttonLayout, params);
		buttonLayout.setBackgroundColor(0xffffffff);
		
		// A 12-unit gradient strip at the top of the bar, inside the 12-unit gap left above the
		// button row, draws a faint shadow over the list.
		RelativeLayout.LayoutParams tmpParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(12));
		View shadow = new View(getContext());
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColors(new int[] { 0x05000000, 0x00000000 });
		drawable.setOrientation(GradientDrawable.Orientation.BOTTOM_TOP);
		drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		shadow.setBackground(drawable);
		bottomBar.addView(shadow, tmpParams);

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(Utils.getRealPixel2(160), LayoutParams.MATCH_PARENT);
		
		chatButton = new IconButton(getContext());
		chatButton.setOrientation(LinearLayout.VERTICAL);
		chatButton.setText("私聊");
		chatButton.setTextColor(Utils.createColorStateList(0xff666666, 0xffb3b3b3));
		chatButton.setTextSize(11);
		chatButton.setButtonImage(R.drawable.framework_chat_normal, R.drawable.framework_chat_press);
		buttonLayout.addView(chatButton, params2);
		chatButton.setOnClickListener(clickListener);
		
		LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(Utils.getRealPixel2(160), LayoutParams.MATCH_PARENT);
		favorButton = new AnimateButton(getContext());
		favorButton.setOrientation(LinearLayout.VERTICAL);
		favorButton.setText("收藏");
		favorButton.setTextColor(Utils.createColorStateList(0xff666666, 0xffb3b3b3));
		favorButton.setTextSize(11);
		favorButton.setButtonImage(R.drawable.home_page_like_uncheck, R.drawable.home_page_like_uncheck);
		buttonLayout.addView(favorButton, params4);
		favorButton.setOnClickListener(clickListener);

		// Weight 1 lets the buy button fill the width left after the two fixed 160-unit buttons.
		LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
		buyButton = new LineEdgingButton(getContext());
		buyButton.setText("购买");
		buyButton.setTextColor(0xffffffff, 0xffffffff);
		buyButton.setTextSize(18);
		buyButton.setInsideColor(0xfffebf27, 0xfffed268);
		buttonLayout.addView(buyButton, params5);
		
		buyButton.setOnClickListener(clickListener);
		
		return bottomBar;
	}

	/**
	 * Handles follow and unfollow replies; afterFollow, when set, runs only after a successful
	 * reply.
	 */
	private class FollowResponseListener extends OnResponseListener<Common> {

		public Runnable afterFollow;
		
		@Override
		public void onResponse(Common data, String extra, int code) {
			onFollowResult(data, extra, code);
		}

		public void onFollowResult(Common common) {
		}

		public void onFollowResult(Common common, String extra, int code) {
			// The progress dialog is dismissed before any toast, on success and failure alike.
			dismissProgress();
			if (common != null) {
				Toast toast = Toast.makeText(getContext(), common.message, Toast.LENGTH_SHORT);
				toast.show();
				if (DataResult.isSuccess(common.result)) {
					// Flips the local follow flag instead of refetching, so the button and later
					// chat checks see the new state.
					detailData.user.is_follow = detailData.user.isFollow() ? "0" : "1";
					updateFollowButton(detailData.user.isFollow());
					if (afterFollow != null) {
						afterFollow.run();
					}
				}
				
			} else {
				Toast toast = Toast.makeText(getContext(), "关注失败，请检查网络设置", Toast.LENGTH_SHORT);
				toast.show();
			}
		}

		@Override
		public void onRequestStateChange(RequestState state) {

		}

		@Override
		public void onCacheCallback(Common data) {
			onFollowResult(data);
		}
	}
	
	/**
	 * Appends one page of comments for load-more. A null list or one shorter than pageSize ends
	 * paging with a toast, e.g. a reply of 7 rows when 20 were asked for.
	 */
	private OnResponseListener<CommentListData> commentListListener = new OnResponseListener<CommentListData>() {

		@Override
		public void onResponse(CommentListData data, String extra, int code) {
			onCommentListResult(data, extra, code);
		}

		public void onCommentListResult(CommentListData data) {
		}

		public void onCommentListResult(CommentListData data, String extra, int code) {
			// Called first so the pull state resets even when the reply is null.
			refreshLayout.onRefreshFinish();
			if (data != null) {
				
				if (data.list != null) {
					// The adapter is not notified here; refreshListener.onSlidingFinish is where
					// notifyDataSetChanged runs.
					commentList.addAll(data.list);
				}

				if (data.list == null || data.list.size() < pageSize) {
					Toast toast = Toast.makeText(getContext(), "已全部加载", Toast.LENGTH_SHORT);
					toast.show();
					refreshLayout.setBottomEnable(false);
				}
			}
 		}

		@Override
		public void onRequestStateChange(RequestState state) {
			if (state != RequestState.FINISH) {

			}
		}

		@Override
		public void onCacheCallback(CommentListData data) {
			onCommentListResult(data);
		}
	};
	
	/**
	 * Toggles the local favor flag and icon only when the server reports success; a null reply
	 * shows a network-failure toast.
	 */
	private OnResponseListener<Common> favorListener = new OnResponseListener<Common>() {

		@Override
		public void onResponse(Common data, String extra, int code) {
			onFavorResult(data, extra, code);
		}

		public void onFavorResult(Common common) {
		}

		public void onFavorResult(Common common, String extra, int code) {
			dismissProgress();
			if (common != null) {
				Toast toast = Toast.makeText(getContext(), common.message, Toast.LENGTH_SHORT);
				toast.show();
				if (DataResult.isSuccess(common.result)) {
					if (!detailData.isFavor()) {
						detailData.is_favor = "1";
						updateFavorIcon(true);
						
					} else {
						detailData.is_favor = "0";
						updateFavorIcon(false);
					}
				}
				
			} else {
				Toast toast = Toast.makeText(getContext(), "收藏失败，请检查网络设置", Toast.LENGTH_SHORT);
				toast.show();
			}
		}

		@Override
		public void onRequestStateChange(RequestState state) {

		}

		@Override
		public void onCacheCallback(Common data) {
			onFavorResult(data);
		}
		
	};
	
	/**
	 * One shared instance; its afterFollow field is reset or set before each follow request.
	 */
	private FollowResponseListener followListener = new FollowResponseListener();

	/**
	 * Nulls the field after dismissing, so showProgress builds a new dialog next time.
	 */
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	
	/**
	 * Replaces the comment list with the first page. A non-empty page hides the empty tip and
	 * enables load-more only when it is full, e.g. 20 rows keep it on and 5 turn it off; a null or
	 * empty page shows the no-comment tip and turns load-more off.
	 */
	private OnResponseListener<CommentListData> commentRefreshListener = new OnResponseListener<CommentListData>() {

		@Override
		public void onResponse(CommentListData data, String extra, int code) {
			onCommentRefreshResult(data, extra, code);
		}

		public void onCommentRefreshResult(CommentListData data) {
		}

		public void onCommentRefreshResult(CommentListData data, String extra,
				int code) {
			if (data != null && data.list != null && data.list.size() > 0) {
				commentStatusTips.hide();
				commentList.clear();
				commentList.addAll(data.list);
				commentAdapter.notifyDataSetChanged();
				refreshLayout.setBottomEnable(true);
				if (data.list.size() < pageSize) {
					refreshLayout.setBottomEnable(false);
				}
			} else {
				commentStatusTips.showNoContent("暂无评论", R.drawable.usercenter_appraise_nocontent);
				refreshLayout.setBottomEnable(false);
			}
			
			dismissProgress();
		}

		@Override
		public void onRequestStateChange(RequestState state) {
			if (state != RequestState.FINISH) {

			}
		}

		@Override
		public void onCacheCallback(CommentListData data) {
			onCommentRefreshResult(data);
		}
	};
	/**
	 * Records whether the current full-screen session rotated the screen, so leaving it undoes the
	 * same path.
	 */
	private boolean landscape = false;
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// In full screen every event goes to the player and the page reports it handled, so no
		// other child sees it. Otherwise the parent is asked not to intercept, keeping gestures
		// inside this page.
		if (fullScreen) {
			mediaPlayer.dispatchTouchEvent(ev);
		} else {
			getParent().requestDisallowInterceptTouchEvent(true);
			return super.dispatchTouchEvent(ev);
		}
		return true;
	}
	
	/**
	 * Entering uses the landscape argument and stores it; leaving ignores the argument and
	 * reverses whichever path was stored. Landscape sets window flags and rotates, and
	 * onConfigurationChanged then hides the rest; portrait grows the player to the page height,
	 * scrolls the list to the top and hides both bars.
	 */
	private void toggleFullScreen(boolean landscape) {
		if (!fullScreen) {
			this.landscape = landscape;
			
			if (landscape) {
				WindowManager.LayoutParams attrs = ((Activity) getContext()).getWindow().getAttributes();
				attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN; 
				
				((Activity) getContext()).getWindow().setAttributes(attrs);    
				((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				
			} else {
				mediaPlayer.setVideoHeight(getHeight());
				listView.setSelection(0);
				// Scrolls 1000 pixels upward so the header sits at the top.
				listView.smoothScrollBy(-1000, 0);
				topBar.setVisibility(View.GONE);
				bottomBar.setVisibility(View.GONE);
				
			}
			
			fullScreen = true;
		} else {
			
			if (this.landscape) {
				WindowManager.LayoutParams attrs = ((Activity) getContext()).getWindow().getAttributes();
				attrs.flags &=(~WindowManager.LayoutParams.FLAG_FULLSCREEN);
				((Activity) getContext()).getWindow().setAttributes(attrs);
				((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
			} else {
				topBar.setVisibility(View.VISIBLE);
				bottomBar.setVisibility(View.VISIBLE);
				// Restores the player to a scaled 720-unit height when leaving portrait full
				// screen.
				mediaPlayer.setVideoHeight(Utils.getRealPixel2(720));
				
			}
			
			fullScreen = false;
		}
		
		// The player is told the new state after either branch.
		mediaPlayer.setFullScreen(fullScreen);
	}

	/**
	 * Back first leaves full screen, using the stored landscape flag, and only then lets the
	 * framework close the page.
	 */
	@Override
	public boolean onBack() {
		if (fullScreen) {
			toggleFullScreen(landscape);
			return true;
		} 
		
		return super.onBack();
	}

	/**
	 * Releases loaders and the player, then unregisters every response listener so late replies do
	 * not reach a closed page.
	 */
	@Override
	public void onClose() {
		listImageLoader.close();
		imageLoader.stopAll();
		mediaPlayer.stop();
		mediaPlayer.release();
		
		RequestUtils.removeOnResponseListener(detailListener);
		RequestUtils.removeOnResponseListener(commentListListener);
		RequestUtils.removeOnResponseListener(commentRefreshListener);
		RequestUtils.removeOnResponseListener(followListener);
		RequestUtils.removeOnResponseListener(favorListener);
		super.onClose();
	}
	
	/**
	 * The menu sits below the top bar at the right. Its background view is inserted at index 0
	 * behind the buttons and aligned to the bottom of their column so it grows with them.
	 */
	private void createMenu() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(220), LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.BELOW, topBar.getId());
		params.rightMargin = Utils.getRealPixel2(20);
		
		menuLayout = new RelativeLayout(getContext());
		addView(menuLayout, params);
		menuLayout.setVisibility(View.GONE);
		
		
		RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(Utils.getRealPixel2(220), LayoutParams.WRAP_CONTENT);
		params5.topMargin = Utils.getRealPixel2(15);
		LinearLayout buttonLayout = new LinearLayout(getContext());
		menuLayout.addView(buttonLayout, params5);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
		buttonLayout.setId(Utils.generateViewId());
		
		RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(Utils.getRealPixel2(220), LayoutParams.WRAP_CONTENT);
		params0.addRule(RelativeLayout.ALIGN_BOTTOM, buttonLayout.getId());
		
		View bgView = new View(getContext());
		menuLayout.addView(bgView, 0, params0);
		bgView.setBackgroundResource(R.drawable.resourcedetail_menubg);
		
		
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(90));
		params1.gravity = Gravity.CENTER_HORIZONTAL;
		homeButton = new IconButton(getContext());
		homeButton.setTextColor(0xffffffff);
		homeButton.setText("首页");
		
		homeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		homeButton.setButtonImage(R.drawable.framework_home, R.drawable.framework_home);
		
		homeButton.setSpace(Utils.getRealPixel2(15));
		homeButton.setIconSize(Utils.getRealPixel2(40), Utils.getRealPixel2(40));
		buttonLayout.addView(homeButton, params1);
		
		homeButton.setOnClickListener(clickListener);
		
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		View divider = new View(getContext());
		divider.setBackgroundColor(0x26ffffff);
		buttonLayout.addView(divider, params2);
		
		LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(90));
		params4.gravity = Gravity.CENTER_HORIZONTAL;
		reportButton = new IconButton(getContext());
		reportButton.setTextColor(0xffffffff);
		reportButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		reportButton.setText("举报");
		reportButton.setButtonImage(R.drawable.framework_report, R.drawable.framework_report);
		reportButton.setSpace(Utils.getRealPixel2(15));
		reportButton.setIconSize(Utils.getRealPixel2(40), Utils.getRealPixel2(40));
		buttonLayout.addView(reportButton, params4);
		
		reportButton.setOnClickListener(clickListener);
		
	}

	/**
	 * Reads snapshot_id, resource_id and show_comment; show_comment "1" opens on the comment tab.
	 * Once set, showCommentTab stays true for later calls, and the tab switch happens after the
	 * requests are fired.
	 */
	@Override
	public void setParams(HashMap<String, String> params) {
		if (params != null) {
			String snapshotId = params.get("snapshot_id");
			String resourceId = params.get("resource_id");
			
			String show_comment = params.get("show_comment");
			if (show_comment != null && show_comment.equals("1")) {
				showCommentTab = true;
			}
			
			setResourceId(resourceId, snapshotId);
			
			if (showCommentTab) {
				switchTab(2);
			}
		}
	}
	
	private boolean showCommentTab = false;

	/**
	 * Starts both loads: detail through detailListener and the first comment page through
	 * commentRefreshListener, which replaces any comments already shown.
	 */
	public void setResourceId(String resourceId, String snapshotId) {
		this.resourceId = resourceId;
		this.snapshotId = snapshotId;
		
		RequestUtils.getResourceDetail(resourceId, snapshotId, detailListener);
		RequestUtils.getResourceCommentList(resourceId, 0, pageSize, commentRefreshListener);
	}
	
	/**
	 * Opened on one item of a list (my downloads, the audio bar's play list): the page shows the
	 * item at index, loaded as setResourceId loads one resource.
	 */
	public void setResourceInfos(List<ResourceInfo> resourceInfos, int index) {
		// The index must be inside the list, as List.get throws otherwise.
		ResourceInfo info = resourceInfos.get(index);
		setResourceId(info.resourceId, info.snapshotId);
	}

	/**
	 * The audio bar's form; playing tells whether the bar is playing the item, which it goes on
	 * doing: the page's own player is not started over it.
	 */
	public void setResourceInfos(List<ResourceInfo> resourceInfos, int index, boolean playing) {
		setResourceInfos(resourceInfos, index);
	}

	/**
	 * The same for lists of resource ids, works (ResourceData.Resource) or stories.
	 */
	public void setResources(List<?> resources, int index) {
		// Work items pass both ids, story items only a resource id; anything else is cast to
		// String and used as the resource id, and for both of those the snapshot id is null.
		Object item = resources.get(index);
		if (item instanceof ResourceData.Resource) {
			setResourceId(((ResourceData.Resource) item).resource_id, ((ResourceData.Resource) item).snapshot_id);
		} else if (item instanceof ShowCaseHomeData.StoryListItem) {
			setResourceId(((ShowCaseHomeData.StoryListItem) item).resource_id, null);
		} else {
			setResourceId((String) item, null);
		}
	}

	public void setResources(List<?> resources, int index, boolean playing) {
		setResources(resources, index);
	}

	/**
	 * Header children hidden for landscape, so portrait can show exactly those again.
	 */
	private ArrayList<View> hiddenViews = new ArrayList<View>();
	
	/**
	 * Landscape hides the bars, the footer and every visible header child except the player,
	 * recording them; views that were already gone, such as the inactive tab's container, stay
	 * hidden on return. One second later the list scrolls up so the player is at the top. Portrait
	 * shows the bars and footer and restores the recorded views.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			topBar.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			footerView.setVisibility(View.VISIBLE);
			
			int size = hiddenViews.size();
			for (int i = 0; i < size; i++) {
				hiddenViews.get(i).setVisibility(View.VISIBLE);
			}
		} else {
			topBar.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			footerView.setVisibility(View.GONE);
			
			hiddenViews.clear();
			
			int count = headerContent.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = headerContent.getChildAt(i);
				if (v != mediaPlayer && v.getVisibility() == View.VISIBLE) {
					v.setVisibility(View.GONE);
					hiddenViews.add(v);
				}
			}
			
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					listView.smoothScrollBy(-1000, 0);
				}
			}, 1000);
			
		}
		// The base class is called after the layout has been adjusted.
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause() {
		super.onPause();
		listImageLoader.pause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		listImageLoader.resume();
	}
	
	/**
	 * Resumes the player, then reloads the detail only if the login state changed since last
	 * checked, e.g. after logging in from the follow or favor buttons.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		mediaPlayer.onStart();
		if (Configure.isLogin() != loggedIn) {
			loggedIn = Configure.isLogin();
			RequestUtils.getResourceDetail(resourceId, snapshotId, detailListener);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		mediaPlayer.onStop();
	}
	
	/**
	 * light is true while the bar is mostly transparent: the title is hidden and the stored
	 * per-type icons are used. Otherwise the title and divider show and the alternate icon set is
	 * used.
	 */
	private void updateTopBarStyle(boolean light) {
		if (light) {
			titleText.setVisibility(View.GONE);
			titleDivider.setVisibility(View.GONE);
			
			moreButton.setButtonImage(moreNormalRes, morePressRes);
			shareButton.setButtonImage(shareNormalRes, sharePressRes);
			backButton.setButtonImage(backNormalRes, backPressRes);
		} else {
			titleText.setVisibility(View.VISIBLE);
			titleDivider.setVisibility(View.VISIBLE);
			
			backButton.setButtonImage(R.drawable.resourcedetail_back_normal1, R.drawable.resourcedetail_back_press1);
			moreButton.setButtonImage(R.drawable.resourcedetail_more_normal1, R.drawable.resourcedetail_more_press1);
			shareButton.setButtonImage(R.drawable.resourcedetail_share_normal1, R.drawable.resourcedetail_share_press1);
			
		}
		
	}
	
	/**
	 * Followed shows a grey pill with text and no icon; not followed restores the yellow
	 * pressed/normal selector and the icon, using a wider text margin than the one set at build
	 * time.
	 */
	private void updateFollowButton(boolean isFollow) {
		if (isFollow) {
			GradientDrawable normalDrawable = new GradientDrawable();
			normalDrawable.setColor(0xfff2f2f2);
			normalDrawable.setCornerRadius(Utils.getRealPixel2(50));
			
			authorView.followButton.setText("已关注");
			authorView.followButton.setTextColor(0xff888888);
			authorView.followButton.setTextMarginLeft(0);
			authorView.followButton.setButtonDrawable(null, null);
			authorView.followButton.isShowIcon(false);
			authorView.followButton.setBackgroundDrawable(normalDrawable);
			
		} else {
			GradientDrawable normalDrawable = new GradientDrawable();
			normalDrawable.setColor(0xfffebf27);
			normalDrawable.setCornerRadius(Utils.getRealPixel2(50));
			
			GradientDrawable pressDrawable = new GradientDrawable();
			pressDrawable.setColor(0xfffed268);
			pressDrawable.setCornerRadius(Utils.getRealPixel2(50));
			
			authorView.followButton.setText("关注");
			authorView.followButton.setTextColor(0xffffffff);
			authorView.followButton.setTextMarginLeft(Utils.getRealPixel2(8));
			authorView.followButton.setBackgroundDrawable(Utils.newSelector(normalDrawable, pressDrawable));
			authorView.followButton.isShowIcon(true);
			authorView.followButton.setButtonImage(R.drawable.home_page_fans_icon, R.drawable.home_page_fans_icon);
		}
		
	}
	
}
