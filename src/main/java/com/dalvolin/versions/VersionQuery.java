/*
 * Runs one version lookup for an Android channel: query builds a ChannelRequest, wraps it in a
 * QueryTask with the caller's version, version code, store and listener, and starts it. When the
 * task delivers a ConfigResponse, the handling is posted to MainHandler. There the body is parsed
 * into a Response, and the listener receives its Result and status code, or null and 0 on any
 * failure.
 */
package com.dalvolin.versions;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.MainHandler;

import com.dalvolin.common.data.AbstractConfigTask;
import com.dalvolin.common.data.ConfigResponse;
import com.dalvolin.common.data.ServerUrl;
import com.dalvolin.common.io.StorageDirs;
import com.dalvolin.common.io.StorageEntries;
import com.dalvolin.common.io.StorageEntry;
import com.dalvolin.common.network2.ConnectionType;

import java.io.IOException;

public class VersionQuery {

    /**
     * Request context whose storage is the StorageDirs file for the bare channel name.
     */
    static class ChannelRequest extends AbstractConfigTask.ConfigContext {

        ChannelRequest(@NonNull String platform, @NonNull String channel, @Nullable ServerUrl serverUrl, @Nullable ConnectionType connectionType) {
            super(platform, channel, serverUrl, connectionType);
        }

        @NonNull
        @Override
        public StorageEntry createStorage(String channelBare) {
            return StorageEntries.fromFile(StorageDirs.getFile(channelBare));
        }

    }

    public interface QueryListener {
        void onQueryResult(VersionTask.Result result, int httpStatus);
    }

    static class QueryTask extends VersionTask {
        private final String version;
        private final int versionCode;
        private final VersionStore store;
        private QueryListener listener;

        QueryTask(ChannelRequest request, String version, int versionCode, VersionStore store, QueryListener listener) {
            super(request);
            this.listener = listener;
            this.version = version;
            this.versionCode = versionCode;
            this.store = store;
        }

        @Override
        protected void onResult(@Nullable final ConfigResponse response) {
            super.onResult(response);
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // The listener is taken and cleared before any check, so it is called at most
                    // once even if onResult runs again.
                    final QueryListener tempListener = listener;
                    listener = null;
                    if (tempListener == null) {
                        return;
                    }
                    // A missing response or body counts as failure, as do a parse exception and a
                    // null parse result below.
                    if (response == null || response.data == null) {
                        notifyFailure(tempListener);
                        return;
                    }
                    Response resp;
                    try {
                        resp = Response.parse(response.getData());
                    } catch (IOException | RuntimeException ignored) {
                        notifyFailure(tempListener);
                        return;
                    }
                    if (resp != null) {
                        // The Result is built from the parsed response together with the caller's
                        // version, version code and store.
                        tempListener.onQueryResult(resp.toResult(version, versionCode, store), resp.getStatusCode());
                    } else {
                        notifyFailure(tempListener);
                    }
                }
            };
            // Parsing and the callback run in the posted Runnable via MainHandler, not on the
            // thread that called onResult.
            MainHandler.getInstance().post(task);
        }

        private static void notifyFailure(QueryListener listener) {
            // Failure is reported as a null result with HTTP status 0.
            listener.onQueryResult(null, 0);
        }

        void start() {
            execute(null, true);
        }
    }

    /**
     * 查询SDK版本号
     *
     * @param serverUrl   服务器url
     * @param cnnType     连接类型
     * @param channelName 渠道名
     * @param listener    回调
     */
    public static void query(@Nullable ServerUrl serverUrl, @Nullable ConnectionType cnnType, @Nullable VersionStore versionStore, @NonNull String channelName, @NonNull String version, int versionCode, @Nullable QueryListener listener) {
        ChannelRequest request = new ChannelRequest("android", channelName, serverUrl, cnnType);
        QueryTask task = new QueryTask(request, version, versionCode, versionStore, listener);
        task.start();
    }

}
