/*
 * Stand-in for the Pili PLDroid player's com.pili.pldroid.player.AVOptions (not served on Maven
 * Central). Holds the integer options the project sets; the stand-in views read
 * "start-on-prepared". "mediacodec" has no effect: android.media.MediaPlayer picks its codec itself.
 */
package com.pili.pldroid.player;

import java.util.HashMap;

public class AVOptions {
	private HashMap<String, Integer> options = new HashMap<String, Integer>();

	public void setInteger(String name, int value) {
		options.put(name, value);
	}

	public int getInteger(String name, int defaultValue) {
		Integer v = options.get(name);
		return v != null ? v : defaultValue;
	}
}
