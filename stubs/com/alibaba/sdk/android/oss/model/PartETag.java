// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which no registry here serves.
// Replaces com.alibaba.sdk.android.oss.model.PartETag: a part number and the ETag the storage gave that part.
package com.alibaba.sdk.android.oss.model;

public class PartETag {
	private final int partNumber;
	private final String eTag;

	public PartETag(int partNumber, String eTag) {
		this.partNumber = partNumber;
		this.eTag = eTag;
	}

	public int getPartNumber() {
		return partNumber;
	}

	public String getETag() {
		return eTag;
	}
}
