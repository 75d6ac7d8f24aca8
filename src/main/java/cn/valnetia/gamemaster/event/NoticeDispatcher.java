/*
 * Process-wide, eagerly created registry of Listener objects; notifyNotice passes the same extra
 * string to each registered listener in turn, on the calling thread.
 */
package cn.valnetia.gamemaster.event;

import com.dalvolin.common.SynchronizedSet;

import java.util.List;

/**
 * 通知事件的监听器分发
 *
 */

public class NoticeDispatcher extends SynchronizedSet<NoticeDispatcher.Listener> {

    private static final NoticeDispatcher instance = new NoticeDispatcher();

    public static NoticeDispatcher getInstance() {
        return instance;
    }

    /**
     * 通知事件的监听器
     */
    public interface Listener {
        /**
         * 当有一个通知
         *
         * @param extra 附加数据
         */
        void onNotice(String extra);
    }

    public void notifyNotice(String extra) {
        // Reads the inherited items list; when it is null, no listener is called.
        List<Listener> snapshot = items;
        if (snapshot != null) {
            for (Listener listener : snapshot) {
                listener.onNotice(extra);
            }
        }
    }
}
