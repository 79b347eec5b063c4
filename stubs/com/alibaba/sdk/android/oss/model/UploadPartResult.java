// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which no registry here serves.
// Replaces com.alibaba.sdk.android.oss.model.UploadPartResult: the ETag of the stored part.
package com.alibaba.sdk.android.oss.model;

public class UploadPartResult {
	private final String eTag;

	public UploadPartResult(String eTag) {
		this.eTag = eTag;
	}

	public String getETag() {
		return eTag;
	}
}
