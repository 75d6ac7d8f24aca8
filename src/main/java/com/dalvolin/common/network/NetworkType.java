/*
 * Network kinds that a state report can name, each with a fixed numeric id.
 */
package com.dalvolin.common.network;

/**
 * 网络的类型。
 */
public enum NetworkType {

    /**
     * 移动网络
     */
    MOBILE(0),

    /**
     * 双WiFi
     */
    DUAL_WIFI(1);

    /**
     * 标识符
     */
    public final int id;

    NetworkType(int id) {
        this.id = id;
    }
}
