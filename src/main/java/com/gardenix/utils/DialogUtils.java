/*
 * Supplies a preconfigured AlertDialog builder in the light system alert theme.
 */
package com.gardenix.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 系统样式的对话框。
 */
public class DialogUtils {

	/**
	 * 浅色主题的 AlertDialog.Builder；cancelable 决定返回键和点外面能否关闭。
	 */
	public static AlertDialog.Builder getAlertDialog(Context context, boolean cancelable) {
		// Only the theme and cancelability are set here; title, message and buttons are left to
		// the caller.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
		builder.setCancelable(cancelable);
		return builder;
	}
}
