/*
 * Wraps android.util.Log so each message first passes a static LogChecker, and the helpers differ
 * only in priority. The default checker lets everything through when LogConfig reports all logging
 * enabled; otherwise Log.isLoggable decides for the tag and level.
 */
package com.dalvolin.common;

import android.util.Log;

import com.dalvolin.common.io.LogConfig;

public class Logger {

    private static LogChecker checker = new DefaultLogChecker();

    public static void printLog(String tag, int priority, String msg) {
        // Null messages are dropped before the checker is consulted.
        if (msg != null && isLoggable(tag, priority)) {
            Log.println(priority, tag, msg);
        }
    }

    public static boolean isLoggable(String tag, int level) {
        return checker.isLoggable(tag, level);
    }

    public static boolean isDebugLoggable(String tag) {
        return isLoggable(tag, Log.DEBUG);
    }

    public static void logInfo(String tag, String msg) {
        printLog(tag, Log.INFO, msg);
    }

    public static void logWarn(String tag, String msg) {
        printLog(tag, Log.WARN, msg);
    }

    public static void logWarnWithThrowable(String tag, String msg, Throwable err) {
        // Unlike printLog, this does not null-check the message; the message and the throwable go
        // to Log.w together.
        if (isLoggable(tag, Log.WARN)) {
            Log.w(tag, msg, err);
        }
    }

    public static void logError(String tag, String msg) {
        printLog(tag, Log.ERROR, msg);
    }

    private static class DefaultLogChecker implements LogChecker {
        @Override
        public boolean isLoggable(String tag, int level) {
            return LogConfig.isAllLogEnabled() || Log.isLoggable(tag, level);
        }
    }


    public interface LogChecker {

        boolean isLoggable(String tag, int level);
    }
}
