/*
 * Shows the detail page for one sharing meeting or for a series of them, identified by a share id
 * and/or combo id. setParams or setShareId stores the ids and calls RequestUtils.getMettingInfo;
 * detailListener passes the reply to setInfo, which keeps it in meetingInfo and fills the cover,
 * author, time, address, price and sign-up views. For a series, setInfo also builds the course
 * list and fills two bottom-sheet panels: one for choosing unjoined sessions to buy and one
 * listing joined sessions. Click handlers read meetingInfo to decide what to do. Login and payment
 * events re-request the data, and onClose removes every listener registered here.
 */
package com.gardenix.metting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.common.mqttchat.GroupManager;
import com.gardenix.common.richtextview.RichTextView;
import com.gardenix.common.statistics.ThirdPartyStat;
import com.gardenix.ctrls.IconButton;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.LineEdgingButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.ctrls.ViewPagerIndicator;
import com.gardenix.framework.BasePage;
import com.gardenix.framework.Event;
import com.gardenix.framework.EventId;
import com.gardenix.framework.IPage;
import com.gardenix.framework.module.PageLoader;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.Common;
import com.gardenix.request.bean.MeetingOpData;
import com.gardenix.request.bean.MettingInfoData;
import com.gardenix.request.bean.User;
import com.gardenix.utils.AnimationHelper;
import com.gardenix.utils.JSONQuery;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MeettingDetailPage extends BasePage {
	/**
	 * Page-level status overlay for the initial load. Its visibility listener in initViews hides
	 * the scroll content, title bar and bottom bar while it shows, and brings up the plain topBar
	 * so the user can still go back.
	 */
	private StatusTips statusTips = null;
	/**
	 * Separate overlay used only while a join request from joinMeeting is pending; opListener
	 * hides it when the reply arrives.
	 */
	private StatusTips opStatusTips = null;
	/**
	 * The two ids are stored together by setShareId and sent with every detail request, retry and
	 * refresh. Either may be null: setParams accepts a call when at least one of them is present.
	 */
	private String shareId = null;
	private String comboId = null;
	/**
	 * Holds the last successfully bound reply and stays null until one arrives. setInfo leaves it
	 * unchanged when a request returns null, so the page keeps showing older content instead of an
	 * error.
	 */
	private MettingInfoData meetingInfo = null;
	private ViewPagerIndicator tabIndicator = null;
	private ScrollView scrollView = null;
	private RelativeLayout topBar = null;
	private View bottomBar = null;
	private LinearLayout contentLayout = null;
	private RelativeLayout coverLayout = null;
	private ImageView coverImage = null;
	private TextView priceText = null;
	private TextView priceSymbolText = null;
	private TextView cheapText = null;
	private LineEdgingButton signUpButton = null;
	private RoundedImageView avatarImage = null;
	private TextView nicknameText = null;
	private TextView meetingTitleText = null;
	private LinearLayout timeRow = null;
	private TextView timeText = null;
	private LinearLayout addressRow = null;
	private TextView addressText = null;
	private View titleDivider = null;
	private ImageButton topShareButton = null;
	private ImageButton topBackButton = null;
	private ImageButton backButton = null;
	private TextView titleText = null;
	private View divider = null;
	private RelativeLayout titleBar = null;
	private View titleShadow = null;
	private RichTextView contentText = null;
	private TextView joinNumText = null;
	private IconButton followButton = null;
	private LinearLayout seriesListLayout = null;
	private LinearLayout correlationLayout = null;
	private JoinAvatarsView joinAvatarsView = null;
	private LinearLayout introLayout = null;
	private SelectableSeriesPanel selectableSeriesPanel = null;
	private JoinedSeriesPanel joinedSeriesPanel = null;
	/**
	 * A single downloader serves the page and all inner item classes (correlation cards, series
	 * rows, join avatars, cover and author avatar).
	 */
	private DnImg imageLoader = new DnImg();
	private LinearLayout correlationList = null;
	private ProgressDialog progressDialog = null;
	
	/**
	 * Builds the 110-high bottom bar that initViews pins to the bottom. Inside it, a 12-high
	 * gradient strip sits above a 98-high white row. The row holds a 320-wide price column and the
	 * sign-up button, which fills the remaining width. It assigns priceSymbolText, priceText,
	 * cheapText and signUpButton, which setInfo and refreshPrice later rewrite, so it must run
	 * inside initViews before any data arrives.
	 */
	private View createBottomBar() {

		RelativeLayout bottomView = new RelativeLayout(getContext());
		// The row's 12 top margin plus its 98 height exactly fill the 110 height the outer view
		// gets in initViews (12 + 98 = 110), leaving the top 12 for the shadow strip.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(98));
		params.topMargin = Utils.getRealPixel2(12);
		LinearLayout bottomRow = new LinearLayout(getContext());
		bottomView.addView(bottomRow, params);
		bottomRow.setBackgroundColor(Color.WHITE);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(12));
		View shadowView = new LinearLayout(getContext());
		GradientDrawable gradientDrawable = new GradientDrawable();
		// A very faint black at the bottom fading to transparent at the top gives a soft shadow
		// above the white row, drawn in the 12-high gap the row leaves free.
		gradientDrawable.setColors(new int[]{0x05000000, Color.TRANSPARENT});
		gradientDrawable.setOrientation(GradientDrawable.Orientation.BOTTOM_TOP);
		gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		shadowView.setBackground(gradientDrawable);
		bottomView.addView(shadowView, params);
		
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(Utils.getRealPixel2(320), LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER_VERTICAL;
		params2.leftMargin = Utils.getRealPixel2(30);
		LinearLayout priceLayout = new LinearLayout(getContext());
		priceLayout.setOrientation(LinearLayout.VERTICAL);
		bottomRow.addView(priceLayout, params2);
		
		params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout priceRow = new LinearLayout(getContext());
		priceLayout.addView(priceRow, params2);
		params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.BOTTOM;
		params2.bottomMargin = Utils.getRealPixel2(1);
		priceSymbolText = new TextView(getContext());
		priceSymbolText.setText("￥");
		priceSymbolText.setTextColor(0xffff9920);
		priceSymbolText.getPaint().setFakeBoldText(true);
		priceSymbolText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		priceRow.addView(priceSymbolText, params2);
		
		params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.BOTTOM;
		priceText = new TextView(getContext());
		priceText.setTextColor(0xffff9920);
		priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		priceRow.addView(priceText, params2);
		
		params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cheapText = new TextView(getContext());
		cheapText.setTextColor(0xff999999);
		cheapText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		priceLayout.addView(cheapText, params2);
		// Hidden until setInfo finds a non-empty cheap_str; refreshPrice also hides it while only
		// part of a series is selected.
		cheapText.setVisibility(View.GONE);
		
		// MATCH_PARENT width in a horizontal LinearLayout lets the button take all the width left
		// after the 30 margin and the 320-wide price column.
		params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params2.gravity = Gravity.BOTTOM;
		signUpButton = new LineEdgingButton(getContext());
		signUpButton.setText("报名");
		signUpButton.setTextColor(Color.WHITE, Color.WHITE);
		signUpButton.setTextSize(16);
		// Starts grey; setInfo replaces the text and colours with the server's button settings
		// once data is loaded.
		signUpButton.setInsideColor(0xffcccccc, 0xffcccccc);
		bottomRow.addView(signUpButton, params2);
		// Shares the page-wide clickListener, which tells its sources apart by comparing the
		// clicked view against these fields.
		signUpButton.setOnClickListener(clickListener);
		
		return bottomView;
	}
	
	/**
	 * Every constructor builds the whole view tree but loads nothing; data appears only after
	 * setParams or setShareId.
	 */
	public MeettingDetailPage(Context context) {
		super(context);
		initViews(context);
	}
	
	public MeettingDetailPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	public MeettingDetailPage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}
	
	/**
	 * Switches the overlay title bar between its two looks. With transparent true (over the cover)
	 * it hides the title and divider and uses the plain back and share images. With false it shows
	 * them and uses the "1" image variants for the light bar. The scroll callback calls it on
	 * every scroll change with alpha < 128.
	 */
	private void updateTopBarStyle(boolean transparent) {
		if (transparent) {
			titleText.setVisibility(View.GONE);
			titleDivider.setVisibility(View.GONE);
			topBackButton.setButtonImage(R.drawable.resourcedetail_back_normal, R.drawable.resourcedetail_back_press);
			topShareButton.setButtonImage(R.drawable.resourcedetail_share_normal, R.drawable.resourcedetail_share_press);
		} else {
			titleText.setVisibility(View.VISIBLE);
			titleDivider.setVisibility(View.VISIBLE);
			topBackButton.setButtonImage(R.drawable.resourcedetail_back_normal1, R.drawable.resourcedetail_back_press1);
			topShareButton.setButtonImage(R.drawable.resourcedetail_share_normal1, R.drawable.resourcedetail_share_press1);
		}
	}
	
	/**
	 * One listener for the follow, back, share, sign-up and avatar views, chosen by reference
	 * equality with the stored fields.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == followButton) {
				ThirdPartyStat.onEvent(getContext(), "1330004", "分享会详情-关注");
				// Following needs a login. Otherwise a progress dialog is shown and the inverse of
				// the author's current follow state is requested; FollowCallback dismisses the
				// dialog and flips the local flag only on success.
				if (!Configure.isLogin()) {
					Main.getInstance().openLoginPage();
				} else {
					showProgress("请稍后...");
					RequestUtils.followOperate(meetingInfo.user.user_id, !meetingInfo.user.isFollow(), followListener);
				}
			} else if (v == topBackButton || v == backButton) {
				((Activity)getContext()).onBackPressed();
			} else if (v == topShareButton) {
				// Sharing does nothing until a loaded reply has share info. The card is told
				// whether this is a series, so it can word the share accordingly.
				if (meetingInfo != null && meetingInfo.share != null) {
					ShareInviteCard card = new ShareInviteCard(getContext());
					card.setShareInfo(meetingInfo.isSeries(), meetingInfo.share);
					Main.getInstance().popupPage(card, false);
				}
			} else if (v == signUpButton) {
				// Sign-up checks login before anything else. After that, the server's button
				// redirect chooses between the purchase flow and the offline-status messages
				// below.
				if (!Configure.isLogin()) {
					Main.getInstance().openLoginPage();
				} else {
					if (meetingInfo.button != null && !TextUtils.isEmpty(meetingInfo.button.redirect)) {
						// For a series the same button walks through states. If the selection
						// panel is open, this click submits the chosen sessions. If the joined
						// panel is open, nothing happens. If neither is open, the panel that
						// matches the series' join state is opened.
						if (meetingInfo.isSeries()) {
							if (selectableSeriesPanel.getVisibility() == View.VISIBLE) {
								List<MettingInfoData> selectedMeetings = selectableSeriesPanel.getSelectedMeetings();
								if (selectedMeetings.size() == 0) {
									Toast.makeText(getContext(), "请选择报名课程", Toast.LENGTH_SHORT).show();
								} else {
									// Joins the selected share ids in panel order with commas,
									// e.g. selected sessions with share_id "11" and "12" give
									// "11,12"; joinMeeting sends that string along with the page's
									// comboId.
									String shareIds = "";
									for (int index = 0; index < selectedMeetings.size(); index++) {
										if (index > 0) {
											shareIds += ",";
										}
										MettingInfoData meetingInfoData = selectedMeetings.get(index);
										shareIds += meetingInfoData.share_id;
									}
									joinMeeting(shareIds);
								}
							} else if (joinedSeriesPanel.getVisibility() == View.VISIBLE) {
								
							} else {
								// An unjoined series opens the selection panel and refreshes the
								// bottom price so it matches the current selection; a joined
								// series opens the list of joined sessions instead.
								if (!meetingInfo.isJoin()) {
									selectableSeriesPanel.showPanel();
									selectableSeriesPanel.refreshPrice();
								} else {
									joinedSeriesPanel.showPanel();
								}
							}
						} else if (!meetingInfo.isJoin()) {
							ThirdPartyStat.onEvent(getContext(), "1330005", "分享会详情-报名");
							if (meetingInfo.isSeparableBuy()) {
								joinMeeting(meetingInfo.share_id);
							} else {
								Toast.makeText(getContext(), "该分享会不可单独购买，请购买相关系列课", Toast.LENGTH_SHORT).show();
							}
						} else {
							// A single meeting already joined just opens the button's redirect
							// link.
							Main.getInstance().openLink(meetingInfo.button.redirect);
						}
					} else {
						// Without a button redirect, only offline meetings get feedback:
						// live_status "2" and "1" each show their own toast, and any other status
						// makes the tap do nothing.
						if (meetingInfo.isOffline()) {
							if ("2".equals(meetingInfo.live_status)) {
								Toast.makeText(getContext(), "线下分享会已结束，已停止报名", Toast.LENGTH_SHORT).show();
							} else if ("1".equals(meetingInfo.live_status)) {
								Toast.makeText(getContext(), "线下分享会进行中，已停止报名", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			} else if (v == avatarImage) {
				// Opens the author's user center through PageLoader and passes the user id by
				// reflective method name. If callMethod throws, the exception is printed and the
				// page is not popped up.
				IPage page = PageLoader.loadPage(PageLoader.PAGE_USER_CENTER, getContext());
				if (page != null) {
					try {
						page.callMethod("setUserInfo", meetingInfo.user.user_id);
						Main.getInstance().popupPage(page, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	/**
	 * Sends the "join" operation for one id or a comma-joined list, together with the page's
	 * comboId, and shows the operation overlay until opListener hides it. It does nothing before
	 * any data has been loaded.
	 */
	private void joinMeeting(String shareIds) {
		if (meetingInfo != null) {
			opStatusTips.setVisibility(View.VISIBLE);
			opStatusTips.showLoading("正在处理，请稍后...");
			RequestUtils.mettingOperate(shareIds, comboId, "join", opListener);
		}
	}
	
	/**
	 * Builds every view once. Children added to this RelativeLayout later are drawn above earlier
	 * ones, so the order matters: scroll content first, then the overlay title bar, the two series
	 * panels, the bottom bar, the plain topBar, and finally both status overlays on top. It also
	 * registers the global event listener that onClose removes.
	 */
	private void initViews(Context context) {
		setBackgroundColor(0xfff7f7f9);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The subclass exists only to fade the overlay title bar in as the cover scrolls away.
		scrollView = new ScrollView(context) {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
				// The fade spans the distance over which the cover slides under the title bar. For
				// example, a 405 cover and a 98 bar give range 307.
				int range = coverLayout.getHeight() - titleBar.getHeight();
				// Before layout both heights are 0, so range is 0 and this guard skips the
				// division; it also skips the fade if the cover is not taller than the bar.
				if (range > 0) {
					int scrollY = scrollView.getScrollY();
					// Overscroll can report a negative offset; clamping to 0 keeps alpha from
					// going negative.
					if (scrollY < 0)
						scrollY = 0;
					// Linear mapping clamped to 255. With range 307, scrollY 154 gives 39270 / 307
					// = 127 and keeps the transparent style; scrollY 155 gives 39525 / 307 = 128,
					// which switches to the opaque style with title and dark icons.
					int alpha = (scrollY) * 255 / range;
					if (alpha > 255) {
						alpha = 255;
					}
					boolean b = alpha < 128;
					updateTopBarStyle(b);
					titleBar.setBackgroundColor(Color.argb(alpha, 250, 250, 250));
					// The dark top shadow fades out as the bar turns opaque: alpha 0 leaves it
					// fully visible, alpha 255 hides it.
					if (titleShadow != null)
						titleShadow.setAlpha((255 - alpha)/255f);
				}
				
			}
		};
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setVerticalFadingEdgeEnabled(false);
		scrollView.setBackgroundColor(Color.WHITE);
		addView(scrollView, params);
		
		// Overlay bar drawn above the scroll content. It starts with no background, so the cover
		// shows through until scrolling sets an alpha colour.
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(98));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleBar = new RelativeLayout(getContext());
		titleBar.setId(Utils.generateViewId());
		addView(titleBar, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.bottomMargin = Utils.getRealPixel2(98);
		// Both series panels are full-page overlays ending 98 above the bottom, where the bottom
		// bar's white row begins, so the sign-up button stays reachable while a panel is open.
		selectableSeriesPanel = new SelectableSeriesPanel(context);
		addView(selectableSeriesPanel, params);
		selectableSeriesPanel.setVisibility(View.GONE);
		
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.bottomMargin = Utils.getRealPixel2(98);
		joinedSeriesPanel = new JoinedSeriesPanel(context);
		addView(joinedSeriesPanel, params);
		joinedSeriesPanel.setVisibility(View.GONE);
		
		// Gives the bottom bar 110: the 98 row plus its 12 shadow strip.
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(110));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomBar = createBottomBar();
		addView(bottomBar, params);
		bottomBar.setId(Utils.generateViewId());

		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		titleShadow = new View(getContext());
		GradientDrawable gd = new GradientDrawable();
		// GradientDrawable defaults to top-to-bottom, so this runs from half-transparent black at
		// the top edge to clear, keeping the white icons readable over a bright cover.
		gd.setColors(new int[] {0x80000000, Color.TRANSPARENT});
		gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		titleShadow.setBackgroundDrawable(gd);
		titleBar.addView(titleShadow, params);
		
		params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		topBackButton = new ImageButton(getContext());
		topBackButton.setButtonImage(R.drawable.resourcedetail_back_normal, R.drawable.resourcedetail_back_press);
		topBackButton.setOnClickListener(clickListener);
		titleBar.addView(topBackButton, params);
		
		params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.rightMargin = Utils.getRealPixel2(10);
		topShareButton = new ImageButton(getContext());
		topShareButton.setButtonImage(R.drawable.resourcedetail_share_normal, R.drawable.resourcedetail_share_press);
		topShareButton.setOnClickListener(clickListener);
		titleBar.addView(topShareButton, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleText = new TextView(context);
		titleText.setSingleLine();
		// Caps the title at half the screen width so it cannot run under the back and share
		// buttons on either side.
		titleText.setMaxWidth(Utils.getScreenW() / 2);
		titleText.setTextColor(0xff333333);
		titleText.setText("分享会详情");
		// Hidden at first because the bar starts transparent; updateTopBarStyle shows it once the
		// page is scrolled far enough.
		titleText.setVisibility(View.GONE);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		titleBar.addView(titleText, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		titleDivider = new View(context);
		titleDivider.setVisibility(View.GONE);
		titleDivider.setBackgroundColor(0x22000000);
		titleBar.addView(titleDivider, params);

		// Plain opaque bar with only a back button. It starts hidden and is shown only by the
		// statusTips visibility listener, so a loading or failed page still has a way back.
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(98));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topBar = new RelativeLayout(getContext());
		topBar.setId(Utils.generateViewId());
		addView(topBar, params);
		topBar.setVisibility(View.GONE);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(97));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout relativeLayout = new RelativeLayout(getContext());
		relativeLayout.setId(Utils.generateViewId());
		relativeLayout.setBackgroundColor(getResources().getColor(R.color.top_bar_color));
		topBar.addView(relativeLayout, params);
		
		params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageButton(getContext());
		backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
		backButton.setOnClickListener(clickListener);
		topBar.addView(backButton, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		params.addRule(RelativeLayout.BELOW, relativeLayout.getId());
		View bottomLine = new View(getContext());
		bottomLine.setBackgroundColor(0x26000000);
		topBar.addView(bottomLine, params);
		
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentLayout = new LinearLayout(getContext());
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setBackgroundColor(Color.WHITE);
		scrollView.addView(contentLayout, params);

		
		// The cover is 16:9 of the screen width, e.g. 720 wide gives 405 high; this height also
		// sets the fade range in the scroll callback.
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getScreenW() * 9 / 16);
		coverLayout = new RelativeLayout(getContext());
		contentLayout.addView(coverLayout, params2);
		
		params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		coverImage = new ImageView(getContext());
		coverImage.setScaleType(ScaleType.CENTER_CROP);
		coverLayout.addView(coverImage, params2);
		
		// A 128-high gradient from clear to half black along the cover's bottom edge keeps the
		// white nickname and follow button readable.
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(128));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		LinearLayout grayView = new LinearLayout(context);
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setColors(new int[]{0, 0x80000000});
		gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		grayView.setBackgroundDrawable(gradientDrawable);
		coverLayout.addView(grayView, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.bottomMargin = Utils.getRealPixel2(20);
		LinearLayout authorLayout = new LinearLayout(context);
		coverLayout.addView(authorLayout, params);

		params2 = new LinearLayout.LayoutParams(Utils.getRealPixel2(80), Utils.getRealPixel2(80));
		params2.leftMargin = Utils.getRealPixel2(30);
		avatarImage = new RoundedImageView(getContext());
		avatarImage.setId(Utils.generateViewId());
		avatarImage.setOval(true);
		avatarImage.setScaleType(ScaleType.CENTER_CROP);
		avatarImage.setOnClickListener(clickListener);
		// Shows the default head icon until setInfo's download of the author icon finishes.
		avatarImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head_icon));
		authorLayout.addView(avatarImage, params2);
		
		params2 = new LinearLayout.LayoutParams(Utils.getRealPixel2(420), LayoutParams.WRAP_CONTENT);
		params2.leftMargin = Utils.getRealPixel2(20);
		params2.gravity = Gravity.CENTER_VERTICAL;
		nicknameText = new TextView(getContext());
		nicknameText.setTextColor(0xffffffff);
		nicknameText.setSingleLine();
		nicknameText.setEllipsize(TextUtils.TruncateAt.END);
		nicknameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		authorLayout.addView(nicknameText, params2);
		
		// Same colours and shape that updateFollowButton(false) applies, so the first look matches
		// the unfollowed state.
		GradientDrawable normal = new GradientDrawable();
		normal.setColor(0xfffebf27);
		normal.setCornerRadius(Utils.getRealPixel2(50));
		
		GradientDrawable press = new GradientDrawable();
		press.setColor(0xfffed268);
		press.setCornerRadius(Utils.getRealPixel2(50));
		
		params = new RelativeLayout.LayoutParams(Utils.getRealPixel2(114), Utils.getRealPixel2(44));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.rightMargin = Utils.getRealPixel2(30);
		params.bottomMargin = Utils.getRealPixel2(38);
		followButton = new IconButton(getContext());
		followButton.setId(Utils.generateViewId());
		followButton.setOrientation(LinearLayout.HORIZONTAL);
		followButton.setOnClickListener(clickListener);
		followButton.setText("关注");
		followButton.setTextMarginLeft(Utils.getRealPixel2(8));
		followButton.setGravity(Gravity.CENTER);
		followButton.setBackgroundDrawable(Utils.newSelector(normal, press));
		followButton.setTextColor(0xffffffff);
		followButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		followButton.setButtonImage(R.drawable.home_page_fans_icon, R.drawable.home_page_fans_icon);
		coverLayout.addView(followButton, params);
		
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params3.topMargin = Utils.getRealPixel2(22);
		params3.leftMargin = Utils.getRealPixel2(30);
		params3.rightMargin = Utils.getRealPixel2(30);
		meetingTitleText = new TextView(context);
		meetingTitleText.setTextColor(0xff333333);
		meetingTitleText.getPaint().setFakeBoldText(true);
		meetingTitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		contentLayout.addView(meetingTitleText, params3);
		
		params3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params3.topMargin = Utils.getRealPixel2(28);
		params3.leftMargin = Utils.getRealPixel2(30);
		params3.rightMargin = Utils.getRealPixel2(30);
		timeRow = new LinearLayout(context);
		contentLayout.addView(timeRow, params3);
		
		params3 = new LinearLayout.LayoutParams(Utils.getRealPixel2(26), Utils.getRealPixel2(26));
		params3.gravity = Gravity.CENTER_VERTICAL;
		ImageView iconImage = new ImageView(context);
		iconImage.setScaleType(ScaleType.FIT_XY);
		iconImage.setImageResource(R.drawable.metting_detail_time_icon);
		timeRow.addView(iconImage, params3);
		
		params3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params3.leftMargin = Utils.getRealPixel2(12);
		params3.gravity = Gravity.CENTER_VERTICAL;
		timeText = new TextView(context);
		timeText.setTextColor(0xff555555);
		timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		timeRow.addView(timeText, params3);
		
		params3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params3.topMargin = Utils.getRealPixel2(16);
		params3.leftMargin = Utils.getRealPixel2(30);
		params3.rightMargin = Utils.getRealPixel2(30);
		addressRow = new LinearLayout(context);
		contentLayout.addView(addressRow, params3);
		
		params3 = new LinearLayout.LayoutParams(Utils.getRealPixel2(26), Utils.getRealPixel2(26));
		params3.gravity = Gravity.CENTER_VERTICAL;
		iconImage = new ImageView(context);
		iconImage.setScaleType(ScaleType.FIT_XY);
		iconImage.setImageResource(R.drawable.metting_detail_position_icon);
		addressRow.addView(iconImage, params3);
		
		params3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params3.leftMargin = Utils.getRealPixel2(12);
		params3.gravity = Gravity.CENTER_VERTICAL;
		addressText = new TextView(context);
		addressText.setTextColor(0xff555555);
		addressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		addressRow.addView(addressText, params3);
		
		// This divider's top margin is switched by setInfo between 24 and 34, depending on whether
		// the time row is shown.
		params3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		params3.topMargin = Utils.getRealPixel2(24);
		params3.leftMargin = Utils.getRealPixel2(30);
		divider = new View(getContext());
		divider.setBackgroundColor(0xffebebeb);
		contentLayout.addView(divider, params3);
		
		// The join row has the label and count on the left and the overlapping avatars on the
		// right; JoinAvatarsView is filled by setInfo from join_case.
		params3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(100));
		params3.leftMargin = Utils.getRealPixel2(30);
		params3.rightMargin = Utils.getRealPixel2(30);
		RelativeLayout joinRow = new RelativeLayout(context);
		contentLayout.addView(joinRow, params3);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		LinearLayout rowView = new LinearLayout(context);
		joinRow.addView(rowView, params);
		
		LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params6.gravity = Gravity.CENTER_VERTICAL;
		TextView textView = new TextView(context);
		textView.setTextColor(0xff555555);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		rowView.addView(textView, params6);
		textView.setText("报名人数");
		
		LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params8.leftMargin = Utils.getRealPixel2(20);
		params8.gravity = Gravity.CENTER_VERTICAL;
		joinNumText = new TextView(context);
		joinNumText.setTextColor(0xff999999);
		joinNumText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		rowView.addView(joinNumText, params8);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		joinAvatarsView = new JoinAvatarsView(context);
		joinRow.addView(joinAvatarsView, params);
		
		params6 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(20));
		View space = new View(context);
		space.setBackgroundColor(0xfff7f7f9);
		contentLayout.addView(space, params6);

		
		// Two tabs, intro and courses. They stay hidden for single meetings; setInfo shows them
		// for a series, and switchTab toggles between the rich text and the series list.
		params3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		tabIndicator = new ViewPagerIndicator(context);
		tabIndicator.setItems(new String[] {"简介", "课程"});
		contentLayout.addView(tabIndicator, params3);
		tabIndicator.setTextSize(16, 16);
		tabIndicator.setLineColors(0xfffebf27, 0xffebebeb);
		tabIndicator.setTextColors(0xff333333, 0xff777777);
		tabIndicator.setBottomSpace(Utils.getRealPixel2(26));
		tabIndicator.setLineHeight(Utils.getRealPixel2(4), 1);
		tabIndicator.setOnChangePageListener(new ViewPagerIndicator.OnChangePageListener() {
			
			@Override
			public void onChange(int index) {
				switchTab(index);
			}
		});
		tabIndicator.setVisibility(View.GONE);
		
		// Header for the intro section, used only for single meetings; setInfo hides it for a
		// series, where the tabs take its place.
		params3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		introLayout = new LinearLayout(context);
		introLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.addView(introLayout, params3);
		
		params3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(90));
		params3.leftMargin = Utils.getRealPixel2(30);
		params3.rightMargin = Utils.getRealPixel2(30);
		LinearLayout itemTitleRow = new LinearLayout(context);
		introLayout.addView(itemTitleRow, params3);
		
		params6 = new LinearLayout.LayoutParams(Utils.getRealPixel2(4), Utils.getRealPixel2(30));
		params6.gravity = Gravity.CENTER_VERTICAL;
		View colorRoundView = new View(context);
		colorRoundView.setBackgroundColor(0xfffead20);
		itemTitleRow.addView(colorRoundView, params6);
		
		params6 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params6.leftMargin = Utils.getRealPixel2(16);
		params6.gravity = Gravity.CENTER_VERTICAL;
		TextView itemTitleTextView = new TextView(context);
		itemTitleTextView.setTextColor(0xff333333);
		itemTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		itemTitleRow.addView(itemTitleTextView, params6);
		itemTitleTextView.setText("分享会简介");
		
		LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		View itemDivider = new View(getContext());
		itemDivider.setBackgroundColor(0xffebebeb);
		introLayout.addView(itemDivider, params4);
		
		params3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params3.topMargin = Utils.getRealPixel2(24);
		params3.leftMargin = params3.rightMargin = Utils.getRealPixel2(30);
		// Added to contentLayout rather than introLayout, so hiding the intro header for a series
		// leaves this text visible; only switchTab hides it.
		contentText = new RichTextView(getContext());
		contentLayout.addView(contentText, params3);
		contentText.setPadding(0, 0, 0, Utils.getRealPixel2(20));
		
		// Filled with one SeriesMeetingItem per session by setInfo; visible only while the second
		// tab is selected.
		params3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params3.leftMargin = params3.rightMargin = Utils.getRealPixel2(30);
		seriesListLayout = new LinearLayout(getContext());
		seriesListLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.addView(seriesListLayout, params3);
		seriesListLayout.setVisibility(View.GONE);
		
		// The related-series block (spacer, header and horizontal card strip) stays hidden unless
		// setInfo receives a non-empty correlation list.
		params3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		correlationLayout = new LinearLayout(getContext());
		correlationLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.addView(correlationLayout, params3);
		correlationLayout.setVisibility(View.GONE);
		
		params6 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(20));
		space = new View(context);
		space.setBackgroundColor(0xfff7f7f9);
		correlationLayout.addView(space, params6);
		
		params3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(90));
		params3.leftMargin = params3.rightMargin = Utils.getRealPixel2(30);
		LinearLayout corrTitleRow = new LinearLayout(context);
		correlationLayout.addView(corrTitleRow, params3);
		
		params6 = new LinearLayout.LayoutParams(Utils.getRealPixel2(4), Utils.getRealPixel2(30));
		params6.gravity = Gravity.CENTER_VERTICAL;
		colorRoundView = new View(context);
		colorRoundView.setBackgroundColor(0xfffead20);
		corrTitleRow.addView(colorRoundView, params6);
		
		params6 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params6.leftMargin = Utils.getRealPixel2(16);
		params6.gravity = Gravity.CENTER_VERTICAL;
		textView = new TextView(context);
		textView.setTextColor(0xff333333);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		corrTitleRow.addView(textView, params6);
		textView.setText("相关系列课");
		
		params6 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		HorizontalScrollView corrScrollView = new HorizontalScrollView(context);
		corrScrollView.setHorizontalFadingEdgeEnabled(false);
		corrScrollView.setHorizontalScrollBarEnabled(false);
		correlationLayout.addView(corrScrollView, params6);
		
		correlationList = new LinearLayout(context);
		correlationList.setOrientation(LinearLayout.HORIZONTAL);
		corrScrollView.addView(correlationList);
		
		//滚动空白
		params6 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(150));
		// At 150 high it is taller than the 110 bottom bar, so the end of the content can scroll
		// fully clear of the bar.
		space = new View(context);
		contentLayout.addView(space, params6);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusTips = new StatusTips(getContext());
		statusTips.setVisibility(GONE);
		addView(statusTips, params);
		// Retry reissues the request through setShareId with the same ids, which also shows the
		// loading state again.
		statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
			
			@Override
			public void onRetry() {
				setShareId(shareId, comboId);
			}
		});
		statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
			
			@Override
			public void onVisibleChanged(boolean visible) {
				// While the tips are visible the normal page chrome is hidden and the plain topBar
				// is shown; the reverse happens once they hide.
				scrollView.setVisibility(visible ? View.GONE : View.VISIBLE);
				titleBar.setVisibility(visible ? View.GONE : View.VISIBLE);
				bottomBar.setVisibility(visible ? View.GONE : View.VISIBLE);
				topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		opStatusTips = new StatusTips(context);
		addView(opStatusTips, params);
		opStatusTips.setVisibility(GONE);
		
		// Global registration; it must be undone by Event.removeListener in onClose or the page
		// keeps receiving login and payment events.
		Event.addListener(eventListener);
		// The guide appears only once: after it is added, the flag is cleared, so later page
		// constructions skip it.
		if (Configure.queryHelpFlag("meeting_detail_guide_1.2")) {
			Main.getInstance().addGuide(R.drawable.guide_meeting_detail);
			Configure.clearHelpFlag("meeting_detail_guide_1.2");
		}
	}
	
	/**
	 * Index 0 shows the intro text; any other index shows the series list. Both branches also move
	 * the indicator so it matches, whether the change came from a tab tap or elsewhere.
	 */
	private void switchTab(int index) {
		if (index == 0) {
			tabIndicator.setCurItem(0);
			tabIndicator.updatePosition(0, 0);
			contentText.setVisibility(View.VISIBLE);
			seriesListLayout.setVisibility(View.GONE);
		} else {
			tabIndicator.setCurItem(1);
			tabIndicator.updatePosition(1, 0);
			contentText.setVisibility(View.GONE);
			seriesListLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reloads the data after a login, or after a payment finishes. A payment event whose JSON
	 * names this page's share_id or combo_id reloads with the cache bypassed. If both match, two
	 * reloads are issued. Any other payment event, or one without a string payload, reloads with
	 * the cache allowed.
	 */
	private Event.OnEventListener eventListener = new Event.OnEventListener() {
		@Override
		public void onEvent(EventId eventId, Object[] params) {
			if (eventId == EventId.LONGIN_ACTION) {
				refresh(false);
			} else if (eventId == EventId.PAY_FINISH) {
				boolean find = false;
				if (params != null && params.length > 0 && params[0] instanceof String) {
					JSONQuery jq = new JSONQuery((String) params[0]);
					String shareId = jq.getString("share_id");
					// Compares with the outer field explicitly, because the local variable shadows
					// it.
					if (shareId != null && shareId.equals(MeettingDetailPage.this.shareId)) {
						find = true;
						refresh(true);
					}
					String comboId = jq.getString("combo_id");
					if (comboId != null && comboId.equals(MeettingDetailPage.this.comboId)) {
						find = true;
						refresh(true);
					}
				}
				if (!find) {
					refresh(false);
				}
			}
		}
	};

	/**
	 * Receives detail replies. A null reply while data is already shown triggers a refresh-failed
	 * toast, and setInfo then keeps the old content. Cached replies go to the one-argument
	 * overload, whose body is empty, so only network replies reach the views.
	 */
	private OnResponseListener<MettingInfoData> detailListener = new OnResponseListener<MettingInfoData>() {
		
		@Override
		public void onResponse(MettingInfoData data, String error, int total) {
			handleResult(data, error, total);
		}
		
		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
		}
		
		public void handleResult(MettingInfoData data, String error, int total) {
			if (data == null && meetingInfo != null) {
				Toast.makeText(getContext(), "页面刷新失败！", Toast.LENGTH_LONG).show();
			}
			setInfo(data);
		}
		
		@Override
		public void onCacheCallback(MettingInfoData data) {
			handleResult(data);
		}
		
		public void handleResult(MettingInfoData data) {
			
		}
	};
	
	/**
	 * Handles join results after hiding the operation overlay. A result of "1" reloads the page. A
	 * non-empty pay_url is opened; otherwise the server message is shown as a centered toast. A
	 * null reply gives a network-failure toast. Cached replies go to the empty one-argument
	 * overload.
	 */
	private OnResponseListener<MeetingOpData> opListener = new OnResponseListener<MeetingOpData>() {
		
		@Override
		public void onResponse(MeetingOpData data, String error, int total) {
			handleOpResult(data, error, total);
		}
		
		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
		}
		
		public void handleOpResult(MeetingOpData data, String error, int total) {
			opStatusTips.hide();
			if (data != null) {
				if (data.result.equals("1")) {
                    refresh(false);
                }
				if (!TextUtils.isEmpty(data.pay_url)) {
					Main.getInstance().openLink(data.pay_url);
				} else if (!TextUtils.isEmpty(data.message)) {
					Toast toast = Toast.makeText(getContext(), data.message, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(getContext(), "购买失败，请检查网络设置", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
		
		@Override
		public void onCacheCallback(MeetingOpData data) {
			handleOpResult(data);
		}
		
		public void handleOpResult(MeetingOpData data) {
			
		}
	};
	
	/**
	 * Redraws the follow button. Followed shows a flat grey pill with no icon and no text offset.
	 * Not followed restores the yellow pressed/normal selector, the white text with its 8 offset,
	 * and the fans icon, matching the initial state built in initViews.
	 */
	private void updateFollowButton(boolean follow) {
		if (follow) {
			GradientDrawable gradientDrawable = new GradientDrawable();
			gradientDrawable.setColor(0xfff2f2f2);
			gradientDrawable.setCornerRadius(Utils.getRealPixel2(50));
			
			followButton.setText("已关注");
			followButton.setTextColor(0xff888888);
			followButton.setTextMarginLeft(0);
			followButton.setButtonDrawable(null, null);
			followButton.isShowIcon(false);
			followButton.setBackgroundDrawable(gradientDrawable);
		} else {
			GradientDrawable normal = new GradientDrawable();
			normal.setColor(0xfffebf27);
			normal.setCornerRadius(Utils.getRealPixel2(50));

			GradientDrawable press = new GradientDrawable();
			press.setColor(0xfffed268);
			press.setCornerRadius(Utils.getRealPixel2(50));
			
			followButton.setText("关注");
			followButton.setTextColor(0xffffffff);
			followButton.setTextMarginLeft(Utils.getRealPixel2(8));
			followButton.setBackgroundDrawable(Utils.newSelector(normal, press));
			followButton.isShowIcon(true);
			followButton.setButtonImage(R.drawable.home_page_fans_icon, R.drawable.home_page_fans_icon);
		}

	}
	
	/**
	 * Central binder for a detail reply. A null reply shows the access-failure state only if
	 * nothing was loaded before. A reply with a non-empty, unsuccessful result shows its message
	 * as no-content, defaulting the message when null. Otherwise every view is rebound,
	 * meetingInfo is replaced, and the series list, panels and related cards are rebuilt.
	 */
	private void setInfo(MettingInfoData data) {
		if (data != null) {
			// An empty result string is treated as success, so the reply is bound as normal.
			if (!TextUtils.isEmpty(data.result) && !DataResult.isSuccess(data.result)) {
				if (data.message == null) {
					data.message = "暂无内容";
				}
				statusTips.showNoContent(data.message);
			} else {
				statusTips.hide();
				meetingInfo = data;
				meetingTitleText.setText(data.title);
				// Without a start time the time row is hidden, and the divider's top margin grows
				// from 24 to 34 to keep the spacing below the address row balanced.
				if (TextUtils.isEmpty(data.start_time)) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider.getLayoutParams();
					params.topMargin = Utils.getRealPixel2(34);
					divider.setLayoutParams(params);
					timeRow.setVisibility(GONE);
				} else {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider.getLayoutParams();
					params.topMargin = Utils.getRealPixel2(24);
					divider.setLayoutParams(params);
					timeRow.setVisibility(VISIBLE);
				}
				timeText.setText(data.start_time);
				
				if (TextUtils.isEmpty(data.address)) {
					addressRow.setVisibility(GONE);
				} else {
					addressRow.setVisibility(VISIBLE);
				}
				addressText.setText(data.address);
				joinNumText.setText(data.join_num);
				contentText.setUBBString(data.content);
				// A price that is missing or not a number counts as 0. For example, "9.9" shows
				// the currency symbol and a bold "9.9", while "0" or "abc" hides the symbol and
				// shows price_str instead.
				float price = 0;
				try {
					price = Float.parseFloat(data.price);
				} catch (Exception e) {
				}
				if (price > 0) {
					priceSymbolText.setVisibility(View.VISIBLE);
					priceText.setText(data.price);
					priceText.getPaint().setFakeBoldText(true);
				} else {
					priceSymbolText.setVisibility(View.GONE);
					priceText.setText(data.price_str);
					priceText.getPaint().setFakeBoldText(false);
				}
				// Joined meetings with a group id add that group for the logged-in user.
				if (!TextUtils.isEmpty(data.group_id) && data.isJoin()) {
					GroupManager.getInstance().addGroup(Configure.getLoginUid(), data.group_id);
				}
				
				if (data.button != null) {
					signUpButton.setText(data.button.title);
					// Server colours fall back to the default yellow and pressed yellow when
					// parserColor cannot use the given strings.
					int insidecolor = Utils.parserColor(data.button.default_color, 0xfffebf27);
					int insidePresscolor = Utils.parserColor(data.button.press_color, 0xfffed268);
					signUpButton.setInsideColor(insidecolor, insidePresscolor);
				}
				
				if (data.join_case != null) {
					// setCount first creates one placeholder avatar per user. Each download then
					// replaces its avatar by index; the index is copied into final i so the
					// anonymous listener keeps this iteration's value.
					joinAvatarsView.setCount(data.join_case.size());
					for (int index = 0; index < data.join_case.size(); index++) {
						final int i = index;
						User user = data.join_case.get(index);
						if (user.user_icon != null) {
							imageLoader.dnImg(user.user_icon, Utils.getRealPixel2(60), new DnImg.OnDnImgListener() {
								@Override
								public void onProgress(String url, int current, int total) {
								}
								
								@Override
								public void onFinish(String url, String filePath, Bitmap bmp) {
									if (bmp != null)
										joinAvatarsView.setAvatar(i, bmp);
								}
							});
						}
					}
				}
				
				if (data.image != null) {
					imageLoader.dnImg(data.image, Utils.getRealPixel2(720), new DnImg.OnDnImgListener() {
						
						@Override
						public void onProgress(String url, int current, int total) {
							
						}
						
						@Override
						public void onFinish(String url, String filePath, Bitmap bmp) {
							if (bmp != null)
								coverImage.setImageBitmap(bmp);
						}
					});
				}
				
				if (data.user != null) {
					nicknameText.setText(data.user.nickname);
					// The follow button is hidden when the author has no id or is the logged-in
					// user.
					if (data.user != null && data.user.user_id != null && !data.user.user_id.equals(Configure.getLoginUid())) {
						updateFollowButton(data.user.isFollow());
						followButton.setVisibility(View.VISIBLE);
					} else {
						followButton.setVisibility(View.GONE);
					}

					if (data.user.user_icon != null) {
						imageLoader.dnImg(data.user.user_icon, Utils.getRealPixel2(80), new DnImg.OnDnImgListener() {
							
							@Override
							public void onProgress(String url, int current, int total) {
								
							}
							
							@Override
							public void onFinish(String url, String filePath, Bitmap bmp) {
								if (bmp != null)
									avatarImage.setImageBitmap(bmp);
							}
						});
					}
				}
				
				if (!TextUtils.isEmpty(data.cheap_str)) {
					cheapText.setVisibility(View.VISIBLE);
					cheapText.setText(data.cheap_str);
				} else {
					cheapText.setVisibility(View.GONE);
				}
				
				// A series swaps the intro header for the tabs. It builds one list row per session
				// and splits the sessions into joined and unjoined. The selection panel is
				// refilled only while the series as a whole is not joined; the joined panel is
				// refilled each time.
				if (data.isSeries()) {
					titleText.setText("系列课详情");
					introLayout.setVisibility(View.GONE);
					tabIndicator.setVisibility(View.VISIBLE);
					if (data.series != null) {
						seriesListLayout.removeAllViews();
						List<MettingInfoData> joinedList = new ArrayList<MettingInfoData>();
						List<MettingInfoData> unjoinedList = new ArrayList<MettingInfoData>();
						for (int index = 0; index < data.series.size(); index++) {
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(164));
							SeriesMeetingItem item = new SeriesMeetingItem(getContext());
							MettingInfoData mInfo = data.series.get(index);
							item.bind(mInfo);
							if (mInfo.isJoin()) {
								joinedList.add(mInfo);
							} else {
								unjoinedList.add(mInfo);
							}
							seriesListLayout.addView(item, params);
						}
						if (!data.isJoin()) {
							selectableSeriesPanel.setItems(unjoinedList);
						}
						joinedSeriesPanel.setItems(joinedList);
					}
				} else {
					titleText.setText("分享会详情");
				}
				
				// Related cards are 660 wide and 660 * 9 / 16 = 371 high. The first card gets a 30
				// left margin and later cards 16, while the last adds a 30 right margin, so a
				// single card gets 30 on both sides.
				if (data.correlation != null && data.correlation.size() > 0) {
					correlationLayout.setVisibility(View.VISIBLE);
					correlationList.removeAllViews();
					for (int index = 0; index < data.correlation.size(); index++) {
						LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(Utils.getRealPixel2(660), Utils.getRealPixel2(660) * 9 / 16);
						if (index > 0) {
							itemParams.leftMargin = Utils.getRealPixel2(16);
						} else {
							itemParams.leftMargin = Utils.getRealPixel2(30);
						}
						
						if (index == data.correlation.size() - 1) {
							itemParams.rightMargin = Utils.getRealPixel2(30);
						}
						CorrelationItem listItem = new CorrelationItem(getContext());
						listItem.bind(data.correlation.get(index));
						correlationList.addView(listItem, itemParams);
					}
				}
			}
		} else {
			// On a failed request the page keeps any data already shown and reports the failure
			// only when nothing was loaded.
			if (meetingInfo == null) {
				statusTips.showAccessFail();
			}
		}
	}
	

	/**
	 * Clears the field after dismissing, so the next showProgress builds a new dialog and applies
	 * its message.
	 */
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * The message is applied only when a new dialog is created; if the dialog already exists, it
	 * is shown again with its old message.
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
	 * Handles follow and unfollow replies. It always dismisses the progress dialog and shows the
	 * server message; on success it flips the local follow flag and redraws the button. Cached
	 * replies go to an empty overload.
	 */
	private class FollowCallback extends OnResponseListener<Common> {

		@Override
		public void onResponse(Common data, String error, int total) {
			handleFollowResult(data, error, total);
		}

		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
		}

		public void handleFollowResult(Common data, String error, int total) {
			dismissProgress();
			if (data != null) {
				Toast.makeText(getContext(), data.message, Toast.LENGTH_SHORT).show();
				if (DataResult.isSuccess(data.result)) {
					// Flips the flag locally instead of reloading: when isFollow() was true it
					// writes "0", otherwise "1", and then redraws from the new isFollow() value.
					meetingInfo.user.is_follow = meetingInfo.user.isFollow() ? "0" : "1";
					updateFollowButton(meetingInfo.user.isFollow());
				}
			} else {
				Toast.makeText(getContext(), "关注失败，请检查网络设置", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onCacheCallback(Common data) {
			handleFollowResult(data);
		}

		public void handleFollowResult(Common data) {

		}
	
	}
	
	private FollowCallback followListener = new FollowCallback();
	
	
	/**
	 * Undoes every registration made by this page, so no event or late network reply reaches the
	 * closed page, then lets the base class finish closing.
	 */
	@Override
	public void onClose() {
		Event.removeListener(eventListener);
		RequestUtils.removeOnResponseListener(detailListener);
		RequestUtils.removeOnResponseListener(opListener);
		RequestUtils.removeOnResponseListener(followListener);
		super.onClose();
	}

	/**
	 * Hides both series panels at once, without animation, so they never stay open over lists that
	 * setInfo is about to rebuild; noCache is passed straight to the request.
	 */
	public void refresh(boolean noCache) {
		selectableSeriesPanel.setVisibility(View.GONE);
		joinedSeriesPanel.setVisibility(View.GONE);
		RequestUtils.getMettingInfo(shareId, comboId, noCache, detailListener);
	}
	
	/**
	 * Reads the share_id and combo_id entries; when both are absent nothing is loaded.
	 */
	@Override
	public void setParams(HashMap<String, String> params) {
		String share_id = params.get("share_id");
		String combo_id = params.get("combo_id");
		if (share_id != null || combo_id != null) {
			setShareId(share_id, combo_id);
		}
	}
	
	/**
	 * Stores the ids, shows the loading overlay and requests the details with the cache allowed;
	 * the retry button reaches this same path.
	 */
	public void setShareId(String shareId, String comboId) {
		this.shareId = shareId;
		this.comboId = comboId;
		statusTips.showLoading();
		RequestUtils.getMettingInfo(this.shareId, this.comboId, false, detailListener);
	}
	
	/**
	 * Card in the related-series strip: a cover image with a dark bottom mask and a title of up to
	 * two lines. Tapping it opens the meeting's url when present.
	 */
	private class CorrelationItem extends RelativeLayout {
		private MettingInfoData meeting = null;
		private TextView titleText = null;
		private ImageView coverImage = null;
		public CorrelationItem(Context context) {
			super(context);
			
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			coverImage = new ImageView(context);
			coverImage.setScaleType(ScaleType.CENTER_CROP);
			addView(coverImage, params);
			// Grey background is visible until the cover download finishes.
			coverImage.setBackgroundColor(0xffd2d2d2);
			
			params = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(120));
			params.addRule(ALIGN_PARENT_BOTTOM);
			View mask = new View(context);
			mask.setBackgroundResource(R.drawable.sharemeeting_bottom_mask);
			addView(mask, params);
			
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.bottomMargin = Utils.getRealPixel2(22);
			params.leftMargin = Utils.getRealPixel2(30);
			params.rightMargin = Utils.getRealPixel2(30);
			params.addRule(ALIGN_PARENT_BOTTOM);
			titleText = new TextView(context);
			titleText.setTextColor(Color.WHITE);
			titleText.setMaxLines(2);
			titleText.setEllipsize(TextUtils.TruncateAt.END);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			addView(titleText, params);	
			
			setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (meeting != null && meeting.url != null) {
						Main.getInstance().openLink(meeting.url);
					}
				}
			});
		}
		
		public void bind(MettingInfoData meeting) {
			this.meeting = meeting;
			if (this.meeting != null) {
				titleText.setText(this.meeting.title);
				// Downloads at the card's 660 width; the bitmap is set even when it is null.
				imageLoader.dnImg(meeting.image, Utils.getRealPixel2(660), new DnImg.OnDnImgListener() {
					
					@Override
					public void onProgress(String url, int current, int total) {
						
					}
					
					@Override
					public void onFinish(String url, String filePath, Bitmap bmp) {
						coverImage.setImageBitmap(bmp);
					}
				});
			}
		}
	}
	
	/**
	 * Bottom sheet for picking unjoined sessions of a series over a dimmed backdrop. Items start
	 * selected, except full sessions, which start unselected. The select-all row and item taps
	 * toggle selection, and each change calls refreshPrice, which also keeps the select-all icon
	 * in step. The sign-up click reads getSelectedMeetings to build the join request.
	 */
	private class SelectableSeriesPanel extends FrameLayout {
		private LinearLayout panelLayout = null;
		private LinearLayout listLayout = null;
		private ImageButton closeButton = null;
		private ScrollView listScroll = null;
		/**
		 * Set by setItems when any session is full; it blocks select-all because a full session
		 * cannot be selected.
		 */
		private boolean hasFullItem = false;
		private ImageView selectAllIcon = null;
		private LinearLayout selectAllRow = null;
		public SelectableSeriesPanel(Context context) {
			super(context);
			setBackgroundColor(0x66000000);
			
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM;
			panelLayout = new LinearLayout(context);
			panelLayout.setOrientation(LinearLayout.VERTICAL);
			addView(panelLayout, params);
			panelLayout.setBackgroundColor(0xfffafafa);
			
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(110));
			FrameLayout titleLayout = new FrameLayout(context);
			panelLayout.addView(titleLayout, params2);
			
			params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL;
			selectAllRow = new LinearLayout(context);
			titleLayout.addView(selectAllRow, params);
			
			selectAllRow.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Combo-only series cannot change their selection at all, so the initial state
					// from setItems is what gets submitted.
					if (meetingInfo.isComboBuy()) {
						Toast.makeText(getContext(), "该分享会不可单独购买", Toast.LENGTH_SHORT).show();
					} else {
						if (hasFullItem) {
							Toast.makeText(getContext(), "个别分享会名额已满，不可全选", Toast.LENGTH_SHORT).show();
						} else {
							// The select-all icon's selected flag decides the direction: when it
							// is on, every item is cleared; when it is off, every item is
							// selected.
							boolean isSelected = selectAllIcon.isSelected();
							for (SelectableSeriesItem item : items) {
								item.setSelected(!isSelected);
							}
							refreshPrice();
						}
					}
				}
			});
			
			params2 = new LinearLayout.LayoutParams(Utils.getRealPixel2(30), Utils.getRealPixel2(30));
			params2.leftMargin = Utils.getRealPixel2(30);
			params2.gravity = Gravity.CENTER_VERTICAL;
			selectAllIcon = new ImageView(context);
			selectAllRow.addView(selectAllIcon, params2);
			selectAllIcon.setImageResource(R.drawable.framework_checkbox_sel);
			// Starts checked to match items, which are created selected.
			selectAllIcon.setSelected(true);
			
			params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params2.leftMargin = Utils.getRealPixel2(30);
			params2.gravity = Gravity.CENTER_VERTICAL;
			TextView titleText = new TextView(context);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			titleText.setTextColor(0xff333333);
			selectAllRow.addView(titleText, params2);
			titleText.setText("全选");
			
			params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.rightMargin = Utils.getRealPixel2(20);
			params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			closeButton = new ImageButton(context);
			closeButton.setButtonImage(R.drawable.meetingdetail_closebtn_normal, R.drawable.meetingdetail_closebtn_press);
			titleLayout.addView(closeButton, params);
			closeButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					hidePanel();
				}
			});
			
			params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			params2.rightMargin = params2.leftMargin = Utils.getRealPixel2(30);
			View lineView = new View(context);
			lineView.setBackgroundColor(0xffebebeb);
			panelLayout.addView(lineView, params2);
			
			params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			listScroll = new ScrollView(context);
			panelLayout.addView(listScroll, params2);
			
			listLayout = new LinearLayout(context);
			listLayout.setOrientation(LinearLayout.VERTICAL);
			listScroll.addView(listLayout);

		}
		
		/**
		 * Slides the sheet down over 300 ms while the whole panel fades. The panel is set to GONE
		 * only when the fade ends, so it stays visible during the animation; fill-after keeps the
		 * sheet off-screen meanwhile.
		 */
		public void hidePanel() {
			if (selectableSeriesPanel.getVisibility() == View.VISIBLE) {
				AnimationSet set = new AnimationSet(true);
				Animation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1f);
				translateAnim.setDuration(300);
				translateAnim.setInterpolator(new AccelerateInterpolator());
				set.setFillAfter(true);
				set.addAnimation(translateAnim);
				panelLayout.startAnimation(set);
				
				AnimationSet alphaAnim = AnimationHelper.AlphaAnimation(300);
				alphaAnim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						selectableSeriesPanel.setVisibility(View.GONE);
					}
				});
				selectableSeriesPanel.startAnimation(alphaAnim);
				
			}
		}
		
		private ArrayList<SelectableSeriesItem> items = new ArrayList<SelectableSeriesItem>();
		
		/**
		 * Above four sessions the list is capped at 536 high and scrolls. Four rows fit without
		 * scrolling: 4 * 128 + 20 spacer = 532. The rebuild clears old items and recomputes
		 * hasFullItem.
		 */
		public void setItems(List<MettingInfoData> meetings) {
			if (meetings.size() > 4) {
				ViewGroup.LayoutParams params = listScroll.getLayoutParams();
				params.height = Utils.getRealPixel2(536);
				listScroll.setLayoutParams(params);
			} else {
				ViewGroup.LayoutParams params = listScroll.getLayoutParams();
				params.height = LayoutParams.WRAP_CONTENT;
				listScroll.setLayoutParams(params);
			}
			listLayout.removeAllViews();
			items.clear();
			hasFullItem = false;
			for (int index = 0; index < meetings.size(); index++) {
				MettingInfoData mInfo = meetings.get(index);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(128));
				boolean showDivider = index < meetings.size() - 1;
				SelectableSeriesItem item = new SelectableSeriesItem(getContext(), showDivider);
				item.bind(mInfo);
				// Full sessions start unselected, so they are not included in the join request
				// unless changed.
				if (mInfo.isFull()) {
					hasFullItem = true;
					item.setSelected(false);
				}
				listLayout.addView(item, params);
				items.add(item);
			}
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(20));
			View view = new View(getContext());
			listLayout.addView(view, params);
		}
		
		/**
		 * Makes the panel visible first, since the check below and the slide-up animation depend
		 * on it; the sheet then rises from its own height over 300 ms.
		 */
		public void showPanel() {
			this.setVisibility(View.VISIBLE);
			if (selectableSeriesPanel.getVisibility() == View.VISIBLE) {
				AnimationSet set = new AnimationSet(true);
				Animation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0);
				translateAnim.setInterpolator(new AccelerateInterpolator());
				set.addAnimation(translateAnim);
				set.setDuration(300);
				set.setFillAfter(true);
				panelLayout.startAnimation(set);
			}
		}
		
		/**
		 * One checkable session row. It is created selected, and a tap toggles it unless the
		 * series is combo-only or the session is full. Each toggle recalculates the bottom-bar
		 * price.
		 */
		private class SelectableSeriesItem extends RelativeLayout {
			private MettingInfoData meeting = null;
			private TextView priceText = null;
			private ImageView checkIcon = null;
			private TextView titleText = null;
			private TextView priceSymbolText = null;
			public SelectableSeriesItem(Context context, boolean showDivider) {
				super(context);
				this.setBackgroundDrawable(Utils.newSelector(new ColorDrawable(0xfffafafa), new ColorDrawable(0xfff6f6f9)));
				LayoutParams params = new LayoutParams(Utils.getRealPixel2(30), Utils.getRealPixel2(30));
				params.addRule(CENTER_VERTICAL);
				params.leftMargin = Utils.getRealPixel2(30);
				checkIcon = new ImageView(context);
				addView(checkIcon, params);
				checkIcon.setId(Utils.generateViewId());
				checkIcon.setImageResource(R.drawable.framework_checkbox_sel);
				// Runs after checkIcon is created, because the overridden setSelected updates that
				// icon.
				this.setSelected(true);
				setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (meetingInfo.isComboBuy()) {
							Toast.makeText(getContext(), "该分享会不可单独购买", Toast.LENGTH_SHORT).show();
						} else {
							if (meeting.isFull()) {
								Toast.makeText(getContext(), "该分享会库存已满，不可报名", Toast.LENGTH_SHORT).show();
							} else {
								setSelected(!isSelected());
								refreshPrice();
							}
						}
					}
				});
				
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.leftMargin = Utils.getRealPixel2(30);
				params.rightMargin = Utils.getRealPixel2(160);
				params.addRule(RIGHT_OF, checkIcon.getId());
				params.addRule(CENTER_VERTICAL);
				titleText = new TextView(context);
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				titleText.setTextColor(0xff333333);
				titleText.setMaxLines(2);
				titleText.setEllipsize(TextUtils.TruncateAt.END);
				addView(titleText, params);
				titleText.setId(Utils.generateViewId());
				
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.rightMargin = Utils.getRealPixel2(30);
				params.addRule(ALIGN_PARENT_RIGHT);
				params.addRule(CENTER_VERTICAL);
				LinearLayout priceLayout = new LinearLayout(context);
				addView(priceLayout, params);
				
				LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params2.gravity = Gravity.BOTTOM;
				priceSymbolText = new TextView(context);
				priceSymbolText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				priceSymbolText.setTextColor(0xffff9920);
				priceLayout.addView(priceSymbolText, params2);
				priceSymbolText.setText("￥");
				
				params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params2.gravity = Gravity.BOTTOM;
				priceText = new TextView(context);
				priceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				priceText.setTextColor(0xffff9920);
				priceLayout.addView(priceText, params2);
			
				if (showDivider) {
					params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
					params.addRule(ALIGN_PARENT_BOTTOM);
					params.rightMargin = params.leftMargin = Utils.getRealPixel2(30);
					View lineView = new View(context);
					lineView.setBackgroundColor(0xffebebeb);
					addView(lineView, params);
				}
			}
			
			public void bind(MettingInfoData meeting) {
				this.meeting = meeting;
				if (this.meeting != null) {
					titleText.setText(this.meeting.title);
					// Shows the price string exactly as the server sent it; refreshPrice uses
					// getPrice for the arithmetic instead.
					priceText.setText(this.meeting.price);
				}
			}
			
			/**
			 * Keeps the checkbox image in step with the selected state, so setSelected alone is
			 * enough to both select a row and draw it.
			 */
			@Override
			public void setSelected(boolean selected) {
				super.setSelected(selected);
				if (!selected) {
					checkIcon.setImageResource(R.drawable.framework_checkbox_unsel);
				} else {
					checkIcon.setImageResource(R.drawable.framework_checkbox_sel);
				}
			}
		}
		
		/**
		 * Returns the selected sessions in row order, which also decides the order of ids in the
		 * joined share-id string.
		 */
		public List<MettingInfoData> getSelectedMeetings() {
			List<MettingInfoData> meetings = new ArrayList<MettingInfoData>();
			for (int index = 0; index < items.size(); index++) {
				SelectableSeriesItem item = items.get(index);
				if (item.isSelected()) {
					meetings.add(item.meeting);
				}
			}
			return meetings;
		}
		
		/**
		 * Updates the page's bottom price for the current selection. If any row is unselected, it
		 * shows the sum of getPrice over selected rows, e.g. 9.9 + 19.9 is shown as "29.80", or
		 * "0" when nothing is selected. If every row is selected, or there are none, it shows the
		 * series price and its discount text. Either way the select-all icon is synced.
		 */
		public void refreshPrice() {
			double sum = 0d;
			boolean select = true;
			for (SelectableSeriesItem item : items) {
				if (!item.isSelected()) {
					select = false;
				} else {
					sum += item.meeting.getPrice();
				}
			}
			if (!select) {
				priceSymbolText.setVisibility(View.VISIBLE);
				if (sum == 0) {
					priceText.setText("0");
				} else {
					priceText.setText(String.format("%.2f", sum));
				}
				// The discount text belongs to the whole-series price, so it is hidden for a
				// partial selection.
				cheapText.setVisibility(View.GONE);
				selectAllIcon.setImageResource(R.drawable.framework_checkbox_unsel);
				selectAllIcon.setSelected(false);
			} else {
				priceSymbolText.setVisibility(View.VISIBLE);
				priceText.setText(meetingInfo.price);
				if (!TextUtils.isEmpty(meetingInfo.cheap_str)) {
					cheapText.setVisibility(View.VISIBLE);
				}
				selectAllIcon.setImageResource(R.drawable.framework_checkbox_sel);
				selectAllIcon.setSelected(true);
			}
		}
	}
	
	/**
	 * Bottom sheet listing sessions the user already joined, each with a live-status pill. It uses
	 * the same dimmed backdrop, size cap and slide animations as the selection panel, but has no
	 * selection or price logic.
	 */
	private class JoinedSeriesPanel extends FrameLayout {
		private LinearLayout panelLayout = null;
		private LinearLayout listLayout = null;
		private ImageButton closeButton = null;
		private ScrollView listScroll = null;
		public JoinedSeriesPanel(Context context) {
			super(context);
			setBackgroundColor(0x66000000);
			
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM;
			panelLayout = new LinearLayout(context);
			panelLayout.setOrientation(LinearLayout.VERTICAL);
			addView(panelLayout, params);
			panelLayout.setBackgroundColor(0xfffafafa);
			
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
			FrameLayout titleLayout = new FrameLayout(context);
			panelLayout.addView(titleLayout, params2);

			params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.rightMargin = Utils.getRealPixel2(20);
			params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			closeButton = new ImageButton(context);
			closeButton.setButtonImage(R.drawable.meetingdetail_closebtn_normal, R.drawable.meetingdetail_closebtn_press);
			titleLayout.addView(closeButton, params);
			closeButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					hidePanel();
				}
			});
			
			params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			listScroll = new ScrollView(context);
			panelLayout.addView(listScroll, params2);
			
			listLayout = new LinearLayout(context);
			listLayout.setOrientation(LinearLayout.VERTICAL);
			listScroll.addView(listLayout);
		}
		
		public void hidePanel() {
			if (joinedSeriesPanel.getVisibility() == View.VISIBLE) {
				AnimationSet set = new AnimationSet(true);
				Animation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1f);
				translateAnim.setDuration(300);
				translateAnim.setInterpolator(new AccelerateInterpolator());
				set.setFillAfter(true);
				set.addAnimation(translateAnim);
				panelLayout.startAnimation(set);
				
				AnimationSet alphaAnim = AnimationHelper.AlphaAnimation(300);
				alphaAnim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						joinedSeriesPanel.setVisibility(View.GONE);
					}
				});
				joinedSeriesPanel.startAnimation(alphaAnim);
				
			}
		}
		
		private ArrayList<JoinedSeriesItem> items = new ArrayList<JoinedSeriesItem>();
		
		/**
		 * Same sizing rule as the selection panel: more than four rows caps the list at 536 and
		 * makes it scroll.
		 */
		public void setItems(List<MettingInfoData> meetings) {
			if (meetings.size() > 4) {
				ViewGroup.LayoutParams params = listScroll.getLayoutParams();
				params.height = Utils.getRealPixel2(536);
				listScroll.setLayoutParams(params);
			} else {
				ViewGroup.LayoutParams params = listScroll.getLayoutParams();
				params.height = LayoutParams.WRAP_CONTENT;
				listScroll.setLayoutParams(params);
			}
			listLayout.removeAllViews();
			items.clear();
			for (int index = 0; index < meetings.size(); index++) {
				MettingInfoData mInfo = meetings.get(index);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(128));
				boolean showDivider = index < meetings.size() - 1;
				JoinedSeriesItem item = new JoinedSeriesItem(getContext(), showDivider);
				item.bind(mInfo);
				listLayout.addView(item, params);
				items.add(item);
			}
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(20));
			View view = new View(getContext());
			listLayout.addView(view, params);
		}
		
		public void showPanel() {
			this.setVisibility(View.VISIBLE);
			if (joinedSeriesPanel.getVisibility() == View.VISIBLE) {
				AnimationSet set = new AnimationSet(true);
				Animation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0);
				translateAnim.setInterpolator(new AccelerateInterpolator());
				set.addAnimation(translateAnim);
				set.setDuration(300);
				set.setFillAfter(true);
				panelLayout.startAnimation(set);
			}
		}
		
		/**
		 * One joined-session row with a title and a status pill. bind sets the pill text from
		 * live_status_str and the colour from live_status. On tap the panel is hidden without
		 * animation and the session's redirect link is opened; the tap is ignored when meeting or
		 * its url is null.
		 */
		private class JoinedSeriesItem extends RelativeLayout {
			private MettingInfoData meeting = null;
			private TextView titleText = null;
			private TextView statusText = null;
			public JoinedSeriesItem(Context context, boolean showDivider) {
				super(context);
				this.setBackgroundColor(0xfffafafa);
				
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.leftMargin = Utils.getRealPixel2(30);
				params.rightMargin = Utils.getRealPixel2(188);
				params.addRule(CENTER_VERTICAL);
				titleText = new TextView(context);
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				titleText.setTextColor(0xff333333);
				titleText.setMaxLines(2);
				titleText.setEllipsize(TextUtils.TruncateAt.END);
				addView(titleText, params);
				titleText.setId(Utils.generateViewId());
				titleText.setText("冯绍峰的身份的说法都是对方的身份的身份的说法第三方的身份第三方的");
				
				GradientDrawable gradientDrawable = new GradientDrawable();
				gradientDrawable.setStroke(1, 0xfffead20);
				gradientDrawable.setCornerRadius(Utils.getRealPixel2(52));
				params = new LayoutParams(Utils.getRealPixel2(108), Utils.getRealPixel2(52));
				params.rightMargin = Utils.getRealPixel2(30);
				params.addRule(ALIGN_PARENT_RIGHT);
				params.addRule(CENTER_VERTICAL);
				statusText = new TextView(context);
				statusText.setGravity(Gravity.CENTER);
				statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				statusText.setTextColor(0xfffead20);
				statusText.setBackground(gradientDrawable);
				addView(statusText, params);
				statusText.setText("未开始");
			
				if (showDivider) {
					params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
					params.addRule(ALIGN_PARENT_BOTTOM);
					params.rightMargin = params.leftMargin = Utils.getRealPixel2(30);
					View lineView = new View(context);
					lineView.setBackgroundColor(0xffebebeb);
					addView(lineView, params);
				}
				setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (meeting != null && meeting.url != null) {
							joinedSeriesPanel.setVisibility(View.GONE);
							Main.getInstance().openLink(meeting.redirect);
						}
					}
				});
			}
			
			public void bind(MettingInfoData meeting) {
				this.meeting = meeting;
				if (this.meeting != null) {
					titleText.setText(this.meeting.title);
					statusText.setText(meeting.live_status_str);
					// Status "2" or "0" draws the pill grey; any other status keeps the orange
					// outline and text.
					if ("2".equals(this.meeting.live_status) || "0".equals(this.meeting.live_status)) {
						GradientDrawable gradientDrawable = new GradientDrawable();
						gradientDrawable.setStroke(1, 0xffaaaaaa);
						gradientDrawable.setCornerRadius(Utils.getRealPixel2(52));
						statusText.setTextColor(0xffaaaaaa);
						statusText.setBackground(gradientDrawable);
					} else {
						GradientDrawable gradientDrawable = new GradientDrawable();
						gradientDrawable.setStroke(1, 0xfffead20);
						gradientDrawable.setCornerRadius(Utils.getRealPixel2(52));
						statusText.setTextColor(0xfffead20);
						statusText.setBackground(gradientDrawable);
					}
				}
			}
			
		}
	}
	
	/**
	 * Row of overlapping round avatars anchored to the right. Each is 56 wide with a right margin
	 * of 46 * index, so neighbours overlap by 10: three avatars sit at margins 0, 46 and 92. Later
	 * ones are drawn on top, and the white border keeps the edges apart.
	 */
	private class JoinAvatarsView extends FrameLayout {
		private ArrayList<RoundedImageView> avatars= new ArrayList<RoundedImageView>();

		public JoinAvatarsView(Context context) {
			super(context);
			init(context);
		}
		private void init(Context context) {
		}
		
		/**
		 * Rebuilds from scratch with default head icons; setAvatar then swaps in downloaded
		 * bitmaps by position.
		 */
		public void setCount(int count) {
			this.removeAllViews();
			avatars.clear();
			for (int index = 0; index < count; index++) {
				LayoutParams params = new LayoutParams(Utils.getRealPixel2(56), Utils.getRealPixel2(56));
				params.gravity = Gravity.RIGHT;
				params.rightMargin = Utils.getRealPixel2(46) * index;
				RoundedImageView imageView = new RoundedImageView(getContext());
				imageView.setOval(true);
				imageView.setScaleType(ScaleType.CENTER_CROP);
				imageView.setBorderColor(Color.WHITE);
				imageView.setBorderWidth(Utils.getRealPixel2(2));
				imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.head_icon));
				addView(imageView, params);
				avatars.add(imageView);
			}
		}
		
		/**
		 * Ignores out-of-range positions, e.g. a download finishing after setCount rebuilt the row
		 * with fewer avatars.
		 */
		public void setAvatar(int index, Bitmap bmp) {
			if (index >= 0 && index < avatars.size()) {
				avatars.get(index).setImageBitmap(bmp);
			}
		}
	}
	
	/**
	 * Row in the series tab: a 240x134 cover with the title beside it and start time and join
	 * count along the bottom. Tapping it opens the session url when present.
	 */
	private class SeriesMeetingItem extends RelativeLayout {
		private MettingInfoData meeting = null;
		private ImageView coverImage = null;
		private TextView titleText = null;
		private TextView startTimeText = null;
		private TextView joinNumText = null;
		public SeriesMeetingItem(Context context) {
			super(context);
			this.setBackgroundColor(Color.WHITE);
			
			LayoutParams params = new LayoutParams(Utils.getRealPixel2(240), Utils.getRealPixel2(134));
			params.topMargin = Utils.getRealPixel2(30);
			coverImage = new ImageView(context);
			coverImage.setScaleType(ScaleType.CENTER_CROP);
			addView(coverImage, params);
			coverImage.setId(Utils.generateViewId());
			coverImage.setBackgroundColor(0xffd2d2d2);
			
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.topMargin = Utils.getRealPixel2(32);
			params.leftMargin = Utils.getRealPixel2(30);
			params.addRule(RIGHT_OF, coverImage.getId());
			titleText = new TextView(context);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			titleText.setTextColor(0xff333333);
			titleText.setMaxLines(2);
			titleText.setEllipsize(TextUtils.TruncateAt.END);
			addView(titleText, params);
			titleText.setId(Utils.generateViewId());
			
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.bottomMargin = Utils.getRealPixel2(5);
			params.leftMargin = Utils.getRealPixel2(30);
			params.addRule(RIGHT_OF, coverImage.getId());
			params.addRule(ALIGN_PARENT_BOTTOM);
			LinearLayout infoLayout = new LinearLayout(context);
			addView(infoLayout, params);
			
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			startTimeText = new TextView(context);
			startTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			startTimeText.setTextColor(0xffaaaaaa);
			infoLayout.addView(startTimeText, params2);
			
			params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params2.leftMargin = Utils.getRealPixel2(30);
			joinNumText = new TextView(context);
			joinNumText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
			joinNumText.setTextColor(0xffaaaaaa);
			infoLayout.addView(joinNumText, params2);
			
			setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (meeting != null && meeting.url != null) {
						Main.getInstance().openLink(meeting.url);
					}
				}
			});
		}
		
		public void bind(MettingInfoData meeting) {
			this.meeting = meeting;
			titleText.setText(this.meeting.title);
			startTimeText.setText(this.meeting.start_time);
			joinNumText.setText(this.meeting.join_num);
			// The download is skipped for an empty image, leaving the grey background in place.
			if (!TextUtils.isEmpty(meeting.image)) {
				imageLoader.dnImg(meeting.image, Utils.getRealPixel2(240), new DnImg.OnDnImgListener() {
					
					@Override
					public void onProgress(String url, int current, int total) {
						
					}
					
					@Override
					public void onFinish(String url, String filePath, Bitmap bmp) {
						coverImage.setImageBitmap(bmp);
					}
				});
			}
		}
	}
}
