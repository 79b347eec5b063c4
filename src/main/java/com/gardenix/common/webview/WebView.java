/*
 * Wraps the platform WebView with a JavaScript bridge, a WebViewModel that receives named calls
 * from the page, and a host callback for titles, bars and closing. Construction applies settings,
 * builds the bridge, then the model, which gets both the bridge and the mViewImpl adapter; bridge
 * calls reach the model by name through mCallHandler. The adapter forwards view events to whatever
 * ViewImpl setViewImplCallBack installed and drops them while none is set. Sharing, back handling
 * and callJs talk to the page by evaluating JavaScript, and destroyWebView must be the last call
 * made on an instance.
 */
package com.gardenix.common.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.gardenix.common.share.SharePage;
import com.gardenix.common.share.SharePage.OnWebViewRefreshkListener;
import com.gardenix.common.share.SharePage.OnWebViewShareCallBackListener;
import com.gardenix.common.webview.JavascriptWebViewBridge.CallHandler;
import com.gardenix.common.webview.JavascriptWebViewBridge.GetJsValueListener;
import com.gardenix.common.webview.JavascriptWebViewBridge.OnPageLoadListener;
import com.gardenix.utils.PLog;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Main;

import java.util.Map;

import org.json.JSONObject;

public class WebView extends android.webkit.WebView {
	/**
	 * Host supplied through setViewImplCallBack; it may be null, so every forward in mViewImpl
	 * checks it first.
	 */
	private ViewImpl mViewImplCallBack;
	private JavascriptWebViewBridge mBridge;
	private OnPageLoadListener mOnPageLoadListener;
	private WebViewModel mWebViewModel;
	
	/**
	 * Adapter handed to WebViewModel: view events go to mViewImplCallBack when one is set and are
	 * dropped otherwise, while loadUrl and openSharePage are served by this WebView itself. Field
	 * initializers run before the constructor body, so it exists by the time initWebView passes it
	 * on.
	 */
	private WebModelImpl mViewImpl = new WebModelImpl() {

		@Override
		public void closeLoading() {
			if (mViewImplCallBack != null) {
				mViewImplCallBack.closeLoading();
			}
		}

		@Override
		public void closePage() {
			if (mViewImplCallBack != null) {
				mViewImplCallBack.closePage();
			}
			
		}

		@Override
		public void loadUrl(String url) {
			// The qualified call reaches the outer WebView; an unqualified loadUrl here would
			// resolve to this adapter method and recurse.
			WebView.this.loadUrl(url);
		}

		@Override
		public void onNavigateComplete(String url) {
			if (mViewImplCallBack != null) {
				mViewImplCallBack.onNavigateComplete(url);
			}
		}

		@Override
		public void openSharePage(String title, String content, String sinaContent, String imgUrl, String url, 
				String qrCodeUrl) {
			// Qualified so it reaches the outer private openSharePage rather than this adapter
			// method.
			WebView.this.openSharePage(title, content, sinaContent, imgUrl, url, qrCodeUrl);
		}

		@Override
		public void setTitle(String title) {
			if (mViewImplCallBack != null) {
				mViewImplCallBack.setTitle(title);
			}
		}

		@Override
		public void showBtmBar(boolean show) {
			if (mViewImplCallBack != null) {
				mViewImplCallBack.showBtmBar(show);
			}
			
		}

		@Override
		public void showTopBar(int visible) {
			if (mViewImplCallBack != null) {
				mViewImplCallBack.showTopBar(visible);
			}
		}
	};
	
	/**
	 * Entry point for named calls from the page via the bridge; the name is logged and passed with
	 * its JSON arguments and callback id to the model.
	 */
	private CallHandler mCallHandler = new CallHandler() {
		
		@Override
		public void callHandler(String name, JSONObject json, String callbackId) {
			PLog.out(name);
			mWebViewModel.handleFunction(name, json, callbackId);
		}
	};

	public WebView(Context context) {
		super(context);
		initWebView(context);
	}
 
	@SuppressLint("JavascriptInterface")
	private void initWebView(Context context) {
		// Main applies its proxy setup first, before any settings or the bridge exist.
		Main.getInstance().proxySetting(this);
		// App cache and databases live in app-private directories named webcache and webdatabase,
		// which getDir creates if absent.
		String appCachePath = context.getDir("webcache", Context.MODE_PRIVATE).getPath();
		getSettings().setAppCachePath(appCachePath);
		// 20 * 1024 * 1024 = 20,971,520 bytes cap on the app cache.
		getSettings().setAppCacheMaxSize(20 * 1024 * 1024);
		getSettings().setAppCacheEnabled(true);
		getSettings().setAllowFileAccess(true);
		getSettings().setAppCacheEnabled(true);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
		getSettings().setGeolocationEnabled(true);
		getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		String dbPath = context.getDir("webdatabase", Context.MODE_PRIVATE).getPath();
		getSettings().setDatabasePath(dbPath);
		getSettings().setDatabaseEnabled(true);
		getSettings().setSaveFormData(true);
		getSettings().setSavePassword(true);
		// Appends " xkpro/" with the value of Utils.getAppVersionNoSuffix and " IMEI/" with
		// Utils.getImei to the default user agent, so every request carries both.
		getSettings().setUserAgentString(getSettings().getUserAgentString() + " xkpro/"+Utils.getAppVersionNoSuffix(getContext())+" IMEI/"+Utils.getImei());
		requestFocus();		
		// The bridge must exist before the model, whose constructor takes it.
		mBridge = new JavascriptWebViewBridge(context, this);
		mBridge.setCallHandler(mCallHandler);
		// Registered before mWebViewModel is assigned, hence the null checks; page start and page
		// finish both refresh login info through the model, while failures go only to the outer
		// listener.
		mBridge.setPageLoadListener(new OnPageLoadListener() {
			@Override
			public void onPageFinish(String url) {
				if (mOnPageLoadListener != null) {
					mOnPageLoadListener.onPageFinish(url);
				}
				if (mWebViewModel != null) {
					mWebViewModel.updateJsLoginInfo();
				}
			}
			
			@Override
			public void onPageLoadFailed(String url) {
				if (mOnPageLoadListener != null) {
					mOnPageLoadListener.onPageLoadFailed(url);
				}
			}
			
			@Override
			public void onPageStarted(String url) {
				if (mOnPageLoadListener != null) {
					mOnPageLoadListener.onPageStarted(url);
				}
				if (mWebViewModel != null) {
					mWebViewModel.updateJsLoginInfo();
				}
			}
		});
		mWebViewModel = new WebViewModel(getContext(), mViewImpl, mBridge);
		// Recorded once per WebView, right after the model exists.
		mWebViewModel.recordBrightness();
		// Exposes the bridge to page scripts as the global object wst.
		addJavascriptInterface(mBridge, "wst");
		setVerticalScrollBarEnabled(false);
		setWebChromeClient(new ChromeClient());
		// Downloads are not handled in the view: the URL goes to an ACTION_VIEW intent, and
		// startActivity throws ActivityNotFoundException if no app accepts it.
		setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				getContext().startActivity(intent);
			}
		});
	} 
	
	/**
	 * Order: close the bridge, stop loading, release the model, then destroy the platform view,
	 * after which the view must not be used.
	 */
	public void destroyWebView() {
		mBridge.close();
		stopLoading();
		destroyDrawingCache();
		mWebViewModel.destory();
		destroy();
	} 
	
	/**
	 * Delegates activity results to the model and returns its answer unchanged.
	 */
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent intent) {
		return mWebViewModel.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Set once a back press has been handed to the activity after the page allowed it with no
	 * history left; makes the next onBack skip the page query.
	 */
	boolean mCanBack = false;
	/**
	 * Returns true when the press is consumed here. With mCanBack false it always returns true at
	 * once and decides asynchronously from window.AppCanPageBack; with mCanBack true it pops
	 * history if possible, else clears the flag and returns false so the caller handles back
	 * itself.
	 */
	public boolean onBack() {
		boolean ret = true;
		if (!mCanBack) {
			mBridge.getJsValue("window.AppCanPageBack", new GetJsValueListener() {
				@Override
				public void onGetJsValue(String value) {
					// A null value counts as allowed; only the exact string false blocks the
					// press, and then nothing happens.
					if (value == null || !value.equals("false")) {
						if (canGoBack()) {
							goBack();
						} else {
							// Set before onBackPressed so that, if that leads back into onBack,
							// the else branch runs instead of querying the page again.
							mCanBack = true;
							((Activity)getContext()).onBackPressed();
						}
					}
				}
			});
		} else {
			if (canGoBack()) {
				goBack();
			} else {
				mCanBack = false;
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Script evaluated by share(): returns the page's SHARE_INFO as a JSON string when defined,
	 * otherwise builds content and img from the first element named description and the first
	 * img's src, each empty when absent.
	 */
	private String getShareJsExpression() {
		return "(function(){if(window.__YUEYUE__APP__ && window.__YUEYUE__APP__.SHARE_INFO) {return JSON.stringify(window.__YUEYUE__APP__.SHARE_INFO);}else{var result=\"\";var imgSrc =\"\";var contentStr =\"\";var arr = document.getElementsByTagName('img');if(arr.length > 0){imgSrc = arr[0].src; if(imgSrc == null){ imgSrc = \"\";}}var contentArr = document.getElementsByName('description');if(contentArr.length > 0){contentStr = contentStr + contentArr[0].content;if(contentStr == null){contentStr = \"\";}}var result = \"{\\\"content\\\": \\\"\"+contentStr+\"\\\",\\\"img\\\": \\\"\"+imgSrc+\"\\\"}\";return result;}})()";
	}

	/**
	 * Only when SHARE_INFO.success is a function is it called, with code as the string "1" or "0"
	 * plus the message and share_type spliced in as quoted text.
	 */
	private String jsShareCallBack(boolean isSuccess, String message, String share_type) {
		return "(function(){if(window.__YUEYUE__APP__.SHARE_INFO && window.__YUEYUE__APP__.SHARE_INFO &&  typeof window.__YUEYUE__APP__.SHARE_INFO.success == 'function') { var obj = new Object();obj.code = \""+(isSuccess ? 1 : 0)+"\";obj.message = \""+message+"\";obj.share_type = \""+share_type+"\"; window.__YUEYUE__APP__.SHARE_INFO.success(obj);}})()";
	}
	
	/**
	 * Shows a SharePage through Main; when sharing reports back the popup is closed and the
	 * outcome is passed to the page's success callback, whose return value is ignored, and a
	 * refresh request from the share page reloads this view.
	 */
	private void openSharePage(String title, String content, String sinaContent, String imgUrl, String url, final String picQrCodeUrl) {
		final SharePage sharePage = new SharePage(this.getContext());
		sharePage.setShareParams(title, content, sinaContent, imgUrl, url, picQrCodeUrl, null);
		Main.getInstance().popupPage(sharePage);
		
		sharePage.setOnWebViewShareCallBackListener(new OnWebViewShareCallBackListener() {
			
			@Override
			public void onShareCallBack(boolean isSuccess, String message, String shareType) {
				Main.getInstance().closePopupPage(sharePage);
				mBridge.getJsValue(jsShareCallBack(isSuccess, message, shareType), new GetJsValueListener() {
					
					@Override
					public void onGetJsValue(String result) {
						
					}
				});
			}
		});
		sharePage.setOnRefreshListener(new OnWebViewRefreshkListener() {
			
			@Override
			public void onRefresh() {
				reload();
			}
		});
	}
	
	/**
	 * Reads share data from the page, then fills gaps before opening the share page: an empty
	 * title falls back to getTitle() or empty, an empty url to getUrl(), and an empty sina_content
	 * to content followed directly by url, so content "Hi" with url "u" gives "Hiu".
	 */
	public void share() {
		mBridge.getJsValue(getShareJsExpression(), new GetJsValueListener() {
			
			@Override
			public void onGetJsValue(String resultJson) {
				PLog.out("resultJson == " + resultJson);

				String title = "";
				String content = "";
				String sinaContent = "";
				String url = "";
				String img = "";
				String qrCodeUrl = "";
				
				// An empty or unparsable result leaves every field empty; if parsing fails midway,
				// fields already read keep their values and the rest fall back below.
				if(!TextUtils.isEmpty(resultJson)){
					try{
						JSONObject json = new JSONObject(resultJson);
						
						if (json.has("title")) {
							title = json.getString("title");
						}
						
						if (json.has("content")) {
							content = json.getString("content");
						}
					      
						if (json.has("sina_content")) {
							sinaContent = json.getString("sina_content");
						}
						if(json.has("url")){
							url = json.getString("url");
						}
						if(json.has("img")){
							img = json.getString("img");
						}
						if (json.has("qrcodeurl")) {
							qrCodeUrl = json.getString("qrcodeurl");
						}
						if(json.has("invite")){
							String inviteStr = json.getString("invite");
							if (!TextUtils.isEmpty(inviteStr)) {
								JSONObject inviteJson = new JSONObject(inviteStr);
							}
							
						}
					}catch (Exception exception) {
						exception.printStackTrace();
					}
				}
				
				if(TextUtils.isEmpty(title)){
					String tempTitle = getTitle();
					if(tempTitle == null){
						tempTitle = "";
					}
					title = tempTitle;
				}
				
				if(TextUtils.isEmpty(url)){
					url = getUrl();
				}
				
				if(TextUtils.isEmpty(sinaContent)){
					sinaContent = content + url;
				}
				
				openSharePage(title, content, sinaContent, img, url, null);
			}
		});
	}
	
	/**
	 * Shows page alerts and confirms as native dialogs, forwards titles to the host, and only logs
	 * prompt, beforeunload and timeout before deferring to the default behaviour.
	 */
	private class ChromeClient extends WebChromeClient {

		/**
		 * Returning true tells WebView the app handles the alert, so the result is settled here:
		 * OK confirms and cancelling the dialog cancels.
		 */
		@Override
		public boolean onJsAlert(android.webkit.WebView view, String url,
				String message, final JsResult result) {
			AlertDialog dlg = new AlertDialog.Builder(getContext()).create();
			dlg.setTitle("提示");
			dlg.setMessage(message);
			dlg.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					result.confirm();
				}
			});
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			});
			dlg.show();
			return true;
		}

		@Override
		public boolean onJsBeforeUnload(android.webkit.WebView view, String url,
				String message, JsResult result) {
			PLog.out("onJsBeforeUnload:"+message);
			return super.onJsBeforeUnload(view, url, message, result);
		}

		/**
		 * Same pattern with two buttons: OK confirms, and Cancel or cancelling the dialog cancels
		 * the result.
		 */
		@Override
		public boolean onJsConfirm(android.webkit.WebView view, String url,
				String message, final JsResult result) {
			PLog.out("onJsConfirm:"+message);
			final AlertDialog dlg = new AlertDialog.Builder(getContext()).create();
			dlg.setTitle("提示");
			dlg.setMessage(message);
			dlg.setButton(AlertDialog.BUTTON_POSITIVE, "确定",  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			});
			dlg.show();
			return true;
		}

		
		@Override
		public boolean onJsPrompt(android.webkit.WebView view, String url,
				String message, String defaultValue, JsPromptResult result) {
			PLog.out("onJsPrompt:"+message);
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public boolean onJsTimeout() {
			PLog.out("onJsTimeout");
			return super.onJsTimeout();
		}

		@Override
		public void onProgressChanged(android.webkit.WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		/**
		 * Titles reach the host through mViewImpl, so they are dropped while no callback is set.
		 */
		@Override
		public void onReceivedTitle(android.webkit.WebView view, String title) {
			if (mViewImpl != null) {
				mViewImpl.setTitle(title);
			}
			super.onReceivedTitle(view, title);
		}
	}
	
	/**
	 * Runs _AppCallJSFunc in the page by loading a javascript: URL; string values are
	 * single-quoted with backslashes and quotes escaped, other values are written unquoted. For
	 * example, f with {id=5, name=a'b} gives javascript:_AppCallJSFunc('f',{id:5,name:'a\'b'});
	 * with entries in the map's iteration order, and a null or empty map gives the one-argument
	 * form.
	 */
	public void callJs(String funcName, Map<String, Object> params) {
		String param = "";
		String jsStr = "";
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (param.length() > 0) {
					param += ",";
				}
				Object value = entry.getValue();
				// Concatenation turns a null value into the text null, which then stays unquoted.
				String valueText = entry.getValue()+"";
				if (value instanceof String) {
					// escape so the value stays inside the JS string literal
					valueText = "'"+valueText.replace("\\", "\\\\").replace("'", "\\'")+"'";
				}
				param += entry.getKey()+":"+valueText;
			}
		}
		if (param.length() > 0) {
			jsStr = "javascript:_AppCallJSFunc('"+funcName+"',{"+param+"});";
		} else {
			jsStr = "javascript:_AppCallJSFunc('"+funcName+"');";
		}
		PLog.out("callJs:"+jsStr);
		loadUrl(jsStr);
	}
	
	/**
	 * Replaces any previous listener; it receives page start, finish and failure events forwarded
	 * from the bridge.
	 */
	public void setOnPageLoadListener(OnPageLoadListener listener) {
		mOnPageLoadListener = listener;
	}
	
	/**
	 * Replaces any previous host; passing null stops view events from reaching any host.
	 */
	public void setViewImplCallBack(ViewImpl viewImplCallBack) {
		mViewImplCallBack = viewImplCallBack;
	}
}
