// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which no registry here serves.
// Replaces com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult.
package com.alibaba.sdk.android.oss.model;

public class CompleteMultipartUploadResult {
	private final int statusCode;

	public CompleteMultipartUploadResult(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
