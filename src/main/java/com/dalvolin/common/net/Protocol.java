/*
 * Names four transport choices, each carrying a fixed integer code from 0 to 3.
 */
package com.dalvolin.common.net;

/**
 * 本枚举定义了网络协议
 */
public enum Protocol {
    /**
     * UDP协议.
     */
    UDP(0),

    /**
     * TCP协议.
     */
    TCP(1),

    /**
     * VPN
     */
    VPN(2),

    /**
     * UDP和TCP
     */
    UDP_TCP(3);

    public final int intValue;

    Protocol(int intValue) {
        this.intValue = intValue;
    }

}
