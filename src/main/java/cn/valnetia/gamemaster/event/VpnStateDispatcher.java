/*
 * Lazily created singleton that fans VPN on/off changes out to registered VpnStateListener
 * objects. notifyVpnState passes the same enabled value to each listener taken from a snapshot, on
 * the caller's thread. It does nothing when the snapshot is null.
 */
package cn.valnetia.gamemaster.event;

import com.dalvolin.common.SynchronizedSet;

import java.util.List;

public class VpnStateDispatcher extends SynchronizedSet<VpnStateDispatcher.VpnStateListener> {

    private static VpnStateDispatcher instance;

    public static VpnStateDispatcher getInstance() {
        // Double-checked creation: the lock is taken only while the instance is still null, and
        // the inner check keeps two racing callers from building two instances.
        if (instance == null) {
            synchronized (VpnStateDispatcher.class) {
                if (instance == null) {
                    instance = new VpnStateDispatcher();
                }
            }
        }
        return instance;
    }

    public interface VpnStateListener {
        /**
         * 当VPN服务状态发生变化
         *
         * @param enabled true表示已被打开，false表示未打开
         */
        void onVpnStateChanged(boolean enabled);
    }

    /**
     * Private, so getInstance is the only way to obtain one.
     */
    private VpnStateDispatcher() {
    }

    public void notifyVpnState(boolean enabled) {
        List<VpnStateListener> snapshot = snapshot();
        if (snapshot != null) {
            for (VpnStateListener listener : snapshot) {
                listener.onVpnStateChanged(enabled);
            }
        }
    }
}
