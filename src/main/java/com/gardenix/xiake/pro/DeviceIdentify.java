/*
 * Returns a device id computed once per process. It uses ANDROID_ID when that is non-empty;
 * otherwise it uses a random id stored in the "device" prefs, so the id survives restarts.
 */
package com.gardenix.xiake.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 设备标识(网页接口的machinecode)。系统不再给出IMEI，用ANDROID_ID；取不到时生成一个随机id并保存，之后不变。
 */
public class DeviceIdentify {
	private static String deviceId;

	public static synchronized String getDeviceId(Context context) {
		if (deviceId == null) {
			String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (TextUtils.isEmpty(id)) {
				SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
				id = sp.getString("device_id", null);
				if (id == null) {
					// A random UUID with its dashes removed, leaving 32 hex characters.
					id = UUID.randomUUID().toString().replace("-", "");
					sp.edit().putString("device_id", id).commit();
				}
			}
			deviceId = id;
		}
		return deviceId;
	}
}
