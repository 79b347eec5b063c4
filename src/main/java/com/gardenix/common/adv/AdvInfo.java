package com.gardenix.common.adv;

/**
 * One ad slot entry. key is the slot (AdvConfigure.KEY_BOOTSCREEN, KEY_HOME...), timeStart and
 * timeEnd bound the showing window in Unix seconds, timeShow is how long the boot screen stays
 * (ms). srcFile is the downloaded image, set by AdvConfigure.getAdvInfo.
 */
public class AdvInfo {
	public String id;
	public String key;
	public String srcUrl;
	public String clickUrl;
	public String srcFile;
	public long timeStart;
	public long timeEnd;
	public int timeShow = 3000;
}
