/*
 * Queries the version server on a new background thread, sending the OS version, app version, wifi
 * state and login uid. It sets the shared hasAppUpdate flag from the JSON reply. Both public entry
 * points run the same query. Nothing is sent until Configure.readConfig has stored an application
 * context.
 */
package com.gardenix.xiake.pro;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import com.gardenix.utils.HttpExecutor;
import com.gardenix.utils.JSONQuery;
import com.gardenix.utils.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 程序在服务器上的状态：有没有新版本(hasAppUpdate，网页通过poco.yuepai.info.app读取)。
 * 启动时checkAPPStatus、登录后updateFromServer在后台向版本服务器查询；AppUpdateClient查到更新时也会置位。
 */
public class AppInfo {
	private static final String URL_VERSION = "http://share.gardenix.com/mobile_app/version/android.php";

	/**
	 * Volatile because it is written on the query thread and read elsewhere. It is left unchanged
	 * when the request fails or the result is not "0000".
	 */
	public static volatile boolean hasAppUpdate = false;

	public static void checkAPPStatus() {
		queryInBackground();
	}

	/**
	 * 登录后用户变了，重新查询
	 */
	public static void updateFromServer() {
		queryInBackground();
	}

	private static void queryInBackground() {
		final Context context = Configure.getApplicationContext();
		if (context == null) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Pair<String, String>> param = new ArrayList<Pair<String, String>>();
				param.add(new Pair<String, String>("osver", URLEncoder.encode(Build.VERSION.RELEASE)));
				param.add(new Pair<String, String>("appver", URLEncoder.encode(Utils.getAppVersionNoSuffix(context))));
				param.add(new Pair<String, String>("iswifi", Utils.isWifi() ? "1" : "0"));
				param.add(new Pair<String, String>("uid", Configure.getLoginUid()));
				String result = new HttpExecutor().openUrl(URL_VERSION, "GET", param, null, null);
				// A null or "fail" reply is treated as no answer, and the flag keeps its old
				// value.
				if (result == null || result.equals("fail")) {
					return;
				}
				JSONQuery query = new JSONQuery(result);
				if ("0000".equals(query.getString("result"))) {
					// Any nonzero "update" value means an update is available.
					hasAppUpdate = query.getInt("update") != 0;
				}
			}
		}).start();
	}
}
