/*
 * Keeps the set of live requests and a FIFO of requests not yet begun. A main-thread runnable
 * drains that FIFO one request per message. The paused flag gates the FIFO, and it also decides
 * whether running requests switch to cache-first loading or are resumed. clearRequests cancels
 * everything and empties both collections.
 */
package com.gardenix.common.imageloader.request;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 记录排队加载的请求，统一暂停、恢复和清理。排队的请求逐个在主线程开始；暂停期间排队的请求等到
 * resumeRequests() 才开始。
 */
public class RequestTracker {

    /**
     * 弱引用：请求由它的 Target(即视图的tag)持有，视图不在了请求也就不再跟踪。
     */
    private final Set<Request> requests = Collections.newSetFromMap(new WeakHashMap<Request, Boolean>());
    /**
     * 排了队但还没开始的请求
     */
    private final List<Request> notStarted = new ArrayList<Request>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean isPaused;

    private final Runnable queueRunner = new Runnable() {
        @Override
        public void run() {
            if (isPaused || notStarted.isEmpty()) {
                return;
            }
            // 一次只开始一个请求，其余的留给下一条消息，不长时间占住主线程。
            Request request = notStarted.remove(0);
            request.begin();
            if (!notStarted.isEmpty()) {
                handler.post(this);
            }
        }
    };

    /**
     * 记下请求并排队；未暂停时在主线程依次开始。
     */
    public void runToRequestQueue(Request request) {
        requests.add(request);
        notStarted.add(request);
        if (!isPaused) {
            // Dropping a runner that is already posted before posting again keeps at most one
            // runner in the handler's queue.
            handler.removeCallbacks(queueRunner);
            handler.post(queueRunner);
        }
    }

    /**
     * 不再跟踪该请求(它已被取消并回收)。
     */
    public boolean removeRequest(Request request) {
        notStarted.remove(request);
        return requests.remove(request);
    }

    public boolean isPaused() {
        return isPaused;
    }

    /**
     * 正在加载的请求转为缓存优先方式：内存里有的图片照常显示，其余等恢复后再加载。
     */
    public void pauseRequests() {
        isPaused = true;
        handler.removeCallbacks(queueRunner);
        // Unstarted requests stay in notStarted untouched, and begin only after resumeRequests.
        for (Request request : new ArrayList<Request>(requests)) {
            if (request.isRunning()) {
                request.pause2();
            }
        }
    }

    /**
     * 没开始的请求开始，其余没完成、没取消的请求重新加载。
     */
    public void resumeRequests() {
        isPaused = false;
        for (Request request : new ArrayList<Request>(requests)) {
            // Requests still waiting are skipped here, because the queue runner begins them below.
            if (notStarted.contains(request)) {
                continue;
            }
            // Finished, cancelled and failed requests are left alone, so only interrupted loads
            // start again.
            if (!request.isComplete() && !request.isCancelled() && !request.isFailed()) {
                request.resume();
            }
        }
        if (!notStarted.isEmpty()) {
            handler.removeCallbacks(queueRunner);
            handler.post(queueRunner);
        }
    }

    /**
     * 取消所有请求。请求仍挂在各自的 Target 上，由 RequestBuilder.into 换下时回收，这里不回收，
     * 免得同一个请求两次进对象池。
     */
    public void clearRequests() {
        handler.removeCallbacks(queueRunner);
        for (Request request : new ArrayList<Request>(requests)) {
            request.cancel();
        }
        requests.clear();
        notStarted.clear();
    }
}
