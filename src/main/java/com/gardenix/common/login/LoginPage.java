/*
 * Login popup page with two stacked full-screen layers: a welcome layer shown first and a
 * phone/password form that starts hidden. The bottom login tab, or a non-empty number passed to
 * setPhoneNum, swaps the form into view. Password login goes through RequestUtils.login. Weixin
 * login first gets a code from WXLogin.login, then sends it through RequestUtils.loginByWx. Both
 * requests report to the single responseListener, which drives the shared progressDialog and, on
 * success, stores the returned credentials in Configure, calls loginListener.onLogin and closes
 * the page through Main. The phoneNum field must be set before each request, because the success
 * path reads it.
 */
package com.gardenix.common.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.Toast;
import com.gardenix.framework.BasePage;
import com.gardenix.request.DataResult;
import com.gardenix.request.OnResponseListener;
import com.gardenix.request.RequestContoller;
import com.gardenix.request.RequestUtils;
import com.gardenix.request.bean.LoginData;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.HomeWatcher;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;
import com.gardenix.xiake.pro.wxapi.WXCallback;

/**
 * Each of the three constructors runs the matching BasePage constructor and then initViews, so
 * every instance builds the same view tree in code.
 */
public class LoginPage extends BasePage {
	private RelativeLayout loginFormLayout, welcomeLayout;
	private RelativeLayout headerLayout;
	private ImageButton backButton;
	private ImageView coverImage;
	private RelativeLayout tabBar;
	private LinearLayout tabsLayout;
	private LinearLayout tabIndicatorLayout;
	private LinearLayout tabContainer;
	private ImageView currentStatusIndicator, otherStatusIndicator;
	private LinearLayout inputFormContainer;
	private RelativeLayout orDividerLayout;
	private TextView orLabel;
	private EditText phoneEdit;
	private EditText passwordEdit;
	private TextView forgotPasswordButton;
	private TextView loginButton;
	private TextView yueyueLoginTip;
	private RelativeLayout bottomLayout;
	private RelativeLayout thirdPartyLayout;
	private LinearLayout thirdPartyIcons;
	private ImageButton weixinButton, qqButton, weiboButton;
	private TextView loginTopTab, registerTopTab;
	private View coverMask;
	private GradientDrawable normalBackground, pressedBackground;
	private ImageButton closeButton;
	private LinearLayout weixinLoginButton;
	private TextView bottomLoginTab, bottomRegisterTab;
	/**
	 * Receives onLogin after a successful response and onCancel from the close button or onBack.
	 * It may be null, and every call is guarded. It is passed on to RegisterPage and
	 * ResetPasswordPage when those pages are opened.
	 */
	private OnLoginListener loginListener;
	/**
	 * Number tied to the request in flight: loginWithPassword sets it and loginByWeixin clears it
	 * to "". handleResponse writes it to Configure on success. Locals in onClick share this name
	 * and shadow it there.
	 */
	private String phoneNum;
	/**
	 * Shared by the Weixin flow, the request state callbacks and handleResponse. Null means no
	 * dialog is held. Each path that dismisses it also nulls it, so the next path creates a fresh
	 * one.
	 */
	private ProgressDialog progressDialog;

	public LoginPage(Context context) {
		super(context);
		initViews(context);
	}
	
	public LoginPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public LoginPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}
	
	/**
	 * Adds loginFormLayout first and welcomeLayout second, so the welcome layer sits on top.
	 * Screens are switched only by toggling the visibility of these two layers.
	 */
	private void initViews(Context context) {
		RelativeLayout.LayoutParams lp;
		LinearLayout.LayoutParams llp;
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		loginFormLayout = new RelativeLayout(context);
		loginFormLayout.setBackgroundColor(0xffffffff);
		// The form stays hidden until the bottom login tab is clicked or setPhoneNum reveals it.
		loginFormLayout.setVisibility(View.GONE);
		addView(loginFormLayout, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		welcomeLayout = new RelativeLayout(context);
		welcomeLayout.setBackgroundColor(0xffffffff);
		addView(welcomeLayout, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(346));
		headerLayout = new RelativeLayout(context);
		// The id is needed because inputFormContainer is placed with a BELOW rule that points at
		// this header. Without it that rule would have nothing to reference.
		headerLayout.setId(Utils.generateViewId());
		loginFormLayout.addView(headerLayout, lp);
		
		// background
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(346));
		coverImage = new ImageView(context);
		coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		coverImage.setImageResource(R.drawable.login_page_cover_pic);
		headerLayout.addView(coverImage, lp);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(346));
		coverMask = new View(context);
		coverMask.setBackgroundColor(0x7f160701);
		headerLayout.addView(coverMask, lp);
		
		// back button
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		backButton = new ImageButton(context);
		backButton.setButtonImage(R.drawable.resourcedetail_back_normal, R.drawable.resourcedetail_back_press);
		// All clickable views share one clickListener, which tells them apart by reference. Its
		// field initializer runs after the superclass constructor and before initViews, so the
		// listener is already non-null when it is attached here.
		backButton.setOnClickListener(clickListener);
		headerLayout.addView(backButton, lp);
		
		// tab bar
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		tabContainer = new LinearLayout(context);
		tabContainer.setOrientation(LinearLayout.VERTICAL);
		headerLayout.addView(tabContainer, lp);
		
		
		// The title image is added after tabContainer and placed only by a top margin, so it
		// floats over the cover without any relative rules.
		lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(198), Utils.getRealPixel2(66));
		lp.topMargin = Utils.getRealPixel2(105);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ImageView headerTitle = new ImageView(context);
		headerTitle.setScaleType(ImageView.ScaleType.CENTER_CROP);
		headerTitle.setImageResource(R.drawable.login_page_cover_dowhat);
		headerLayout.addView(headerTitle, lp);
		
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		tabBar = new RelativeLayout(context);
		tabContainer.addView(tabBar, llp);
		// One-pixel-wide white bar centred in the tab bar, which draws the divider between the two
		// weighted tabs.
		lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(1), Utils.getRealPixel2(32));
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		View v = new View(context);
		v.setBackgroundColor(0xffffffff);
		tabBar.addView(v, lp);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tabsLayout = new LinearLayout(context);
		tabBar.addView(tabsLayout, lp);
		
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.weight = 1.0f;
		llp.gravity = Gravity.CENTER;
		// No click listener is set on this tab, so tapping it does nothing; only the register tab
		// reacts.
		loginTopTab = new TextView(context);
		loginTopTab.setText("\u767b\u5f55");
		loginTopTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		loginTopTab.setTextColor(0xffffffff);
		loginTopTab.setGravity(Gravity.CENTER);
		tabsLayout.addView(loginTopTab, llp);
		
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.weight = 1.0f;
		llp.gravity = Gravity.CENTER;
		registerTopTab = new TextView(context);
		registerTopTab.setText("\u6ce8\u518c");
		registerTopTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		registerTopTab.setTextColor(0xffffffff);
		registerTopTab.setGravity(Gravity.CENTER);
		registerTopTab.setOnClickListener(clickListener);
		tabsLayout.addView(registerTopTab, llp);
		
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(54));
		tabIndicatorLayout = new LinearLayout(context);
		tabContainer.addView(tabIndicatorLayout, llp);
		
		// The two indicator cells take equal weight. Only the first gets an image, so the marker
		// sits under the left (login) half. The second cell stays empty and only holds the right
		// half.
		llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(44), Utils.getRealPixel2(20));
		llp.weight = 1.0f;
		llp.gravity = Gravity.BOTTOM;
		currentStatusIndicator = new ImageView(context);
		currentStatusIndicator.setImageResource(R.drawable.login_page_current_status);
		tabIndicatorLayout.addView(currentStatusIndicator, llp);
		llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(44), Utils.getRealPixel2(20));
		llp.weight = 1.0f;
		llp.gravity = Gravity.BOTTOM;
		otherStatusIndicator = new ImageView(context);
		tabIndicatorLayout.addView(otherStatusIndicator, llp);
		
		// input form line1, line2, button, tip
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, headerLayout.getId());
		lp.topMargin = Utils.getRealPixel2(20);
		inputFormContainer = new LinearLayout(context);
		inputFormContainer.setOrientation(LinearLayout.VERTICAL);
		inputFormContainer.setId(Utils.generateViewId());
		loginFormLayout.addView(inputFormContainer, lp);
		
		// input line1, line2
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(110));
		// The phone and password rows share the same fixed height and 80-unit side padding, so
		// their underlines and text line up.
		RelativeLayout phoneLine = new RelativeLayout(context);
		phoneLine.setPadding(Utils.getRealPixel2(80), 0, Utils.getRealPixel2(80), 0);
		inputFormContainer.addView(phoneLine, llp);
		
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(110));
		RelativeLayout passwordLine = new RelativeLayout(context);
		passwordLine.setPadding(Utils.getRealPixel2(80), 0, Utils.getRealPixel2(80), 0);
		inputFormContainer.addView(passwordLine, llp);
		
		// login button
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		llp.topMargin = Utils.getRealPixel2(50);
		RelativeLayout loginButtonLine = new RelativeLayout(context);
		loginButtonLine.setPadding(Utils.getRealPixel2(80), 0, Utils.getRealPixel2(80), 0);
		inputFormContainer.addView(loginButtonLine, llp);
		
		// tip
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.topMargin = Utils.getRealPixel2(30);
		RelativeLayout tipLine = new RelativeLayout(context);
		inputFormContainer.addView(tipLine, llp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		phoneEdit = new EditText(context);
		phoneEdit.setBackgroundDrawable(null);
		phoneEdit.setHint("\u624b\u673a\u53f7");
		phoneEdit.setTextColor(0xff333333);
		phoneEdit.setHintTextColor(0xffaaaaaa);
		// Numeric keyboard, and the length filter caps input at 11 characters. Spaces that get in
		// anyway are stripped again when the value is read on click.
		phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		phoneEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		phoneEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
		phoneEdit.setSingleLine();
		phoneEdit.setPadding(0, 0, 0, 0);
		phoneEdit.setGravity(Gravity.CENTER_VERTICAL);
		phoneLine.addView(phoneEdit, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		v = new View(context);
		v.setBackgroundColor(0xffebebeb);
		phoneLine.addView(v, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		forgotPasswordButton = new TextView(context);
		forgotPasswordButton.setText("\u5fd8\u8bb0\u5bc6\u7801?");
		forgotPasswordButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		forgotPasswordButton.setTextColor(0xffcccccc);
		forgotPasswordButton.setOnClickListener(clickListener);
		// The id is needed so passwordEdit can use LEFT_OF, which keeps the password field from
		// running under this link.
		forgotPasswordButton.setId(Utils.generateViewId());
		passwordLine.addView(forgotPasswordButton, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The password field fills the row up to the forgot-password link, leaving a 20-unit gap.
		lp.addRule(RelativeLayout.LEFT_OF, forgotPasswordButton.getId());
		lp.rightMargin = Utils.getRealPixel2(20);
		passwordEdit = new EditText(context);
		passwordEdit.setHint("\u5bc6\u7801");
		passwordEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		passwordEdit.setSingleLine();
		passwordEdit.setTextColor(0xff333333);
		passwordEdit.setHintTextColor(0xffaaaaaa);
		// The password variation masks the typed characters.
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordEdit.setBackgroundDrawable(null);
		passwordEdit.setPadding(0, 0, 0, 0);
		passwordEdit.setGravity(Gravity.CENTER_VERTICAL);
		passwordLine.addView(passwordEdit, lp);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		v = new View(context);
		v.setBackgroundColor(0xffebebeb);
		passwordLine.addView(v, lp);
		
		// These two drawables are shared. loginButton uses normalBackground directly, with no
		// pressed variant. weixinLoginButton gets a selector built from both.
		normalBackground = new GradientDrawable();
		normalBackground.setColor(0xfffebf27);
		normalBackground.setCornerRadius(Utils.getRealPixel2(90));
		pressedBackground = new GradientDrawable();
		pressedBackground.setColor(0xfffed268);
		pressedBackground.setCornerRadius(Utils.getRealPixel2(90));
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		loginButton = new TextView(context);
		loginButton.setText("\u767b\u5f55");
		loginButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		loginButton.setTextColor(0xffffffff);
		loginButton.setGravity(Gravity.CENTER);
		loginButton.setBackgroundDrawable(normalBackground);
		loginButton.setOnClickListener(clickListener);
		loginButtonLine.addView(loginButton, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		yueyueLoginTip = new TextView(context);
		yueyueLoginTip.setText("\u53ef\u4f7f\u7528\u7ea6\u7ea6\u8d26\u53f7\u767b\u5f55");
		yueyueLoginTip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		yueyueLoginTip.setTextColor(0xffcccccc);
		yueyueLoginTip.setCompoundDrawablesWithIntrinsicBounds(R.drawable.login_page_yueyue_icon, 0, 0, 0);
		yueyueLoginTip.setCompoundDrawablePadding(Utils.getRealPixel2(10));
		tipLine.addView(yueyueLoginTip, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Fills the space under the input form. Its child rl is bottom-aligned, so the "or"
		// divider and the third-party icons sit at the foot of the screen.
		lp.addRule(RelativeLayout.BELOW, inputFormContainer.getId());
		bottomLayout = new RelativeLayout(context);
		bottomLayout.setPadding(0, 0, 0, Utils.getRealPixel2(50));
		loginFormLayout.addView(bottomLayout, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		RelativeLayout rl = new RelativeLayout(context);
		bottomLayout.addView(rl, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		orDividerLayout = new RelativeLayout(context);
		orDividerLayout.setId(Utils.generateViewId());
		rl.addView(orDividerLayout, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		orLabel = new TextView(context);
		orLabel.setText("or");
		orLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		orLabel.setTextColor(0xffaaaaaa);
		// The id lets the two divider lines anchor LEFT_OF and RIGHT_OF this label.
		orLabel.setId(Utils.generateViewId());
		orDividerLayout.addView(orLabel, lp);
		
		// The height here is a literal 1, not passed through Utils.getRealPixel2 like the other
		// line heights.
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.LEFT_OF, orLabel.getId());
		lp.leftMargin = Utils.getRealPixel2(80);
		lp.rightMargin = Utils.getRealPixel2(30);
		v = new View(context);
		v.setBackgroundColor(0xffebebeb);
		orDividerLayout.addView(v, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.RIGHT_OF, orLabel.getId());
		lp.leftMargin = Utils.getRealPixel2(30);
		lp.rightMargin = Utils.getRealPixel2(80);
		v = new View(context);
		v.setBackgroundColor(0xffebebeb);
		orDividerLayout.addView(v, lp);
		
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = Utils.getRealPixel2(44);
		lp.addRule(RelativeLayout.BELOW, orDividerLayout.getId());
		thirdPartyLayout = new RelativeLayout(context);
		rl.addView(thirdPartyLayout, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		thirdPartyIcons = new LinearLayout(context);
		thirdPartyLayout.addView(thirdPartyIcons, lp);
		
		
		llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(60), Utils.getRealPixel2(60));
		weixinButton = new ImageButton(context, 
				R.drawable.login_page_weixin_icon_normal, R.drawable.login_page_weixin_icon_press);
		weixinButton.setOnClickListener(clickListener);
		thirdPartyIcons.addView(weixinButton, llp);
		
		llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(60), Utils.getRealPixel2(60));
		llp.leftMargin = Utils.getRealPixel2(100);
		qqButton = new ImageButton(context, 
				R.drawable.login_page_qq_icon_normal, R.drawable.login_page_qq_icon_press);
		qqButton.setOnClickListener(clickListener);
		// The QQ and Weibo icons are created and wired to the click listener but start GONE.
		qqButton.setVisibility(View.GONE);
		thirdPartyIcons.addView(qqButton, llp);
		
		llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(60), Utils.getRealPixel2(60));
		llp.leftMargin = Utils.getRealPixel2(100);
		weiboButton = new ImageButton(context, 
				R.drawable.login_page_weibo_icon_normal, R.drawable.login_page_weibo_icon_press);
		weiboButton.setOnClickListener(clickListener);
		weiboButton.setVisibility(View.GONE);
		thirdPartyIcons.addView(weiboButton, llp);
		
		// welcome layout
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rl = new RelativeLayout(context);
		welcomeLayout.addView(rl, lp);
		
		// close button
		lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(100), Utils.getRealPixel2(88));
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Fixed 100x88 holder in the top-right corner that centres the close button. Its id
		// anchors the welcome logo below it.
		RelativeLayout tmpRl = new RelativeLayout(context);
		tmpRl.setId(Utils.generateViewId());
		rl.addView(tmpRl, lp);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		closeButton = new ImageButton(context);
		closeButton.setButtonImage(R.drawable.camera_close2_normal, R.drawable.camera_close2_press);
		closeButton.setOnClickListener(clickListener);
		tmpRl.addView(closeButton, lp);
		
		lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(280), Utils.getRealPixel2(280));
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.BELOW, tmpRl.getId());
		lp.topMargin = Utils.getRealPixel2(90);
		ImageView welcomeCoverImage = new ImageView(context);
		welcomeCoverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		welcomeCoverImage.setImageResource(R.drawable.login_page_cover_logo);
		welcomeCoverImage.setId(Utils.generateViewId());
		rl.addView(welcomeCoverImage, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.BELOW, welcomeCoverImage.getId());
		lp.topMargin = Utils.getRealPixel2(23);
		TextView titleLabel = new TextView(context);
		titleLabel.setTextColor(0xff645d4f);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
		titleLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		titleLabel.setText("\u5e72\u70b9\u5565");
		titleLabel.setId(Utils.generateViewId());
		rl.addView(titleLabel, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.BELOW, titleLabel.getId());
		lp.topMargin = Utils.getRealPixel2(35);
		TextView subtitleLabel = new TextView(context);
		subtitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		subtitleLabel.setTextColor(0xffa19e96);
		subtitleLabel.setText("\u56e0\u4e3a\u7231\u597d\uff0c\u6240\u4ee5\u7f8e\u597d");
		rl.addView(subtitleLabel, lp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Bottom-aligned column stacking the Weixin button, the dotted divider and the
		// login/register tabs.
		LinearLayout llTmp = new LinearLayout(context);
		llTmp.setOrientation(LinearLayout.VERTICAL);
		rl.addView(llTmp, lp);
		
		// weixin button
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		llp.leftMargin = llp.rightMargin = Utils.getRealPixel2(80);
		weixinLoginButton = new LinearLayout(context);
		weixinLoginButton.setGravity(Gravity.CENTER);
		// The background is built from the same normalBackground and pressedBackground instances
		// that loginButton uses.
		weixinLoginButton.setBackgroundDrawable(Utils.newSelector(normalBackground, pressedBackground));
		weixinLoginButton.setOnClickListener(clickListener);
		llTmp.addView(weixinLoginButton, llp);
		
		llp = new LinearLayout.LayoutParams(Utils.getRealPixel2(54), Utils.getRealPixel2(54));
		ImageView iv = new ImageView(context);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setImageResource(R.drawable.login_page_weixinlogin);
		weixinLoginButton.addView(iv, llp);
		
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.leftMargin = Utils.getRealPixel2(10);
		TextView weixinLabel = new TextView(context);
		weixinLabel.setText("\u5fae\u4fe1\u767b\u5f55");
		weixinLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		weixinLabel.setTextColor(0xffffffff);
		weixinLoginButton.addView(weixinLabel, llp);
		
		
		// bottom tab section
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.topMargin = Utils.getRealPixel2(60);
		RelativeLayout sectionTab1 = new RelativeLayout(context);
		llTmp.addView(sectionTab1, llp);
		
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.leftMargin = Utils.getRealPixel2(80);
		lp.rightMargin = Utils.getRealPixel2(80);
		v = new View(context);
		v.setBackgroundColor(0xffebebeb);
		sectionTab1.addView(v, lp);
		
		// A white, padded holder centred on the grey line. It masks the middle of the line so the
		// 8-unit round dot appears on a gap.
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Utils.getRealPixel2(8));
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout sectionTabContainer = new RelativeLayout(context);
		sectionTabContainer.setPadding(Utils.getRealPixel2(20), 0, Utils.getRealPixel2(20), 0);
		sectionTabContainer.setBackgroundColor(0xffffffff);
		sectionTab1.addView(sectionTabContainer, lp);
		
		GradientDrawable dbDrawable = new GradientDrawable();
		dbDrawable.setCornerRadius(Utils.getRealPixel2(4));
		dbDrawable.setColor(0xffaaaaaa);
		lp = new RelativeLayout.LayoutParams(Utils.getRealPixel2(8), Utils.getRealPixel2(8));
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		View db = new View(context);
		db.setBackgroundDrawable(dbDrawable);
		db.setId(Utils.generateViewId());
		sectionTabContainer.addView(db, lp);
		
		llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.leftMargin = llp.rightMargin = Utils.getRealPixel2(78);
		llp.topMargin = Utils.getRealPixel2(40);
		// This local shadows the tabContainer field. The field keeps pointing at the header's tab
		// column, and this one only holds the bottom tabs.
		LinearLayout tabContainer = new LinearLayout(context);
		tabContainer.setPadding(0, 0, 0, Utils.getRealPixel2(43));
		llTmp.addView(tabContainer, llp);
		
		llp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.weight = 1.0f;
		bottomLoginTab = new TextView(context);
		bottomLoginTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		bottomLoginTab.setTextColor(Utils.createColorStateList(0xffaaaaaa, 0xffd5d5d5));
		bottomLoginTab.setText("\u767b\u5f55");
		bottomLoginTab.setGravity(Gravity.CENTER);
		bottomLoginTab.setOnClickListener(clickListener);
		tabContainer.addView(bottomLoginTab, llp);
		
		llp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.weight = 1.0f;
		bottomRegisterTab = new TextView(context);
		bottomRegisterTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		bottomRegisterTab.setTextColor(Utils.createColorStateList(0xffaaaaaa, 0xffd5d5d5));
		bottomRegisterTab.setText("\u6ce8\u518c");
		bottomRegisterTab.setGravity(Gravity.CENTER);
		bottomRegisterTab.setOnClickListener(clickListener);
		tabContainer.addView(bottomRegisterTab, llp);
	}
	
	/**
	 * A new watcher is created on each Weixin tap. onBack detaches its listener.
	 */
	private HomeWatcher homeWatcher;
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The cast requires the page to have been built with an Activity context.
			if (v == backButton) {
				((Activity) getContext()).onBackPressed();
			} else if (v == registerTopTab) {
				// The new page is pushed before this one is closed, and the same loginListener is
				// handed over so the caller is still notified.
				RegisterPage p = new RegisterPage(getContext());
				p.setOnLoginListener(loginListener);
				Main.getInstance().popupPage(p);
				Main.getInstance().closePopupPage(LoginPage.this);
			} else if (v == loginButton) {
				// Trims the ends and removes inner spaces, so " 12 34 5 " becomes "12345". Only
				// emptiness is checked, not format or length.
				String phoneNum = phoneEdit.getText().toString().trim().replace(" ", "");
				if (phoneNum.length() == 0) {
					Toast toast = Toast.makeText(getContext(), "\u8bf7\u6b63\u786e\u586b\u5199\u624b\u673a\u53f7\u7801", 0);
					toast.setGravity(128, 0, 0);
					toast.show();
				} else {
					String password = passwordEdit.getText().toString();
					// The password is not trimmed, so a password made of spaces passes this check.
					if (password.length() == 0) {
						Toast toast = Toast.makeText(getContext(), "\u8bf7\u586b\u5199\u5bc6\u7801", 0);
						toast.setGravity(128, 0, 0);
						toast.show();
					} else {
						loginWithPassword(phoneNum, password);
					}
				}
				
			} else if (v == forgotPasswordButton) {
				// The current, possibly empty, number is prefilled into the reset page. This page
				// stays open underneath.
				String phoneNum = phoneEdit.getText().toString().trim().replace(" ", "");
				ResetPasswordPage p = new ResetPasswordPage(getContext());
				p.setAccount(phoneNum);
				p.setOnLoginListener(loginListener);
				Main.getInstance().popupPage(p);
			} else if(v == weixinButton || v == weixinLoginButton) {
				// An existing dialog is dismissed and reused; otherwise a new one is created.
				// Either way it is shown again with the waiting message and can be cancelled with
				// back.
				if
				(progressDialog!=null) {
					progressDialog.dismiss();
					} else {
						progressDialog=new ProgressDialog(getContext());
					}
					progressDialog.setMessage("\u8bf7\u7a0d\u5019");
					progressDialog.setCanceledOnBackPress(true);
					progressDialog.show();
					// The callback dismisses the dialog first. A null code means failure: msg is
					// shown, or a default text if msg is null. Any non-null code moves on to
					// loginByWeixin.
					WXLogin.login(getContext(), new WXLogin.WXLoginListener() {
					@Override
					public void onCallback(String msg, String code) {
					PLog.out("msgcode"+msg+code);
					if(progressDialog!=null){
					progressDialog.dismiss();
					progressDialog = null;
					}
					String errorTxt = null;
					if (code == null) {
					if (msg != null)
					errorTxt = msg;
					else
					errorTxt = "\u5fae\u4fe1\u767b\u5f55\u5931\u8d25";
					Toast toast = Toast.makeText(getContext(), errorTxt, 0);
					toast.show();
					} else
					loginByWeixin(code);
					}
					});
					// If the dialog is still showing when home is pressed or long-pressed, it is
					// dismissed and WXCallback.removeAllListener is called. If the dialog is
					// already gone, nothing happens.
					homeWatcher = new HomeWatcher(getContext().getApplicationContext());
					homeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {

					@Override
					public void onHomePressed() {
					if(progressDialog!=null){
					progressDialog.dismiss();
					progressDialog = null;
					WXCallback.removeAllListener();
					}
					}
					@Override
					public void onHomeLongPressed() {
					if(progressDialog!=null){
					progressDialog.dismiss();
					progressDialog = null;
					WXCallback.removeAllListener();
					}
					}
					});
					homeWatcher.startWatch();
					
			} else if(v == qqButton || v == weiboButton) {
				
			} else if(v == bottomLoginTab) {
				// Reveals the form by hiding the welcome layer on top of it.
				loginFormLayout.setVisibility(View.VISIBLE);
				welcomeLayout.setVisibility(View.GONE);
			} else if(v == bottomRegisterTab) {
				RegisterPage p = new RegisterPage(getContext());
				p.setOnLoginListener(loginListener);
				Main.getInstance().popupPage(p);
				Main.getInstance().closePopupPage(LoginPage.this);
			} else if(v == closeButton) {
				if (loginListener != null)
					loginListener.onCancel();
				Main.getInstance().closePopupPage(LoginPage.this);
			}
		}
	};
	/**
	 * Uses the same reuse-or-create pattern as the Weixin tap. The code comes from the WXLogin
	 * callback.
	 */
	private void loginByWeixin(String code) { 
		if (progressDialog != null){
		  progressDialog.dismiss();
		  } else {
		  progressDialog = new ProgressDialog(getContext()); 
		  } 
		  progressDialog.setMessage("\u6b63\u5728\u8df3\u8f6c\uff0c\u8bf7\u7a0d\u5019..."); 
		  progressDialog.setCanceledOnTouchOutside(false); 
		  progressDialog.show();

		
		// A weixin login carries no phone number, so none is stored for it.
		phoneNum = "";
		// The Weixin request reports to the same responseListener as the password request. Its
		// state callbacks replace the dialog message with the logging-in text.
		RequestUtils.loginByWx(code, responseListener);
	}
	
	private void loginWithPassword(String phoneNum, String password) {
		// The number is stored before the request starts, because handleResponse reads the field
		// rather than a parameter.
		this.phoneNum = phoneNum;
		RequestUtils.login(phoneNum, password, responseListener);
	}
	
	/**
	 * Raw anonymous listener. The casts require every delivered object to be a LoginData or null.
	 */
	private OnResponseListener<LoginData> responseListener = new OnResponseListener() {
		@Override
		public void onResponse(Object object, String msg, int errorCode) {
			handleResponse((LoginData) object, msg, errorCode);
		}
		
		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
			// Every state other than FINISH reuses or creates the dialog and shows the logging-in
			// message. FINISH dismisses it and nulls it.
			if (state != RequestContoller.RequestState.FINISH) {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(getContext());
				}
				progressDialog.setMessage("\u6b63\u5728\u767b\u5f55...");
				progressDialog.show();
				
			} else {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		}
		
		// cached responses are ignored
		public void handleResponse(LoginData data) {
			
		}
		
		// Success needs a success result plus non-empty user_id, access_token and refresh_token.
		// For example, a success result with an empty refresh_token falls to the error toast. The
		// dialog is dismissed again here in case FINISH has not arrived yet.
		public void handleResponse(LoginData data, String msg, int errorCode) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (data != null) {
				if (DataResult.isSuccess(data.result) && !TextUtils.isEmpty(data.user_id)
						&& !TextUtils.isEmpty(data.access_token) && !TextUtils.isEmpty(data.refresh_token)) {
					// save back data to Configure
					Configure.setLoginUid(data.user_id);
					Configure.setLoginToken(data.access_token);
					Configure.setRefreshToken(data.refresh_token);
					// Null optional fields are replaced with "" before storing, so the Configure
					// setters never receive null for them.
					if (data.expire_time == null) {
						data.expire_time = "";
					}
					Configure.setLoginTokenExpireIn(data.expire_time);
					if (data.nickname == null) {
						data.nickname = "";
					}
					Configure.setNickname(data.nickname);
					if (data.user_icon == null) {
						data.user_icon = "";
					}
					Configure.setUserIcon(data.user_icon);
					// Holds the password-login number, or "" after a Weixin login.
					Configure.setLoginPhoneNum(phoneNum);
					Configure.setLecturer(data.is_lecturer);
					// Persists only after every setter has run, so all the values are saved
					// together.
					Configure.saveConfig(getContext());
					
					// The listener is notified before the page closes itself.
					if (loginListener != null)
						loginListener.onLogin();
					Main.getInstance().closePopupPage(LoginPage.this);
				} else {
					String errorTxt = null;
					// The server's message is used when it is non-empty; otherwise a default
					// failure text is shown.
					if (data.message != null && data.message.length() > 0)
						errorTxt = data.message;
					else
						errorTxt = "\u767b\u5f55\u5931\u8d25";
					Toast toast = Toast.makeText(getContext(), errorTxt, 0);
					toast.setGravity(128, 0, 0);
					toast.show();
				}
			} else {
				// A null data object is treated as a network failure and gets its own toast.
				Toast toast = Toast.makeText(getContext(), "\u767b\u5f55\u5931\u8d25\uff0c\u7f51\u7edc\u5f02\u5e38", 0);
				toast.setGravity(128, 0, 0);
				toast.show();
			}
		}

		@Override
		public void onCacheCallback(Object object) {
			// Overload resolution sends this to the one-argument handleResponse, so cached data
			// changes no state and shows no dialog.
			handleResponse((LoginData) object);
		}
	};
	
	@Override
	public boolean onBack() {
		// Notifies cancel and detaches the home listener, then returns false without closing the
		// page itself.
		if (loginListener != null)
			loginListener.onCancel();
		if (homeWatcher != null) {
			homeWatcher.setOnHomePressedListener(null);
		}
		
		return false;
	}
	
	@Override
	public void onClose() {
		// Unregisters responseListener so responses arriving after close do not touch this page's
		// views or Configure. Also hides the keyboard, which again needs an Activity context.
		RequestUtils.removeOnResponseListener(responseListener);
		Utils.hideInput((Activity)getContext());
	}
	
	public void setOnLoginListener(OnLoginListener listener) {
		loginListener = listener;
	}
	
	public void setPhoneNum(String phoneNum) {
		// Defaults to keeping the welcome layer when the number is empty.
		setPhoneNum(phoneNum, true);
	}
	
	public void setPhoneNum(String phoneNum, boolean keepWelcomeLayout) {
		if
		(TextUtils.isEmpty(phoneNum)||phoneNum.equals("null")) {
			if(!keepWelcomeLayout&&loginFormLayout.getVisibility()!=View.VISIBLE) {
				loginFormLayout.setVisibility(View.VISIBLE);
				welcomeLayout.setVisibility(View.GONE); 
			}
		} else {
			// A real number is written into phoneEdit, and the form is always revealed. The
			// 11-character length filter also applies to text set this way.
			phoneEdit.setText(phoneNum);
			if(loginFormLayout.getVisibility()!=View.VISIBLE) {
				loginFormLayout.setVisibility(View.VISIBLE);
				welcomeLayout.setVisibility(View.GONE); 
			} 
		} 
	}
}
