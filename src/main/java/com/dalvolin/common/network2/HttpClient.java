/*
 * Performs blocking HTTP requests with fixed timeouts. openConnection sends the URL through
 * HostConfig.redirect and sets the method, timeouts and headers. send then writes an optional body
 * and calls readResponse, which collects the status and the whole body into an HttpResponse.
 * request chains these steps, chooses GET or a JSON POST by whether a body is given, and always
 * disconnects afterwards. Calls block the calling thread until the response is read or a timeout
 * fires.
 */
package com.dalvolin.common.network2;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvolin.common.Utils;
import com.dalvolin.common.data.HostConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 基于 HttpURLConnection 的同步 HTTP 客户端。
 * <p>
 * Every connection is opened through {@link HostConfig#redirect(URL)}, so the configured
 * replacement server receives all requests when it is set.
 */
public class HttpClient {

    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    public enum ContentType {
        JSON("application/json");

        public final String value;

        ContentType(String value) {
            this.value = value;
        }
    }

    /**
     * 响应：状态码与响应体。code and statusCode hold the same status, body and data the same
     * bytes (null when the server sent none).
     */
    public static class HttpResponse {
        public final int code;
        public final int statusCode;
        @Nullable
        public final byte[] body;
        @Nullable
        public final byte[] data;

        public HttpResponse(int code, @Nullable byte[] body) {
            this.code = code;
            this.statusCode = code;
            this.body = body;
            this.data = body;
        }
    }

    private final int connectTimeout;
    private final int readTimeout;

    /**
     * Both timeouts are in milliseconds, as HttpURLConnection expects; 0 means waiting without
     * limit.
     */
    public HttpClient(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * 打开连接（尚未发送）
     *
     * @param contentType 为 null 时不设置 Content-Type
     */
    @NonNull
    public HttpURLConnection openConnection(@NonNull URL url, @NonNull HttpMethod method, @Nullable String contentType) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) HostConfig.redirect(url).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestMethod(method.name());
        // Caching is turned off, so every call goes to the server.
        conn.setUseCaches(false);
        conn.setDoInput(true);
        if (contentType != null) {
            conn.setRequestProperty("Content-Type", contentType);
        }
        return conn;
    }

    /**
     * 写入请求体（可为 null）并读取响应
     */
    @NonNull
    public static HttpResponse send(@NonNull HttpURLConnection conn, @Nullable byte[] body) throws IOException {
        if (body != null) {
            conn.setDoOutput(true);
            // Fixed-length mode sends a Content-Length header and streams the body instead of
            // buffering it; it must be set before getOutputStream.
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream output = conn.getOutputStream();
            try {
                output.write(body);
                output.flush();
            } finally {
                Utils.closeQuietly(output);
            }
        }
        return readResponse(conn);
    }

    /**
     * 读取响应。An error status reads the error stream as body.
     */
    @NonNull
    public static HttpResponse readResponse(@NonNull HttpURLConnection conn) throws IOException {
        // Reading the status first triggers the request. For error statuses such as 404,
        // getInputStream then throws, so the error stream is read instead.
        int code = conn.getResponseCode();
        InputStream input;
        try {
            input = conn.getInputStream();
        } catch (IOException e) {
            // The error stream can be null, e.g. when the server sent no body; body then stays
            // null.
            input = conn.getErrorStream();
        }
        byte[] body = null;
        if (input != null) {
            try {
                body = readAll(input);
            } finally {
                Utils.closeQuietly(input);
            }
        }
        return new HttpResponse(code, body);
    }

    @NonNull
    private static byte[] readAll(@NonNull InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(4096);
        byte[] buffer = new byte[4096];
        int n;
        // Reads until end of stream (-1) and holds every byte in memory, so a large response costs
        // its full size.
        while ((n = input.read(buffer)) > 0) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * 无请求体时发 GET，否则 POST（JSON）
     */
    @NonNull
    public HttpResponse request(@NonNull URL url, @Nullable byte[] body) throws IOException {
        HttpURLConnection conn = openConnection(url, body == null ? HttpMethod.GET : HttpMethod.POST,
                body == null ? null : ContentType.JSON.value);
        try {
            return send(conn, body);
        } finally {
            // Disconnect runs after the body is fully read, or on failure, releasing the
            // connection.
            conn.disconnect();
        }
    }

    @NonNull
    public HttpResponse get(@NonNull String url) throws IOException {
        return request(resolveUrl(url), null);
    }

    public static int getResponseCode(@NonNull HttpURLConnection conn) throws IOException {
        return conn.getResponseCode();
    }

    @NonNull
    public static URL resolveUrl(@NonNull String url) throws IOException {
        // A malformed string throws MalformedURLException, a subclass of IOException, so callers
        // handle a single exception type.
        return new URL(url);
    }

    /**
     * 探测：向 host:port 发 GET 请求，不跟随重定向，返回状态码
     */
    public static class Probe {
        public static int getResponseCode(@NonNull String host, int port, long connectTimeout, long readTimeout) throws IOException {
            // The long timeouts are narrowed to int for the HttpClient constructor.
            HttpClient client = new HttpClient((int) connectTimeout, (int) readTimeout);
            HttpURLConnection conn = client.openConnection(new URL("http", host, port, "/"), HttpMethod.GET, null);
            try {
                // Redirects are not followed, so a 3xx code such as 302 is returned as is; the
                // request still passes through HostConfig.redirect in openConnection.
                conn.setInstanceFollowRedirects(false);
                return conn.getResponseCode();
            } finally {
                conn.disconnect();
            }
        }
    }
}
