/*
 * Two-level cache of response JSON, keyed by the MD5 of the URL plus the request parameters' JSON
 * text. getCache checks the in-memory LruCache first, then a file under a per-user directory on
 * the SD card, and copies disk hits into memory. saveCache writes both levels. Entries older than
 * CACHE_EXPIRE_TIME are ignored in memory and deleted on disk.
 */
package com.gardenix.request;

import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.gardenix.utils.MD5Utils;
import com.gardenix.utils.Utils;
import com.gardenix.xiake.pro.Configure;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

/**
 * 缓存管理工具类
 */
public class RequestCache {
	// 默认缓存2周
	public static final int CACHE_EXPIRE_TIME = 2 * 7 * 24 * 3600 * 1000;

	private static final int day = 24 * 60 * 60 * 1000;
	private static final int week = 7 * day;
	private static final int hour = 60 * 60 * 1000;
	/**
	 * clearCache resets this to null, so the next getInstance builds a fresh instance.
	 */
	private static RequestCache mRequestCache;
	private LruCache<String, CacheEntry> cache;
	/**
	 * 单例模式
	 */
	public static RequestCache getInstance() {
		if(mRequestCache == null) {
			synchronized (RequestCache.class) {
				if(mRequestCache == null) {
					mRequestCache = new RequestCache();
				}
			}
		}
		return mRequestCache;
	}
	public RequestCache() {
		// The LruCache limit is one tenth of the heap limit, capped at MAX_CACHE_SIZE; a 64 MB
		// heap gives 67108864 / 10 = 6710886, under the cap.
		int memoryClass = (int) ((Runtime.getRuntime().maxMemory()) / 10);
		memoryClass = memoryClass <= MAX_CACHE_SIZE ? memoryClass : MAX_CACHE_SIZE;
		cache = new LruCache<String, CacheEntry>(memoryClass);
	}

	/**
	 * 静态缓存实体类
	 */
	public static class CacheEntry {
		public String json;
		public long lastModifiedTime;
		/**
		 * Set only for entries read from disk; entries made by saveCache leave it null, so
		 * deleteCache does nothing for them.
		 */
		public String cacheFile;
	}

	/**
	 * 清除内存缓存
	 */
	public void clearCache() {
		// Empties memory only; cache files stay on disk.
		if(cache != null) {
			cache.evictAll();
			mRequestCache = null;
		}

	}
	/**
	 * 删除缓存文件
	 */
	public void deleteCache(CacheEntry entry) {
		if(entry != null && !TextUtils.isEmpty(entry.cacheFile)) {
			File cacheFile = new File(entry.cacheFile);
			if(cacheFile.exists()) cacheFile.delete();
		}
	}

	/**
	 * 获取缓存
	 * 
	 * @param url
	 * @param params
	 */
	public CacheEntry getCache(String url, JSONObject params) {
		// The same key is the cache file name, so memory and disk entries for a request share it.
		String key = url + (params == null ? "" : params.toString());
		key = MD5Utils.md5sum(key);

		CacheEntry entry = null;
		// 内存缓存
		if(cache.get(key) != null) {
			entry = cache.get(key);
			// A stale memory entry is not returned; lookup falls through to the disk file.
			if(System.currentTimeMillis() - entry.lastModifiedTime < CACHE_EXPIRE_TIME) {
				return entry;
			}
		}

		// 获取硬盘缓存
		String cachePath = Utils.getSdcardPath() + "/Dowhat/appdata/cache"
				+ (Configure.isLogin() ? File.separator + Configure.getLoginUid() : "");
		File cacheFileDir = new File(cachePath);
		// A missing directory cannot hold the file, so it is created and the lookup misses.
		if(!cacheFileDir.exists()) {
			cacheFileDir.mkdirs();
			return null;
		}
		File cacheFile = new File(cachePath + File.separator + key);
		if(cacheFile.exists()) {
			// 缓存超过2周,被删除
			if(System.currentTimeMillis() - cacheFile.lastModified() > CACHE_EXPIRE_TIME) {
				// Expired files are removed on read, so the next request saves fresh data.
				cacheFile.delete();
				return null;
			}

			entry = new CacheEntry();
			// Uses the file's time so memory expiry keeps counting from when the file was written.
			entry.lastModifiedTime = cacheFile.lastModified();
			entry.cacheFile = cacheFile.getAbsolutePath();
			StringBuffer tempString = new StringBuffer();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile)));
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are joined with no separator, so line breaks in the stored text are
					// dropped.
					tempString.append(line);
				}
				reader.close();
				entry.json = tempString.toString();
			} catch (Exception e) {
				// On a read error the entry is still cached and returned, with json left null.
				e.printStackTrace();
			}

			cache.put(key, entry);
			return entry;
		}
		return null;
	}

	/**
	 * 缓存数据到本地文件和内存缓存中
	 * 
	 * @param url
	 *            接口url
	 * @param json
	 *            需要缓存的json串数据
	 * @param params
	 *            接口对应的请求参数列表
	 */
	public void saveCache(String url, String json, JSONObject params) {
		// Nothing is cached for an empty response or URL.
		if(TextUtils.isEmpty(json) || TextUtils.isEmpty(url)) {
			return;
		}

		String key = url + (params == null ? "" : params.toString());
		key = MD5Utils.md5sum(key);

		// 保存到硬盘中
		String cacheDir = Utils.getSdcardPath() + "/Dowhat/appdata/cache"
				+ (Configure.isLogin() ? File.separator + Configure.getLoginUid() : "");
		File fileDir = new File(cacheDir);
		if(!fileDir.exists()) fileDir.mkdirs();
		String fileName = cacheDir + File.separator + key;
		File file = new File(fileName);
		if(file.exists()) {
			// Any older file for the same key is removed before rewriting.
			file.delete();
		}
		try {
			BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName)));
			output.write(json);
			output.close();
		} catch (IOException e) {
			// Write errors are only printed; the memory entry below is still stored.
			e.printStackTrace();
		}

		// 内存缓存
		CacheEntry entry = new CacheEntry();
		entry.json = json;
		entry.lastModifiedTime = System.currentTimeMillis();
		cache.put(key, entry);
	}

	// 最大内存限制，8M
	private static final int MAX_CACHE_SIZE = 8 * 1024 * 1024;
}
