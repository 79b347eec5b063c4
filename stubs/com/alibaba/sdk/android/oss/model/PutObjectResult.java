// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which no registry here serves.
// Replaces com.alibaba.sdk.android.oss.model.PutObjectResult.
package com.alibaba.sdk.android.oss.model;

public class PutObjectResult {
	private final int statusCode;

	public PutObjectResult(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
