/*
 * Interface for a provider that reports the current connection kind and whether any connection
 * exists; the nested enum ties each kind to a fixed integer so it can be passed between processes.
 */
package com.dalvolin.common.network2;

/**
 * 网络连接类型的提供者
 */
public interface ConnectionType {

    /**
     * 连接类型。value 是跨进程传递时使用的整数值。
     */
    enum ConnectionKind {
        UNKNOWN(-1),
        DISCONNECT(0),
        WIFI(1),
        MOBILE_2G(2),
        MOBILE_3G(3),
        MOBILE_4G(4),
        MOBILE_5G(5);

        public final int value;

        ConnectionKind(int value) {
            this.value = value;
        }

        /**
         * An unknown value gives UNKNOWN.
         */
        public static ConnectionKind fromValue(int value) {
            // Linear search over the seven kinds, e.g. 4 gives MOBILE_4G and 9 gives UNKNOWN.
            for (ConnectionKind kind : values()) {
                if (kind.value == value) {
                    return kind;
                }
            }
            return UNKNOWN;
        }

        /**
         * Relies on the mobile kinds having the highest values: only 2 and above count, so UNKNOWN
         * (-1), DISCONNECT (0) and WIFI (1) are not mobile.
         */
        public boolean isMobile() {
            return value >= MOBILE_2G.value;
        }
    }

    /** 当前连接类型 */
    ConnectionKind getState();

    /** 当前是否有网络连接 */
    boolean isConnected();
}
