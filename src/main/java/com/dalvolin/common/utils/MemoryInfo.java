/*
 * Reads the device's total RAM in bytes through ActivityManager, and returns 0 when that service
 * is missing.
 */
package com.dalvolin.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.support.annotation.NonNull;

/**
 * 内存信息
 */
public class MemoryInfo {

    /** 设备总内存（字节）；读不到时为 0 */
    public static long getTotalMemory(@NonNull Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return 0;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills in the passed object in place; the result is then read from
        // totalMem.
        am.getMemoryInfo(info);
        return info.totalMem;
    }
}
