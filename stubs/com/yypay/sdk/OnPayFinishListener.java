// Stand-in for the YYPay payment SDK (com.yypay.sdk), which no registry here serves.
// Replaces com.yypay.sdk.OnPayFinishListener: the answer of one purchase started by YYPay.startPay.
package com.yypay.sdk;

public interface OnPayFinishListener {
	/**
	 * statusCode 1 means paid; any other value means the purchase was not paid. data is the pay
	 * callback JSON (it holds "order_return_url" when paid), null when unpaid.
	 */
	void onPayFinish(int statusCode, String msg, String data);
}
