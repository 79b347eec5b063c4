/*
 * Keeps one ConfigInfo in a volatile static and persists it to the "config" SharedPreferences.
 * readConfig builds a fresh object from the stored keys and swaps it in whole; it also records the
 * application context and whether app_ver was ever saved. saveConfig writes every field plus the
 * current app version back with a synchronous commit. getConfigInfo returns a snapshot by default,
 * while the single-field setters and clearLoginInfo change the live object directly; those changes
 * are persisted only by the next saveConfig.
 */
package com.gardenix.xiake.pro;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.gardenix.utils.Utils;

import java.io.File;
import java.util.HashSet;

/**
 * 读写程序的配置(ConfigInfo)，存在SharedPreferences "config"里。readConfig在程序和各个服务启动时调用，
 * 配置改了以后由调用者saveConfig保存。
 */
public class Configure {
	private static final String PREFS_NAME = "config";

	/**
	 * 上次保存配置时的程序版本，没保存过时为null
	 */
	public static String savedAppVer;

	/**
	 * Volatile so that a swap by readConfig or setConfigInfo is seen by other threads. It holds
	 * the defaults until readConfig runs.
	 */
	private static volatile ConfigInfo configInfo = new ConfigInfo();
	private static boolean firstRun = true;
	private static Context appContext;

	@SuppressWarnings("deprecation")
	private static SharedPreferences getPrefs(Context context) {
		// MODE_MULTI_PROCESS makes the prefs reload from disk when they are fetched again, so
		// separate processes see each other's saves. The mode is deprecated, hence the
		// suppression.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
	}

	public static synchronized void readConfig(Context context) {
		appContext = context.getApplicationContext();
		SharedPreferences sp = getPrefs(context);
		ConfigInfo info = new ConfigInfo();
		info.strLocationId = sp.getString("uid", "");
		info.strToken = sp.getString("token", "");
		info.strRefreshToken = sp.getString("refresh_token", "");
		info.strTokenExpireIn = sp.getString("token_expirein", "");
		info.strLoginPhoneNum = sp.getString("phone", "");
		info.strNickname = sp.getString("nickname", "");
		info.strUserIcon = sp.getString("user_icon", "");
		info.strLecturer = sp.getString("lecturer", "0");
		info.boolMsgSound = sp.getBoolean("msg_sound", true);
		info.boolMsgVibrate = sp.getBoolean("msg_vibrate", true);
		info.boolDebugMode = sp.getBoolean("debug_mode", false);
		info.boolDebugAppVer = sp.getBoolean("debug_app_ver", false);
		info.webUrls.accountManage = sp.getString("url_account_manage", "");
		info.webUrls.recharge = sp.getString("url_recharge", "");
		info.webUrls.applyLecturer = sp.getString("url_apply_lecturer", "");
		info.webUrls.customerService = sp.getString("url_customer_service", "");
		info.webUrls.inviteUser = sp.getString("url_invite_user", "");
		// The stored set is copied because the set returned by getStringSet must not be modified.
		info.clearedHelpFlags = new HashSet<String>(sp.getStringSet("cleared_help_flags", new HashSet<String>()));
		savedAppVer = sp.getString("app_ver", null);
		// True only while no save has ever written app_ver.
		firstRun = savedAppVer == null;
		// The object is filled completely before it is published, so readers never see a
		// half-built config.
		configInfo = info;
	}

	public static synchronized void saveConfig(Context context) {
		// Reads the reference once, so every field written comes from the same object even if it
		// is swapped meanwhile.
		ConfigInfo info = configInfo;
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString("uid", info.strLocationId);
		editor.putString("token", info.strToken);
		editor.putString("refresh_token", info.strRefreshToken);
		editor.putString("token_expirein", info.strTokenExpireIn);
		editor.putString("phone", info.strLoginPhoneNum);
		editor.putString("nickname", info.strNickname);
		editor.putString("user_icon", info.strUserIcon);
		editor.putString("lecturer", info.strLecturer);
		editor.putBoolean("msg_sound", info.boolMsgSound);
		editor.putBoolean("msg_vibrate", info.boolMsgVibrate);
		editor.putBoolean("debug_mode", info.boolDebugMode);
		editor.putBoolean("debug_app_ver", info.boolDebugAppVer);
		editor.putString("url_account_manage", info.webUrls.accountManage);
		editor.putString("url_recharge", info.webUrls.recharge);
		editor.putString("url_apply_lecturer", info.webUrls.applyLecturer);
		editor.putString("url_customer_service", info.webUrls.customerService);
		editor.putString("url_invite_user", info.webUrls.inviteUser);
		// A copy is stored, so later edits to the live set do not change what the editor holds.
		editor.putStringSet("cleared_help_flags", new HashSet<String>(info.clearedHelpFlags));
		// The next readConfig returns this value as savedAppVer, which ends the first-run state.
		editor.putString("app_ver", Utils.getAppVersionNoSuffix(context));
		// commit writes synchronously and blocks the caller until the write is done.
		editor.commit();
	}

	/**
	 * 还没保存过配置(程序第一次运行)
	 */
	public static boolean isFirstRun() {
		return firstRun;
	}

	/**
	 * readConfig时记下的Application Context
	 */
	public static Context getApplicationContext() {
		return appContext;
	}

	/**
	 * 配置的副本，改了以后用setConfigInfo放回
	 */
	public static ConfigInfo getConfigInfo() {
		return getConfigInfo(true);
	}

	/**
	 * copy为false时返回配置本身，改动直接生效
	 */
	public static ConfigInfo getConfigInfo(boolean copy) {
		ConfigInfo info = configInfo;
		return copy ? info.copy() : info;
	}

	/**
	 * Null is ignored. Otherwise the given object itself becomes the live config.
	 */
	public static void setConfigInfo(ConfigInfo info) {
		if (info != null) {
			configInfo = info;
		}
	}

	public static boolean isLogin() {
		ConfigInfo info = configInfo;
		// Being logged in requires both a uid and a token; if either is empty, the user counts as
		// logged out.
		return !TextUtils.isEmpty(info.strLocationId) && !TextUtils.isEmpty(info.strToken);
	}

	/**
	 * 清除登录信息，手机号留着给登录页
	 */
	public static void clearLoginInfo() {
		// Changes the live object and keeps the phone number. The change is persisted only by a
		// later saveConfig.
		ConfigInfo info = configInfo;
		info.strLocationId = "";
		info.strToken = "";
		info.strRefreshToken = "";
		info.strTokenExpireIn = "";
		info.strNickname = "";
		info.strUserIcon = "";
		info.strLecturer = "0";
	}

	public static String getLoginUid() {
		return configInfo.strLocationId;
	}

	public static void setLoginUid(String uid) {
		configInfo.strLocationId = uid;
	}

	/**
	 * 请求里的location_id，即登录用户的id
	 */
	public static String getLocationId() {
		return configInfo.strLocationId;
	}

	public static String getLoginToken() {
		return configInfo.strToken;
	}

	public static void setLoginToken(String token) {
		configInfo.strToken = token;
	}

	public static void setRefreshToken(String token) {
		configInfo.strRefreshToken = token;
	}

	public static String getLoginTokenExpireIn() {
		return configInfo.strTokenExpireIn;
	}

	public static void setLoginTokenExpireIn(String expireIn) {
		configInfo.strTokenExpireIn = expireIn;
	}

	public static String getLoginPhoneNum() {
		return configInfo.strLoginPhoneNum;
	}

	public static void setLoginPhoneNum(String phone) {
		configInfo.strLoginPhoneNum = phone;
	}

	public static String getNickname() {
		return configInfo.strNickname;
	}

	public static void setNickname(String nickname) {
		configInfo.strNickname = nickname;
	}

	public static void setUserIcon(String icon) {
		configInfo.strUserIcon = icon;
	}

	public static void setLecturer(String isLecturer) {
		configInfo.strLecturer = isLecturer;
	}

	public static boolean isLecturer() {
		return "1".equals(configInfo.strLecturer);
	}

	/**
	 * 服务器给的网页地址的副本，改了以后用setWebUrls放回
	 */
	public static ConfigInfo.WebUrls getWebUrls() {
		return configInfo.webUrls.copy();
	}

	public static void setWebUrls(ConfigInfo.WebUrls urls) {
		// Stores the given object itself, so later edits to it by the caller change the live
		// config.
		if (urls != null) {
			configInfo.webUrls = urls;
		}
	}

	/**
	 * 引导name还没看过(需显示)时返回true
	 */
	public static boolean queryHelpFlag(String name) {
		// Names never cleared return true, so every guide is shown until clearHelpFlag records it.
		return !configInfo.clearedHelpFlags.contains(name);
	}

	/**
	 * 引导name已看过，之后queryHelpFlag返回false
	 */
	public static void clearHelpFlag(String name) {
		configInfo.clearedHelpFlags.add(name);
	}

	/**
	 * 程序保存文件的目录(SD卡上)，不存在时创建
	 */
	public static String getSavePath() {
		String path = Utils.getSdcardPath() + "/Dowhat";
		// The result of mkdirs is not checked; the path is returned either way.
		new File(path).mkdirs();
		return path;
	}
}
