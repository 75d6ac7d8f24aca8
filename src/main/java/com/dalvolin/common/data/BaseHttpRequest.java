/*
 * Base for HTTP calls to a server node. A subclass supplies the path and retry count and may
 * override the protocol, whether auth is needed, and the response handler. start submits a
 * RetryTask to the given executor. The task builds the URL from the node's server, sends with the
 * credentials as headers, and resends only on HTTP 500 with a doubling delay. It then hands the
 * final Response, or null if the URL could not be built, to onResponse on that executor thread.
 */
package com.dalvolin.common.data;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dalvolin.common.Utils;
import com.dalvolin.common.network2.ConnectionType;
import com.dalvolin.common.network2.HttpClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Executor;

public abstract class BaseHttpRequest {

    /**
     * A null server is replaced with HostConfig.getServerUrl(HostConfig.Region.HR), so the node always has one.
     */
    public static class DefaultedHttpRequest extends ServerNode {

        public DefaultedHttpRequest(@NonNull String appId, @NonNull String appVersion, @Nullable ServerUrl server, @Nullable ConnectionType connetionType) {
            super(appId, appVersion, orDefault(server), connetionType);
        }

        @NonNull
        private static ServerUrl orDefault(@Nullable ServerUrl server) {
            return server == null ? HostConfig.getServerUrl(HostConfig.Region.HR) : server;
        }
    }

    public static class Credentials {

        public final String userId;
        public final String accessToken;
        public final String bearerToken;

        /**
         * Leaves accessToken null, so sendRequest omits the accessToken header for these
         * credentials.
         */
        public Credentials(String userId, String bearerToken) {
            this(userId, bearerToken, null);
        }

        public Credentials(String userId, String bearerToken, String accessToken) {
            this.userId = userId;
            this.bearerToken = bearerToken;
            this.accessToken = accessToken;
        }

        /**
         * Two credentials are equal when all three fields match, with each comparison done
         * null-aware through Utils.safeEquals.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Credentials)) {
                return false;
            }
            Credentials that = (Credentials) obj;
            return Utils.safeEquals(this.userId, that.userId) &&
                    Utils.safeEquals(this.bearerToken, that.bearerToken) &&
                    Utils.safeEquals(this.accessToken, that.accessToken);
        }

    }


    @NonNull
    protected final DefaultedHttpRequest config;
    @NonNull
    protected final Credentials credentials;
    @NonNull
    private final HttpClient.HttpMethod method;
    @Nullable
    private final byte[] body;

    protected BaseHttpRequest(@NonNull DefaultedHttpRequest config,
                              @NonNull Credentials credentials,
                              @NonNull HttpClient.HttpMethod method,
                              @Nullable byte[] body) {
        this.config = config;
        this.credentials = credentials;
        this.method = method;
        this.body = body;
    }

    /**
     * A null or empty value adds no header at all, because TextUtils.isEmpty treats both alike.
     */
    private static void setHeader(URLConnection connection, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            connection.setRequestProperty(key, value);
        }
    }

    /**
     * 启动数据请求
     *
     * @param executor 任务执行线程池
     */
    public void start(@NonNull Executor executor) {
        executor.execute(new RetryTask());
    }

    /**
     * Never returns null. If an IOException or RuntimeException is thrown, it returns whatever was
     * set before the failure, so a null result means the call failed, even when connection is
     * non-null.
     */
    @NonNull
    private Response sendRequest(URL url) {
        HttpURLConnection connection = null;
        HttpClient.HttpResponse result = null;
        try {
            connection = new HttpClient(15000, 15000).openConnection(url, method, HttpClient.ContentType.JSON.value);
            // The bearer header is added only when the subclass needs auth and a non-empty token
            // is present.
            if (needsAuth() && !TextUtils.isEmpty(credentials.bearerToken)) {
                connection.addRequestProperty("Authorization", "Bearer " + credentials.bearerToken);
            }
            setHeader(connection, "userId", credentials.userId);
            setHeader(connection, "accessToken", credentials.accessToken);
            // GET and DELETE only read the response. Every other method writes body first, and
            // body may be null.
            switch (method) {
                case GET:
                case DELETE:
                    result = HttpClient.readResponse(connection);
                    break;
                default:
                    result = HttpClient.send(connection, body);
                    break;
            }
        } catch (IOException | RuntimeException ex) {
            // Ignore
        }
        return new Response(connection, result);
    }

    /**
     * Host and port come from config.server, the scheme from getProtocol and the file part from
     * getPath. A malformed result raises MalformedURLException, which is an IOException.
     */
    private URL buildUrl() throws IOException {
        return new URL(
                getProtocol(),
                config.server.host,
                config.server.port,
                getPath()
        );
    }

    protected String getProtocol() {
        return config.server.scheme;
    }

    protected abstract int getRetryCount();

    protected void onResponse(@Nullable Response response) { /* Empty */ }

    protected abstract String getPath();

    protected boolean needsAuth() {
        return true;
    }

    private class RetryTask implements Runnable {

        /**
         * 处理数据请求事务，遇数据返回错误重试
         *
         * @return 请求结果
         */
        @Nullable
        private Response executeWithRetry() {
            final URL url;
            try {
                url = buildUrl();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            // With a retry count of 2 and a server that keeps answering 500: send, sleep 10 s,
            // send, sleep 20 s, send, then return the third response. That makes at most
            // retryCount + 1 attempts.
            int retryCount = getRetryCount();
            int delayTimeMs = 10000;

            while (true) {
                Response resp = sendRequest(url);
                // This check comes before the status check, so the response from the last allowed
                // attempt is returned whatever its status.
                if (retryCount <= 0) {
                    return resp;
                }
                // A null result, meaning a transport failure, ends the loop without retrying. Only
                // a 500 status leads to another attempt.
                if ((resp.result == null) || (resp.result.statusCode != HttpURLConnection.HTTP_INTERNAL_ERROR)) {
                    return resp;
                }

                SystemClock.sleep(delayTimeMs);
                delayTimeMs *= 2;
                --retryCount;
            }
        }

        @Override
        public void run() {
            // Runs on the executor thread. onResponse receives null only when buildUrl failed.
            onResponse(executeWithRetry());
        }

    }

    public static class Response {

        @Nullable
        public final HttpURLConnection connection;

        @Nullable
        public final HttpClient.HttpResponse result;

        public Response(@Nullable HttpURLConnection connection, @Nullable HttpClient.HttpResponse result) {
            this.connection = connection;
            this.result = result;
        }

    }
}
