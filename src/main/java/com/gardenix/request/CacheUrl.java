/*
 * Holds a fixed set of request URLs that callers check to decide whether a response should be
 * cached; the lazily built singleton fills the set in its constructor.
 */
package com.gardenix.request;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * 需要缓存的url列表
 */
public class CacheUrl {
	/**
	 * Keys and values are the same URL; only the keys are consulted.
	 */
	private CacheUrl() {
		mUrlMaps.put("http://share-api.app.example/common/homepage_interest.php", "http://share-api.app.example/common/homepage_interest.php");
		mUrlMaps.put("http://share-api.app.example/common/homepage_user.php", "http://share-api.app.example/common/homepage_user.php");
		mUrlMaps.put("http://share-api.app.example/common/homepage_trends.php", "http://share-api.app.example/common/homepage_trends.php");
		mUrlMaps.put("http://share-api.app.example/user/user_index.php", "http://share-api.app.example/user/user_index.php");
		mUrlMaps.put("http://share-api.app.example/service/meeting_group_members.php", "http://share-api.app.example/service/meeting_group_members.php");
		mUrlMaps.put("http://share-api.app.example/albums/showcase_index.php", "http://share-api.app.example/albums/showcase_index.php");
		mUrlMaps.put("http://share-api.app.example/common/homepage_index.php", "http://share-api.app.example/common/homepage_index.php");
		mUrlMaps.put("http://share-api.app.example/service/search_hotspot.php", "http://share-api.app.example/service/search_hotspot.php");
	}

	private static volatile CacheUrl mCacheUrl;

	/**
	 * 单例模式
	 */
	public static CacheUrl getInstance() {
		// Double-checked locking on the volatile field, so only one instance is ever constructed.
		if(mCacheUrl == null) {
			synchronized (CacheUrl.class) {
				if(mCacheUrl == null) {
					mCacheUrl = new CacheUrl();
				}
			}
		}
		return mCacheUrl;
	}

	public boolean isCacheUrl(String url) {
		if(TextUtils.isEmpty(url)) return false;
		// Exact string match, so a URL with a query string or trailing slash is not treated as
		// cacheable.
		return mUrlMaps.containsKey(url);
	}

	/**
	 * Static and set during class initialization, which finishes before getInstance can run the
	 * constructor that fills it.
	 */
	private static HashMap<String, String> mUrlMaps = new HashMap<String, String>();
}
