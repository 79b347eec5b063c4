/*
 * Collects the options for one load through chained setters and, in into, turns them into a pooled
 * BitmapRequest bound to a Target. into first cancels and recycles whatever request the target
 * already held, then either hands the new one to the RequestTracker queue or begins it at once.
 * Settings never set stay at 0, null or false.
 */
package com.gardenix.common.imageloader.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.gardenix.common.imageloader.LoadStack;
import com.gardenix.common.imageloader.Util;
import com.gardenix.common.imageloader.target.ImageViewTarget;
import com.gardenix.common.imageloader.target.Target;

/**
 * Description :图片请求构建类
 */

public class RequestBuilder {

    private Context context;
    private LoadStack loadStack;
    private RequestTracker requestTracker;

    private String url;
    private int width;
    private int height;

    private int placeholderId;
    private Bitmap placeholderBitmap;
    private int errorId;
    private Bitmap errorBitmap;
    /**
     * 是否跳过内存缓存
     */
    private boolean skipCache = false;

    public RequestBuilder(Context context, RequestTracker requestTracker, LoadStack loadStack, String url) {

        this.url = url;
        this.context = context;
        this.loadStack = loadStack;
        this.requestTracker = requestTracker;
    }

    private Request buildRequest(Target target) {

        return BitmapRequest.obtain(
                url, context, target, skipCache, loadStack, placeholderBitmap, errorBitmap, placeholderId, errorId, width, height);
    }


    /**
     * 加载失败时显示的图片
     */
    public RequestBuilder error(int errorId) {

        this.errorId = errorId;
        return this;
    }

    /**
     * 加载失败时显示的图片
     */
    public RequestBuilder error(Bitmap errorBitmap) {

        this.errorBitmap = errorBitmap;
        return this;
    }

    /**
     * Reuses a Target already stored in the view's tag so a repeated call finds and replaces the
     * earlier request; otherwise a fresh ImageViewTarget is made. The boolean is passed on as
     * queued.
     */
    public void into(ImageView imageView, boolean loadOnUIThread) {

        Object o = imageView.getTag();
        Target target = null;
        if (o == null || !(o instanceof Target)) {
            target = new ImageViewTarget(imageView);
        } else {
            target = (Target) o;
        }
        into(target, loadOnUIThread);
    }

    public void into(Target target, final boolean queued) {

        if (target == null) {
            throw new IllegalArgumentException("You must pass in a non null Target");
        }

        // Must run on the main thread, since it touches the target and may begin the request,
        // which can draw the placeholder.
        Util.assertMainThread();

        Request previous = target.getRequest();

        // Cancel marks the old request so it stops reacting to results before recycle returns it
        // to the pool.
        if (previous != null) {
            previous.cancel();
            previous.recycle();
            requestTracker.removeRequest(previous);
        }

        final Request request = buildRequest(target);
        target.setRequest(request);
        // True defers the start to the tracker; false begins now, showing the placeholder on this
        // thread.
        if (queued) {
            requestTracker.runToRequestQueue(request);
        } else {
            request.begin();
        }
    }

    /**
     * 加载期间占位图
     */
    public RequestBuilder placeholder(int placeholderResourceId) {

        placeholderId = placeholderResourceId;
        return this;
    }


    /**
     * 加载期间占位图
     */
    public RequestBuilder placeholder(Bitmap placeholderBitmap) {

        this.placeholderBitmap = placeholderBitmap;
        return this;
    }


    /**
     * 要加载的图片的大小
     */
    public RequestBuilder size(int width, int height) {
        // Without this call both stay 0 and Util.isValidDimensions decides whether the target must
        // be measured.
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * 是否跳过内存缓存
     */

    public RequestBuilder skipCache(boolean skipCache) {

        this.skipCache = skipCache;
        return this;
    }
}
