/*
 * Lifecycle contract of one image load that RequestTracker queues, starts, pauses, resumes and
 * cancels. Results come back through ResourceCallback, and they are dropped while the request is
 * cancelled or paused.
 */
package com.gardenix.common.imageloader.request;

import android.graphics.Bitmap;

/**
 * 一个图片加载请求。状态见 Status；RequestTracker 按这些方法暂停、恢复和清理请求。
 */
public interface Request {

    /**
     * 开始加载：显示占位图，得到尺寸后交给 LoadStack。
     */
    void begin();

    /**
     * 取消后到达的结果被丢弃。
     */
    void cancel();

    Key getKey();

    boolean isCancelled();

    boolean isComplete();

    boolean isFailed();

    boolean isPaused();

    boolean isResourceSet();

    boolean isRunning();

    /**
     * 暂停，显示占位图；到达的结果被丢弃，直到 resume()。
     */
    void pause();

    /**
     * 暂停后以"缓存优先"方式重新开始：内存中已有的图片立即显示，其余等 resume()。
     */
    void pause2();

    /**
     * 放回对象池，之后不能再用这个请求。
     */
    void recycle();

    /**
     * RequestTracker calls this only on requests it is not holding back as unstarted, and only
     * when they are not complete, cancelled or failed.
     */
    void resume();

    /**
     * LoadStack 交回结果的回调。
     */
    interface ResourceCallback {
        void onResource(Bitmap resource);

        void onException();
    }
}
