/*
 * Builds a page that draws a course invitation card and shares it as an image. The card shows a
 * title, lecturer, start time and a QR code of the share URL with the app icon in its centre. The
 * constructor builds the top bar, a scrolling card area and a bottom share menu held in
 * SharePopup. setShareInfo must fill the card before any share is tried. Tapping a share target
 * records shareType, shows a progress dialog and posts generateAndShare. That method snapshots
 * contentLayout once into cardBitmap and cardFile, then shareByType hands the image to the
 * ShareReflect singleton.
 */
package com.gardenix.metting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardenix.common.share.MenuButton;
import com.gardenix.common.share.ShareReflect;
import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.TopBar;
import com.gardenix.framework.BasePage;
import com.gardenix.request.bean.ShareInfo;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;
import com.zxing.BarcodeUtils.BarcodeUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * One onClick handles the back and share buttons in the top bar, the four share targets, the
 * cancel row and the share menu background.
 */
public class ShareInviteCard extends BasePage implements OnClickListener{
	/**
	 * Bound to the main looper. It defers the snapshot until after the click returns and moves
	 * share callbacks onto the UI thread for their Toasts.
	 */
	private Handler mainHandler;
	private ImageButton backButton;
	private ImageButton shareButton;
	private TextView topBarTitle;
	private TopBar topBar;
	/**
	 * Fixed path that every capture deletes and rewrites. The QQ and Sina paths read it by
	 * absolute path, and onClose deletes it.
	 */
	private File cardFile = new File(Utils.getSdcardPath() + "/Dowhat/local/pageimgcache","/card.jpg");
	private ShareInfo shareInfo;
	private RelativeLayout cardLayout;
	private TextView courseTitleText;
	private TextView lecturerText;
	private TextView startTimeText;
	private LinearLayout shareLayout;
	private ImageView qrImage;
	private SharePopup sharePopup;
	
	private RelativeLayout contentLayout;
	/**
	 * The cropped snapshot. The WeChat path shares this bitmap directly, and onClose recycles it.
	 */
	private Bitmap cardBitmap;
	private TextView tipText;
	private ImageView timeIcon;
	private RelativeLayout dividerLayout;
	private ProgressDialog progressDialog;
	/**
	 * Stays true until a capture succeeds. After that, every later share reuses the same
	 * cardBitmap and cardFile without taking a new snapshot.
	 */
	private boolean needsCapture = true;
	private TextView cancelButton;
	/**
	 * Share target codes. They are only compared in shareByType, and shareType keeps -1 until a
	 * target is tapped.
	 */
	private static final int SHARE_SINA = 1;
	private static final int SHARE_WX_FRIEND = 2;
	private static final int SHARE_WX_TIMELINE = 3;
	private static final int SHARE_QQ = 0;
	private int shareType = -1;
	private MenuButton qqButton;
	private MenuButton sinaButton;
	private MenuButton wxFriendButton;
	private MenuButton wxTimelineButton;
	public ShareInviteCard(Context context) {
		super(context);
		setBackgroundColor(0xfff5f2e2);
		mainHandler = new Handler(Looper.getMainLooper());
		topBar = new TopBar(context);
		topBar.setId(Utils.generateViewId());
		// The bar height comes from an integer resource passed through Utils.getRealPixel2, like
		// every other size on this page.
		LayoutParams topBarLayoutParams = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(getResources().getInteger(R.integer.topbar_height)));			
		addView(topBar, topBarLayoutParams);
		
		
		LayoutParams lParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lParams.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageButton(getContext());
		backButton.setOnClickListener(this);
		backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
		
		topBar.addView(backButton, lParams);
		
		topBarTitle = new TextView(context);
		topBarTitle.setTextColor(0xff333333);
		topBarTitle.setText("生成邀请卡");
		topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		
		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		topBar.addView(topBarTitle, lParams);
		
		lParams = new LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
		lParams.addRule(RelativeLayout.CENTER_VERTICAL);
		lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lParams.rightMargin = Utils.getRealPixel2(10);
		shareButton = new ImageButton(getContext());
		shareButton.setButtonImage(R.drawable.resourcedetail_share_normal1, R.drawable.resourcedetail_share_press);
		shareButton.setOnClickListener(this);
		topBar.addView(shareButton, lParams);
		
		
		ScrollView scrollView = new ScrollView(context);
		scrollView.setVerticalScrollBarEnabled(false);
		lParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The scroll view is placed with BELOW, so topBar needs the generated id set above.
		lParams.addRule(RelativeLayout.BELOW, topBar.getId());
		addView(scrollView, lParams);
		
		
		// This is the view that saveCardImage snapshots. Its background colour therefore also
		// fills the margins around the card in the shared image.
		contentLayout = new RelativeLayout(context);
		contentLayout.setBackgroundColor(0xfff5f2e2);
		contentLayout.setId(Utils.generateViewId());
		contentLayout.setPadding(0, 0, 0, Utils.getRealPixel2(40));
		android.widget.FrameLayout.LayoutParams fLayoutParams = new android.widget.FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		scrollView.addView(contentLayout, fLayoutParams);
		
		
		
		// The top and height of this card set how tall the crop in saveCardImage is. Its 26 px
		// side margins also frame the shared image.
		cardLayout = new RelativeLayout(context);
		cardLayout.setId(Utils.generateViewId());
		GradientDrawable cardDrawable = new GradientDrawable();
		cardDrawable.setColor(0xffffffff);
		cardDrawable.setCornerRadius(Utils.getRealPixel2(10));
		cardLayout.setBackgroundDrawable(cardDrawable);
		cardLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		cardLayout.setPadding(0, 0, 0, Utils.getRealPixel2(30));
		lParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lParams.setMargins(Utils.getRealPixel2(26), Utils.getRealPixel2(40), Utils.getRealPixel2(26), 0);
		contentLayout.addView(cardLayout, lParams);
		
		// A vertical stack inside the card: tip, title, the lecturer divider, lecturer, time icon,
		// time, the QR row and the long-press hint.
		LinearLayout borderedLayout = new LinearLayout(context);
		borderedLayout.setOrientation(LinearLayout.VERTICAL);
		borderedLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		borderedLayout.setId(Utils.generateViewId());
		borderedLayout.setBackgroundResource(R.drawable.card_border_bg);
		lParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lParams.setMargins(Utils.getRealPixel2(36), Utils.getRealPixel2(30), Utils.getRealPixel2(36), 0);
		cardLayout.addView(borderedLayout, lParams);
		
		tipText = new TextView(context);
		tipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tipText.setTextColor(0xff777777);
		LinearLayout.LayoutParams lLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lLayoutParams.setMargins(0, Utils.getRealPixel2(3), 0, 0);
		lLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		borderedLayout.addView(tipText, lLayoutParams);
		
		courseTitleText = new TextView(context);
		courseTitleText.setGravity(Gravity.CENTER);
		courseTitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		courseTitleText.setTextColor(0xff333333);
		// Adds 1 px of extra spacing per line and keeps the normal line-height multiplier of 1.
		courseTitleText.setLineSpacing(1, 1);
		lLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		lLayoutParams.setMargins(Utils.getRealPixel2(80), Utils.getRealPixel2(48), Utils.getRealPixel2(80), 0 );
		borderedLayout.addView(courseTitleText, lLayoutParams);
		
		// Holds the lecturer icon between two dashed lines. setShareInfo hides it for a series.
		dividerLayout = new RelativeLayout(context);
		lLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		lLayoutParams.setMargins(Utils.getRealPixel2(50), Utils.getRealPixel2(42), Utils.getRealPixel2(50), 0);
		borderedLayout.addView(dividerLayout, lLayoutParams);
		
		ImageView lecturerIcon = new ImageView(context);
		lecturerIcon.setId(Utils.generateViewId());
		lecturerIcon.setImageResource(R.drawable.lecturer_icon);
		
		lParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		dividerLayout.addView(lecturerIcon, lParams);
		
		// Dashed line to the left of the lecturer icon
		View leftDivider = new View(context) {
			// Dash intervals {2, 2} draw 2 px on and 2 px off, starting 2 px into the pattern.
			DashPathEffect mFefect = new DashPathEffect(new float[] {2, 2}, 2);
			Path path = new Path();
			Paint paint = new Paint();
			// Strokes a horizontal dashed line across the full width at half the height. The paint
			// is reset and set up again on every draw.
			protected void onDraw(android.graphics.Canvas canvas) {
				paint.reset();
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2);
				paint.setColor(0xfffde012);
				paint.setAntiAlias(true);
				paint.setPathEffect(mFefect);
				path.moveTo(0, getHeight()/2);
				path.lineTo(getWidth(), getHeight()/2);
				canvas.drawPath(path, paint);
			};
		};
		
		// MATCH_PARENT together with LEFT_OF makes RelativeLayout stretch the line from the
		// parent's left edge to 22 px short of the icon.
		lParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1) );
		lParams.addRule(RelativeLayout.LEFT_OF, lecturerIcon.getId());
		lParams.addRule(RelativeLayout.CENTER_VERTICAL);
		lParams.setMargins(0, 0, Utils.getRealPixel2(22), 0);
		dividerLayout.addView(leftDivider, lParams);
		
		// Dashed line to the right of the lecturer icon
		View rightDivider = new View(context) {
			DashPathEffect mFefect = new DashPathEffect(new float[] {2, 2}, 2);
			Path path = new Path();
			Paint paint = new Paint();
			protected void onDraw(android.graphics.Canvas canvas) {
				paint.reset();
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2);
				paint.setColor(0xfffde012);
				paint.setAntiAlias(true);
				paint.setPathEffect(mFefect);
				path.moveTo(0, getHeight()/2);
				path.lineTo(getWidth(), getHeight()/2);
				canvas.drawPath(path, paint);
			};
		};
		
		// Mirrors the left line. It runs from 22 px right of the icon to the parent's right edge.
		lParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1) );
		lParams.addRule(RelativeLayout.RIGHT_OF, lecturerIcon.getId());
		lParams.addRule(RelativeLayout.CENTER_VERTICAL);
		lParams.setMargins(Utils.getRealPixel2(22), 0, 0, 0);
		dividerLayout.addView(rightDivider, lParams);
		
		lecturerText = new TextView(context);
		lecturerText.setGravity(Gravity.CENTER);
		lecturerText.setLineSpacing(1, 1);
		lecturerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		lecturerText.setTextColor(0xff333333);
		lecturerText.setFadingEdgeLength(0);
		lecturerText.setGravity(Gravity.CENTER);
		lLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		lLayoutParams.setMargins(Utils.getRealPixel2(72), Utils.getRealPixel2(4), Utils.getRealPixel2(72), 0);
		borderedLayout.addView(lecturerText, lLayoutParams);
		
		timeIcon = new ImageView(context);
		timeIcon.setImageResource(R.drawable.time_icon);
		lLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		lLayoutParams.topMargin = Utils.getRealPixel2(22);
		borderedLayout.addView(timeIcon, lLayoutParams);
		
		startTimeText = new TextView(context);
		startTimeText.setGravity(Gravity.CENTER);
		startTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		startTimeText.setTextColor(0xff333333);
		startTimeText.setFadingEdgeLength(0);
		startTimeText.setIncludeFontPadding(false);
		lLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		lLayoutParams.topMargin = Utils.getRealPixel2(4);
		borderedLayout.addView(startTimeText, lLayoutParams);
		
		// A horizontal row with the QR image and a fingerprint image, each 208 scaled px square
		// and 80 px apart.
		LinearLayout qrLayout = new LinearLayout(context);
		lLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		lLayoutParams.topMargin = Utils.getRealPixel2(80);
		borderedLayout.addView(qrLayout, lLayoutParams);
		
		qrImage = new ImageView(context);
		qrImage.setScaleType(ScaleType.CENTER_CROP);
		// This matches the size setShareInfo passes to createLogoQRCode2, so the code fills the
		// view without scaling.
		lLayoutParams = new LinearLayout.LayoutParams(Utils.getRealPixel2(208), Utils.getRealPixel2(208));
		lLayoutParams.rightMargin = Utils.getRealPixel2(80);
		qrLayout.addView(qrImage, lLayoutParams);
		
		ImageView fingerPrint = new ImageView(context);
		fingerPrint.setImageResource(R.drawable.fingerprint_icon);
		fingerPrint.setScaleType(ScaleType.FIT_CENTER);
		qrLayout.addView(fingerPrint, new LinearLayout.LayoutParams(Utils.getRealPixel2(208), Utils.getRealPixel2(208)));
		
		TextView longPressText = new TextView(context);
		longPressText.setText("长 按 识 别 二 维 码 接 受 邀 请");
		longPressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		longPressText.setTextColor(0xfffebf27);
		lLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		lLayoutParams.topMargin = Utils.getRealPixel2(22);
		lLayoutParams.bottomMargin = Utils.getRealPixel2(114);
		lLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		borderedLayout.addView(longPressText, lLayoutParams);
		
		// Fading shadow strip under the card
		View decorBar = new View(context) {
			// The gradient and paint are allocated inside onDraw, and the annotation silences the
			// lint warning about that. The gradient fades from alpha 0x26 to transparent in the
			// same colour, top to bottom.
			@SuppressLint("DrawAllocation")
			protected void onDraw(android.graphics.Canvas canvas) {
				int width = getWidth(), height = getHeight();
				Paint paint = new Paint();
				int[] colors = new int[] {0x26998668, 0x00998668};
				LinearGradient linearGradient = new LinearGradient(width/2, 0, width/2, height, colors, null, TileMode.CLAMP);
				paint.reset();
				paint.setShader(linearGradient);
				RectF rectF = new RectF(0, 0, width, height);
				canvas.drawRoundRect(rectF, 10, 10, paint);
			};
		};
				
		decorBar.setId(Utils.generateViewId());
		// The strip is 6 scaled px high and inset 35 px on each side, a little narrower than the
		// card's 26 px margins. It lies within the 40 px that saveCardImage keeps below the card.
		lParams = new LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(6));
		lParams.addRule(RelativeLayout.BELOW, cardLayout.getId());
		lParams.setMargins(Utils.getRealPixel2(35), 0, Utils.getRealPixel2(35), 0);
		
		
		contentLayout.addView(decorBar, lParams);
		
		// Must run before addContent, because shareLayout is only created in initShareMenu.
		initShareMenu(context);
		sharePopup = new SharePopup(getContext());
		// The touch listener is skipped, but the overlay still gets its empty click listener. A
		// tap on the dimmed area is consumed and does not close the popup, so the cancel row is
		// the way out.
		sharePopup.setCloseOnTouch(false);
		sharePopup.addContent(shareLayout);
	}
	
	/**
	 * Builds the popup content. It has a horizontal scroll row of four MenuButtons with weight 1
	 * each, then a full-width cancel row. shareLayout's own click listener ends in onClick's early
	 * return, so taps on its background do nothing.
	 */
	private void initShareMenu(Context context) {
		shareLayout = new LinearLayout(context);
		shareLayout.setOnClickListener(this);
		shareLayout.setOrientation(LinearLayout.VERTICAL);
		shareLayout.setBackgroundColor(getResources().getColor(R.color.app_bg_color));
		
		android.widget.LinearLayout.LayoutParams lLayoutParams;
		lLayoutParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		lLayoutParams.topMargin = Utils.getRealPixel2(60);
		lLayoutParams.bottomMargin = Utils.getRealPixel2(60);
		HorizontalScrollView scrollView = new HorizontalScrollView(context);
		scrollView.setFadingEdgeLength(0);
		scrollView.setHorizontalScrollBarEnabled(false);
		shareLayout.addView(scrollView, lLayoutParams);
		
		android.widget.LinearLayout.LayoutParams fLayoutParams;
		fLayoutParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout topLayout = new LinearLayout(context);
		scrollView.addView(topLayout, fLayoutParams);
		
		// Zero width with weight 1 asks the row to split its width evenly among the four buttons.
		// Each button also has a 35 px left margin.
		lLayoutParams = new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lLayoutParams.leftMargin = Utils.getRealPixel2(35);
		wxFriendButton = new MenuButton(context);
		wxFriendButton.setOrientation(LinearLayout.VERTICAL);
		wxFriendButton.setTextMarginTop(Utils.getRealPixel2(15));
		wxFriendButton.setText("微信好友");
		wxFriendButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		wxFriendButton.setTextColor(0xff333333);
		wxFriendButton.setOnClickListener(this);
		wxFriendButton.setButtonImage(R.drawable.share_page_mm_normal, R.drawable.share_page_mm_hover);
		topLayout.addView(wxFriendButton, lLayoutParams);
			
		lLayoutParams = new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lLayoutParams.leftMargin = Utils.getRealPixel2(35);
		wxTimelineButton = new MenuButton(context);
		wxTimelineButton.setOrientation(LinearLayout.VERTICAL);
		wxTimelineButton.setTextMarginTop(Utils.getRealPixel2(15));
		wxTimelineButton.setText("微信朋友圈");
		wxTimelineButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		wxTimelineButton.setTextColor(0xff333333);
		wxTimelineButton.setOnClickListener(this);
		wxTimelineButton.setButtonImage(R.drawable.share_page_mmfriend_normal, R.drawable.share_page_mmfriend_hover);
		topLayout.addView(wxTimelineButton, lLayoutParams);
		
		lLayoutParams = new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lLayoutParams.leftMargin = Utils.getRealPixel2(35);
		qqButton = new MenuButton(context);
		qqButton.setOrientation(LinearLayout.VERTICAL);
		qqButton.setTextMarginTop(Utils.getRealPixel2(15));
		qqButton.setText("QQ");
		qqButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		qqButton.setTextColor(0xff333333);
		qqButton.setOnClickListener(this);
		qqButton.setButtonImage(R.drawable.share_page_qq_normal, R.drawable.share_page_qq_hover);
		topLayout.addView(qqButton, lLayoutParams);
		
		lLayoutParams = new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lLayoutParams.leftMargin = Utils.getRealPixel2(35);
		// Only the last button also gets a right margin, so the row has the same 35 px gap at both
		// ends.
		lLayoutParams.rightMargin = Utils.getRealPixel2(35);
		sinaButton = new MenuButton(context);
		sinaButton.setOrientation(LinearLayout.VERTICAL);
		sinaButton.setTextMarginTop(Utils.getRealPixel2(15));
		sinaButton.setText("新浪微博");
		sinaButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		sinaButton.setTextColor(0xff333333);
		sinaButton.setOnClickListener(this);
		sinaButton.setButtonImage(R.drawable.share_page_sina_normal, R.drawable.share_page_sina_hover);
		topLayout.addView(sinaButton, lLayoutParams);
		
		lLayoutParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(100));
		cancelButton = new TextView(context);
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setText("取消");
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		cancelButton.setTextColor(Color.rgb(0x33, 0x33, 0x33));
		// The background comes from Utils.newSelector built from the white and item_cilck colour
		// resources.
		cancelButton.setBackgroundDrawable(Utils.newSelector(context, R.color.white, R.color.item_cilck));
		cancelButton.setOnClickListener(this);
		shareLayout.addView(cancelButton, lLayoutParams);
	}

	/**
	 * Forwards activity results to the ShareReflect singleton so share flows that go through
	 * another activity can finish. It returns false whatever the outcome.
	 */
	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		ShareReflect.getInstance(getContext()).onActivityResult(requestCode, resultCode, data);
		return false;
	}
	
	/**
	 * The dialog is created on first show and then reused. Hiding before any show does nothing.
	 */
	private void showProgress(boolean isShow) {
		if (isShow) {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(getContext());
				progressDialog.setMessage("请稍后...");
			}			
			progressDialog.show();
		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view == backButton) {
			((Activity) getContext()).onBackPressed();
		}  else if (view == shareButton) {
			if (sharePopup.isShowing()) {
				sharePopup.hide();
			} else {
				sharePopup.show();
			}
		} else if (view == cancelButton) {
			 sharePopup.hide();
		} else {
			// Any other clicked view, such as the share menu background, returns here. No dialog
			// is shown and nothing is posted.
			if (view == wxFriendButton) {
				shareType = SHARE_WX_FRIEND;
			} else if (view == wxTimelineButton) {
				shareType = SHARE_WX_TIMELINE;
			} else if (view == qqButton) {
				shareType = SHARE_QQ;
			} else if (view == sinaButton) {
				shareType = SHARE_SINA;
			} else {
				return;
			}
			
			// The dialog is shown before the snapshot is posted. The snapshot then runs in a later
			// message on the main looper, after this click has been handled.
			showProgress(true);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					generateAndShare();
				}
			});
		}
	}
	
	/**
	 * This is posted to the main thread from onClick, because the capture reads view positions
	 * and the drawing cache. Dismissing the progress dialog and
	 * starting the share are posted to the main looper because dialogs, Toasts and the share calls
	 * belong on the UI thread.
	 */
	private void generateAndShare() {
		// A failed capture leaves needsCapture true, so the next tap on a share target tries the
		// snapshot again.
		if (needsCapture) {
			boolean isSuccess = saveCardImage();
			if (isSuccess) {
				needsCapture = false;
			}
		}
		// If the capture failed, this runnable only dismisses the dialog. Nothing is shared and no
		// message is shown.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				showProgress(false);
				if (!needsCapture) {
					shareByType();
				}
			}
		});
		
	}

	/**
	 * A shareType of -1, which means no target was chosen, falls through to default and does
	 * nothing.
	 */
	private void shareByType() {
		switch (shareType) {
		case SHARE_QQ: 
			shareViaQQ();
			break;
		case SHARE_SINA: 
			shareViaSina();
			break;
		case SHARE_WX_FRIEND: 
			shareViaWeChat(true);
			break;
		case SHARE_WX_TIMELINE: 
			shareViaWeChat(false);
			break;

		default:
			break;
		}
	}
	
	/**
	 * friend is true for SHARE_WX_FRIEND and false for SHARE_WX_TIMELINE. Each share method
	 * replaces the one listener on the ShareReflect singleton, so only the latest share reports
	 * back. Toasts are posted through mainHandler so they run on the main thread.
	 */
	private void shareViaWeChat(boolean friend) {
		ShareReflect shareReflect = ShareReflect.getInstance(getContext());
		shareReflect.setOnSendListener(new ShareReflect.OnSendListener() {
			
			@Override
			public void onSend(int errorCode, final boolean isSuccess, final String msg) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (isSuccess) {
							Toast.makeText(getContext(), "分享成功！", Toast.LENGTH_LONG).show();
						}
						if (msg != null) {
							Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
		// A thumbnail made from cardBitmap by Utils.scaleBitmap is sent along with the full
		// bitmap.
		Bitmap thumbnail = Utils.scaleBitmap(cardBitmap, 120);
		shareReflect.shareImgeToWx(thumbnail, cardBitmap, friend);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Makes sure the cache folder exists and removes any old card file. It then snapshots
	 * contentLayout from the drawing cache, crops from row 0 to 40 scaled px below the card, and
	 * writes the result as a JPEG. The crop starts at the top, so it keeps the 40 px margin above
	 * the card too. On any exception it deletes the partial file and returns false.
	 */
	private boolean saveCardImage() {
		if (!cardFile.getParentFile().exists()) {
			cardFile.getParentFile().mkdirs();
		}
		if (cardFile.exists()) {
			cardFile.delete();
		}
		
		boolean ret = true;
		FileOutputStream fileOutputStream = null;
		try {
			int y = cardLayout.getTop();
			int h = cardLayout.getHeight();
			int bh = y + h +  Utils.getRealPixel2(40);
			
			fileOutputStream = new FileOutputStream(cardFile);
			// If contentLayout has not been laid out, the cache has zero size and getDrawingCache
			// gives null. The next step then throws, and the catch returns false.
			contentLayout.setDrawingCacheEnabled(true);
			contentLayout.buildDrawingCache();
			cardBitmap = contentLayout.getDrawingCache();
						
			// Crop the snapshot a little below the card
			int actualHeight = Math.min(bh, contentLayout.getBottom());
			
			// The crop height is clamped to the bottom of contentLayout, because
			// Bitmap.createBitmap throws if the requested height is larger than the source bitmap.
			// Since y is the card's top within contentLayout, bh is a row of the snapshot. For
			// example, with y = 300, h = 1100 and a 40 px margin, bh =
			// 1440; if contentLayout ends at 1400, the crop is 1400 rows high.
			cardBitmap = Bitmap.createBitmap(cardBitmap, 0, 0, cardBitmap.getWidth(), actualHeight);
			// Quality 100 is the highest JPEG setting. The bitmap is written once and then only
			// read by its path.
			cardBitmap.compress(CompressFormat.JPEG, 100, fileOutputStream);
			// The stream is closed here on success. The catch only closes it on the failure path.
			fileOutputStream.close();
			
		} catch (Exception e) {
			// Closing is best effort. A failure to close is ignored so the partial file can still
			// be deleted.
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (Exception closeError) {
				}
			}
			if (cardFile.exists()) {
				cardFile.delete();
			}
			ret = false;
		}
		return ret;
	}

	/**
	 * Shares by file path, so it relies on saveCardImage having written cardFile. The gate on
	 * needsCapture in generateAndShare ensures that.
	 */
	private void shareViaQQ() {
		ShareReflect shareReflect = ShareReflect.getInstance(getContext());
		shareReflect.setOnSendListener(new ShareReflect.OnSendListener() {
			
			@Override
			public void onSend(int errorCode, final boolean isSuccess, final String msg) {
				mainHandler.post(new Runnable() {


					@Override
					public void run() {
						if (msg != null) {
							Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
						}
						if (isSuccess) {
							Toast.makeText(getContext(), "分享成功！", Toast.LENGTH_LONG).show();
						}
						
					}
				});
				
			}
		});
		shareReflect.shareImageToQQ(cardFile.getAbsolutePath());
	}
	
	/**
	 * The text comes from shareInfo, so setShareInfo must have been called before a Sina share.
	 */
	private void shareViaSina() {
		ShareReflect shareReflect = ShareReflect.getInstance(getContext());
		shareReflect.setOnSendListener(new ShareReflect.OnSendListener() {
			
			@Override
			public void onSend(int errorCode, final boolean isSuccess, final String msg) {
				mainHandler.post(new Runnable() {


					@Override
					public void run() {
						if (msg != null) {
							Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
						}
						if (isSuccess) {
							Toast.makeText(getContext(), "分享成功！", Toast.LENGTH_LONG).show();
						}
						
					}
				});
				
			}
		});
		shareReflect.shareToSina(shareInfo.sina_content, cardFile.getAbsolutePath());
	}
	
	/**
	 * Deletes the image file, recycles the snapshot and clears the singleton's send listener, so
	 * ShareReflect holds no callback into this page after it closes.
	 */
	@Override
	public void onClose() {
		if (cardFile.exists()) {
			cardFile.delete();
		}
		if (cardBitmap != null && !cardBitmap.isRecycled()) {
			cardBitmap.recycle();
			cardBitmap = null;
		}
		
		ShareReflect.getInstance(getContext()).setOnSendListener(null);
		super.onClose();
	}

	/**
	 * Fills the card texts from share_info. For a series it hides the divider, time icon, start
	 * time and lecturer, which leaves the tip, title, QR row and hint. It then draws the QR code.
	 * The card is captured only once, so this should run before the first share.
	 */
	public void setShareInfo(boolean isSeries, ShareInfo share_info) {
		shareInfo = share_info;
		courseTitleText.setText(shareInfo.title);
		
		lecturerText.setText("主讲人:" + shareInfo.lecturer_nickname);
		startTimeText.setText(shareInfo.start_time);
		tipText.setText("干点啥给你推荐了一个很棒的" + (isSeries ? "系列课" : "课程"));
		if (isSeries) {
			dividerLayout.setVisibility(View.GONE);
			startTimeText.setVisibility(View.GONE);
			timeIcon.setVisibility(View.GONE);
			lecturerText.setVisibility(View.GONE);
		}
		
		try {
			Bitmap headPortit = Utils.decodeResource(getResources(), R.drawable.ic_launcher, Utils.getRealPixel2(72));
			// The logo is the icon decoded at 72 scaled px on a white rounded square 16 px larger.
			// For example, a 72 px icon gives an 88 px square with the icon drawn at (8, 8), which
			// leaves an 8 px white border.
			Bitmap logo = Bitmap.createBitmap(headPortit.getWidth() + Utils.getRealPixel2(16), headPortit.getHeight() + Utils.getRealPixel2(16), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(logo);
			Paint paint = new Paint();
			paint.setColor(0xffffffff);
			canvas.drawRoundRect(new RectF(0, 0, headPortit.getWidth() + Utils.getRealPixel2(16), headPortit.getWidth() + Utils.getRealPixel2(16)), 25, 25, paint);
			canvas.drawBitmap(headPortit, Utils.getRealPixel2(8), Utils.getRealPixel2(8), null);
			
			
			// Encodes shareInfo.url as a 208 px QR code with the logo in it. A null result leaves
			// qrImage as it was.
			Bitmap bitmap = BarcodeUtil.createLogoQRCode2(shareInfo.url, Utils.getRealPixel2(208), logo);
			if (bitmap != null) {
				qrImage.setImageBitmap(bitmap);
			}
			
			// The two helper bitmaps are recycled once the QR code has been made; neither is kept
			// in a field.
			if (headPortit != null && !headPortit.isRecycled()) {
				headPortit.recycle();
			}
			if (logo != null && !logo.isRecycled()) {
				logo.recycle();
			}
		} catch (Exception e) {
			// Any failure, such as a null shareInfo.url, is only logged. The card is left without
			// a QR code, but the texts set above stay.
			e.printStackTrace();
		}
		
	}
	
	/**
	 * A bottom sheet. A full-screen dimmed overlay is added to the activity's content root and
	 * holds a panel at the bottom. show attaches the overlay and slides the panel in. hide slides
	 * it out and removes the overlay once the animation ends. isShowing checks whether the content
	 * view can be found under the root.
	 */
	private static class SharePopup implements OnClickListener, OnTouchListener {
		/**
		 * Set by addContent. isShowing looks it up, so only the content added last is tracked.
		 */
		private int contentId;
		private FrameLayout overlay;
		private FrameLayout panel;
		private Animation showAnim;
		private Animation hideAnim;
		private ViewGroup rootView;
		/**
		 * isHidden and isAnimating decide whether hide may start the slide-out. Both start false.
		 */
		private boolean isHidden;
		private boolean isAnimating;
		public SharePopup(Context context) {
			// The context must be an Activity. Its android.R.id.content view is where the overlay
			// gets attached.
			rootView = (ViewGroup) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
			overlay = new FrameLayout(context);
			overlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			overlay.setBackgroundColor(0x60000000);
		
			panel = new FrameLayout(context);	
			overlay.addView(panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			
			showAnim = loadAnim(context, R.anim.animated_slide_bottom_in);
			hideAnim = loadAnim(context, R.anim.animated_slide_bottom_out);
			// The start of the slide-in clears both flags, so hide works again after an earlier
			// slide-out.
			showAnim.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					isHidden = false;
					isAnimating = false;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			
			// Setting isAnimating at the start of the slide-out makes any further hide calls do
			// nothing until the overlay has been removed.
			hideAnim.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					isAnimating = true;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The removal is posted instead of done inside the callback, so the view tree
					// is not changed while the animation finishes its drawing pass. isHidden is
					// set only once the overlay is detached.
					rootView.post(new Runnable() {
			            @Override
			            public void run() {
			                rootView.removeView(overlay);
			                isHidden = true;
			            }
			        });
					
				}
			});
		}
		
		private Animation loadAnim(Context context, int id) {
			return AnimationUtils.loadAnimation(context, id);
		}
		
		/**
		 * The overlay is added to the root first so the panel is attached when its slide-in
		 * starts.
		 */
		private void attach(View view) {
			rootView.addView(view);
			panel.startAnimation(showAnim);
		}
		
		@SuppressLint("ClickableViewAccessibility")
		public SharePopup setCloseOnTouch(boolean closeOnTouch) {
			if (closeOnTouch) {
				overlay.setOnTouchListener(this);
			}
			overlay.setOnClickListener(this);
			return this;
		}
		
		public void show() {
			// The guard keeps the overlay from being added twice. Adding a view that already has a
			// parent throws IllegalStateException.
			if (!isShowing()) {
				attach(overlay);
			}
		};
		
		public void addContent(View view) {
			FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			contentId = Utils.generateViewId();
			view.setId(contentId);
			
			panel.addView(view, flParams);
		}
		
		/**
		 * Returns true from attach until the posted removal runs, including while the slide-out is
		 * playing.
		 */
		public boolean isShowing() {
			View view = rootView.findViewById(contentId);
			return view != null;
		}
		
		public void hide() {
			if (!isHidden && !isAnimating) {
				panel.startAnimation(hideAnim);
			}
		};

		@Override
		public void onClick(View view) {
			
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (isShowing()) {
					hide();
				} 
			} 
			return false;
		}
	}

}
