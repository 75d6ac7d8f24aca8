/*
 * Process-wide singleton that passes a connection-kind change to every listener registered in the
 * inherited SynchronizedSet. Listeners run on whichever thread calls dispatchNetStatus.
 */
package com.dalvolin.common.network2;

import com.dalvolin.common.SynchronizedSet;

import java.util.List;

/**
 * 网络类型变化通知
 *
 * <p>当网络类型变化时，通知所有已登记的接收器
 */
public class NetStatusNotifier extends SynchronizedSet<NetStatusNotifier.NetStatusListener> {

    private static NetStatusNotifier instance;

    public static NetStatusNotifier getInstance() {
        if (instance == null) {
            synchronized (NetStatusNotifier.class) {
                if (instance == null) {
                    instance = new NetStatusNotifier();
                }
            }
        }
        return instance;

    }

    public void dispatchNetStatus(ConnectionType.ConnectionKind kind) {
        // A null result from snapshot() means there is nothing to notify. A listener that throws
        // stops the loop, so later listeners are not called.
        List<NetStatusListener> listeners = snapshot();
        if (listeners != null) {
            for (NetStatusListener listener : listeners) {
                listener.onNetStatusChange(kind);
            }
        }
    }

    /**
     * 网络类型变化接收器
     */
    public interface NetStatusListener {

        /**
         * 网络类型变化
         *
         * @param kind 变化后的网络类型
         */
        void onNetStatusChange(ConnectionType.ConnectionKind kind);
    }
}
