/*
 * Runs the Portal "smart_dns" query on a TaskExecutors pool thread and reports the outcome once to
 * a listener, as a Result that keeps the code and IP and drops the region. start returns at once.
 * The callback comes later on that worker thread, and the caller's privateData is handed back
 * unchanged so that one listener can tell its calls apart.
 */
package com.dalvolin.common.network2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvolin.common.Utils;
import com.dalvolin.common.data.ServerUrl;
import com.dalvolin.common.task.TaskExecutors;

/**
 * 检测本机网络是否使用了智能 DNS（Portal "smart_dns"）
 */
public class SmartDnsDetector {

    public static class Result {
        /** 0 未使用，1 使用，-1 检测失败 */
        public final int code;
        @Nullable
        public final String ip;

        public Result(int code, @Nullable String ip) {
            this.code = code;
            this.ip = ip;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Result)) {
                return false;
            }
            Result that = (Result) o;
            // Equality uses only code and ip, so a listener can compare a result with the previous
            // one to see whether anything changed.
            return code == that.code && Utils.safeEquals(ip, that.ip);
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so results that are equal also hash alike.
            return code * 31 + (ip == null ? 0 : ip.hashCode());
        }
    }

    public interface Listener {
        /** 在工作线程上回调 */
        void onStatusChanged(Object privateData, Result status);
    }

    public static void start(@NonNull Context context, @Nullable final ServerUrl server, final int retry,
                             @NonNull final Listener listener, @Nullable final Object privateData,
                             @Nullable final ConnectionType.ConnectionKind kind) {
        TaskExecutors.execute(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker for up to retry + 1 attempts.
                PortalQuery.Answer answer = PortalQuery.query(server, "smart_dns", retry, kind);
                // A failed query still produces a callback, with code -1 and a null ip; no
                // exception reaches the listener.
                listener.onStatusChanged(privateData, new Result(answer.code, answer.ip));
            }
        });
    }
}
