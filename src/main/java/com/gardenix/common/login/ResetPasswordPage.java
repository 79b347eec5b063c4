/*
 * Builds, entirely in code, a page for resetting a password by phone. It has a phone field, a
 * verification-code field with a send button, a new-password field and a submit button. One shared
 * click listener checks the input, then asks RequestUtils either to send a code or to reset the
 * password. A successful code request starts a 60-second countdown that keeps the send button
 * locked through the codeEnabled flag. A successful reset stores the returned login data in
 * Configure, notifies the OnLoginListener and closes the popup page, while onClose detaches both
 * response listeners and cancels the timer.
 */
package com.gardenix.common.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ImageButton;
import com.gardenix.ctrls.ProgressDialog;
import com.gardenix.ctrls.Toast;
import com.gardenix.ctrls.TopBar;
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

public class ResetPasswordPage extends BasePage {

	private RelativeLayout contentLayout;
	private TopBar topBar;
	private ImageButton backButton;
	private TextView titleView;

	private EditText passwordEdit;
	private EditText phoneEdit;
	private EditText codeEdit;
	private LinearLayout formLayout;

	private TextView getCodeButton;
	private TextView submitButton;
	private Handler handler = new Handler();

	private TextView tipView;

	private GradientDrawable buttonBackground;
	
	private ProgressDialog progressDialog;
	/**
	 * Optional and may stay null; it gets onLogin after a successful reset and onCancel when the
	 * page is backed out of.
	 */
	private OnLoginListener loginListener;
	
	/**
	 * Phone number sent with the last reset request; it is saved to Configure only when that
	 * request succeeds.
	 */
	private String phone;
	
	/**
	 * Handles the back, send-code and submit views, told apart by identity. Phone input is trimmed
	 * and stripped of inner spaces, so "138 0000" becomes "1380000", and an empty result only
	 * shows a toast.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view == backButton) {
				((Activity) getContext()).onBackPressed();
			} else if (view == getCodeButton) {
				// While codeEnabled is false, taps do nothing; it stays false from the click until
				// the code request fails or the countdown finishes.
				if (codeEnabled) {
					String phoneNum = phoneEdit.getText().toString().trim().replace(" ", "");
					if (phoneNum.length() == 0) {
						Toast toast = Toast.makeText(getContext(), "请正确填写手机号码", 0);
						toast.setGravity(128, 0, 0);
						toast.show();
					} else {
						// Cleared before the request is sent so a second tap while it is in flight
						// sends nothing.
						codeEnabled = false;
						requestVerifyCode(phoneNum);
					}
				}
			} else if (view == submitButton) {
				// Checks run in order (phone, then password, then code) and stop at the first
				// failure, so only one toast appears per tap.
				String phoneNum = phoneEdit.getText().toString().trim().replace(" ", "");
				if (phoneNum.length() == 0) {
					Toast toast = Toast.makeText(getContext(), "请正确填写手机号码", 0);
					toast.setGravity(128, 0, 0);
					toast.show();
				} else {
					String password = passwordEdit.getText().toString();
					// checkPassword shows its own toast when it rejects the password, so this
					// branch needs no message of its own.
					if (checkPassword(password)) {
						String code = codeEdit.getText().toString();
						if (code.length() == 0) {
							Toast toast = Toast.makeText(getContext(), "请填写验证码", 0);
							toast.setGravity(128, 0, 0);
							toast.show();
						} else {
							resetPassword(phoneNum, code, password);
						}
					}
				}

			}
		}

	};
	
	/**
	 * Receives the reset reply; cache callbacks reach an empty handler and are ignored.
	 */
	private OnResponseListener<LoginData> resetResponseListener = new OnResponseListener<LoginData>() {

		@Override
		public void onRequestStateChange(RequestContoller.RequestState state) {
		}

		@Override
		public void onResponse(LoginData data, String errMsg,
				int errCode) {
			handleLoginResult(data, errMsg, errCode);
		}

		@Override
		public void onCacheCallback(LoginData data) {
			handleCachedLogin(data);
		}
		
		private void handleCachedLogin(LoginData data) {
			
		}


		private void handleLoginResult(LoginData data, String errMsg,
				int errCode) {
			
			// The dialog is also set to null, so the next resetPassword call creates a new one.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			if (data != null) {
				// The reply counts as a failure unless the result is a success and user id, access
				// token and refresh token are all non-empty. A non-empty server message replaces
				// the default failure text.
				if (!DataResult.isSuccess(data.result) || TextUtils.isEmpty(data.user_id) || TextUtils.isEmpty(data.access_token) || TextUtils.isEmpty(data.refresh_token)) { //失败
					String msg = "密码重置失败";
					if (data.message != null && data.message.length() > 0) {
						msg = data.message;
					}
					Toast toast = Toast.makeText(getContext(), msg, 0);
					toast.setGravity(128, 0, 0);
					toast.show();
				} else {
					Configure.setLoginUid(data.user_id);
					Configure.setLoginToken(data.access_token);
					Configure.setRefreshToken(data.refresh_token);
					// Missing optional fields are stored as empty strings rather than null.
					if (data.expire_time == null)
						data.expire_time = "";
					Configure.setLoginTokenExpireIn(data.expire_time);
					if (data.nickname == null)
						data.nickname = "";
					Configure.setNickname(data.nickname);
					if (data.user_icon == null)
						data.user_icon = "";
					Configure.setUserIcon(data.user_icon);
					// Uses the phone remembered by resetPassword, not the field's current text,
					// which may have changed while the request ran.
					Configure.setLoginPhoneNum(phone);
					Configure.setLecturer(data.is_lecturer);
					// Values set above are written out together here, before the listener is
					// notified and the page is closed.
					Configure.saveConfig(getContext());
					
					Toast toast = Toast.makeText(getContext(), "密码重置成功！", 0);
					toast.setGravity(128, 0, 0);
					toast.show();
					
					if (loginListener != null)
						loginListener.onLogin();
					Main.getInstance().closePopupPage(ResetPasswordPage.this);
				}
			} else {
				// A null reply is reported as a network error.
				Toast toast = Toast.makeText(getContext(), "网络异常", 0);
				toast.setGravity(128, 0, 0);
				toast.show();
			}
			
		}
		

	};

	/**
	 * Receives the code-request reply and decides whether the send button locks or is re-enabled.
	 */
	private OnResponseListener<LoginData> verifyCodeListener = new OnResponseListener<LoginData>() {

		@Override
		public void onRequestStateChange(
				RequestContoller.RequestState state) {
			// Every state except FINISH shows the pending label; afterwards the countdown or the
			// retry label replaces it.
			if (state != RequestContoller.RequestState.FINISH) {
				getCodeButton.setText("正在获取...");
			}
		}

		@Override
		public void onResponse(LoginData data, String errMsg, int errCode) {
			handleLoginResult(data, errMsg, errCode);		
		}

		

		private void handleLoginResult(LoginData data, String errMsg,
				int errCode) {
			if (data != null) {
				String tip = "获取验证码失败";
				// A non-empty server message overrides the default tip on both success and
				// failure.
				if (DataResult.isSuccess(data.result)) {
					tip = "验证码发送成功";
					if (data.message != null && data.message.length() > 0)
						tip = data.message;
				} else {
					if (data.message != null && data.message.length() > 0)
						tip = data.message;
				}
				
				Toast toast = Toast.makeText(getContext(), tip, 0);
				toast.setGravity(128, 0, 0);
				toast.show();
			} else {
				Toast toast = Toast.makeText(getContext(), "获取验证码失败，网络异常", 0);
				toast.setGravity(128, 0, 0);
				toast.show();
			}
			
			// On success the countdown starts and codeEnabled stays false. On a null or failed
			// reply the retry label appears and sending is enabled at once.
			if (data != null && DataResult.isSuccess(data.result)) {
				countDownTimer.start();
			} else {
				getCodeButton.setText("重新获取");
				codeEnabled = true;
			}
		}
		


		@Override
		public void onCacheCallback(LoginData data) {
			handleCachedLogin(data);
		}
		
		private void handleCachedLogin(LoginData data) {
			
		}

		

	};

	/**
	 * Gate for the send-code button, shared by the click listener, the code-reply handler and the
	 * countdown.
	 */
	private boolean codeEnabled = true;

	/**
	 * Runs 60 s in 1 s ticks: millisUntilFinished 59000 shows "59" with the seconds unit. onFinish
	 * re-enables sending and shows the retry label.
	 */
	private CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			codeEnabled = false;
			getCodeButton.setText(millisUntilFinished / 1000 + "秒");
		}

		@Override
		public void onFinish() {
			codeEnabled = true;
			getCodeButton.setText("重新获取");
		}

	};

	/**
	 * Every constructor builds the same view tree through initView.
	 */
	public ResetPasswordPage(Context context) {
		super(context);
		initView(context);
	}

	public ResetPasswordPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ResetPasswordPage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	/**
	 * Builds a white content layout holding the top bar. Below the bar is a vertical form of
	 * phone, code, password, tip and submit rows, with sizes scaled by Utils.getRealPixel2.
	 */
	private void initView(Context context) {
		RelativeLayout.LayoutParams params = null;

		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentLayout = new RelativeLayout(context);
		contentLayout.setBackgroundColor(Color.WHITE);
		addView(contentLayout, params);

		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(98));
		topBar = new TopBar(context);
		// The id lets the form be placed BELOW the top bar.
		topBar.setId(Utils.generateViewId());
		contentLayout.addView(topBar, params);

		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		backButton = new ImageButton(context);
		backButton.setButtonImage(R.drawable.framework_back_btn_normal, R.drawable.framework_back_btn_press);
		backButton.setOnClickListener(clickListener);
		topBar.addView(backButton, params);
		

		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView = new TextView(context);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		titleView.setTextColor(0xff333333);
		titleView.setText("找回密码");
		topBar.addView(titleView, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, topBar.getId());
		formLayout = new LinearLayout(context);
		formLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.addView(formLayout, params);
		
		LinearLayout.LayoutParams formParams = null;
		RelativeLayout.LayoutParams itemParams = null;
		View line = null;

		formParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(110));
		RelativeLayout phoneRow = new RelativeLayout(context);
		phoneRow.setPadding(Utils.getRealPixel2(80), 0, Utils.getRealPixel2(80), 0);
		formLayout.addView(phoneRow, formParams);

		formParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(110));
		RelativeLayout codeRow = new RelativeLayout(context);
		codeRow.setPadding(Utils.getRealPixel2(80), 0, Utils.getRealPixel2(80), 0);
		formLayout.addView(codeRow, formParams);

		formParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(110));
		RelativeLayout passwordRow = new RelativeLayout(context);
		passwordRow.setPadding(Utils.getRealPixel2(80), 0, Utils.getRealPixel2(80), 0);
		formLayout.addView(passwordRow, formParams);

		formParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		formParams.topMargin = Utils.getRealPixel2(14);
		RelativeLayout tipRow = new RelativeLayout(context);
		formLayout.addView(tipRow, formParams);

		formParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		formParams.topMargin = Utils.getRealPixel2(44);
		RelativeLayout submitRow = new RelativeLayout(context);
		submitRow.setPadding(Utils.getRealPixel2(80), 0, Utils.getRealPixel2(80), 0);
		
		
		formLayout.addView(submitRow, formParams);
		
		itemParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		phoneEdit = new EditText(context);
		phoneEdit.setBackgroundDrawable(null);
		phoneEdit.setHint("请输入手机号");
		phoneEdit.setGravity(Gravity.CENTER_VERTICAL);
		phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		phoneEdit.setTextSize(15);
		phoneEdit.setSingleLine();
		phoneEdit.setPadding(0, 0, 0, 0);
		phoneEdit.setTextColor(0xff333333);
		// Caps the phone number at 11 characters.
		phoneEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
		phoneEdit.setHintTextColor(0xffaaaaaa);
		phoneRow.addView(phoneEdit, itemParams);
		
		// With a logged-in user and a stored phone number, the phone field is disabled; setAccount
		// can still fill it in.
		if (Configure.isLogin() && Configure.getLoginPhoneNum() != null && Configure.getLoginPhoneNum().length() > 0)
			phoneEdit.setEnabled(false);
		
		itemParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
		itemParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		line = new View(context);
		line.setBackgroundColor(0xffe2e2e2);
		phoneRow.addView(line, itemParams);

		itemParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		codeEdit = new EditText(context);
		codeEdit.setHint("请输入验证码");
		codeEdit.setPadding(0, 0, 0, 0);
		codeEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		codeEdit.setSingleLine();
		codeEdit.setHintTextColor(0xffaaaaaa);
		codeEdit.setTextColor(0xff333333);
		codeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
		codeEdit.setBackgroundDrawable(null);
		codeRow.addView(codeEdit, itemParams);

		itemParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
		itemParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		line = new View(context);
		line.setBackgroundColor(0xffe2e2e2);
		codeRow.addView(line, itemParams);

		// The send button sits on the right, over the code field, in the same row.
		itemParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		itemParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		itemParams.addRule(RelativeLayout.CENTER_VERTICAL);

		getCodeButton = new TextView(context);
		getCodeButton.setText("获取验证码");
		getCodeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		getCodeButton.setTextColor(0xfffe9920);
		getCodeButton.setOnClickListener(clickListener);
		codeRow.addView(getCodeButton, itemParams);
		
		itemParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		passwordEdit = new EditText(context);
		passwordEdit.setHint("请输入新密码");
		passwordEdit.setPadding(0, 0, 0, 0);
		passwordEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		passwordEdit.setSingleLine();
		passwordEdit.setHintTextColor(0xffaaaaaa);
		passwordEdit.setTextColor(0xff333333);
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordEdit.setBackgroundDrawable(null);
		passwordRow.addView(passwordEdit, itemParams);
		
		// Keeps at most 31 characters. The second filter drops spaces and characters above 127
		// from each inserted chunk, so typing "a b" inserts "ab". The empty tail slots of v2 hold
		// '\0', which trim removes because it strips characters up to U+0020. Returning null for
		// an empty source keeps the edit as is.
		passwordEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(31), 
				new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
				if (source.length() < 1) {
					return null;
				}
				char[] v = source.toString().toCharArray();
				char[] v2 = new char[v.length];
				int j = 0;
				for (int i = 0; i < v.length; i++) {
					if (v[i] != ' ') {
						if (v[i] > 127) { // 屏蔽中文
							continue;
						}
						v2[j] = v[i];
						j++;
					}
				}
				return String.valueOf(v2).trim();
			}
		}});
		
		// Enables submit only while the password field is non-empty. submitButton is created later
		// in initView, so it is null-checked.
		passwordEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (submitButton != null) {
					if (passwordEdit.getText().toString().length() > 0) {
						submitButton.setEnabled(true);
					} else {
						submitButton.setEnabled(false);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		itemParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(1));
		itemParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		line = new View(context);
		line.setBackgroundColor(0xffe2e2e2);
		passwordRow.addView(line, itemParams);
		
		// Rounded background shared by the submit button.
		buttonBackground = new GradientDrawable();
		buttonBackground.setColor(0xfffebf27);
		buttonBackground.setCornerRadius(Utils.getRealPixel2(90));
		

		itemParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		itemParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		LinearLayout tipLayout = new LinearLayout(context);
		tipRow.addView(tipLayout, itemParams);
		LinearLayout.LayoutParams tempParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tempParams.gravity = Gravity.CENTER_HORIZONTAL;
		tipView = new TextView(context);
		tipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tipView.setTextColor(0xffaaaaaa);
		tipView.setText("如果是乐途账号，密码会同步乐途APP的密码哦~");
		tipLayout.addView(tipView, tempParams);
		
		itemParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(90));
		submitButton = new TextView(context);
		submitButton.setText("完成");
		submitButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		submitButton.setTextColor(0xffffffff);
		submitButton.setGravity(Gravity.CENTER);
		submitButton.setBackgroundDrawable(buttonBackground);
		submitButton.setOnClickListener(clickListener);
		submitRow.addView(submitButton, itemParams);

	}
	

	/**
	 * The reply arrives on verifyCodeListener.
	 */
	private void requestVerifyCode(String phoneNum) {
		RequestUtils.getVerityCode(phoneNum, true, verifyCodeListener);
	}

	/**
	 * Reuses a dialog that is still showing, remembers the phone for saving on success, and passes
	 * phone, password and code in that order.
	 */
	private void resetPassword(String phone, String code, String password) {
		if (progressDialog == null)
			progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage("请稍后...");
		progressDialog.show();
		this.phone = phone;
		RequestUtils.resetPassword(phone, password, code, resetResponseListener);
	}
	
	/**
	 * Accepts only 6 to 31 characters with no space and at least one non-digit. "123456" fails as
	 * all digits and "ab12" fails as too short; each rejection shows its own toast.
	 */
	private boolean checkPassword(String password) {
		if  (password.length() < 6 || password.length() > 31) {
			Toast toast = Toast.makeText(getContext(), "请正确填写6-31位密码", 0);
			toast.setGravity(128, 0, 0);
			toast.show();
			return false;
		} else if (password.indexOf(" ") >= 0) {
			Toast toast = Toast.makeText(getContext(), "密码不能有空格", 0);
			toast.setGravity(128, 0, 0);
			toast.show();
			return false;
		} else {
			boolean digital = true;
			for (int i = 0; i < password.length(); i++) {
				char ch = password.charAt(i);
				if (ch < '0' || ch > '9') {
					digital = false;
					break;
				}
			}
			
			if (digital) {
				Toast toast = Toast.makeText(getContext(), "密码不能全部为数字", 0);
				toast.setGravity(128, 0, 0);
				toast.show();
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Reports the cancel to the listener, if set, and returns false to BasePage.
	 */
	@Override
	public boolean onBack() {
		if (loginListener != null)
			loginListener.onCancel();
		return false;
	}
	
	

	@Override
	public void onClose() {
		// Detaches both response listeners from RequestUtils and stops the countdown so no timer
		// ticks run after close. It then hides the keyboard, which needs the context to be an
		// Activity.
		RequestUtils.removeOnResponseListener(verifyCodeListener);
		RequestUtils.removeOnResponseListener(resetResponseListener);
		countDownTimer.cancel();
		Utils.hideInput((Activity) getContext());
	}
	
	/**
	 * Ignores empty input and the literal text "null".
	 */
	public void setAccount(String account) {
		if (!TextUtils.isEmpty(account) && !account.equals("null"))
			phoneEdit.setText(account);
	}

	public void setOnLoginListener(OnLoginListener listener) {
		this.loginListener = listener;
	}
	
	/**
	 * Replaces the default title text.
	 */
	public void setTitle(String title) {
		titleView.setText(title);
	}
}
