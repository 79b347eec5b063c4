// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which no registry here serves.
// Replaces com.alibaba.sdk.android.oss.model.ListPartsRequest: which parts of a multipart upload are stored.
package com.alibaba.sdk.android.oss.model;

public class ListPartsRequest {
	private final String bucketName;
	private final String objectKey;
	private final String uploadId;

	public ListPartsRequest(String bucketName, String objectKey, String uploadId) {
		this.bucketName = bucketName;
		this.objectKey = objectKey;
		this.uploadId = uploadId;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getObjectKey() {
		return objectKey;
	}

	public String getUploadId() {
		return uploadId;
	}
}
