/*
 * Renders a byte array for logs as its length in brackets followed by the bytes decoded as UTF-8;
 * for example, the bytes of "hi" give "[2] hi".
 */
package com.dalvolin.common.text;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.nio.charset.StandardCharsets;

/**
 * 字节数据的日志显示
 */
public class ByteFormatter {

    /**
     * null 显示为 "null"；否则显示长度及 UTF-8 文本
     */
    @NonNull
    public static String format(@Nullable byte[] data) {
        if (data == null) {
            return "null";
        }
        return "[" + data.length + "] " + new String(data, StandardCharsets.UTF_8);
    }
}
