/*
 * Loads a bitmap for a URL and size, first from the shared memory cache keyed by Util.md5url(url,
 * width, height), otherwise by downloading through DnImg, which reports back on the main thread.
 * The paused flag, set by pause and cleared by reset or start, holds back delivery and uncached
 * downloads.
 */
package com.gardenix.common.imageloader;

import android.graphics.Bitmap;

import com.gardenix.common.imageloader.request.Request;
import com.gardenix.msgs.MemoryCache;
import com.gardenix.utils.PLog;

public class LoadStack{

    private DnImg dnImg;

    private boolean paused;

    private MemoryCache memoryCache;

    public LoadStack(MemoryCache memoryCache) {
        this.memoryCache = memoryCache;
        dnImg = new DnImg();
    }

    public void load(final String url, final int reqWidth, final int reqHeight, final boolean useCache, final Request.ResourceCallback resourceCallback) {
        // A cache hit delivers the bitmap at once and skips the download.
        if (!useCache || !loadFormMemory(url, reqWidth, reqHeight, resourceCallback)) {
            // While paused, a request with useCache false is dropped with no callback.
            if(useCache || !paused){
                dnImg.loadImage(url, reqWidth, reqHeight, resourceCallback, new DnImg.OnDnImgFinish() {
                    @Override
                    public void onFinish(String url, int width, int height, Bitmap bitmap, Request.ResourceCallback resourceCallback) {
                        if (bitmap != null) {
                            // A result arriving while paused is not delivered but, with useCache,
                            // is still cached.
                            if(!paused){
                                resourceCallback.onResource(bitmap);
                            }

                            if (useCache) {
                                memoryCache.put(Util.md5url(url, width, height), bitmap);
                            }
                        }else {
                            // On a failed download, a cached copy is delivered before falling back
                            // to onException.
                            if (!loadFormMemory(url, width, height, resourceCallback)) {
                                resourceCallback.onException();
                            }
                        }
                    }
                });
            }
        }
    }

    public boolean loadFormMemory(String url, int reqWidth, int reqHeight, Request.ResourceCallback resourceCallback) {
        boolean isSuccess = false;
        Bitmap cacheBmp = memoryCache.get(Util.md5url(url, reqWidth, reqHeight));
        PLog.out("TAG", "cacheBmp:" + cacheBmp);
        if (cacheBmp != null) {
            resourceCallback.onResource(cacheBmp);
            isSuccess = true;
        }
        return isSuccess;
    }

    public void pause() {
        paused = true;
    }

    public void reset() {
        paused = false;
    }

    public void start() {
        paused = false;
    }
}
