/*
 * One shared set of event listeners for the whole process, and dispatch sends an int event to each
 * listener returned by snapshot at the time of the call.
 */
package com.dalvolin.common.network;

import android.support.annotation.NonNull;

import com.dalvolin.common.SynchronizedSet;

import java.util.List;

/**
 * 事件监听者的保存容器。
 */
public class StateRegistry extends SynchronizedSet<StateRegistry.Listener> {

    private static final StateRegistry INSTANCE = new StateRegistry();

    private StateRegistry() {
    }

    @NonNull
    public static StateRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * 将事件分派到所有的监听者
     * @param event 事件
     */
    public void dispatch(int event) {
        // Loops over the list from snapshot instead of the set itself, and a null or empty result
        // sends nothing.
        List<Listener> copy = this.snapshot();
        if (copy != null && !copy.isEmpty()) {
            for (Listener l : copy) {
                l.onEvent(event);
            }
        }
    }

    /**
     * 回调接口
     */
    public interface Listener {

        /**
         * 事件发生时，这个回调会被调用
         * @param event 事件
         */
        void onEvent(int event);
    }

}
