/*
 * Builds and runs a phone-number registration screen entirely in code: a scrolling layout with a
 * cover picture, login/register tabs, fields for phone, verification code and password, a submit
 * button and an agreement link. One click listener handles every tappable view. The code button
 * asks the server for a verification code, the submit button validates the form and sends the
 * registration, and the login tab swaps this page for a LoginPage. Two response listeners handle
 * the results: the code listener either re-enables the code button or starts a 60-second
 * countdown, and the register listener stores the returned user id, tokens and profile in
 * Configure before showing RegisterSuccessPage. The click handler, the code listener and the
 * countdown all share the canRequestCode flag, so only one code request or countdown runs at a
 * time. onClose detaches both listeners and cancels the countdown, so late responses and ticks no
 * longer reach a closed page.
 */
package com.gardenix.common.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;
import com.gardenix.xiake.pro.Main;
import com.gardenix.xiake.pro.R;

/**
 * Shown as a popup through Main; Main drives it through the BasePage hooks onBack and onClose that
 * it overrides.
 */
public class RegisterPage extends BasePage{

	/**
	 * Gets onLogin after a successful registration and onCancel on back. It is handed on to
	 * LoginPage when the user switches tabs. It may be null, and every use here checks for that.
	 */
	private OnLoginListener loginListener;
	
	/**
	 * Phone number of the last submitted registration, copied in submitRegister and written to
	 * Configure only when that registration succeeds.
	 */
	private String phoneNum;
	
	private RelativeLayout contentLayout;
	
	private RelativeLayout coverLayout;
	
	private ImageView coverImage;
	
	private View coverMask;
	
	private LinearLayout headerLayout;
	
	private ImageButton backButton;
	
	private RelativeLayout tabBar;
	private LinearLayout tabsLayout;
	private TextView loginTab;
	private TextView registerTab;
	/**
	 * Row of two equally weighted image slots under the tabs; only the second slot, under the
	 * register tab, gets an image, which marks register as the current tab.
	 */
	private LinearLayout statusIndicatorLayout;
	private ImageView otherStatusIndicator;
	private ImageView currentStatusIndicator;
	
	private LinearLayout formLayout;
	
	/**
	 * Rounded fill used as the submit button background; its corner radius equals the button
	 * height, so both ends come out fully rounded.
	 */
	private GradientDrawable submitBackground;
	
	private EditText phoneEdit;
	private EditText codeEdit;
	private TextView getCodeButton;
	private EditText passwordEdit;
	private TextView submitButton;
	
	private RelativeLayout bottomLayout;
	private ImageButton weixinButton;
	private ImageButton qqButton;
	private ImageButton weiboButton;
	private TextView agreementLink;

	/**
	 * Every constructor lets the parent set up first and then builds the view tree. clickListener
	 * and passwordFilter are field initializers, which Java runs right after the super call, so
	 * they are already set when initViews reads them.
	 */
	public RegisterPage(Context context) {
		super(context);

		initViews(context);
	}

	public RegisterPage(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews(context);
	}

	public RegisterPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initViews(context);
	}

	/**
	 * Builds the tree from the top down: a white ScrollView holds contentLayout, which stacks the
	 * cover, the form and a bottom area using BELOW rules. coverLayout and formLayout get
	 * generated ids because those later BELOW rules refer to them; without an id the rules would
	 * have nothing to anchor to.
	 */
	private void initViews(Context context) {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ScrollView scrollView = new ScrollView(context);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setBackgroundColor(0xffffffff);
		this.addView(scrollView, layoutParams);
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentLayout = new RelativeLayout(context);
		scrollView.addView(contentLayout, layoutParams);
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(346));
		coverLayout = new RelativeLayout(context);
		coverLayout.setId(Utils.generateViewId());
		contentLayout.addView(coverLayout, layoutParams);
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(346));
		coverImage = new ImageView(context);
		coverImage.setScaleType(ScaleType.CENTER_CROP);
		coverImage.setImageResource(R.drawable.login_page_cover_pic);
		coverLayout.addView(coverImage, layoutParams);
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(346));
		coverMask = new View(context);
		// Added after the cover image with the same height, so it is drawn on top of the picture.
		coverMask.setBackgroundColor(0x7f160701);
		coverLayout.addView(coverMask, layoutParams);
		
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		backButton = new ImageButton(context);
		backButton.setButtonImage(R.drawable.resourcedetail_back_normal, R.drawable.resourcedetail_back_press);
		backButton.setOnClickListener(clickListener);
		coverLayout.addView(backButton, layoutParams);
		
		//header view
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Pins the header (tab bar plus indicator row) to the bottom edge of the cover, so it
		// overlaps the lower part of the picture.
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		headerLayout = new LinearLayout(context);
		headerLayout.setOrientation(LinearLayout.VERTICAL);
		coverLayout.addView(headerLayout, layoutParams);
		
		layoutParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(198), Utils.getRealPixel2(66));
		layoutParams.topMargin = Utils.getRealPixel2(105);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ImageView logoView = new ImageView(context);
		logoView.setScaleType(ScaleType.CENTER_CROP);
		logoView.setImageResource(R.drawable.login_page_cover_dowhat);
		// Added to coverLayout after headerLayout and placed by its own top margin and horizontal
		// centring, independent of the header.
		coverLayout.addView(logoView, layoutParams);
		
		//tabs
		LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tabBar = new RelativeLayout(context);
		headerLayout.addView(tabBar, headerLayoutParams);
		
		// One-pixel-wide white bar centred in the tab bar; the two equally weighted tabs are laid
		// over it, so the bar ends up between the two labels.
		RelativeLayout.LayoutParams tabParams = new RelativeLayout.LayoutParams(Utils.getRealPixel2(1), Utils.getRealPixel2(32));
		tabParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		View divider = new View(context);
		divider.setBackgroundColor(0xffffffff);
		tabBar.addView(divider, tabParams);
		
		tabParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tabsLayout = new LinearLayout(context);
		tabBar.addView(tabsLayout, tabParams);
		
		// Weight 1 on both tabs splits the bar's width evenly, which lines each label up with its
		// indicator slot below.
		LinearLayout.LayoutParams tabLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		tabLayoutParams.gravity = Gravity.CENTER;
		loginTab = new TextView(context);
		loginTab.setText("登录");
		loginTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		loginTab.setTextColor(0xffffffff);
		loginTab.setGravity(Gravity.CENTER);
		loginTab.setOnClickListener(clickListener);
		tabsLayout.addView(loginTab, tabLayoutParams);
		
		tabLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		tabLayoutParams.gravity = Gravity.CENTER;
		// Gets no click listener, so tapping the register tab while on this page does nothing;
		// only loginTab switches pages.
		registerTab = new TextView(context);
		registerTab.setText("注册");
		registerTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		registerTab.setTextColor(0xffffffff);
		registerTab.setGravity(Gravity.CENTER);
		tabsLayout.addView(registerTab, tabLayoutParams);
		
		//status indicator
		headerLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(54));
		statusIndicatorLayout = new LinearLayout(context);
		headerLayout.addView(statusIndicatorLayout, headerLayoutParams);
		
		LinearLayout.LayoutParams statusLayoutParams = new LinearLayout.LayoutParams(Utils.getRealPixel2(44), Utils.getRealPixel2(20), 1);
		statusLayoutParams.gravity = Gravity.BOTTOM;
		otherStatusIndicator = new ImageView(context);
		statusIndicatorLayout.addView(otherStatusIndicator, statusLayoutParams);
		
		statusLayoutParams = new LinearLayout.LayoutParams(Utils.getRealPixel2(44), Utils.getRealPixel2(20), 1);
		statusLayoutParams.gravity = Gravity.BOTTOM;
		currentStatusIndicator = new ImageView(context);
		currentStatusIndicator.setImageResource(R.drawable.login_page_current_status);
		statusIndicatorLayout.addView(currentStatusIndicator, statusLayoutParams);
		
		//form view
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Places the form below the cover; this only works because coverLayout was given an id
		// above.
		layoutParams.addRule(RelativeLayout.BELOW, coverLayout.getId());
		layoutParams.topMargin = Utils.getRealPixel2(20);
		formLayout = new LinearLayout(context);
		formLayout.setOrientation(LinearLayout.VERTICAL);
		formLayout.setId(Utils.generateViewId());
		contentLayout.addView(formLayout, layoutParams);
		
		//phone row
		LinearLayout.LayoutParams rowLineParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(110));
		RelativeLayout rowLayout = new RelativeLayout(context);
		rowLayout.setPadding(Utils.getRealPixel2(80), 0, Utils.getRealPixel2(80), 0);
		formLayout.addView(rowLayout, rowLineParams);
		//edit
		RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		phoneEdit = new EditText(context);
		phoneEdit.setBackgroundDrawable(null);
		phoneEdit.setHint("手机号");
		phoneEdit.setGravity(Gravity.CENTER_VERTICAL);
		phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		phoneEdit.setTextSize(15);
		phoneEdit.setSingleLine();
		// Caps the phone number at 11 characters; the submit and code handlers check only that the
		// number is non-empty after spaces are stripped.
		phoneEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
		phoneEdit.setPadding(0, 0, 0, 0);
		phoneEdit.setTextColor(0xff333333);
		phoneEdit.setHintTextColor(0xffaaaaaa);
		rowLayout.addView(phoneEdit, rowParams);
		//divider line
		rowParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		rowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		View dividerLine = new View(context);
		dividerLine.setBackgroundColor(0xffebebeb);
		rowLayout.addView(dividerLine, rowParams);
		
		//code row
		rowLineParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(110));
		rowLayout = new RelativeLayout(context);
		rowLayout.setPadding(Utils.getRealPixel2(80), 0, Utils.getRealPixel2(80), 0);
		formLayout.addView(rowLayout, rowLineParams);
		//edit
		rowParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		codeEdit = new EditText(context);
		codeEdit.setHint("验证码");
		codeEdit.setPadding(0, 0, 0, 0);
		codeEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		codeEdit.setSingleLine();
		codeEdit.setHintTextColor(0xffaaaaaa);
		codeEdit.setTextColor(0xff333333);
		codeEdit.setBackgroundDrawable(null);
		rowLayout.addView(codeEdit, rowParams);
		//divider line
		rowParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		rowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		dividerLine = new View(context);
		dividerLine.setBackgroundColor(0xffebebeb);
		rowLayout.addView(dividerLine, rowParams);
		//button
		rowParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rowParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// Its label changes with the request state: a fetching text while the request runs,
		// seconds left during the countdown, and a retry text afterwards.
		getCodeButton = new TextView(context);
		getCodeButton.setText("获取验证码");
		getCodeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		getCodeButton.setTextColor(0xfffe9920);
		getCodeButton.setOnClickListener(clickListener);
		rowLayout.addView(getCodeButton, rowParams);
		
		//password row
		rowLineParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(110));
		rowLayout = new RelativeLayout(context);
		rowLayout.setPadding(Utils.getRealPixel2(80), 0, Utils.getRealPixel2(80), 0);
		formLayout.addView(rowLayout, rowLineParams);
		//edit
		rowParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		passwordEdit = new EditText(context);
		passwordEdit.setHint("请输入6-31位密码");
		// The 31-character cap matches the upper limit in checkPassword. passwordFilter then
		// strips spaces and non-ASCII characters from each edit as it is typed or pasted.
		passwordEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(31), passwordFilter});
		passwordEdit.setPadding(0, 0, 0, 0);
		passwordEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		passwordEdit.setSingleLine();
		passwordEdit.setHintTextColor(0xffaaaaaa);
		passwordEdit.setTextColor(0xff333333);
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordEdit.setBackgroundDrawable(null);
		rowLayout.addView(passwordEdit, rowParams);
		//divider line
		rowParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
		rowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		dividerLine = new View(context);
		dividerLine.setBackgroundColor(0xffe2e2e2);
		rowLayout.addView(dividerLine, rowParams);
		
		//submit
		submitBackground = new GradientDrawable();
		submitBackground.setColor(0xfffebf27);
		submitBackground.setCornerRadius(Utils.getRealPixel2(90));
		
		rowParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		rowLineParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		rowLineParams.topMargin = Utils.getRealPixel2(50);
		rowLayout = new RelativeLayout(context);
		rowLayout.setPadding(Utils.getRealPixel2(80), 0, Utils.getRealPixel2(80), 0);
		formLayout.addView(rowLayout, rowLineParams);
		
		submitButton = new TextView(context);
		submitButton.setText("注册");
		submitButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		submitButton.setTextColor(0xffffffff);
		submitButton.setGravity(Gravity.CENTER);
		submitButton.setBackgroundDrawable(submitBackground);
		submitButton.setOnClickListener(clickListener);
		rowLayout.addView(submitButton, rowParams);
		
		//remarks
		rowLineParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rowLineParams.topMargin = Utils.getRealPixel2(24);
		rowLayout = new RelativeLayout(context);
		formLayout.addView(rowLayout, rowLineParams);
		
		rowParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		LinearLayout line = new LinearLayout(context);
		rowLayout.addView(line, rowParams);
		
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TextView noticeText = new TextView(context);
		noticeText.setText("注册即表示同意");
		noticeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		noticeText.setTextColor(0xff666666);
		line.addView(noticeText, textParams);
		
		textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A small negative margin pulls the link text right up against the notice text before it.
		textParams.leftMargin = -Utils.getRealPixel2(3);
		agreementLink = new TextView(context);
		// Inserts the app name from resources between the book-title brackets.
		agreementLink.setText("《" + getResources().getString(R.string.app_name) + "用户协议》");
		agreementLink.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		agreementLink.setTextColor(0xfffe9920);
		agreementLink.setOnClickListener(clickListener);
		line.addView(agreementLink, textParams);
		
		//bottom
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Sits below formLayout; its bottom padding leaves space at the end of the scrolling
		// content.
		layoutParams.addRule(RelativeLayout.BELOW, formLayout.getId());
		layoutParams.topMargin = Utils.getRealPixel2(60);
		bottomLayout = new RelativeLayout(context);
		bottomLayout.setPadding(0, 0, 0, Utils.getRealPixel2(80));
		contentLayout.addView(bottomLayout, layoutParams);
	}
	
	/**
	 * Input filter applied to each change in the password field. It returns the characters from
	 * source that are allowed, and that result replaces the range start..end of source in the
	 * edit.
	 */
	private InputFilter passwordFilter = new InputFilter() {
	    @Override
	    public CharSequence filter(CharSequence source, int start, int end,
	                               Spanned dest, int dstart, int dend) {
	        // 去除空格和非ASCII字符
	        if (source.length() < 1) {
	            // Returning null keeps the change as typed; this is the path for deletions, where
	            // source is empty.
	            return null;
	        }
	        // temp has room for every source character. Kept characters are packed at the front,
	        // and any unused slots stay '\0'.
	        char[] temp = new char[source.toString().toCharArray().length];
	        char[] old = source.toString().toCharArray();
	        int j = 0;
	        for (int i = 0; i < old.length; i++) {
	            // Keeps a character only if it is not a space and its code is 0–127; for "a b"
	            // this gives temp {'a','b','\0'}.
	            if (old[i] != ' ' && old[i] <= 127) {
	                temp[j] = old[i];
	                j++;
	            }
	        }

	        // trim strips characters at or below the space code from both ends, which removes the
	        // trailing '\0' padding: {'a','b','\0'} becomes "ab".
	        return String.valueOf(temp).trim();
	    }
	};
	
	/**
	 * Single listener for every clickable view; it finds the tapped view by comparing it with the
	 * fields by identity.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == backButton) {
				// Assumes the page was created with an Activity context; with any other context
				// the cast throws.
				Activity ac = (Activity) getContext();
				ac.onBackPressed();
			} else if (v == loginTab) {
				// Opens a LoginPage prefilled with the last stored login phone number and passes
				// on the same listener so the caller still hears the outcome. It then closes this
				// page.
				LoginPage loginPage = new LoginPage(getContext());
				loginPage.setPhoneNum(Configure.getLoginPhoneNum(), false);
				loginPage.setOnLoginListener(loginListener);
				Main.getInstance().popupPage(loginPage);
				Main.getInstance().closePopupPage(RegisterPage.this);
			} else if (v == submitButton) {
				//submit register request
				String phone = phoneEdit.getText().toString().trim().replace(" ", "");
				if (phone.length() == 0) {
					Toast toast = Toast.makeText(getContext(), "请正确填写手机号码", 0);
			        toast.setGravity(128, 0, 0);
			        toast.show();
			        return;
				}
				// The code is sent exactly as typed, with no trimming; only an empty field is
				// rejected here.
				String code = codeEdit.getText().toString();
				if (code.length() == 0) {
					Toast toast = Toast.makeText(getContext(), "请填写验证码", 0);
			        toast.setGravity(128, 0, 0);
			        toast.show();
			        return;
				}
				String password = passwordEdit.getText().toString();
				// checkPassword shows its own toast for each rule that fails, so the handler just
				// stops here.
				if (!checkPassword(password))
					return;
				
				submitRegister(phone, password, code);
			} else if (v == getCodeButton) {
				// A false canRequestCode means a request is still running or the countdown is
				// active, so the tap is ignored.
				if (canRequestCode) {
					String phone = phoneEdit.getText().toString().trim().replace(" ", "");
					if (phone.length() == 0) {
						Toast toast = Toast.makeText(getContext(), "请正确填写手机号码", 0);
				        toast.setGravity(128, 0, 0);
				        toast.show();
				        return;
					}
					// Cleared before the request so a second tap during the network call is
					// ignored; verifyCodeListener on failure, or the countdown when it finishes,
					// sets it back to true.
					canRequestCode = false;
					requestVerifyCode(phone);
				}
			} else if (v == agreementLink) {
				Main.getInstance().openLink("http://share.example/pages/agree/");
			} else if (v == weixinButton) {
			} else if (v == qqButton) {
			} else if (v == weiboButton) {
			}
		}
	};
	
	private OnResponseListener<LoginData> verifyCodeListener = new OnResponseListener<LoginData>() {
		
		@Override
		public void onResponse(LoginData response, String responseString, int url_id) {
			handleVerifyCodeResponse(response, responseString, url_id);
		}
		
		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
			// Any state other than FINISH shows the fetching text; the response handler or the
			// countdown replaces it later.
			if (state != RequestContoller.RequestState.FINISH) {
				getCodeButton.setText("正在获取...");
			}
		}
		
		@Override
		public void onCacheCallback(LoginData response) {
			handleCacheData(response);
		}
		
		private void handleCacheData(LoginData response) {
			
		}
		
		// A non-null response always shows a toast: the server message if there is one, otherwise
		// a default success or failure text. Success starts the countdown, which keeps the button
		// locked for 60 seconds. Failure unlocks it at once with a retry label. A null response is
		// reported as a network error and also unlocks the button.
		private void handleVerifyCodeResponse(LoginData response, String responseString, int url_id) {
			if (response != null) {
				String errorMsg = "获取验证码失败";
				if (DataResult.isSuccess(response.result)) {
					String msg = "验证码发送成功";
					if (!TextUtils.isEmpty(response.message)) {
						msg = response.message;
					}
					
					Toast toast = Toast.makeText(getContext(), msg, 0);
			        toast.setGravity(128, 0, 0);
			        toast.show();
				} else {
					if (response.message != null && response.message.length() > 0)
						errorMsg = response.message;
					Toast toast = Toast.makeText(getContext(), errorMsg, 0);
			        toast.setGravity(128, 0, 0);
			        toast.show();
				}
				
				if (DataResult.isSuccess(response.result)) {
					countDownTimer.start();
				} else {
					getCodeButton.setText("重新获取");
					canRequestCode = true;
				}
			} else {
				Toast toast = Toast.makeText(getContext(), "获取验证码失败，网络异常", 0);
		        toast.setGravity(128, 0, 0);
		        toast.show();
		        
		        getCodeButton.setText("重新获取");
		        canRequestCode = true;
			}
		}
	};
	
	/**
	 * Created lazily on the first non-FINISH state of the register request and set back to null
	 * once dismissed, so each request gets a fresh dialog.
	 */
	private ProgressDialog progressDialog;
	private OnResponseListener<LoginData> registerListener = new OnResponseListener<LoginData>() {
		
		@Override
		public void onResponse(LoginData response, String responseString, int url_id) {
			handleRegisterResponse(response, responseString, url_id);
		}
		
		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
			// If several non-FINISH states arrive, the same dialog instance is reused rather than
			// a new one being created each time.
			if (state != RequestContoller.RequestState.FINISH) {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(getContext());
				}
				progressDialog.setMessage("请稍后...");
				progressDialog.show();
			}
		}
		
		@Override
		public void onCacheCallback(LoginData response) {
			handleCacheData(response);
		}
		
		private void handleCacheData(LoginData response) {
			
		}
		
		private void handleRegisterResponse(LoginData response, String responseString, int url_id) {
			// Dismissed before the result is checked, so the dialog goes away on success, on error
			// and on a null response alike.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			if (response != null) {
				String errorMsg = "注册失败";
				// Success needs result equal to "1" plus a non-empty user id, access token and
				// refresh token. Anything else, including "1" with a missing token, falls through
				// to the error toast. The code request, by contrast, uses DataResult.isSuccess.
				if ("1".equals(response.result) && !TextUtils.isEmpty(response.user_id) && !TextUtils.isEmpty(response.access_token) && !TextUtils.isEmpty(response.refresh_token)) {
					
					Configure.setLoginUid(response.user_id);
					Configure.setLoginToken(response.access_token);
					Configure.setRefreshToken(response.refresh_token);
					// Optional fields that arrive as null are stored as empty strings.
					if (response.expire_time == null)
						response.expire_time = "";
					Configure.setLoginTokenExpireIn(response.expire_time);
					
					if (response.nickname == null)
						response.nickname = "";
					Configure.setNickname(response.nickname);
					if (response.user_icon == null)
						response.user_icon = "";
					Configure.setUserIcon(response.user_icon);
					
					// phoneNum was set by submitRegister when this request was sent.
					Configure.setLoginPhoneNum(phoneNum);
					// Saved before onLogin runs and before the popups close, so the stored login
					// exists by the time the caller is notified.
					Configure.saveConfig(getContext());
					
					if (loginListener != null)
						loginListener.onLogin();
					
					// Closes every popup page, this one included, and then shows the success page
					// on top.
					Main.getInstance().closeAllPopupPage();
					
					RegisterSuccessPage registerSuccessPage = new RegisterSuccessPage(getContext());
					Main.getInstance().popupPage(registerSuccessPage);
					
				} else {
					if (response.message != null && response.message.length() > 0)
						errorMsg = response.message;
					Toast toast = Toast.makeText(getContext(), errorMsg, 0);
			        toast.setGravity(128, 0, 0);
			        toast.show();
				}
			} else {
				Toast toast = Toast.makeText(getContext(), "注册失败，网络异常", 0);
		        toast.setGravity(128, 0, 0);
		        toast.show();
			}
		}
	};
	
	/**
	 * Shared lock for the code button: set false by the click handler and by each countdown tick,
	 * and set true again by a failed or null code response or by the countdown finishing.
	 */
	private boolean canRequestCode = true;
	/**
	 * Countdown length in milliseconds; with the 1000 ms interval below, the button shows a fresh
	 * seconds value roughly once a second.
	 */
	private static final int COUNTDOWN_TIME = 60 * 1000;
	private CountDownTimer countDownTimer = new CountDownTimer(COUNTDOWN_TIME, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			
			// Sets the lock again on every tick, so the button stays blocked for the whole
			// countdown.
			canRequestCode = false;
			// Shows whole seconds left, rounded down by integer division: 42 350 ms remaining
			// displays "42秒".
			getCodeButton.setText(millisUntilFinished / 1000 + "秒");
		}
		
		@Override
		public void onFinish() {
			// Unlocks the code button when the countdown ends and switches it to the retry label.
			canRequestCode = true;
			getCodeButton.setText("重新获取");
		}
	};
	
	private void submitRegister(String phone, String password, String code) {
		// Kept so the register response handler can save the number that was actually submitted.
		phoneNum = phone;
		RequestUtils.register(phone, password, code, registerListener);
	}
	
	/**
	 * Returns true only if the password has 6–31 characters, contains no space and has at least
	 * one character outside '0'–'9'. Each failed rule shows its own toast and returns false. For
	 * example, "12345" fails on length, "123456" fails the digits rule and "abc123" passes.
	 */
	private boolean checkPassword(String password) {
		if (password.length() < 6 || password.length() > 31) {
			Toast toast = Toast.makeText(getContext(), "请正确填写6-31位密码", 0);
	        toast.setGravity(128, 0, 0);
	        toast.show();
			return false;
		}

		if (password.contains(" ")) {
			Toast toast = Toast.makeText(getContext(), "密码不能有空格", 0);
	        toast.setGravity(128, 0, 0);
	        toast.show();
			return false;
		}
		boolean all_numbers = true;
		for (int i = 0; i < password.length(); i++) {
			//get current position character
		   char ch = password.charAt(i);
		   if (ch < '0' || ch > '9') {
			   all_numbers = false;
			   break;
		   }
		}
		// A password made only of digits shows its toast here and then reaches the shared return
		// false below.
		if(all_numbers){
			Toast toast = Toast.makeText(getContext(), "密码不能全部为数字", 0);
	        toast.setGravity(128, 0, 0);
	        toast.show();
		}else{
			return true;
		}
		return false;
	}
	
	private void requestVerifyCode(String phone) {
		RequestUtils.getVerityCode(phone, false, verifyCodeListener);
	}
	
	@Override
	public boolean onBack() {
		if (loginListener != null)
			loginListener.onCancel();
		return false;
	}
	
	@Override
	public void onClose() {
		RequestUtils.removeOnResponseListener(registerListener);
		RequestUtils.removeOnResponseListener(verifyCodeListener);
		countDownTimer.cancel();
		Activity ac = (Activity) getContext();
		Utils.hideInput(ac);
	}
	
	/**
	 * Must be set before the user registers or switches tabs, because both paths read
	 * loginListener at that moment.
	 */
	public void setOnLoginListener(OnLoginListener onLoginListener) {
		this.loginListener = onLoginListener;
	}
}
