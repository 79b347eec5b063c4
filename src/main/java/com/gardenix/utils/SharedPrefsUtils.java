/*
 * Reads and writes single string and boolean values in a private SharedPreferences file, using the
 * package-named default file when the file name is null; the boolean methods always use that
 * default.
 */
package com.gardenix.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 读写 SharedPreferences。不指定文件名时用应用的默认文件(包名_preferences)。
 */
public class SharedPrefsUtils {

	private static SharedPreferences getPrefs(Context context, String fileName) {
		if (fileName == null) {
			fileName = context.getPackageName() + "_preferences";
		}
		// Goes through the application context, so any Context, including an activity, can be
		// passed in.
		return context.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public static String getStringPreference(Context context, String key) {
		return getStringPreference(context, null, key);
	}

	/**
	 * 没有时返回 null。
	 */
	public static String getStringPreference(Context context, String fileName, String key) {
		return getPrefs(context, fileName).getString(key, null);
	}

	public static boolean setStringPreference(Context context, String key, String value) {
		return setStringPreference(context, null, key, value);
	}

	public static boolean setStringPreference(Context context, String fileName, String key, String value) {
		// commit writes synchronously and returns whether the write succeeded; a null value
		// removes the key.
		return getPrefs(context, fileName).edit().putString(key, value).commit();
	}

	public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
		return getPrefs(context, null).getBoolean(key, defaultValue);
	}

	public static boolean setBooleanPreference(Context context, String key, boolean value) {
		return getPrefs(context, null).edit().putBoolean(key, value).commit();
	}
}
