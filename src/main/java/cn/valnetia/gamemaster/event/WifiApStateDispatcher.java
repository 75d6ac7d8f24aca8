/*
 * Lazily created singleton carrying Wi-Fi access point on/off changes to registered
 * WifiApStateListener objects. WifiApHelper's broadcast receiver calls notifyWifiApState on the
 * receiver's thread, passing the enabled value it computed from the broadcast.
 */
package cn.valnetia.gamemaster.event;

import com.dalvolin.common.SynchronizedSet;

import java.util.List;

public class WifiApStateDispatcher extends SynchronizedSet<WifiApStateDispatcher.WifiApStateListener> {

    private static WifiApStateDispatcher instance;

    public static WifiApStateDispatcher getInstance() {
        // The inner null check under the class lock prevents a second instance when two callers
        // race past the outer check.
        if (instance == null) {
            synchronized (WifiApStateDispatcher.class) {
                if (instance == null) {
                    instance = new WifiApStateDispatcher();
                }
            }
        }
        return instance;
    }

    public interface WifiApStateListener {
        /**
         * 当WIFI接入点状态发生变化
         *
         * @param enabled true表示已被打开，false表示未打开
         */
        void onWifiApStateChanged(boolean enabled);
    }

    private WifiApStateDispatcher() {
    }

    public void notifyWifiApState(boolean enabled) {
        // Listeners come from a snapshot; a null snapshot sends nothing.
        List<WifiApStateListener> snapshot = snapshot();
        if (snapshot != null) {
            for (WifiApStateListener listener : snapshot) {
                listener.onWifiApStateChanged(enabled);
            }
        }
    }
}
