/*
 * Immutable result of one request, built by HttpClient.execute from the connection's header map,
 * body and status.
 */
package cn.valnetia.gamemaster.token;

import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * HTTP 应答。code and statusCode hold the same status, body and data the same bytes (null when
 * the server sent none).
 */
public class HttpResponse {
    /** 应答头；没有时为 null */
    @Nullable
    public final Map<String, List<String>> headers;
    public final int code;
    public final int statusCode;
    @Nullable
    public final byte[] body;
    @Nullable
    public final byte[] data;

    /**
     * The same array is stored in both fields, not copied, so bytes changed through body are also
     * seen through data.
     */
    public HttpResponse(@Nullable Map<String, List<String>> headers, @Nullable byte[] body, int code) {
        this.headers = headers;
        this.code = code;
        this.statusCode = code;
        this.body = body;
        this.data = body;
    }
}
