package com.gardenix.common.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.SslError;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardenix.ctrls.ImageButton;
import com.gardenix.framework.BasePage;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.R;

public class OAuthPage extends BasePage{
		
	/**
	 * onResult gets the full matched URL, or null after a load error; onCancel comes from onBack.
	 */
	public static interface OAuthResultListener{
		public void onResult(String redirectUrl);
		public void onCancel();
	}
	
	private WebView webView;
	private OAuthResultListener resultListener;
	/**
	 * Matched with startsWith, so a URL carrying query parameters after this prefix still matches.
	 */
	private String redirectUrl;
	/**
	 * Reset by startOauth and set on the first delivery, so the several callbacks that see the
	 * same redirect URL report it only once.
	 */
	private boolean resultDelivered;
	private TextView titleView;
	private ProgressBar progressBar;
	private ImageButton backButton, cancelButton;
	
	public OAuthPage(Context context) {
		super(context);
		initViews(context);
	}
	
	public OAuthPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}
	
	public OAuthPage(Context context,  AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	/**
	 * Builds a vertical column: a top bar created with visibility GONE, a thin progress bar, and
	 * the WebView filling the rest.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initViews(Context context) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		LinearLayout view_mainLayout = new LinearLayout(context);
		view_mainLayout.setOrientation(LinearLayout.VERTICAL);
		view_mainLayout.setBackgroundColor(0xFFFFFFFF); 
		addView(view_mainLayout, layoutParams);
		
		/*top bar*/
		LinearLayout.LayoutParams topbarPr = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		FrameLayout topbar_layout = new FrameLayout(context);
		view_mainLayout.addView(topbar_layout, topbarPr);
		topbar_layout.setId(Utils.generateViewId());
		topbar_layout.setVisibility(View.GONE);
		
		FrameLayout.LayoutParams bkFpr = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bkFpr.gravity = Gravity.LEFT;
		ImageView bk = new ImageView(context);
		bk.setScaleType(ImageView.ScaleType.FIT_XY);
		bk.setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.framework_top_bar_bk2)));
     				
     	topbar_layout.addView(bk, bkFpr);
		
     	FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.gravity = Gravity.CENTER;
		titleView = new TextView(context);
		titleView.setTextColor(0xFFFFFFFF);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		// The length filter cuts titles longer than 10 characters.
		titleView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
     	topbar_layout.addView(titleView, titleParams);
		
     	FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
     	backParams.leftMargin = Utils.getRealPixel2(10);
     	backParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
     	backButton = new ImageButton(context);
     	backButton.setBackgroundResource(R.drawable.framework_back_btn);
     	OnClickListener backOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back steps through the WebView history first, and leaves through the activity's
				// back handling only when there is no history.
				if(webView.canGoBack()){
					webView.goBack();
				}else{
					((Activity) getContext()).onBackPressed();
				}
			}
		};
		backButton.setOnClickListener(backOnClickListener);
		
		
		backButton.setId(Utils.generateViewId());
     	topbar_layout.addView(backButton, backParams);
     	
     	FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
     	cancelParams.rightMargin = Utils.getRealPixel2(10);
     	cancelParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
     	cancelButton = new ImageButton(context);
     	cancelButton.setBackgroundResource(R.drawable.framework_cancel2_btn);
     	OnClickListener cancelOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) getContext()).onBackPressed();
			}
		};
		cancelButton.setOnClickListener(cancelOnClickListener);
		cancelButton.setId(Utils.generateViewId());
     	topbar_layout.addView(cancelButton, cancelParams);
		
     	android.widget.RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getRealPixel2(5));
		
		progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		progressBar.setMinimumHeight(3);
		progressBar.setId(Utils.generateViewId());
		view_mainLayout.addView(progressBar, p);
		progressBar.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams webViewPr = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webView = new WebView(context);
		view_mainLayout.addView(webView, webViewPr);
		
		// Cache and database files go to private app directories named webcache and webdatabase;
		// the app cache is capped at 1024 * 1024 * 20 bytes, 20 MB.
		String appCachePath = context.getDir("webcache", Context.MODE_PRIVATE).getPath();
		webView.getSettings().setAppCachePath(appCachePath);
		webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 20);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
		String dir = context.getDir("webdatabase", Context.MODE_PRIVATE).getPath();
		webView.getSettings().setDatabasePath(dir);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setSaveFormData(true);
		webView.getSettings().setSavePassword(true);

		webView.requestFocus();
		webView.setVerticalScrollBarEnabled(false);

		webView.setWebViewClient(new ViewClient());
		webView.setWebChromeClient(new ChromeClient());
		
	}
	
	@Override
	public boolean onActivityKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onActivityKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Consumes the back press only while a listener is set. Cancellation is reported on every
	 * press, even after a result was delivered, because the listener is never cleared.
	 */
	@Override
	public boolean onBack() {
		if(resultListener != null){
			resultListener.onCancel();
			return true;
		}
		return false;
	}

	/**
	 * After this, webView is null, so startOauth and the back button must not be used, since both
	 * call webView.
	 */
	@Override
	public void onClose() {
		super.onClose();
		if(webView != null){
			webView.stopLoading();
			webView.destroyDrawingCache();
			webView.destroy();
			webView = null;
		}
	}

	@Override
	public void onRestore() {
		
	}
	
	/**
	 * Must be called after construction and before onClose with a non-null listener, which
	 * ViewClient calls without a check. Calling it again starts a new flow that can deliver one
	 * more result.
	 */
	public void startOauth(String url, String redirectUrl, OAuthResultListener resultListener){
		this.resultListener = resultListener;
		this.redirectUrl = redirectUrl;
		this.resultDelivered = false;
		webView.loadUrl(url);
	}
	
	private class ViewClient extends WebViewClient {

		/**
		 * Single-delivery gate shared by the three navigation callbacks.
		 */
		private void deliverResult(String url) {
			if(!resultDelivered){
				resultDelivered = true;
				resultListener.onResult(url);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			PLog.out("onPageFinished:"+url);
			if(url.startsWith("fbconnect://success") || url.startsWith(redirectUrl) || url.startsWith("http://" + redirectUrl)){
				deliverResult(url);
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			PLog.out("onPageStarted:"+url);
			if(url.startsWith("fbconnect://success") || url.startsWith(redirectUrl) || url.startsWith("http://" + redirectUrl)){
				deliverResult(url);
			}
		}

		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			PLog.out("onReceivedError:"+description);
			super.onReceivedError(view, errorCode, description, failingUrl);
			// A load error before any result ends the flow with onResult(null). An error loading
			// the redirect URL after its result was delivered is not reported again.
			if(!resultDelivered){
				resultListener.onResult(null);
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Every SSL error cancels the request instead of proceeding.
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A matching URL returns false, so the WebView still loads it after the result is
			// delivered; other URLs take the default decision.
			boolean rst = false;
			PLog.out("shouldOverrideUrlLoading:"+url);
			if(url.startsWith("fbconnect://success") || url.startsWith(redirectUrl) || url.startsWith("http://" + redirectUrl)){
				deliverResult(url);
			} else {
				rst = super.shouldOverrideUrlLoading(view, url);
			}
			return rst;
		}

	}
	
	/**
	 * Only progress and title are customised; the JavaScript dialog callbacks pass straight to the
	 * default behaviour.
	 */
	private class ChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message, android.webkit.JsResult result) {
			return super.onJsBeforeUnload(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, android.webkit.JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}
		
		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, android.webkit.JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public boolean onJsTimeout() {
			return super.onJsTimeout();
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
			// Shown while a page loads and hidden at 100, so the bar tracks only the current load.
			if(progress < 100){
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(progress);
			}else{
				progressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// A null title leaves the previous title in place.
			if(title != null)
				titleView.setText(title);
			super.onReceivedTitle(view, title);
		}

	}
	
}
