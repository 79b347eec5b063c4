package com.gardenix.common.statistics;

import android.content.Context;

import com.gardenix.utils.PLog;

/**
 * Stand-in for the third-party statistics service (an outside SDK): events are only recorded in
 * the local log, nothing is sent.
 */
public class ThirdPartyStat {
	private static final String TAG = "ThirdPartyStat";
	private static boolean initialized = false;

	public static void initStat(Context context) {
		initialized = true;
		PLog.out(TAG, "init " + context.getPackageName());
	}

	/**
	 * @param eventId 事件id, e.g. "1330004"
	 * @param label 事件名称, e.g. "分享会详情-关注"
	 */
	public static void onEvent(Context context, String eventId, String label) {
		PLog.out(TAG, (initialized ? "" : "(not initialized) ") + "event " + eventId + " " + label);
	}
}
