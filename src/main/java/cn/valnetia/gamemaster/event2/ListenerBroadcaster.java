/*
 * Single shared registry of ProxyListener instances that forwards each proxy callback to all of
 * them. Registration comes from the inherited SynchronizedSet. Each notify method reads that set
 * through snapshot() and calls the same-named callback on every listener in the returned order,
 * with the arguments unchanged. Calls run on whichever thread invokes the notify method, so
 * listeners must cope with the thread that raises the event.
 */
package cn.valnetia.gamemaster.event2;

import android.support.annotation.Nullable;

import com.dalvolin.common.SynchronizedSet;
import com.dalvolin.common.auth.JWTTokenResp;

import java.util.List;

/**
 * {@linkplain ProxyListener} 的 广播器
 */

public class ListenerBroadcaster extends SynchronizedSet<ProxyListener> {

    private static final ListenerBroadcaster instance = new ListenerBroadcaster();

    public static ListenerBroadcaster getInstance() {
        return instance;
    }

    public void notifyStart() {
        // A null snapshot means no listener is called; the same guard opens every notify method.
        List<ProxyListener> listeners = snapshot();
        if (listeners == null) {
            return;
        }
        for (ProxyListener listener : listeners) {
            listener.onStart3();
        }
    }

    public void notifyAuthResult(int tag, int status, @Nullable JWTTokenResp jwtTokenResp) {
        List<ProxyListener> listeners = snapshot();
        if (listeners == null) {
            return;
        }
        for (ProxyListener listener : listeners) {
            listener.onAuthResult(tag, status, jwtTokenResp);
        }
    }

    /**
     * @see ProxyListener#onDataReceived(String, byte[], int, int, boolean, int)
     */
    public void notifyDataReceived(String pkg,
                                   byte[] data,
                                   int continuity,
                                   int packetLength,
                                   boolean isDead,
                                   int flag) {
        List<ProxyListener> listeners = snapshot();
        if (listeners == null) {
            return;
        }
        for (ProxyListener listener : listeners) {
            // The same data array reference goes to every listener, so a listener that modifies it
            // changes what later listeners see.
            listener.onDataReceived(pkg, data, continuity, packetLength, isDead, flag);
        }
    }

    /**
     * @see ProxyListener#onSessionUpdate(String, int, String, boolean, int)
     */
    public void notifySessionUpdate(String pkg,
                                    int scoreLevel,
                                    String scoreLevels,
                                    boolean synchronousSpeedLimit,
                                    int extra) {
        List<ProxyListener> listeners = snapshot();
        if (listeners == null) {
            return;
        }
        for (ProxyListener listener : listeners) {
            listener.onSessionUpdate(pkg, scoreLevel, scoreLevels, synchronousSpeedLimit, extra);
        }
    }

    /**
     * @see ProxyListener#onStatusChange(String, int, boolean)
     */
    public void notifyStatusChange(String pkg,
                                   int statusCode,
                                   boolean flagDeleted) {
        List<ProxyListener> listeners = snapshot();
        if (listeners == null) {
            return;
        }
        for (ProxyListener listener : listeners) {
            listener.onStatusChange(pkg, statusCode, flagDeleted);
        }
    }

}
