/*
 * Eager singleton holding StateListener registrations for start and stop events. notifyStarted and
 * notifyStopped each take a snapshot of the listeners and call the matching method on each, on the
 * caller's thread. The two calls are independent, so nothing here enforces that a stop follows a
 * start.
 */
package cn.valnetia.gamemaster.event;

import com.dalvolin.common.SynchronizedSet;

import java.util.List;

public class StateDispatcher extends SynchronizedSet<StateDispatcher.StateListener> {

    private static final StateDispatcher instance = new StateDispatcher();

    public static StateDispatcher getInstance() {
        return instance;
    }

    public interface StateListener {
        /**
         * 当SDK被启动
         */
        void onStarted();

        /**
         * 当SDK被停止
         */
        void onStopped();
    }

    public void notifyStarted() {
        // With a null snapshot no listener is told.
        List<StateListener> snapshot = snapshot();
        if (snapshot != null) {
            for (StateListener listener : snapshot) {
                listener.onStarted();
            }
        }
    }

    public void notifyStopped() {
        List<StateListener> snapshot = snapshot();
        if (snapshot != null) {
            for (StateListener listener : snapshot) {
                listener.onStopped();
            }
        }
    }
}
