package com.gardenix.xiake.pro;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Main.openLink打开的链接。type为空时url用内置网页打开；type可为inner_web(内置网页)、outside_web(系统浏览器)、
 * inner_app(values里的pid指定的页面)。urlWifi是WiFi下优先用的地址，valuesForUrl的值附加到url的参数里。
 */
public class Link {
	public String type;
	public String url;
	public String urlWifi;
	/**
	 * 跳转参数(pid、tjurl、comp_url、comp_ver...)，inner_app时传给页面的setParams
	 */
	public HashMap<String, String> values;
	public HashMap<String, String> valuesForUrl;

	public Link(String url) {
		this.url = url;
	}

	/**
	 * 服务器返回的地址，空时返回null
	 */
	public static Link parseUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		return new Link(url);
	}
}
