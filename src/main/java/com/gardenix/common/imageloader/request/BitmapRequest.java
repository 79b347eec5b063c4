/*
 * Carries one image load from a url into a Target and tracks its progress in a status field.
 * Instances are pooled: obtain reuses a recycled request or makes one and resets it through init,
 * and recycle clears references and returns it. begin shows the placeholder and waits for a width
 * and height, given up front or reported by the target through onSizeReady. It then hands the load
 * to the LoadStack with itself as callback, and onResource or onException show the bitmap or error
 * image only while the status still allows it.
 */
package com.gardenix.common.imageloader.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.gardenix.common.imageloader.LoadStack;
import com.gardenix.common.imageloader.Util;
import com.gardenix.common.imageloader.target.Target;

import java.util.Queue;

/**
 * Description : 加载图片的请求参数类
 */

public final class BitmapRequest implements Request, Request.ResourceCallback, Target.SizeReadyCallback {

    private String url;
    private Bitmap placeholderBitmap;
    private Bitmap errorBitmap;
    private int width;
    private int height;
    private Status status;
    private Key key;
    private Context context;
    private Target target;
    private LoadStack loadStack;

    private boolean skipCache;
    private boolean cacheFirst;
    private int placeholderId;
    private int errorId;

    /**
     * obtain takes from this shared pool and recycle puts back into it, so a request must not be
     * touched after recycle.
     */
    private static final Queue<BitmapRequest> pool = Util.createQueue(0);

    public static BitmapRequest obtain(String url, Context context, Target target, boolean skipNonUIMemoryCache,
                                       LoadStack loadStack, Bitmap placeholderBitmap, Bitmap errorBitmap, int placeholderId,
                                       int errorId, int width, int height) {

        BitmapRequest request = pool.poll();
        if (request == null) {
            request = new BitmapRequest();
        }
        request.init(url, context, target, skipNonUIMemoryCache,
                loadStack, placeholderBitmap, errorBitmap, placeholderId, errorId, width, height);
        return request;
    }

    private BitmapRequest() {
    }

    /**
     * Sets every field except key, which recycle already nulled, so a pooled instance starts
     * PENDING with cacheFirst off.
     */
    private void init(String url, Context context, Target target, boolean skipNonUIMemoryCache,
                      LoadStack loadStack, Bitmap placeholderBitmap,
                      Bitmap errorBitmap, int placeholderId, int errorId, int width, int height) {

        this.url = url;
        this.target = target;
        this.loadStack = loadStack;
        this.placeholderId = placeholderId;
        this.errorId = errorId;
        this.placeholderBitmap = placeholderBitmap;
        this.errorBitmap = errorBitmap;
        this.context = context;
        this.width = width;
        this.height = height;
        status = Status.PENDING;
        cacheFirst = false;
        skipCache = skipNonUIMemoryCache;
    }

    /**
     * Any exception from the lookup, such as an id naming no drawable, is swallowed and gives
     * null, so callers fall back to the Bitmap form.
     */
    private final Drawable loadDrawable(final int resourceId) {

        Drawable d = null;
        try {
            d = context.getResources().getDrawable(resourceId);
        } catch (Exception ex) {
        }
        return d;
    }

    /**
     * Displays the placeholder image if one was set.
     */
    private void showPlaceholder() {

        // Skipped once a result or error image is showing, so pausing a finished request does not
        // paint the placeholder over it.
        if (!isComplete() && !isFailed()) {
            Drawable drawable = loadDrawable(placeholderId);
            if (drawable != null) {
                target.setDrawable(drawable);
            } else if (placeholderBitmap != null) {
                target.setBitmap(placeholderBitmap);
            }
        }
    }

    /**
     * Displays the error image if one was set.
     */
    private void showErrorImage() {

        Drawable drawable = loadDrawable(errorId);
        if (drawable != null) {
            target.setDrawable(drawable);
        } else if (errorBitmap != null) {
            target.setBitmap(errorBitmap);
        }
    }

    /**
     * Valid preset dimensions start the load at once on this thread; otherwise the target reports
     * its size later through onSizeReady.
     */
    private void startWhenSized() {
        status = Status.WAITING_FOR_SIZE;
        if (Util.isValidDimensions(width, height)) {
            onSizeReady(width, height);
            return;
        }
        target.getSize(this);
    }

    @Override
    public void begin() {

        showPlaceholder();
        if (url != null) {
            startWhenSized();
        } else {
            onException();
        }
    }

    @Override
    public void cancel() {

        status = Status.CANCELLED;
    }

    @Override
    public Key getKey() {
        if (key == null) {
            key = new Key(url, width, height);
        }
        return key;
    }

    @Override
    public boolean isCancelled() {
        return status == Status.CANCELLED;
    }

    @Override
    public boolean isComplete() {
        return status == Status.COMPLETE;
    }

    @Override
    public boolean isFailed() {
        return status == Status.FAILED;
    }

    @Override
    public boolean isPaused() {
        return status == Status.PAUSED;
    }

    @Override
    public boolean isResourceSet() {
        return isComplete();
    }

    @Override
    public boolean isRunning() {
        return status == Status.RUNNING;
    }

    @Override
    public void onException() {

        // A paused or cancelled request ignores the failure and leaves the view as it is.
        if (status == Status.CANCELLED || status == Status.PAUSED) {
            return;
        }
        status = Status.FAILED;
        showErrorImage();
    }

    @Override
    public void onResource(Bitmap resource) {
        // Results arriving after cancel, pause, completion or recycle (status null) are dropped
        // instead of drawn into the target.
        if (status != Status.CACHE && status != Status.RUNNING) {
            return;
        }

        status = Status.COMPLETE;
        target.setBitmap(resource);
    }

    @Override
    public void onSizeReady(int width, int height) {
        this.width = width;
        this.height = height;
        // Only pause2 sets cacheFirst, so a normal start runs as RUNNING and a pause2 restart as
        // CACHE; onResource accepts both. The fourth argument is the inverse of skipCache.
        status = cacheFirst ? Status.CACHE : Status.RUNNING;
        loadStack.load(url, width, height, !skipCache, this);
    }

    @Override
    public void pause() {

        showPlaceholder();
        status = Status.PAUSED;
    }

    @Override
    public void pause2() {

        // Pauses, then restarts the load with status CACHE so its result can still be shown while
        // paused.
        cacheFirst = true;
        pause();
        startWhenSized();
    }

    @Override
    public void recycle() {

        // placeholderId, errorId, width, height and skipCache stay as they are; init overwrites
        // them on the next obtain.
        url = null;
        context = null;
        target = null;
        key = null;
        status = null;
        loadStack = null;
        errorBitmap = null;
        placeholderBitmap = null;
        cacheFirst = false;
        pool.offer(this);
    }

    @Override
    public void resume() {

        // Clears any pause2 flag so the restarted load runs as RUNNING; a request without a url
        // stays as it is.
        cacheFirst = false;
        if (url != null) {
            startWhenSized();
        }
    }
}
