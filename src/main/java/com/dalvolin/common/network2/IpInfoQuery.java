/*
 * Runs a Portal "ip_info" query off the calling thread and reports the answer to a listener. query
 * schedules one task on TaskExecutors. That task calls PortalQuery.query with the given server,
 * retry count and connection kind. It then copies code, ip and region from the answer into a
 * Result.
 */
package com.dalvolin.common.network2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvolin.common.data.ServerUrl;
import com.dalvolin.common.task.TaskExecutors;

/**
 * 查询本机出口 IP 的归属（Portal "ip_info"）
 */
public class IpInfoQuery {

    public static class Result {
        /** 归属类型；-1 为查询失败 */
        public final int code;
        @Nullable
        public final String ip;
        @Nullable
        public final String region;

        /**
         * Package-private, so only code in this package builds Result objects.
         */
        Result(int code, @Nullable String ip, @Nullable String region) {
            this.code = code;
            this.ip = ip;
            this.region = region;
        }
    }

    public interface Listener {
        /** 在工作线程上回调 */
        void onQueryResult(Object privateData, Result result);
    }

    /**
     * 在后台查询
     *
     * @param server      为 null 时用默认 Portal
     * @param retry       失败后的重试次数
     * @param privateData 原样交还给 listener
     */
    public static void query(@NonNull Context context, @Nullable final ServerUrl server, final int retry,
                             @NonNull final Listener listener, @Nullable final Object privateData,
                             @Nullable final ConnectionType.ConnectionKind kind) {
        // query returns immediately; the outcome reaches the caller only through the listener.
        TaskExecutors.execute(new Runnable() {
            @Override
            public void run() {
                PortalQuery.Answer answer = PortalQuery.query(server, "ip_info", retry, kind);
                listener.onQueryResult(privateData, new Result(answer.code, answer.ip, answer.region));
            }
        });
    }
}
