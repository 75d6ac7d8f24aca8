/*
 * Writes a name and an Identifiable's integer id into an open JSON object, skipping both when the
 * object is null.
 */
package com.dalvolin.common.msg;

import android.util.JsonWriter;

import java.io.IOException;

/**
 * 写入json字段操作的类
 */
class JsonHelper {

    /**
     * 写入json的元素,元素的key值为name，value值为接口对象i的id；i为null时不写入
     */
    static void writeOptionalId(JsonWriter w, String name, Identifiable i) throws IOException {
        if (i != null) {
            w.name(name);
            w.value(i.getId());
        }
    }
}
