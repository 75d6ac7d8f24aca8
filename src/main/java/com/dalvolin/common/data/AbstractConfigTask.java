/*
 * Base for tasks that fetch one configuration document from the portal and hand it to subclass
 * code. A subclass supplies the path and may change version, caching, retry count and delay.
 * execute stores params and the force flag in the task and queues it; run calls getResponse,
 * passes the result through checkResponse, then calls onResponse and finally handleResponse.
 * Callers that use getResponse directly must call handleResponse themselves so
 * TaskOptions.onFinished still fires.
 */
package com.dalvolin.common.data;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.dalvolin.common.Logger;
import com.dalvolin.common.io.StorageEntry;
import com.dalvolin.common.msg.MessageListener;
import com.dalvolin.common.network2.ConnectionType;
import com.dalvolin.common.network2.HttpClient;
import com.dalvolin.common.task.TaskExecutors;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 从 Portal 获取配置的任务。
 * <p>
 * GET {scheme}://{host}:{port}/api/{version}/{platform}/{path}. A failed attempt (I/O error or
 * HTTP 5xx) is retried up to {@link #getMaxRetryCount()} times. With {@link #isSupportCache()}
 * the body of each successful answer is kept under {@link #getConfigName()}; a cached copy
 * younger than {@link #getCacheLifetime()} is used without asking the server unless the task is
 * forced, and the cached copy stands in when the server cannot be reached.
 */
public abstract class AbstractConfigTask implements Runnable {

    private static final String TAG = "ConfigTask";

    /**
     * 请求的环境：平台、guid、服务器地址、网络状态，及缓存的存放位置
     */
    public static abstract class ConfigContext {
        @NonNull
        public final String platform;
        @NonNull
        public final String guid;
        @NonNull
        public final ServerUrl server;
        @Nullable
        public final ConnectionType connectionType;

        /**
         * A null server means the default portal address.
         */
        protected ConfigContext(@NonNull String platform, @NonNull String guid, @Nullable ServerUrl server, @Nullable ConnectionType connectionType) {
            this.platform = platform;
            this.guid = guid;
            // A null server is replaced with HostConfig's HR region address, so server is never
            // null after construction.
            this.server = server == null ? HostConfig.getServerUrl(HostConfig.Region.HR) : server;
            this.connectionType = connectionType;
        }

        /**
         * 名为 name 的缓存存放位置
         */
        @NonNull
        public abstract StorageEntry createStorage(String name);
    }

    /**
     * 任务结束（结果已处理）时的通知
     */
    public interface TaskOptions {
        void onFinished();
    }

    /**
     * 把消息监听者作为任务选项
     */
    public static class ListenerConfig implements TaskOptions {
        @Nullable
        public final MessageListener listener;

        public ListenerConfig(@Nullable MessageListener listener) {
            this.listener = listener;
        }

        @Override
        public void onFinished() {
        }
    }

    /**
     * 强制刷新时的请求参数
     */
    public static class Params {
        /**
         * Stamped with the wall-clock time when createParams builds the object, not when the task
         * later runs.
         */
        public final long createTime = System.currentTimeMillis();
    }

    @NonNull
    private final ConfigContext context;
    @Nullable
    private final TaskOptions options;

    /**
     * Set by each execute call and read by run and getResponse; before any execute they are null
     * and false, so a direct getResponse call still uses a fresh cache.
     */
    @Nullable
    private Object params;
    private boolean force;

    protected AbstractConfigTask(@NonNull ConfigContext context) {
        this(context, null);
    }

    protected AbstractConfigTask(@NonNull ConfigContext context, @Nullable TaskOptions options) {
        this.context = context;
        this.options = options;
    }

    @NonNull
    public ConfigContext getConfigContext() {
        return context;
    }

    @Nullable
    protected Object getParams() {
        return params;
    }

    // region 子类可改写的配置

    /** 请求路径（/api/{version}/{platform}/ 之后的部分） */
    @NonNull
    protected abstract String getUrlPath();

    /** 缓存名；为 null 时不缓存 */
    @Nullable
    protected String getConfigName() {
        return null;
    }

    @NonNull
    protected String getVersion() {
        return "v1";
    }

    protected boolean isSupportCache() {
        return false;
    }

    /** 缓存的有效期（毫秒），期内不强制时不访问服务器 */
    protected long getCacheLifetime() {
        return 10 * 60 * 1000L;
    }

    /** 失败后的重试次数 */
    protected int getMaxRetryCount() {
        return 2;
    }

    /** 第 retry 次重试前等待的毫秒数 */
    protected long getRetryDelay(int retry) {
        // With the defaults there are up to three requests: the first at once, then one after 1000
        // ms and one after 2000 ms, at most 3 s of waiting.
        return 1000L * retry;
    }

    @NonNull
    protected URL createUrl() throws MalformedURLException {
        // E.g. version "v1", platform "p" and path "list" give "/api/v1/p/list" on the server's
        // scheme, host and port; getUrlPath must not start with a slash or the path gets "//".
        String path = String.format("/api/%s/%s/%s", getVersion(), context.platform, getUrlPath());
        return new URL(context.server.scheme, context.server.host, context.server.port, path);
    }

    // endregion

    // region 执行

    /**
     * 创建强制刷新的参数
     */
    @NonNull
    public Object createParams() {
        return new Params();
    }

    /**
     * 在后台执行；params 不为 null 时为强制刷新
     */
    public void execute(@Nullable Object params) {
        // Any non-null params, such as those from createParams, makes the call forced and skips
        // the fresh-cache shortcut.
        execute(params, params != null);
    }

    /**
     * 在后台执行
     *
     * @param force true 时不使用未过期的缓存，总是访问服务器
     */
    public void execute(@Nullable Object params, boolean force) {
        this.params = params;
        this.force = force;
        // Both fields are written before the task is handed over because run reads them; a second
        // execute on the same object before the first run starts replaces them.
        TaskExecutors.execute(this);
    }

    /**
     * 取得数据，交给 {@link #onResponse(ConfigResponse)}，再通知任务结束
     */
    @Override
    public void run() {
        ConfigResponse response = getResponse();
        // A rejected response is dropped here, so onResponse and handleResponse both get null, the
        // same as when nothing could be fetched.
        if (response != null && !checkResponse(response)) {
            response = null;
        }
        try {
            onResponse(response);
        } finally {
            // In finally so handleResponse, and with it TaskOptions.onFinished, runs even when
            // onResponse throws.
            handleResponse(response);
        }
    }

    /**
     * 同步获取数据：缓存（未过期且不强制）、服务器、过期的缓存，依次尝试。
     *
     * @return null when neither the server nor the cache had an answer
     */
    @Nullable
    public ConfigResponse getResponse() {
        StorageEntry cache = getCacheEntry();
        // Forcing skips only this shortcut; the cache is still written on success and still read
        // as the last resort below.
        if (cache != null && !force && isCacheFresh(cache)) {
            byte[] data = readCache(cache);
            if (data != null) {
                logDebug("use cache " + cache.getName());
                // Cached results pass false as the third argument and network results pass true.
                return new ConfigResponse(ConfigResponse.CODE_CACHE, data, false);
            }
        }
        // A negative retry count is clamped, so there is always at least one attempt; the default
        // of 2 allows three.
        int maxRetry = Math.max(0, getMaxRetryCount());
        for (int attempt = 0; attempt <= maxRetry; ++attempt) {
            if (attempt > 0) {
                SystemClock.sleep(getRetryDelay(attempt));
            }
            HttpClient.HttpResponse http;
            try {
                // MalformedURLException from createUrl is an IOException, so a bad URL is also
                // retried until the attempts run out.
                http = request();
            } catch (IOException | RuntimeException e) {
                logDebug("request failed: " + e);
                continue;
            }
            // A 5xx code counts as a failed attempt and is retried after the next delay.
            if (http.code >= 500) {
                logDebug("server error " + http.code);
                continue;
            }
            if (http.code >= 200 && http.code < 300) {
                // A 2xx with no body returns CODE_EMPTY at once: the cache is neither written nor
                // used as a fallback.
                if (http.body == null || http.body.length == 0) {
                    return new ConfigResponse(ConfigResponse.CODE_EMPTY, null, true);
                }
                if (cache != null) {
                    writeCache(cache, http.body);
                }
                return new ConfigResponse(ConfigResponse.CODE_NETWORK, http.body, true);
            }
            // 4xx and the like: asking again gives the same answer.
            logDebug("response code " + http.code);
            // Codes outside 2xx and 5xx end the loop without more retries and fall through to the
            // cache.
            break;
        }
        // This fallback ignores age, so a stale copy is returned when the server fails, forced
        // runs included.
        if (cache != null) {
            byte[] data = readCache(cache);
            if (data != null) {
                return new ConfigResponse(ConfigResponse.CODE_CACHE, data, false);
            }
        }
        // Reached when no cache is configured, or the cache is missing or empty, and no attempt
        // succeeded.
        return null;
    }

    @NonNull
    private HttpClient.HttpResponse request() throws IOException {
        URL url = createUrl();
        logDebug("GET " + url);
        HttpURLConnection conn = new HttpClient(15000, 15000).openConnection(url, HttpClient.HttpMethod.GET, null);
        try {
            return HttpClient.readResponse(conn);
        } finally {
            // Disconnect runs once readResponse has either returned or thrown.
            conn.disconnect();
        }
    }

    @Nullable
    private StorageEntry getCacheEntry() {
        if (!isSupportCache()) {
            return null;
        }
        String name = getConfigName();
        // Caching needs both isSupportCache and a non-empty getConfigName; a StorageEntry that
        // cannot be created just turns caching off for this run.
        if (name == null || name.isEmpty()) {
            return null;
        }
        try {
            return context.createStorage(name);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private boolean isCacheFresh(@NonNull StorageEntry cache) {
        if (!cache.exists()) {
            return false;
        }
        // File.lastModified returns 0 for a missing file or on error, which modified > 0 treats as
        // stale, and a negative age from a clock set back is stale too. With the 10-minute
        // default, a copy written 9 minutes ago (540000 ms) is fresh and one written 11 minutes
        // ago is not.
        long modified = new java.io.File(cache.getAbsolutePath()).lastModified();
        long age = System.currentTimeMillis() - modified;
        return modified > 0 && age >= 0 && age < getCacheLifetime();
    }

    @Nullable
    private static byte[] readCache(@NonNull StorageEntry cache) {
        try {
            if (!cache.exists()) {
                return null;
            }
            byte[] data = cache.readAllBytes();
            // An empty cache file counts as no cache at all.
            return (data == null || data.length == 0) ? null : data;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void writeCache(@NonNull StorageEntry cache, @NonNull byte[] data) {
        OutputStream output = null;
        try {
            output = cache.openOutput();
            output.write(data);
        } catch (IOException | RuntimeException e) {
            // 缓存失败不影响结果
        } finally {
            com.dalvolin.common.Utils.closeQuietly(output);
        }
    }

    // endregion

    // region 结果

    /**
     * 检查取得的数据能否使用；不能使用时当作没有结果
     */
    public boolean checkResponse(@NonNull ConfigResponse response) {
        // The default accepts every response; a subclass can override it, and returning false
        // makes run treat the fetch as having no data.
        return true;
    }

    /**
     * 任务结束：结果（可为 null）已处理完。Callers that fetch with {@link #getResponse()} and
     * process the data themselves call this instead of {@link #onResponse(ConfigResponse)}.
     */
    public void handleResponse(@Nullable ConfigResponse response) {
        logDebug(response == null ? "finished without data" : "finished, code " + response.getStatusCode());
        if (options != null) {
            // With no TaskOptions only the log line happens.
            options.onFinished();
        }
    }

    /**
     * 异步执行（{@link #execute}）时的结果处理；子类改写时先调用 super
     */
    protected void onResponse(@Nullable ConfigResponse response) {
    }

    // endregion

    protected boolean isDebugEnabled() {
        return Logger.isDebugLoggable(TAG);
    }

    protected void logDebug(String msg) {
        if (isDebugEnabled()) {
            Log.d(TAG, getClass().getSimpleName() + ": " + msg);
        }
    }
}
