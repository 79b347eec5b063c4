package com.gardenix.common.imageloader.request;

/**
 * BitmapRequest 的状态。
 */
public enum Status {
    /** 已创建，尚未开始 */
    PENDING,
    /** 等待目标给出尺寸 */
    WAITING_FOR_SIZE,
    /** 正在加载 */
    RUNNING,
    /** 缓存优先方式加载中(pause2) */
    CACHE,
    /** 已显示结果 */
    COMPLETE,
    /** 加载失败 */
    FAILED,
    /** 已取消 */
    CANCELLED,
    /** 已暂停 */
    PAUSED,
}
