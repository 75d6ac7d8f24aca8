/*
 * Immutable name-value pair; execute copies each one into the connection, and hasSession matches
 * its name exactly.
 */
package cn.valnetia.gamemaster.token;

import android.support.annotation.NonNull;

/**
 * 一个 HTTP 请求头
 */
public class HttpHeader {
    @NonNull
    public final String name;
    @NonNull
    public final String value;

    public HttpHeader(@NonNull String name, @NonNull String value) {
        this.name = name;
        this.value = value;
    }
}
