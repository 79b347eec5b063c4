// Stand-in for the YYPay payment SDK (com.yypay.sdk), which no registry here serves.
// Replaces com.yypay.sdk.YYPay. No payment channel exists here: every purchase is answered
// "unpaid" (status 0) on the main thread. Only a test may make the next purchase paid, by calling
// setNextPurchasePaidForTest; no app code calls it.
package com.yypay.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class YYPay {
	public static final int STATUS_PAID = 1;
	public static final int STATUS_UNPAID = 0;
	private static final String TAG = "YYPay";

	private static OnPayFinishListener pending;
	private static String testPaidData;

	/**
	 * Starts a purchase of the order at payUrl. The listener is answered once, posted to the main
	 * looper: unpaid, unless a test set the next purchase paid.
	 */
	public static void startPay(Activity activity, String payUrl, OnPayFinishListener listener) {
		final OnPayFinishListener request = listener;
		OnPayFinishListener replaced;
		synchronized (YYPay.class) {
			replaced = pending;
			pending = listener;
		}
		if (replaced != null) {
			// A new purchase replaces one still waiting: the old one ends unpaid.
			finish(replaced, STATUS_UNPAID, "支付已取消", null);
		}
		Log.d(TAG, "startPay " + payUrl);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String paidData;
				synchronized (YYPay.class) {
					if (pending != request) {
						return; // already answered
					}
					pending = null;
					paidData = testPaidData;
					testPaidData = null;
				}
				if (paidData != null) {
					finish(request, STATUS_PAID, "支付成功", paidData);
				} else {
					finish(request, STATUS_UNPAID, "支付未完成", null);
				}
			}
		});
	}

	/**
	 * An Activity result coming back to the app. A purchase still waiting ends unpaid: no pay
	 * screen of this stand-in can have returned a payment.
	 */
	public static void parseResult(int requestCode, int resultCode, Intent data) {
		endPendingUnpaid("result " + requestCode + "/" + resultCode);
	}

	/**
	 * A pay-result Intent handed to WXPayEntryActivity. Its content is never trusted as a
	 * payment: a purchase still waiting ends unpaid.
	 */
	public static void parseIntent(Intent intent) {
		endPendingUnpaid("intent " + (intent != null ? intent.getAction() : null));
	}

	/**
	 * The proxy the SDK's own requests would use. This stand-in sends no requests, so it only
	 * logs the setting.
	 */
	public static void proxySetting(String host, String port, String user) {
		Log.d(TAG, "proxy " + host + ":" + port);
	}

	/**
	 * For tests only: the next purchase started answers paid (status 1) with this callback JSON.
	 */
	public static synchronized void setNextPurchasePaidForTest(String callbackData) {
		testPaidData = callbackData;
	}

	private static void endPendingUnpaid(String why) {
		OnPayFinishListener listener;
		synchronized (YYPay.class) {
			listener = pending;
			pending = null;
		}
		if (listener != null) {
			Log.d(TAG, "purchase ended by " + why);
			finish(listener, STATUS_UNPAID, "支付未完成", null);
		}
	}

	private static void finish(OnPayFinishListener listener, int status, String msg, String data) {
		Log.d(TAG, "pay finished: " + status + " " + msg);
		if (listener != null) {
			listener.onPayFinish(status, msg, data);
		}
	}
}
