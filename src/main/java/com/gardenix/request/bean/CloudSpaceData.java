/*
 * Reports total and used cloud space; both are kept as strings and exposed as longs by the two
 * getters.
 */
package com.gardenix.request.bean;

import android.text.TextUtils;

public class CloudSpaceData extends Common {

	String total_space;
	String used_space;

	/**
	 * Null, empty or non-numeric text such as "2.5" yields 0; "1024" yields 1024. getUsedSpace
	 * behaves the same way.
	 */
	public long getTotalSpace() {
		try {
			return TextUtils.isEmpty(total_space) ? 0 : Long.parseLong(total_space);
		} catch (Exception e) {

		}
		return 0;
	}

	public long getUsedSpace() {
		try {
			return TextUtils.isEmpty(used_space) ? 0 : Long.parseLong(used_space);
		} catch (Exception e) {

		}
		return 0;
	}

}
