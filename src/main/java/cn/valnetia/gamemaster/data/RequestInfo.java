/*
 * Immutable holder for a request URL, an optional body and optional headers. Each field is set
 * once in the constructor and only read afterwards. The headers map is stored by reference as
 * passed in.
 */
package cn.valnetia.gamemaster.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 * 地址、参数与请求头信息的包装器
 */
public class RequestInfo {

    @NonNull
    private final String url;

    @Nullable
    private final String body;

    @Nullable
    private final Map<String, String> headers;

    /**
     * Only the URL is expected to be non-null; body and headers may be null.
     */
    public RequestInfo(@NonNull String url, @Nullable String body, @Nullable Map<String, String> headers) {
        this.url = url;
        this.body = body;
        this.headers = headers;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getBody() {
        return body;
    }

    @Nullable
    public Map<String, String> getHeaders() {
        return headers;
    }
}
