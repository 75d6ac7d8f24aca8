/*
 * Fans app-wide events out to registered EventObserver instances on the main thread. Callers on
 * any thread use the post methods, which turn each event into a handler message carrying a code
 * and a payload. The handler is bound to the main looper. It copies the observer list and calls
 * the matching callback on each observer in registration order. The copy is taken under the list's
 * lock, so an observer that registers or unregisters during a callback changes only later
 * deliveries.
 */
package cn.valnetia.gamemaster.event2;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalvolin.common.data.AppScanner.AppInfo;
import com.dalvolin.common.network2.ConnectionType.ConnectionKind;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局事件分发器，会在主线程通知所有的“观察者”
 */
public class EventDispatcher {

    private static final EventDispatcher instance = new EventDispatcher();

    private final ObserverList observers = new ObserverList();

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Working on a copy lets callbacks call addObserver or removeObserver without
            // disturbing the loop below.
            EventObserver[] array = observers.snapshot();
            if (array == null) {
                return;
            }
            // These codes must match those used by the post methods, and each payload cast relies
            // on a code always carrying the same type: 4 a ConnectionKind, 8 an AppInfo, 9 a
            // package name String.
            switch (msg.what) {
                case 4: // 网络变化
                    ConnectionKind nt = (ConnectionKind) msg.obj;
                    for (EventObserver eo : array) {
                        eo.onNetworkChanged(nt);
                    }
                    break;
                case 8: // 应用安装
                    AppInfo ai = (AppInfo) msg.obj;
                    for (EventObserver eo : array) {
                        eo.onGameInstalled(ai);
                    }
                    break;
                case 9: // 包被删除
                    String pkg = (String) msg.obj;
                    for (EventObserver eo : array) {
                        eo.onPackageRemoved(pkg);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Registration list guarded by its own monitor; it holds each observer at most once, in the
     * order they were added.
     */
    private static class ObserverList {

        private final List<EventObserver> observers = new ArrayList<EventObserver>(16);

        ObserverList() {
        }

        public void add(EventObserver observer) {
            insert(observers.size(), observer);
        }

        /**
         * A null observer fails before any locking, and an already registered one is ignored
         * rather than moved. position must lie between 0 and the current size, as ArrayList.add
         * requires.
         */
        public void insert(int position, EventObserver observer) {
            if (observer == null) {
                throw new IllegalArgumentException("The observer can not be null");
            }
            synchronized (this) {
                if (!observers.contains(observer)) {
                    observers.add(position, observer);
                }
            }
        }

        synchronized void remove(EventObserver observer) {
            observers.remove(observer);
        }

        EventObserver[] snapshot() {
            synchronized (this) {
                EventObserver[] ret = new EventObserver[observers.size()];
                observers.toArray(ret);
                return ret;
            }
        }
    }

    private EventDispatcher() {
    }

    public static EventDispatcher getInstance() {
        return instance;
    }

    private void postMessage(int messageCode, Object obj) {
        // obtainMessage reuses pooled Message objects; sending only queues the event, so delivery
        // happens later on the main thread and never inside the caller.
        handler.sendMessage(handler.obtainMessage(messageCode, obj));
    }

    public void addObserver(EventObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(EventObserver observer) {
        observers.remove(observer);
    }

    public void postNetworkChanged(ConnectionKind networkType) {
        postMessage(4, networkType);
    }

    public void postGameInstalled(AppInfo app) {
        postMessage(8, app);
    }

    public void postPackageRemoved(String pkg) {
        postMessage(9, pkg);
    }

    public void postSync() {
        postMessage(27, null);
    }
}
