/*
 * Holds one process-wide switch for all logging; the field is volatile, so a change made on one
 * thread is seen by others.
 */
package com.dalvolin.common.io;

/**
 * 日志开关。When enabled, every log level of every tag is written.
 */
public class LogConfig {

    private static volatile boolean allLogEnabled;

    public static boolean isAllLogEnabled() {
        return allLogEnabled;
    }

    public static void setEnabled(boolean enabled) {
        allLogEnabled = enabled;
    }
}
