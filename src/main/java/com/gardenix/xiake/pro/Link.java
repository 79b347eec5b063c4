/*
 * Parses a link string into a jump type and its query parameters; a recognised type fills type and
 * values, any other string leaves both null, and parseUrl turns an empty string into no link at
 * all.
 */
package com.gardenix.xiake.pro;

import android.net.Uri;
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

	/**
	 * 链接参数里的type(inner_app/inner_web/outside_web)即跳转类型，全部参数作values，
	 * 如 xiakepro://goto?type=inner_app&pid=1330040&share_id=3001；没有type参数的地址用内置网页打开
	 */
	public Link(String url) {
		this.url = url;
		// Without a query there is no type to read, so type and values stay null.
		if (url == null || url.indexOf('?') < 0) {
			return;
		}
		Uri uri = Uri.parse(url);
		String type = uri.getQueryParameter("type");
		if ("inner_app".equals(type) || "inner_web".equals(type) || "outside_web".equals(type) || "outside_app".equals(type)) {
			this.type = type;
			values = new HashMap<String, String>();
			for (String name : uri.getQueryParameterNames()) {
				// values holds every parameter, the type key included, so ?type=inner_app&pid=7
				// gives two entries.
				values.put(name, uri.getQueryParameter(name));
			}
		}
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
