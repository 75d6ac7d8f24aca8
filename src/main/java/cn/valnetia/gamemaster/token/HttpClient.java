/*
 * Runs account-system requests asynchronously. The public send, get and delete overloads fill in
 * defaults and all reach request, which calls start, runs execute on the task pool and hands the
 * result to deliver. execute opens a connection through the network2 HttpClient, applies the
 * headers and returns null on any thrown error. Whether a request counts as carrying a session is
 * read back from its headers, which RequestUtil builds from the stored session.
 */
package cn.valnetia.gamemaster.token;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.SessionInfo;

import com.dalvolin.common.network2.HttpClient.HttpMethod;
import com.dalvolin.common.task.TaskExecutors;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * 账户系统的异步 HTTP 请求。
 * <p>
 * Requests run on the task pool. The last argument of each call tells whether the callback runs
 * on the main thread (true) or on the worker thread (false).
 */
public class HttpClient {

    /**
     * Used as both the connect and the read timeout by every overload that takes no timeouts.
     */
    private static final int DEFAULT_TIMEOUT = 15000;

    /**
     * 请求头的组装
     */
    public static class RequestUtil {

        private static final SecureRandom random = new SecureRandom();

        /**
         * 随机串，用于登录密码摘要与签名头
         */
        @NonNull
        public static String generateNonce() {
            // The 16 random bytes encode to 22 URL-safe Base64 characters with no padding and no
            // line break, since 16 bytes are 128 bits and each character carries 6.
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        }

        /**
         * 所有请求共用的头
         */
        @NonNull
        public static List<HttpHeader> getDefaultHeaders() {
            // A new list on every call, so callers may add to it without affecting one another.
            List<HttpHeader> headers = new ArrayList<>(4);
            headers.add(new HttpHeader("Accept", "application/json"));
            return headers;
        }

        /**
         * @param base        在其后追加；null 时从默认头开始
         * @param json        是否加 JSON 的 Content-Type
         * @param withSession 是否加当前会话的 userId 与 accessToken（未登录时不加）
         */
        @NonNull
        public static List<HttpHeader> buildHeaders(@Nullable List<HttpHeader> base, boolean json, boolean withSession) {
            // Copies base, so the caller's list is left unchanged; without a base, the list starts
            // with the Accept header.
            List<HttpHeader> headers = new ArrayList<>(base == null ? getDefaultHeaders() : base);
            if (json) {
                headers.add(new HttpHeader("Content-Type", "application/json"));
            }
            if (withSession) {
                // The session is read when the headers are built, so a request built while logged
                // out carries no session headers even if withSession is true, and its 401 is later
                // delivered to onSuccess.
                SessionInfo session = AccountManager.getInstance().getToken();
                if (session != null) {
                    if (session.getUserId() != null) {
                        headers.add(new HttpHeader("userId", session.getUserId()));
                    }
                    if (session.getAccessToken() != null) {
                        headers.add(new HttpHeader("accessToken", session.getAccessToken()));
                    }
                }
            }
            return headers;
        }

        /**
         * JSON 请求头
         */
        @NonNull
        public static List<HttpHeader> buildHeaders(boolean withSession) {
            return buildHeaders(null, true, withSession);
        }

        /**
         * 不带 Content-Type 的请求头
         */
        @NonNull
        public static List<HttpHeader> buildPlainHeaders(boolean withSession) {
            return buildHeaders(null, false, withSession);
        }

        /**
         * 带随机串与时间戳的请求头（服务器据此拒绝重放）
         */
        @NonNull
        public static List<HttpHeader> buildSignedHeaders(@NonNull String nonce, boolean json, boolean withSession) {
            List<HttpHeader> headers = buildHeaders(null, json, withSession);
            headers.add(new HttpHeader("nonce", nonce));
            // Seconds, not milliseconds: e.g. 12345678 ms gives "12345".
            headers.add(new HttpHeader("timestamp", Long.toString(System.currentTimeMillis() / 1000L)));
            return headers;
        }
    }

    public static void send(@Nullable List<HttpHeader> headers, @Nullable ActivityCallback callback, @NonNull URL url,
                            @Nullable byte[] body, int connectTimeout, int readTimeout, boolean callOnMainThread) {
        // Every send overload uses POST.
        request(HttpMethod.POST, headers, callback, url, body, connectTimeout, readTimeout, callOnMainThread);
    }

    public static void send(@Nullable List<HttpHeader> headers, @Nullable ActivityCallback callback, @NonNull URL url,
                            @Nullable byte[] body, boolean callOnMainThread) {
        send(headers, callback, url, body, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT, callOnMainThread);
    }

    public static void send(@Nullable ActivityCallback callback, @NonNull URL url, @Nullable byte[] body, boolean callOnMainThread) {
        // These two short forms send JSON headers without a session.
        send(RequestUtil.buildHeaders(false), callback, url, body, callOnMainThread);
    }

    public static void send(@Nullable ActivityCallback callback, @NonNull URL url, boolean callOnMainThread) {
        send(RequestUtil.buildHeaders(false), callback, url, null, callOnMainThread);
    }

    public static void get(@Nullable List<HttpHeader> headers, @Nullable ActivityCallback callback, @NonNull URL url, boolean callOnMainThread) {
        request(HttpMethod.GET, headers, callback, url, null, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT, callOnMainThread);
    }

    public static void delete(@Nullable List<HttpHeader> headers, @Nullable ActivityCallback callback, @NonNull URL url, boolean callOnMainThread) {
        request(HttpMethod.DELETE, headers, callback, url, null, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT, callOnMainThread);
    }

    private static void request(@NonNull final HttpMethod method, @Nullable final List<HttpHeader> headers,
                                @Nullable final ActivityCallback callback, @NonNull final URL url, @Nullable final byte[] body,
                                final int connectTimeout, final int readTimeout, final boolean callOnMainThread) {
        // start runs on the calling thread, before the task is queued.
        if (callback != null) {
            callback.start();
        }
        TaskExecutors.execute(new Runnable() {
            @Override
            public void run() {
                // execute runs on the pool thread; with a null callback the request still goes out
                // and the answer is dropped.
                HttpResponse response = execute(method, headers, url, body, connectTimeout, readTimeout);
                if (callback != null) {
                    // hasSession is read from the same headers that were sent, so the 401 routing
                    // matches what the server received.
                    deliver(callback, response, hasSession(headers), callOnMainThread);
                }
            }
        });
    }

    /**
     * 请求是否带了会话的 accessToken 头
     */
    private static boolean hasSession(@Nullable List<HttpHeader> headers) {
        if (headers != null) {
            for (HttpHeader header : headers) {
                // Exact, case-sensitive match on the name RequestUtil uses for the session header.
                if ("accessToken".equals(header.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 同步执行；失败时返回 null
     */
    @Nullable
    static HttpResponse execute(@NonNull HttpMethod method, @Nullable List<HttpHeader> headers, @NonNull URL url,
                                @Nullable byte[] body, int connectTimeout, int readTimeout) {
        HttpURLConnection conn = null;
        try {
            // Headers are set after opening and before send or readResponse, because
            // HttpURLConnection accepts request properties only before the connection is used.
            conn = new com.dalvolin.common.network2.HttpClient(connectTimeout, readTimeout)
                    .openConnection(url, method, null);
            if (headers != null) {
                for (HttpHeader header : headers) {
                    conn.setRequestProperty(header.name, header.value);
                }
            }
            com.dalvolin.common.network2.HttpClient.HttpResponse result;
            // Only POST and PUT write the body; for GET and DELETE any body is ignored.
            if (method == HttpMethod.POST || method == HttpMethod.PUT) {
                result = com.dalvolin.common.network2.HttpClient.send(conn, body);
            } else {
                result = com.dalvolin.common.network2.HttpClient.readResponse(conn);
            }
            // The header fields are read here, before the finally block disconnects.
            return new HttpResponse(conn.getHeaderFields(), result.body, result.code);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void deliver(@NonNull final ActivityCallback callback, @Nullable final HttpResponse response,
                                final boolean withSession, boolean callOnMainThread) {
        // Without the main-thread flag, the callback runs right here on the pool thread, so it
        // must not touch views.
        if (!callOnMainThread) {
            callback.deliver(response, withSession);
            return;
        }
        // Posted through MainHandler; the response and flag are captured as finals for the
        // Runnable.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                callback.deliver(response, withSession);
            }
        });
    }
}
