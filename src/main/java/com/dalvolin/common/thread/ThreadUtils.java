/*
 * Compares the calling thread's Looper with the main Looper, so a thread that has no Looper gives
 * false.
 */
package com.dalvolin.common.thread;

import android.os.Looper;

/**
 * 线程相关工具
 */
public class ThreadUtils {

    /**
     * 当前线程是否为主线程
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
