/*
 * Surface a Request draws into; it holds its current request so a new load can replace it, and
 * reports its size through SizeReadyCallback.
 */
package com.gardenix.common.imageloader.target;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.gardenix.common.imageloader.request.Request;

public interface Target {

    Request getRequest();

    void getSize(SizeReadyCallback cb);

    void setBitmap(Bitmap bitmap);

    void setDrawable(Drawable drawable);

    void setRequest(Request request);

    interface SizeReadyCallback {
        void onSizeReady(int width, int height);
    }
}
