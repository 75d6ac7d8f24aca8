/*
 * Lazily created singleton that keeps ReadyListener registrations; notifyReady calls onReady on
 * each listener from a snapshot of the set, on the caller's thread.
 */
package cn.valnetia.gamemaster.event;

import com.dalvolin.common.SynchronizedSet;

import java.util.List;

public class ReadyDispatcher extends SynchronizedSet<ReadyDispatcher.ReadyListener> {

    private static ReadyDispatcher instance;

    public static ReadyDispatcher getInstance() {
        // The second null check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (instance == null) {
            synchronized (ReadyDispatcher.class) {
                if (instance == null) {
                    instance = new ReadyDispatcher();
                }
            }
        }
        return instance;
    }

    public interface ReadyListener {
        /**
         * 当加速SDK变为READY
         */
        void onReady();
    }

    public void notifyReady() {
        // A null snapshot means no listener is called.
        List<ReadyListener> snapshot = snapshot();
        if (snapshot != null) {
            for (ReadyListener listener : snapshot) {
                listener.onReady();
            }
        }
    }
}
