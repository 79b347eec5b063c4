// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which no registry here serves.
// Replaces com.alibaba.sdk.android.oss.model.InitiateMultipartUploadResult: the new upload's id.
package com.alibaba.sdk.android.oss.model;

public class InitiateMultipartUploadResult {
	private final String uploadId;

	public InitiateMultipartUploadResult(String uploadId) {
		this.uploadId = uploadId;
	}

	public String getUploadId() {
		return uploadId;
	}
}
