// Stand-in for the YYPay payment SDK (com.yypay.sdk), which no registry here serves.
// Replaces com.yypay.sdk.PLog, the SDK's logger that several app files borrow: writes to android.util.Log.
package com.yypay.sdk;

import android.util.Log;

public class PLog {
	public static void out(String tag, String msg) {
		Log.d(tag, msg != null ? msg : "null");
	}
}
