// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which no registry here serves.
// Replaces com.alibaba.sdk.android.oss.ClientException: a failure on the client side (no credentials,
// local file unreadable, task cancelled), before or instead of the storage answering.
package com.alibaba.sdk.android.oss;

public class ClientException extends Exception {
	public ClientException(String message) {
		super(message);
	}

	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
