// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which no registry here serves.
// Replaces com.alibaba.sdk.android.oss.model.PartSummary: one stored part as ListPartsResult lists it.
package com.alibaba.sdk.android.oss.model;

public class PartSummary {
	private final int partNumber;
	private final String eTag;
	private final long size;

	public PartSummary(int partNumber, String eTag, long size) {
		this.partNumber = partNumber;
		this.eTag = eTag;
		this.size = size;
	}

	public int getPartNumber() {
		return partNumber;
	}

	public String getETag() {
		return eTag;
	}

	public long getSize() {
		return size;
	}
}
