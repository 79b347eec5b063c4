/*
 * Keeps decoded bitmaps in an LRU cache whose capacity is measured in bytes rather than entries,
 * sized by default to a tenth of the maximum heap. Null keys and bitmaps are ignored.
 */
package com.gardenix.msgs;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.gardenix.utils.PLog;

/***
 * The memory cache will use up to 10% of the maximum heap size
 *
 */
public class MemoryCache{
	private static final String TAG="MemoryCache";
    private volatile LruCache<String, Bitmap> cache;
    private long limit = 1000000;// 1MB

    public MemoryCache(){
        setLimit(Runtime.getRuntime().maxMemory()/10);// use 10% of the maximum heap as the max memory cache size
    }
    
	/**
	 * Replaces the whole cache, so any entries held before the call are evicted and lost. The
	 * limit is cast to int bytes.
	 */
	public void setLimit(long new_limit){
        if(cache != null) {
        	clear();
        }
    	cache = new LruCache<String, Bitmap>((int) new_limit) {
    		@Override
    		protected int sizeOf(String key, Bitmap value) {
    			// Size in bytes. Example: a 100×100 ARGB_8888 bitmap has 400 row bytes and 100
    			// rows, so it counts as 40,000 bytes.
    			return value.getRowBytes() * value.getHeight();
    		}
    	};
        PLog.out(TAG, "MemoryCache will use up to "+limit/1024./1024.+"MB");
    }

    public Bitmap get(String id){
        if(id == null) {
        	return null;
        }
    	
        return cache.get(id);
    }

    public void put(String id, Bitmap bitmap) {
        if(id == null || bitmap == null) {
        	return;
        }
        
    	cache.put(id, bitmap);
    }

    public void remove(String id) {
        if(id == null) {
        	return;
        }
    	
        if (cache.get(id) != null) {
        	cache.remove(id);
        }
    }

    /**
     * Evicts every entry and then asks the VM for a garbage collection.
     */
    public void clear() {
        cache.evictAll();
        System.gc();
        PLog.out(TAG,"Clean cache... ");
    }
}
