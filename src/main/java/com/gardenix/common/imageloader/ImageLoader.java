/*
 * Lazily builds one process-wide instance that owns a MemoryCache and a LoadStack given that same
 * cache, so bitmaps the stack caches are the ones clearMemory empties. The static with method
 * bypasses the instance and returns RequestManager's.
 */
package com.gardenix.common.imageloader;

import android.content.Context;

import com.gardenix.common.imageloader.request.RequestManager;
import com.gardenix.msgs.MemoryCache;

public class ImageLoader {

    private LoadStack loadStack;
    private MemoryCache memoryCache;

    private static volatile ImageLoader instance;

    ImageLoader (MemoryCache memoryCache, LoadStack loadStack) {
        this.memoryCache = memoryCache;
        this.loadStack = loadStack;
    }

    /**
     * Double-checked locking on the volatile field creates the instance once; the context argument
     * is not used.
     */
    public static ImageLoader get(Context context) {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    MemoryCache memoryCache = new MemoryCache();
                    LoadStack loadStack = new LoadStack(memoryCache);
                    instance = new ImageLoader(memoryCache, loadStack);
                }
            }
        }
        return instance;
    }


    public static RequestManager with(Context context) {
        return RequestManager.get(context);
    }

    public void clearMemory(){
        memoryCache.clear();
    }

    public void trimMemory(int level) {

    }

    public LoadStack getLoadStack() {
        return loadStack;
    }
}
