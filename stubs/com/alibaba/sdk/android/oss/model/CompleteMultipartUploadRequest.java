// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which no registry here serves.
// Replaces com.alibaba.sdk.android.oss.model.CompleteMultipartUploadRequest: join the listed parts into the object.
package com.alibaba.sdk.android.oss.model;

import java.util.List;

public class CompleteMultipartUploadRequest {
	private final String bucketName;
	private final String objectKey;
	private final String uploadId;
	private final List<PartETag> partETags;

	public CompleteMultipartUploadRequest(String bucketName, String objectKey, String uploadId, List<PartETag> partETags) {
		this.bucketName = bucketName;
		this.objectKey = objectKey;
		this.uploadId = uploadId;
		this.partETags = partETags;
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

	public List<PartETag> getPartETags() {
		return partETags;
	}
}
