package com.gardenix.common.qrcodescan;

/**
 * Receives the text of a scanned code.
 */
public interface OnHandleDecodeResultListener {
	void onHandleDecodeResult(String result);
}
