package com.gardenix.sendmsg;

/**
 * Receives the preview range chosen on VideoPreViewSettingPage, as a start and an end time.
 */
public interface VideoPreViewSettingPage$OnPreviewTimeSettingListener {
	public void onPreviewTimeSetting(int startTime, int endTime);
}
