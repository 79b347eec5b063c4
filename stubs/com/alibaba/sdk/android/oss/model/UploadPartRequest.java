// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which no registry here serves.
// Replaces com.alibaba.sdk.android.oss.model.UploadPartRequest: store one numbered part of a multipart upload.
package com.alibaba.sdk.android.oss.model;

public class UploadPartRequest {
	private final String bucketName;
	private final String objectKey;
	private final String uploadId;
	private final int partNumber;
	private byte[] partContent;

	public UploadPartRequest(String bucketName, String objectKey, String uploadId, int partNumber) {
		this.bucketName = bucketName;
		this.objectKey = objectKey;
		this.uploadId = uploadId;
		this.partNumber = partNumber;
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

	public int getPartNumber() {
		return partNumber;
	}

	public byte[] getPartContent() {
		return partContent;
	}

	public void setPartContent(byte[] partContent) {
		this.partContent = partContent;
	}
}
