/*
 * Client types for reported data, each carrying the fixed number that getId returns.
 */
package com.dalvolin.common.data;

import com.dalvolin.common.msg.Identifiable;

/**
 * 上报数据的客户端类型
 */
public enum ClientType implements Identifiable {
    ANDROID_APP(1),
    ANDROID_SDK(2);

    private final int id;

    ClientType(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }
}
