/*
 * Builds a profile page of learning statistics and recently bought sessions, entirely in code, and
 * fills it from two network requests started in the constructor. The header, stat grid and session
 * list sit in one vertical scroll view, under an overlaid title bar that becomes opaque as the
 * user scrolls. The learning-state response fills the avatar, description and four StatCell tiles,
 * and it drives the StatusTips overlay for loading and failure. The meeting-list response rebuilds
 * a timeline of MeetingItemView rows. The retained learnState is what lets the share button open a
 * share page.
 */
package com.gardenix.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardenix.common.share.SharePage;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.NumberHighlightTextView;
import com.gardenix.ctrls.RoundedImageView;
import com.gardenix.ctrls.StatusTips;
import com.gardenix.framework.BasePage;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.LearnStateBean;
import com.gardenix.request.bean.MeetingListInfo;
import com.gardenix.request.bean.MettingInfoData;
import com.gardenix.utils.Utils;
import com.gardenix.utils.dn.DnImg;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

import java.util.List;

/**
 * A full-screen page whose children are stacked in add order, so later views (title bar, status
 * tips) draw over the scroll view.
 */
public class PersonLearningPage extends BasePage {

	private ScrollView scrollView;
	private LinearLayout contentLayout;
	private LinearLayout infoLayout;
	private LinearLayout meetingLayout;
	private RelativeLayout headerLayout;
	private ImageButton backButton;
	private ImageView headBgImage;
	private RelativeLayout avatarLayout;
	private RelativeLayout titleBar;
	private ImageButton shareButton;
	private ImageView avatarBorder;
	private RoundedImageView avatarImage;
	private NumberHighlightTextView descriptionText;
	private RelativeLayout statsLayout;
	private RelativeLayout learnStatsRow;
	private RelativeLayout shareStatsRow;
	/**
	 * The four tiles form a two-by-two grid; setPageInfo fills them in this order from state_info
	 * entries 0 to 3.
	 */
	private StatCell learnHoursStat;
	private StatCell learnTeacherStat;
	private StatCell shareCountStat;
	private StatCell buyStat;
	private View divider;
	private StatusTips statusTips;
	private LinearLayout meetingListLayout;

	/**
	 * A single downloader shared by the avatar and every meeting row's cover image.
	 */
	private DnImg imageLoader = new DnImg();
	/**
	 * Null until the first successful learning-state response; the share click checks it, so
	 * sharing does nothing before data arrives.
	 */
	private LearnStateBean learnState;

	/**
	 * Construction both builds the views and immediately fires both requests, so a page starts
	 * loading as soon as it is created.
	 */
	public PersonLearningPage(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * Builds the view tree top to bottom, shows the loading state, then issues the learning-state
	 * request and the first page of up to three meetings.
	 */
	private void initViews(Context context) {
		setBackgroundColor(0xFFFFFFFF);

		{	// content_layout
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// Anonymous subclass so the title bar's alpha can follow the scroll offset without a
			// separate listener.
			scrollView = new ScrollView(context) {
				@Override
				protected void onScrollChanged(int l, int t, int oldl, int oldt) {
					super.onScrollChanged(l, t, oldl, oldt);
					// fade the title bar in as the page scrolls down
					int totalDistance = Utils.getRealPixel2(200);
					// Guards the division below against a zero scaled distance.
					if (totalDistance > 0) {
						int y = scrollView.getScrollY();
						if (y < 0) {
							y = 0;
						}
						// Maps scroll offset linearly onto alpha 0 to 255 and clamps it. If the
						// scaled distance is 400 px, y = 100 gives 100*255/400 = 63, and any y of
						// 400 or more gives 255.
						int color = (y * 0xff / totalDistance);
						if (color > 0xff) {
							color = 0xff;
						}
						if (titleBar != null) {
							titleBar.setBackgroundColor(Color.argb(color, 250, 207, 66));
						}
					}
				}
			};
			scrollView.setVerticalScrollBarEnabled(false);
			scrollView.setVerticalFadingEdgeEnabled(false);
			// Disabling overscroll keeps getScrollY within the content, which the fade computation
			// relies on along with its clamp to zero.
			scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
			addView(scrollView, params);

			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			contentLayout = new LinearLayout(context);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			// The single vertical child the ScrollView scrolls; infoLayout goes in first and
			// meetingLayout second, so sessions appear below the stats.
			scrollView.addView(contentLayout, params);


			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			infoLayout = new LinearLayout(context);
			infoLayout.setOrientation(LinearLayout.VERTICAL);
			contentLayout.addView(infoLayout, params);
		}

		{	// top bar
			// The title bar is added to the page, not to the scroll content, so it stays fixed
			// over the scrolling header.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
			titleBar = new RelativeLayout(context);
			// Starts fully opaque; the first scroll event replaces this with the alpha computed
			// from the scroll offset.
			titleBar.setBackgroundColor(0xFFFFCF42);
			addView(titleBar, params);
			{
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params1.addRule(RelativeLayout.CENTER_VERTICAL);
				backButton = new ImageButton(context);
				backButton.setButtonImage(R.drawable.person_back_press, R.drawable.person_back_nor);
				// Both title buttons share clickListener, which tells them apart by identity.
				backButton.setOnClickListener(clickListener);
				titleBar.addView(backButton, params1);
			}
			{
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params1.addRule(RelativeLayout.CENTER_VERTICAL);
				shareButton = new ImageButton(context);
				shareButton.setButtonImage(R.drawable.share_press, R.drawable.share_nor);
				shareButton.setOnClickListener(clickListener);
				titleBar.addView(shareButton, params1);
			}
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		meetingLayout = new LinearLayout(context);
		meetingLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		meetingLayout.setOrientation(LinearLayout.VERTICAL);
		// Added to contentLayout after infoLayout, which puts the session list under the stat
		// grid.
		contentLayout.addView(meetingLayout, params);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		meetingListLayout = new LinearLayout(context);
		meetingListLayout.setOrientation(LinearLayout.VERTICAL);
		// meetingListLayout is the container that setInfo clears and refills; meetingLayout only
		// centers it.
		meetingLayout.addView(meetingListLayout,params);

		{	// header layout
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			headerLayout = new RelativeLayout(context);
			// Given a generated id so other views can refer to it in relative-layout rules.
			headerLayout.setId(Utils.generateViewId());
			headerLayout.setBackgroundColor(0xFFFFFFFF);
			infoLayout.addView(headerLayout, params1);
			{	// background image
				// Fixed scaled height of 334 for the header background; the avatar is pinned to
				// the bottom of the header, which places it over the image's lower edge.
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(334));
				headBgImage = new ImageView(context);
				headBgImage.setBackgroundResource(R.drawable.headbg);
				headerLayout.addView(headBgImage, params2);
			}
			{	// avatar layout
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				avatarLayout = new RelativeLayout(context);
				headerLayout.addView(avatarLayout, params2);
				{
					// A white circle 130 units wide with a 65-unit radius, drawn behind the
					// 120-unit avatar so a 5-unit white ring shows on every side.
					params2 = new RelativeLayout.LayoutParams(Utils.getRealPixel2(130), Utils.getRealPixel2(130));
					params2.addRule(RelativeLayout.CENTER_IN_PARENT);
					avatarBorder = new ImageView(context);
					avatarBorder.setScaleType(ScaleType.CENTER_CROP);
					GradientDrawable gd = new GradientDrawable();
					gd.setColor(0xffffffff);
					gd.setCornerRadius(Utils.getRealPixel2(65));
					avatarBorder.setImageDrawable(gd);
					avatarLayout.addView(avatarBorder, params2);
				}
				params2 = new RelativeLayout.LayoutParams(Utils.getRealPixel2(120), Utils.getRealPixel2(120));
				params2.addRule(RelativeLayout.CENTER_IN_PARENT);
				avatarImage = new RoundedImageView(context);
				avatarImage.setOval(true);
				// The launcher icon stays as the avatar until setPageInfo's download delivers a
				// non-null bitmap.
				avatarImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
				avatarLayout.addView(avatarImage, params2);
			}

			{	// 描述
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params2.addRule(RelativeLayout.BELOW, headerLayout.getId());
				// Shows the joined description parts on one line, ellipsized at the end, with
				// highlighted runs drawn bold in a darker color.
				descriptionText = new NumberHighlightTextView(context);
				descriptionText.setPadding(0, Utils.getRealPixel2(23), 0, 0);
				descriptionText.setGravity(Gravity.CENTER_HORIZONTAL);
				descriptionText.setTextSize(14);
				descriptionText.setTextColor(0xffaaaaaa);
				descriptionText.setHighlightTextColor(0xff333333);
				descriptionText.setEllipsize(TruncateAt.END);
				descriptionText.setHightLightBold(true);
				descriptionText.setSingleLine();
				infoLayout.addView(descriptionText, params2);
			}
			{ // stats layout
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				statsLayout = new RelativeLayout(context);
				statsLayout.setPadding(0, Utils.getRealPixel2(30), 0, Utils.getRealPixel2(20));
				infoLayout.addView(statsLayout, params2);
				
				{
					params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
					learnStatsRow = new RelativeLayout(context);
					learnStatsRow.setId(Utils.generateViewId());
					statsLayout.addView(learnStatsRow,params2);
					
					{
						// The left tile is one scaled unit wider and the right one unit narrower,
						// so each row totals 2*(screenW/2) pixels, which is the full width when
						// the width is even.
						params2 = new RelativeLayout.LayoutParams(Utils.getScreenW() / 2 + Utils.getRealPixel2(1), Utils.getRealPixel2(200));
						params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						learnHoursStat = new StatCell(context);
						learnHoursStat.setId(Utils.generateViewId());
						learnHoursStat.setValue("0小时");
						learnHoursStat.setLabel("累计学习");
						// Dividers have no color until this call; without it the tiles would show
						// no grid lines.
						learnHoursStat.setDividerColor(0xfff2f2f2);
						learnHoursStat.setRightDividerVisibility(View.VISIBLE);
						learnHoursStat.setBottomDividerVisibility(View.VISIBLE);
						// Bottom-divider offsets are passed unscaled; setBottomDividerMargin runs
						// them through getRealPixel2.
						learnHoursStat.setBottomDividerMargin(46);
						learnStatsRow.addView(learnHoursStat, params2);
					}
					
					{
						params2 = new RelativeLayout.LayoutParams(Utils.getScreenW() / 2 - Utils.getRealPixel2(1), Utils.getRealPixel2(200));
						params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						// RIGHT_OF needs the left tile's generated id, so the left tile must get
						// its id before this rule is added.
						params2.addRule(RelativeLayout.RIGHT_OF, learnHoursStat.getId());
						learnTeacherStat = new StatCell(context);
						learnTeacherStat.setId(Utils.generateViewId());
						learnTeacherStat.setValue("0位");
						learnTeacherStat.setLabel("结识了讲师");
						learnTeacherStat.setDividerColor(0xfff2f2f2);
						learnTeacherStat.setRightDividerVisibility(View.GONE);
						learnTeacherStat.setBottomDividerVisibility(View.VISIBLE);
						learnTeacherStat.setBottomDividerMargin(74);
						learnStatsRow.addView(learnTeacherStat, params2);
					}
				}
				
				{
					params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
					// The second row is placed under the first through the first row's generated
					// id.
					params2.addRule(RelativeLayout.BELOW,learnStatsRow.getId());
					shareStatsRow = new RelativeLayout(context);
					shareStatsRow.setId(Utils.generateViewId());
					statsLayout.addView(shareStatsRow,params2);
					{
						params2 = new RelativeLayout.LayoutParams(Utils.getScreenW() / 2 + Utils.getRealPixel2(1), Utils.getRealPixel2(200));
						params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						shareCountStat = new StatCell(context);
						shareCountStat.setId(Utils.generateViewId());
						shareCountStat.setValue("0场");
						shareCountStat.setLabel("听过分享会");
						shareCountStat.setDividerColor(0xfff2f2f2);
						shareCountStat.setRightDividerVisibility(View.VISIBLE);
						// The lower row hides its bottom dividers, so horizontal lines appear only
						// between the two rows.
						shareCountStat.setBottomDividerVisibility(View.GONE);
						shareStatsRow.addView(shareCountStat, params2);
					}

					{
						params2 = new RelativeLayout.LayoutParams(Utils.getScreenW() / 2 - Utils.getRealPixel2(1), Utils.getRealPixel2(200));
						params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						params2.addRule(RelativeLayout.RIGHT_OF, shareCountStat.getId());
						buyStat = new StatCell(context);
						buyStat.setId(Utils.generateViewId());
						buyStat.setValue("0次");
						buyStat.setLabel("购买私货");
						buyStat.setDividerColor(0xfff2f2f2);
						buyStat.setRightDividerVisibility(View.GONE);
						buyStat.setBottomDividerVisibility(View.GONE);
						shareStatsRow.addView(buyStat, params2);
					}
				}
				
			}

			
			{	//divider
				// A 20-unit band in the app background color separates the info block from the
				// session list.
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(20));
				divider = new View(context);
				divider.setBackgroundColor(getResources().getColor(R.color.app_bg_color));
				infoLayout.addView(divider, params2);
			}
	
		}

		{
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.CENTER_IN_PARENT);
			statusTips = new StatusTips(context);
			// Retry repeats both constructor requests with the same arguments, reloading the
			// profile and the first three sessions.
			statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {

				@Override
				public void onRetry() {
					getLearningInfo();
					getShareMeettingData(null, 0, 3);
				}
			});
			// Hides the whole scroll view while a loading or failure tip is showing, and brings it
			// back when the tip is hidden.
			statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {

				@Override
				public void onVisibleChanged(boolean isVisible) {
					scrollView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
				}
			});
			// Shown before the requests go out; the learning-state listener is what hides it
			// again.
			statusTips.showLoading();
			addView(statusTips, params2);
		}
		
		getLearningInfo();
		getShareMeettingData(null, 0, 3);
	}

	/**
	 * Stores the response for sharing, then updates each view only from the fields that are
	 * present, so absent data leaves the constructor defaults in place.
	 */
	private void setPageInfo(LearnStateBean info) {
		learnState = info;
		if (info.getUser_icon() != null) {
			// Requests the avatar at 120 scaled units; onFinish ignores a null bitmap, so a failed
			// download keeps the current image.
			imageLoader.dnImg(info.getUser_icon(), Utils.getRealPixel2(120), new DnImg.OnDnImgListener() {

				@Override
				public void onProgress(String url, int current, int count) {

				}

				@Override
				public void onFinish(String url, String localFilePath, Bitmap bmp) {
					if (bmp != null) {
						avatarImage.setImageBitmap(bmp);
					}
				}
			});
		}
		// The description is shown only when all three parts exist; if any is null the text is
		// left unchanged rather than partly filled.
		if (info.getDescription() != null && info.getDescription().getFirst() != null && info.getDescription().getSecond() != null && info.getDescription().getThird() != null) {
			descriptionText.setText(info.getDescription().getFirst() + info.getDescription().getSecond() + info.getDescription().getThird());
		}
		// Entries 0 to 3 map to hours, teachers, sessions and purchases. A list of two entries
		// updates only the top row, and entries past index 3 are ignored.
		if (info.getState_info() != null && info.getState_info().size() > 0) {
			if (info.getState_info().get(0) != null) {
				if (info.getState_info().get(0).getTitle() != null && info.getState_info().get(0).getValue() != null) {
					// The label changes only when the entry has both a title and a value, while
					// the value line below is set whenever the entry itself is non-null.
					learnHoursStat.setLabel(info.getState_info().get(0).getTitle());
				}
				learnHoursStat.setValue(info.getState_info().get(0).getValue());
			}
			if (info.getState_info().size() > 1 && info.getState_info().get(1) != null) {
				if (info.getState_info().get(1).getTitle() != null && info.getState_info().get(1).getValue() != null) {
					learnTeacherStat.setLabel(info.getState_info().get(1).getTitle());
				}
				learnTeacherStat.setValue(info.getState_info().get(1).getValue());
			}
			if (info.getState_info().size() > 2 && info.getState_info().get(2) != null) {
				if (info.getState_info().get(2).getTitle() != null && info.getState_info().get(2).getValue() != null) {
					shareCountStat.setLabel(info.getState_info().get(2).getTitle());
				}
				shareCountStat.setValue(info.getState_info().get(2).getValue());
			}
			if (info.getState_info().size() > 3 && info.getState_info().get(3) != null) {
				if (info.getState_info().get(3).getTitle() != null && info.getState_info().get(3).getValue() != null) {
					buyStat.setLabel(info.getState_info().get(3).getTitle());
				}
				buyStat.setValue(info.getState_info().get(3).getValue());
			}
		}
		
	}

	/**
	 * One listener for both title buttons, comparing the clicked view by identity.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == backButton) {
				// The cast requires the page to have been created with an Activity context.
				Activity activity = (Activity) getContext();
				activity.onBackPressed();
			}

			// Opening a SharePage needs share parameters from a loaded learning state; before the
			// first response the tap is ignored.
			if (v == shareButton && learnState != null && learnState.getShare() != null) {
				SharePage sharePage = new SharePage(getContext());
				sharePage.setShareParams(learnState.getShare());
				Main.getInstance().popupPage(sharePage);
			}
		}

	};

	/**
	 * Sends the learning-state request with learnStateListener as its callback; the first argument
	 * is passed as null.
	 */
	public void getLearningInfo() {
		RequestUtils.getLearnigState(null, learnStateListener);
	}
	
	/**
	 * Requests one page of joined meetings; page and pageSize go to the request unchanged, and the
	 * other string argument is always empty here.
	 */
	public void getShareMeettingData(String keyword, int page, int pageSize) {
		RequestUtils.getJoinMeetingList(keyword, page, pageSize, "", meettingListListener);
	}

	/**
	 * Drives the status overlay: any non-finished state shows loading, and a result either fills
	 * the page or shows the failure tip.
	 */
	private OnResponseListener<LearnStateBean> learnStateListener = new OnResponseListener<LearnStateBean>() {

		@Override
		public void onResponse(LearnStateBean response, String error, int errorType) {
			onResult(response, error, errorType);
		}

		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
			// Every state other than FINISH, including repeats, re-shows the loading tip, which
			// also hides the scroll view through the visibility listener.
			if (state != RequestContoller.RequestState.FINISH) {
				statusTips.showLoading();
			}
		}

		@Override
		public void onCacheCallback(LearnStateBean response) {
			onCached(response);
		}

		// Left empty, so cached responses never reach the page; only onResponse populates it.
		public void onCached(LearnStateBean response) {

		}

		// Hides the tip first so a successful response reveals the content, then shows the failure
		// tip with its retry when the response is null.
		public void onResult(LearnStateBean response, String error, int errorType) {
			statusTips.hide();
			if (response != null) {
				setPageInfo(response);
			} else {
				statusTips.showAccessFail();
			}
		}
	};
	/**
	 * Has no effect on the status overlay. Loading, errors and empty lists leave the current
	 * session list as it is.
	 */
	private OnResponseListener<MeetingListInfo> meettingListListener = new OnResponseListener<MeetingListInfo>() {

		@Override
		public void onResponse(MeetingListInfo response, String error, int errorType) {
			onResult(response, error, errorType);
		}

		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
		}

		@Override
		public void onCacheCallback(MeetingListInfo response) {
			onCached(response);
		}

		public void onCached(MeetingListInfo response) {
		}

		public void onResult(MeetingListInfo response, String error, int errorType) {

			// Rebuilds only for a non-empty list; a null response or an empty list keeps whatever
			// rows are already shown.
			if (response != null && response.list != null && response.list.size() > 0) {
				meetingListLayout.setVisibility(View.VISIBLE);
				setInfo(response.list);
			}
		}
	};

	/**
	 * Rebuilds the session timeline from scratch, one MeetingItemView per entry, so repeated
	 * responses replace rows instead of appending them.
	 */
	public void setInfo(final List<MettingInfoData> list) {
		// Clearing first keeps a retry or a second response from doubling the rows.
		if(meetingListLayout.getChildCount()>0){
			meetingListLayout.removeAllViews();
		}
		for(int i = 0;i<list.size();i++){
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			MeetingItemView itemView = new MeetingItemView(getContext());
			meetingListLayout.addView(itemView, param);
			// Only the first row shows the section title and the current-step icon; the rest show
			// the earlier-step icon with a slightly larger left margin.
			if(i==0){
				itemView.setTitleVisibility(View.VISIBLE);
				itemView.setStepState(true);
			}else{
				itemView.setTitleVisibility(View.GONE);
				itemView.setStepState(false);
			}
			// The last row gets the taller card (174 rather than 164).
			if(i==list.size()-1){
				itemView.setLastItem(true);
			}else{
				itemView.setLastItem(false);
			}
			// This runs after setLastItem, so a single-row list ends at 124 units: setLastItem
			// sets 174, then this overrides it.
			if(list.size()==1){
				itemView.setCompactHeight();
			}
			// Copies the loop index into a final local so each click handler looks up its own
			// entry.
			final int index = i;
			itemView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the entry's url only when both the entry and its url are present;
					// otherwise the tap does nothing.
					if(list.get(index)!=null&&list.get(index).url!=null){
						Main.getInstance().openLink(list.get(index).url);
					}
					
				}
			});
			itemView.bindMeeting(list.get(i));
		}
	}

	/**
	 * One tile with a bold value over a small label, centered, plus optional right and bottom
	 * divider lines for the grid.
	 */
	private class StatCell extends RelativeLayout {
		private TextView valueText;
		private TextView labelText;
		private View rightDivider;
		private View bottomDivider;
		private RelativeLayout textContainer;

		public StatCell(Context context) {
			super(context);
			initViews(context);
		}

		private void initViews(Context context) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The text pair is wrapped in its own container so the two lines center together
			// inside the tile.
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			textContainer = new RelativeLayout(context);
			addView(textContainer, params);
			{	//value text
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				valueText = new TextView(context);
				valueText.setId(Utils.generateViewId());
				valueText.setTextColor(0xff333333);
				valueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				valueText.setSingleLine();
				valueText.setEllipsize(TruncateAt.END);
				valueText.setTypeface(Typeface.DEFAULT_BOLD);
				textContainer.addView(valueText, params2);
			}
			
			{	//label text
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				// The label sits 7 scaled units below the value, through the value's generated id.
				params2.addRule(RelativeLayout.BELOW, valueText.getId());
				params2.topMargin= Utils.getRealPixel2(7);

				labelText = new TextView(context);
				labelText.setTextColor(0xffaaaaaa);
				labelText.setTextSize(12);
				labelText.setSingleLine();
				labelText.setEllipsize(TruncateAt.END);
				textContainer.addView(labelText, params2);
			}
			
			{	//right divider
				// A vertical 1x60 line centered on the tile's right edge, separating the left and
				// right tiles.
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(Utils.getRealPixel2(1), Utils.getRealPixel2(60));
				params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params2.addRule(RelativeLayout.CENTER_VERTICAL);
				rightDivider  = new View(context);
				addView(rightDivider, params2);
			}
			
			{	//bottom divider
				// A 240-unit horizontal line along the tile bottom; its left offset is set later
				// by setBottomDividerMargin.
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(Utils.getRealPixel2(240), Utils.getRealPixel2(1));
				params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				bottomDivider = new View(context);
				addView(bottomDivider, params2);
			}
		}
		
		public void setRightDividerVisibility(int visibility){
			rightDivider.setVisibility(visibility);
		}
		
		public void setValue(String value){
			valueText.setText(value);
		}
		
		public void setBottomDividerVisibility(int visibility){
			bottomDivider.setVisibility(visibility);
		}
		
		public void setLabel(String label){
			labelText.setText(label);
		}
		
		/**
		 * Takes an unscaled margin and scales it. It relies on bottomDivider already having
		 * RelativeLayout params, which initViews guarantees.
		 */
		public void setBottomDividerMargin(int margin){
			LayoutParams params = (LayoutParams) bottomDivider.getLayoutParams();
			params.leftMargin = Utils.getRealPixel2(margin);
			bottomDivider.setLayoutParams(params);
		}
		
		/**
		 * Colors both dividers at once; their visibility is set separately.
		 */
		public void setDividerColor(int color){
			rightDivider.setBackgroundColor(color);
			bottomDivider.setBackgroundColor(color);
		}

	}
	
	/**
	 * One timeline row: an optional section title, then a card with a step icon and connecting
	 * line on the left and a cover, name, price and time on the right.
	 */
	private class MeetingItemView extends RelativeLayout{
	    private TextView titleText;
	    private RelativeLayout cardLayout;
	    private RelativeLayout stepLayout;
	    private ImageView stepIcon;
	    private View stepLine;
	    private RelativeLayout detailLayout;
	    private ImageView coverImage;
	    private RelativeLayout textLayout;
	    private TextView nameText;
	    private TextView currencyText;
	    private TextView priceText;
	    private TextView timeText;
		
		public MeetingItemView(Context context) {
			super(context);
			initViews(context);
		}

		/**
		 * The card height set here (164) is only a default; setLastItem and setCompactHeight
		 * resize it after construction.
		 */
		private void initViews(Context context) {
			setBackgroundColor(0xFFFFFFFF);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			titleText = new TextView(context);
			titleText.setId(Utils.generateViewId());
			titleText.setPadding(Utils.getRealPixel2(30),Utils.getRealPixel2(33), 0, Utils.getRealPixel2(43));
			titleText.setTextSize(15);
			titleText.setTextColor(0xff333333);
			titleText.setTypeface(Typeface.DEFAULT_BOLD);
			// Hidden by default; setInfo reveals it only on the first row.
			titleText.setVisibility(View.GONE);
			titleText.setText("最近学习");
			titleText.setOnClickListener(null);
			addView(titleText,params);
	        // Card

	        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(164));
	        // The card is laid out under the title, so it moves up when the title is GONE.
	        layoutParams.addRule(RelativeLayout.BELOW, titleText.getId());

	        
	        cardLayout = new RelativeLayout(context);
	        addView(cardLayout, layoutParams);

	        {
	            // Step
	        	RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	            params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

	            stepLayout = new RelativeLayout(context);
	            stepLayout.setId(Utils.generateViewId());
	            cardLayout.addView(stepLayout, params1);

	            {
	            	RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	                stepIcon = new ImageView(context);
	                stepIcon.setId(Utils.generateViewId());
	                stepLayout.addView(stepIcon, params2);

	                {
	                	// A 1-unit line under the icon that fills the rest of the step column,
	                	// linking rows into a continuous timeline.
	                	RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(Utils.getRealPixel2(1), LayoutParams.MATCH_PARENT);
	                    params3.addRule(RelativeLayout.BELOW, stepIcon.getId());
	                    params3.addRule(RelativeLayout.CENTER_HORIZONTAL);

	                    stepLine = new View(context);
	                    stepLine.setBackgroundColor(0xffebebeb);
	                    stepLayout.addView(stepLine, params3);
	                }
	            }
	        }

	        {
	            // Fills the card to the right of the step column, 22 units in.
	            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	            layoutParams.addRule(RelativeLayout.RIGHT_OF, stepLayout.getId());
	            layoutParams.leftMargin = Utils.getRealPixel2(22);

	            detailLayout = new RelativeLayout(context);
	            cardLayout.addView(detailLayout, layoutParams);

	            {
	                layoutParams = new LayoutParams(Utils.getRealPixel2(220), Utils.getRealPixel2(124));

	                coverImage = new ImageView(context);
	                coverImage.setId(Utils.generateViewId());
	                // The gray background shows as a placeholder until bindMeeting's download sets
	                // a bitmap.
	                coverImage.setBackgroundColor(0xffaaaaaa);
	                coverImage.setScaleType(ScaleType.CENTER_CROP);
	                detailLayout.addView(coverImage, layoutParams);

	                {
	                    // The text block is 128 units high, close to the cover's 124, so the time
	                    // line pinned to its bottom lines up with the cover's lower edge.
	                    layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(128));
	                    layoutParams.addRule(RelativeLayout.RIGHT_OF, coverImage.getId());
	                    layoutParams.leftMargin = Utils.getRealPixel2(20);
	                    layoutParams.rightMargin = Utils.getRealPixel2(45);

	                    textLayout = new RelativeLayout(context);
	                    detailLayout.addView(textLayout, layoutParams);

	                    {
	                        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	                        // The negative top margin raises the name slightly to line it up with
	                        // the cover's top.
	                        layoutParams.topMargin = -Utils.getRealPixel2(5);

	                        nameText = new TextView(context);
	                        nameText.setId(Utils.generateViewId());
	                        nameText.setTextColor(0xff333333);
	                        nameText.setTextSize(14);
	                        nameText.setEllipsize(TruncateAt.END);
	                        nameText.setSingleLine();
	                        textLayout.addView(nameText, layoutParams);

	                        {
	                            layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	                            layoutParams.addRule(RelativeLayout.BELOW, nameText.getId());

	                            currencyText = new TextView(context);
	                            currencyText.setPadding(0, Utils.getRealPixel2(7), 0, 0);
	                            currencyText.setId(Utils.generateViewId());
	                            currencyText.setTextColor(0xffff9920);
	                            currencyText.setTextSize(10);
	                            currencyText.setEllipsize(TruncateAt.END);
	                            currencyText.setSingleLine();
	                            currencyText.setText("¥ ");
	                            // The currency prefix is created but kept hidden; the price text
	                            // still positions itself against it.
	                            currencyText.setVisibility(View.GONE);
	                            textLayout.addView(currencyText, layoutParams);

	                            layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	                            layoutParams.addRule(RelativeLayout.BELOW, nameText.getId());
	                            layoutParams.addRule(RelativeLayout.RIGHT_OF, currencyText.getId());
	                            layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, currencyText.getId());

	                            priceText = new TextView(context);
	                            priceText.setPadding(0, Utils.getRealPixel2(7), 0, 0);
	                            priceText.setId(Utils.generateViewId());
	                            priceText.setTextColor(0xffff9920);
	                            priceText.setTextSize(13);
	                            priceText.setEllipsize(TruncateAt.END);
	                            priceText.setSingleLine();
	                            textLayout.addView(priceText, layoutParams);
	                        }

	                        {

	                            // The time line is pinned to the bottom of the text block
	                            // regardless of how many lines are above it.
	                            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

	                            timeText = new TextView(context);
	                            timeText.setId(Utils.generateViewId());
	                            timeText.setTextColor(0xffaaaaaa);
	                            timeText.setTextSize(12);
	                            timeText.setEllipsize(TruncateAt.END);
	                            timeText.setSingleLine();
	                            textLayout.addView(timeText, layoutParams);
	                        }
	                    }
	                }
	            }
	        }
		}
		
		/**
		 * Sets the card to the cover height (124); setInfo calls this only for a one-item list,
		 * after setLastItem.
		 */
		public void setCompactHeight() {
	        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cardLayout.getLayoutParams();
	        layoutParams.height = Utils.getRealPixel2(124);
	        cardLayout.setLayoutParams(layoutParams);
	    }
		
		
	    public void setTitleVisibility(int visibility) {
	        titleText.setVisibility(visibility);
	    }
	    
	    /**
	     * Sets each field only when it is non-null, so missing fields keep their empty or
	     * placeholder state. The cover is requested at 220 units, the cover's width.
	     */
	    public void bindMeeting(MettingInfoData meetingInfo) {
	        if (meetingInfo.image != null) {
	        	imageLoader.dnImg(meetingInfo.image, Utils.getRealPixel2(220), new DnImg.OnDnImgListener() {
					
					@Override
					public void onProgress(String url, int current, int count) {
						
					}
					
					@Override
					public void onFinish(String url, String localFilePath, Bitmap bmp) {
						if(bmp != null){
							coverImage.setImageBitmap(bmp);
						}
					}
				});
	        }
	        // The meeting's description field is what fills the name line.
	        if (meetingInfo.description != null) {
	            nameText.setText(meetingInfo.description);
	        }

	        if (meetingInfo.price_str != null) {
	            priceText.setText(meetingInfo.price_str);
	        }
	        if (meetingInfo.start_time != null) {
	        	// The start time is shown after a fixed purchase-time label.
	        	timeText.setText("购买时间："+meetingInfo.start_time);
	        }
	    }
	    
	    /**
	     * Switches the step icon and left margin: 39 units for the current (first) row and 42 for
	     * earlier ones.
	     */
	    public void setStepState(boolean isCurrentItem) {
	    	if(isCurrentItem){
	    		stepIcon.setBackgroundResource(R.drawable.new_step);
	    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stepLayout.getLayoutParams();
	    		params.leftMargin = Utils.getRealPixel2(39);
	    		stepLayout.setLayoutParams(params);
	    	}else{
	    		stepIcon.setBackgroundResource(R.drawable.before_step);
	    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stepLayout.getLayoutParams();
	    		params.leftMargin = Utils.getRealPixel2(42);
	    		stepLayout.setLayoutParams(params);
	    	}
	        
	    }
	    
	    /**
	     * Sets the card height to 174 for the last row and 164 for the others; setCompactHeight
	     * may override this afterwards.
	     */
	    public void setLastItem(boolean isLastItem) {
	    	if(isLastItem){
	    		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) cardLayout.getLayoutParams();
	    		rl.height = Utils.getRealPixel2(174);
	    		cardLayout.setLayoutParams(rl);
	    		
	    	}else{
	    		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) cardLayout.getLayoutParams();
	    		rl.height = Utils.getRealPixel2(164);
	    		cardLayout.setLayoutParams(rl);
	    	}
	    }
	}
}
