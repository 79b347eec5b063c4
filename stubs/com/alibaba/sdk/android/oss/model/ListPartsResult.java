// Stand-in for the Aliyun OSS Android SDK (com.alibaba.sdk.android.oss), which no registry here serves.
// Replaces com.alibaba.sdk.android.oss.model.ListPartsResult: the stored parts, by ascending part number.
package com.alibaba.sdk.android.oss.model;

import java.util.List;

public class ListPartsResult {
	private final List<PartSummary> parts;

	public ListPartsResult(List<PartSummary> parts) {
		this.parts = parts;
	}

	public List<PartSummary> getParts() {
		return parts;
	}
}
