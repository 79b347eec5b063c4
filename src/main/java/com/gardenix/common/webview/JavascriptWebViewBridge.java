package com.gardenix.common.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;

import com.gardenix.utils.PLog;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between a page's JavaScript and the app. The owner adds it to the WebView with
 * addJavascriptInterface(bridge, "wst"); the page then calls
 * <pre>wst.callHandler("poco.yuepai.info.device", JSON.stringify(params), "onDeviceInfo");</pre>
 * The CallHandler gets the handler name, the params as a JSONObject and the callback id (the name of
 * the page's function that takes the answer), on the main thread. callback() answers by calling that
 * function with {"code": "0000", "data": {...}}. getJsValue() evaluates an expression in the page
 * and hands its value back as text. The bridge also installs the WebView's WebViewClient and reports
 * page starts, finishes and load failures to the OnPageLoadListener.
 */
public class JavascriptWebViewBridge {
	private android.webkit.WebView mWebView;
	private CallHandler mCallHandler;
	private OnPageLoadListener mPageLoadListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mClosed = false;

	public interface CallHandler {
		/**
		 * @param name handler name (WebJSFunction.HANDLERNAME_*)
		 * @param params the page's parameters, an empty object when it sent none
		 * @param callbackId the page's function to pass to callback(), may be null
		 */
		void callHandler(String name, JSONObject params, String callbackId);
	}

	public interface GetJsValueListener {
		/**
		 * @param value the value as text (a string without its quotes, true/false, a number), null
		 *            for null or undefined
		 */
		void onGetJsValue(String value);
	}

	public static abstract class OnPageLoadListener {
		public abstract void onPageStarted(String url);

		public abstract void onPageFinish(String url);

		public void onPageLoadFailed(String url) {
		}
	}

	public JavascriptWebViewBridge(Context context, android.webkit.WebView webView) {
		mWebView = webView;
		mWebView.setWebViewClient(new BridgeWebViewClient());
	}

	public void setCallHandler(CallHandler handler) {
		mCallHandler = handler;
	}

	public void setPageLoadListener(OnPageLoadListener listener) {
		mPageLoadListener = listener;
	}

	/**
	 * Called by the page's script (on the WebView's JavaBridge thread); handled on the main thread.
	 */
	@JavascriptInterface
	public void callHandler(final String name, final String params, final String callbackId) {
		PLog.out("js callHandler " + name + " " + params + " " + callbackId);
		if (mClosed || TextUtils.isEmpty(name)) {
			return;
		}
		JSONObject json = null;
		if (!TextUtils.isEmpty(params)) {
			try {
				json = new JSONObject(params);
			} catch (JSONException e) {
				PLog.out("js callHandler bad params " + params);
			}
		}
		final JSONObject paramJson = json != null ? json : new JSONObject();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mClosed && mCallHandler != null) {
					mCallHandler.callHandler(name, paramJson, TextUtils.isEmpty(callbackId) ? null : callbackId);
				}
			}
		});
	}

	/**
	 * Answers a handler call: runs callbackId({"code": code, "data": data}) in the page. code is
	 * "0000" for success, "1000" for failure, "1001" for cancel. Does nothing without a callback id.
	 */
	public void callback(String callbackId, String code, Map<String, ?> data) {
		if (TextUtils.isEmpty(callbackId)) {
			return;
		}
		JSONObject result = new JSONObject();
		try {
			result.put("code", code);
			result.put("data", data != null ? new JSONObject(data) : new JSONObject());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String js = "(function(){try{" + callbackId + "(" + result.toString() + ");}catch(e){}})()";
		evaluate(js, null);
	}

	/**
	 * Evaluates a JavaScript expression in the page and hands its value to listener on the main
	 * thread.
	 */
	public void getJsValue(String expression, final GetJsValueListener listener) {
		evaluate(expression, listener);
	}

	private void evaluate(final String js, final GetJsValueListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mClosed) {
					return;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					evaluateJavascript(js, listener);
				} else {
					// No return values before KITKAT: the script runs with its value discarded, the listener gets null.
					mWebView.loadUrl("javascript:(function(){" + js + "\n})()");
					if (listener != null) {
						listener.onGetJsValue(null);
					}
				}
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void evaluateJavascript(String js, final GetJsValueListener listener) {
		mWebView.evaluateJavascript(js, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				if (listener != null && !mClosed) {
					listener.onGetJsValue(decodeJsValue(value));
				}
			}
		});
	}

	/**
	 * evaluateJavascript gives the value as JSON: a string comes quoted and escaped, null and
	 * undefined come as "null".
	 */
	static String decodeJsValue(String value) {
		if (value == null || value.equals("null")) {
			return null;
		}
		if (value.startsWith("\"")) {
			try {
				return new JSONArray("[" + value + "]").getString(0);
			} catch (JSONException e) {
				return value;
			}
		}
		return value;
	}

	/**
	 * Stops all calls both ways; the owner closes the bridge before destroying the WebView.
	 */
	public void close() {
		mClosed = true;
		mCallHandler = null;
		mPageLoadListener = null;
		mHandler.removeCallbacksAndMessages(null);
	}

	private class BridgeWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (mPageLoadListener != null) {
				mPageLoadListener.onPageStarted(url);
			}
		}

		@Override
		public void onPageFinished(android.webkit.WebView view, String url) {
			super.onPageFinished(view, url);
			if (mPageLoadListener != null) {
				mPageLoadListener.onPageFinish(url);
			}
		}

		/**
		 * Failures of the page itself; WebViewClient routes main-frame errors of newer systems here.
		 */
		@Override
		public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			PLog.out("page load failed " + errorCode + " " + description + " " + failingUrl);
			if (mPageLoadListener != null) {
				mPageLoadListener.onPageLoadFailed(failingUrl);
			}
		}
	}
}
