/*
 * Turns a SmartDnsDetector result into a short debug label. null gives "...", code 0 or 1 gives
 * "off" or "on" with the IP in parentheses when there is one, and any other code gives "failed
 * (code)", so -1 gives "failed (-1)".
 */
package com.dalvolin.common.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvolin.common.network2.SmartDnsDetector;

/**
 * 调试页显示用的文本
 */
public class DebugInfoFormatter {

    @NonNull
    public static String format(@Nullable SmartDnsDetector.Result result) {
        if (result == null) {
            return "...";
        }
        switch (result.code) {
            case 0:
                return "off" + (result.ip == null ? "" : " (" + result.ip + ")");
            case 1:
                return "on" + (result.ip == null ? "" : " (" + result.ip + ")");
            default:
                return "failed (" + result.code + ")";
        }
    }
}
