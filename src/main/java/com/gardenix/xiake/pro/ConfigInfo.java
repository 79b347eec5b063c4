/*
 * Plain data holder for the settings that Configure persists. copy() produces a snapshot: strings
 * are shared, while WebUrls and the help-flag set are duplicated, so changes to a copy do not
 * reach the original.
 */
package com.gardenix.xiake.pro;

import java.util.HashSet;

/**
 * 程序的配置：登录信息、消息提醒方式、调试开关、服务器给的网页地址和已看过的引导。由Configure读写。
 */
public class ConfigInfo {
	/**
	 * 服务器给的网页地址，没给时为空串
	 */
	public static class WebUrls {
		/** 账户管理(钱包) */
		public String accountManage = "";
		/** 充值 */
		public String recharge = "";
		/** 申请成为讲师 */
		public String applyLecturer = "";
		/** 联系客服 */
		public String customerService = "";
		/** 邀请新人 */
		public String inviteUser = "";

		/**
		 * Copies field by field. A field added to WebUrls must also be added here, or copies will
		 * drop it.
		 */
		public WebUrls copy() {
			WebUrls urls = new WebUrls();
			urls.accountManage = accountManage;
			urls.recharge = recharge;
			urls.applyLecturer = applyLecturer;
			urls.customerService = customerService;
			urls.inviteUser = inviteUser;
			return urls;
		}
	}

	/**
	 * 登录用户的id(服务器请求里的user_id和location_id)，未登录时为空
	 */
	public String strLocationId = "";
	public String strToken = "";
	public String strRefreshToken = "";
	/**
	 * token的过期时间(秒)
	 */
	public String strTokenExpireIn = "";
	public String strLoginPhoneNum = "";
	public String strNickname = "";
	public String strUserIcon = "";
	/**
	 * 服务器的is_lecturer，"1"是讲师
	 */
	public String strLecturer = "0";
	public boolean boolMsgSound = true;
	public boolean boolMsgVibrate = true;
	public boolean boolDebugMode = false;
	public boolean boolDebugAppVer = false;
	/**
	 * Never null by default, and setWebUrls ignores null, so callers can read its fields directly.
	 */
	public WebUrls webUrls = new WebUrls();
	/**
	 * 已看过(已清除)的引导
	 */
	public HashSet<String> clearedHelpFlags = new HashSet<String>();

	public ConfigInfo copy() {
		ConfigInfo info = new ConfigInfo();
		info.strLocationId = strLocationId;
		info.strToken = strToken;
		info.strRefreshToken = strRefreshToken;
		info.strTokenExpireIn = strTokenExpireIn;
		info.strLoginPhoneNum = strLoginPhoneNum;
		info.strNickname = strNickname;
		info.strUserIcon = strUserIcon;
		info.strLecturer = strLecturer;
		info.boolMsgSound = boolMsgSound;
		info.boolMsgVibrate = boolMsgVibrate;
		info.boolDebugMode = boolDebugMode;
		info.boolDebugAppVer = boolDebugAppVer;
		info.webUrls = webUrls.copy();
		// A new set, so adding a flag to the copy does not mark that guide as cleared in the live
		// config.
		info.clearedHelpFlags = new HashSet<String>(clearedHelpFlags);
		return info;
	}
}
