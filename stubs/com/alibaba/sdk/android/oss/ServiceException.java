// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which no registry here serves.
// Replaces com.alibaba.sdk.android.oss.ServiceException: the storage refused a request
// (HTTP-like status and an OSS error code such as NoSuchUpload or InvalidPart).
package com.alibaba.sdk.android.oss;

public class ServiceException extends Exception {
	public ServiceException(int statusCode, String errorCode, String message) {
		super("[" + statusCode + "] " + errorCode + ": " + message);
	}
}
