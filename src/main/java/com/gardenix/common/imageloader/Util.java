/*
 * Small helpers for the image loader: a main-thread check, a queue factory for object pools, a
 * size check, and the memory-cache key.
 */
package com.gardenix.common.imageloader;

import android.os.Looper;

import com.gardenix.utils.MD5Utils;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * 图片加载用到的小工具。
 */
public final class Util {

    private Util() {
    }

    /**
     * 不在主线程时抛 IllegalArgumentException。
     */
    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalArgumentException("You must call this method on the main thread");
        }
    }

    /**
     * 对象池用的队列，size 为初始容量。
     */
    public static <T> Queue<T> createQueue(int size) {
        return new ArrayDeque<T>(size);
    }

    /**
     * 宽高都大于0才算给定了尺寸。
     */
    public static boolean isValidDimensions(int width, int height) {
        return width > 0 && height > 0;
    }

    /**
     * 内存缓存的键：url 与请求尺寸一起取 md5。
     */
    public static String md5url(String url, int width, int height) {
        // The request size is part of the key, so the same url at 100 x 200 and at 200 x 200 is
        // cached as two separate entries. For example, the hash is taken of "a_100x200".
        return MD5Utils.md5sum(url + "_" + width + "x" + height);
    }
}
