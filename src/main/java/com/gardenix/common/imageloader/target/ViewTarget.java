/*
 * Resolves a load target's size from its view and ties the target to the view's tag. getSize
 * answers at once when the view is laid out or has fixed LayoutParams. Otherwise it stores the
 * callback and registers one pre-draw listener, and checkCurrentDimens calls back every waiting
 * callback and removes that listener once both sizes are positive.
 */
package com.gardenix.common.imageloader.target;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.gardenix.common.imageloader.request.Request;

import java.util.ArrayList;
import java.util.List;

/**
 * 以一个视图为目标。目标对象存进视图的tag，RequestBuilder.into 由此找到视图上一次的请求；尺寸取
 * 视图已布局的大小，还没布局时取 LayoutParams 的固定值，都没有就等视图布局完成再回调。
 */
public abstract class ViewTarget<T extends View> implements Target {

    protected final T view;
    private Request request;
    private final List<SizeReadyCallback> cbs = new ArrayList<SizeReadyCallback>();
    private ViewTreeObserver.OnPreDrawListener layoutListener;

    public ViewTarget(T view) {
        if (view == null) {
            throw new NullPointerException("View must not be null!");
        }
        this.view = view;
    }

    public T getView() {
        return view;
    }

    @Override
    public Request getRequest() {
        return request;
    }

    @Override
    public void setRequest(Request request) {
        this.request = request;
        // The view's tag holds this target, which is how the next load into the same view finds
        // the old request.
        view.setTag(this);
    }

    @Override
    public void getSize(SizeReadyCallback cb) {
        int width = getViewWidth();
        int height = getViewHeight();
        // LayoutParams values such as MATCH_PARENT and WRAP_CONTENT are negative, so they fail
        // this check and the load waits for layout.
        if (width > 0 && height > 0) {
            cb.onSizeReady(width, height);
            return;
        }
        if (!cbs.contains(cb)) {
            cbs.add(cb);
        }
        if (layoutListener == null) {
            layoutListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    checkCurrentDimens();
                    return true;
                }
            };
            // Only one listener is registered however many callbacks wait. It returns true, so
            // drawing is never held back.
            view.getViewTreeObserver().addOnPreDrawListener(layoutListener);
        }
    }

    private void checkCurrentDimens() {
        if (cbs.isEmpty()) {
            return;
        }
        int width = getViewWidth();
        int height = getViewHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        // The callbacks are copied and cleared before being called, so a callback that calls
        // getSize again is queued afresh.
        List<SizeReadyCallback> ready = new ArrayList<SizeReadyCallback>(cbs);
        cbs.clear();
        ViewTreeObserver observer = view.getViewTreeObserver();
        // A view tree observer that is no longer alive throws when used, so the listener is
        // removed only from a live one.
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(layoutListener);
        }
        layoutListener = null;
        for (SizeReadyCallback cb : ready) {
            cb.onSizeReady(width, height);
        }
    }

    private int getViewWidth() {
        if (view.getWidth() > 0) {
            // Padding is subtracted from the laid-out size. For example, 200 pixels wide with 10
            // pixels of padding on each side gives 180.
            return view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Before layout, a fixed LayoutParams width is taken as is, without subtracting padding.
        return lp != null ? lp.width : 0;
    }

    private int getViewHeight() {
        if (view.getHeight() > 0) {
            return view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return lp != null ? lp.height : 0;
    }
}
