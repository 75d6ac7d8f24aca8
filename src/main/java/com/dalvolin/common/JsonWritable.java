/*
 * Implemented by objects that serialize themselves by writing tokens into a caller-supplied
 * JsonWriter.
 */
package com.dalvolin.common;

import android.util.JsonWriter;

import java.io.IOException;

/**
 * 可有序列化为JSON字符串的对象的接口
 */
public interface JsonWritable {
    void writeJson(JsonWriter writer) throws IOException;
}
