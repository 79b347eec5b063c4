// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which no registry here serves.
// Replaces com.alibaba.sdk.android.oss.model.InitiateMultipartUploadRequest: open a resumable (multipart) upload of one object.
package com.alibaba.sdk.android.oss.model;

public class InitiateMultipartUploadRequest {
	private final String bucketName;
	private final String objectKey;

	public InitiateMultipartUploadRequest(String bucketName, String objectKey) {
		this.bucketName = bucketName;
		this.objectKey = objectKey;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getObjectKey() {
		return objectKey;
	}
}
