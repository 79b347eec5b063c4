/*
 * Plain data holders for responses: token fields, a common result message carrying code, text and
 * a link, and login details that extend that message with user and token fields.
 */
package com.gardenix.request;

import com.gardenix.xiake.pro.Link;

/**
 * 接口数据类
 */
public class PageDataInfo {
	public static class TokenInfo{
		public String refreshToken;
		public String token;
		public String tokenExpireIn;
	}

	public static class ResultMessage {
		//general
		public int code;
		public String msg;
		public String text1;
		public String text2;
		public Link mLink;
	}

	public static class LoginInfo extends ResultMessage {
		public String userId;
		public String nickname;
		public String icon;
		public String role;
		public String locationId;
		public String token;
		public String refreshToken;
		public String tokenExp;
	}
}
