/*
 * Plain holder pairing a drawable resource id with its resource name.
 */
package com.gardenix.msgs;

public class EmojiInfo {
	public int resId;
	public String resName;
}
