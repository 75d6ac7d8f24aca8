/*
 * Result of a configuration request: a status code from the CODE_ constants, the raw bytes if any,
 * and whether the server answered. All three are fixed at construction, and the data field and
 * getData return the same array.
 */
package com.dalvolin.common.data;

import android.support.annotation.Nullable;

/**
 * 配置请求的结果
 */
public class ConfigResponse {

    /** 服务器应答但没有数据 */
    public static final int CODE_EMPTY = 2;
    /** 数据来自本地缓存 */
    public static final int CODE_CACHE = 3;
    /** 数据来自服务器 */
    public static final int CODE_NETWORK = 4;

    /**
     * True when the server answered this request with a 2xx status; false for data that came
     * from the cache.
     */
    public final boolean success;

    /** 数据；没有数据时为 null */
    @Nullable
    public final byte[] data;

    /**
     * Exposed only through getStatusCode.
     */
    private final int code;

    public ConfigResponse(int code, @Nullable byte[] data, boolean success) {
        this.code = code;
        this.data = data;
        this.success = success;
    }

    /**
     * Above {@link #CODE_EMPTY} exactly when data is present.
     */
    public int getStatusCode() {
        return code;
    }

    @Nullable
    public byte[] getData() {
        return data;
    }
}
