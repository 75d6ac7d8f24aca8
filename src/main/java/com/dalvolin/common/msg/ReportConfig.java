/*
 * Keeps process-wide switches for which kinds of report may be sent, all set together through
 * ReportAllow.set. Also declares a Callback interface for log lines that carry an event.
 */
package com.dalvolin.common.msg;

import android.util.Log;

import com.dalvolin.common.Logger;

/**
 * 决定是否要上报某个类型的消息
 */
public class ReportConfig {

    public interface Callback {
        void onLog(String message, String event);
    }

    public static class ReportAllow {
        /**
         * These are static fields, so a call to set affects every reader in the same class loader;
         * they stay false until set runs.
         */
        private static boolean tgAllowed;
        private static boolean authAllowed;
        private static boolean missedLinkAllowed;
        private static boolean wifiAccelAllowed;

        /**
         * 设置各类消息是否允许上报
         */
        public static void set(boolean tgAllowed,
                               boolean authAllowed,
                               boolean missedLinkAllowed,
                               boolean wifiAccelAllowed) {
            ReportAllow.tgAllowed = tgAllowed;
            ReportAllow.authAllowed = authAllowed;
            ReportAllow.missedLinkAllowed = missedLinkAllowed;
            ReportAllow.wifiAccelAllowed = wifiAccelAllowed;
            // The debug line is built and logged only when Logger allows debug logging for the
            // DalvolinMessage tag.
            if (Logger.isDebugLoggable("DalvolinMessage")) {
                Log.d("DalvolinMessage", String.format("ReportAllow set: tg=%b, auth=%b, missedLink=%b, wifiAccelSwitch=%b",
                        tgAllowed, authAllowed, missedLinkAllowed, wifiAccelAllowed));
            }
        }
    }
}
