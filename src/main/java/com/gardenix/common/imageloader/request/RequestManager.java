/*
 * Process-wide singleton that hands out RequestBuilders sharing one RequestTracker and the
 * ImageLoader's LoadStack, and forwards pause, resume and memory clearing to them.
 */
package com.gardenix.common.imageloader.request;

import android.content.Context;

import com.gardenix.common.imageloader.ImageLoader;
import com.gardenix.common.imageloader.LoadStack;

/**
 * Description : 图片加载管理类
 */

public final class RequestManager {
    private Context context;
    private RequestTracker requestTracker;
    private ImageLoader imageLoader;
    private LoadStack loadStack;

    private static RequestManager instance;

    private RequestManager(Context context) {

        // Keeps the application context so the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
        requestTracker = new RequestTracker();
        imageLoader = ImageLoader.get(context);
        loadStack = imageLoader.getLoadStack();
    }

    public static RequestManager get(Context context) {

        // Double-checked creation; the context from the first caller is the one used, and later
        // arguments are ignored.
        if (instance == null) {
            synchronized (RequestManager.class) {
                if (instance == null) {
                    instance = new RequestManager(context);
                }
            }
        }
        return instance;
    }

    public void clearAll() {

        clearRequests();
        clearCache();
        loadStack.reset();
    }

    public void clearCache() {

        imageLoader.clearMemory();
    }

    public void clearRequests() {

        requestTracker.clearRequests();
    }

    public RequestBuilder load(String url) {

        return new RequestBuilder(context, requestTracker, loadStack, url);
    }

    public void onTrimMemory(int level) {

        imageLoader.trimMemory(level);
    }

    public void pause() {

        // The loader is paused on every call, but the tracker only when not already paused, so
        // repeated calls don't pause requests twice.
        loadStack.pause();
        if (!requestTracker.isPaused()) {
            requestTracker.pauseRequests();
        }
    }

    public void resume() {

        loadStack.start();
        if (requestTracker.isPaused()) {
            requestTracker.resumeRequests();
        }
    }
}
