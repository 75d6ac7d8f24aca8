/*
 * Dispatches auth status to callbacks that are waiting under a request id. The inner queue holds
 * pending entries, each with a request id, user info, an optional listener and optional extra
 * data. dispatchStatus removes the matching entry and calls its listener once, so a second
 * dispatch for the same id finds nothing.
 */
package com.dalvolin.common.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvolin.common.intf.AccelListener;
import com.dalvolin.common.intf.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 按请求ID取出等待中的回调并通知授权状态
 */
public class AuthStatusNotifier {

    private final CallbackQueue cache;

    public AuthStatusNotifier() {
        this.cache = new CallbackQueue();
    }

    public void dispatchStatus(int requestId, int resultCode, int userStatus, String expiredTime) {
        // Removal happens before the listener is called, so each pending callback fires at most
        // once.
        CallbackQueue.PendingCallback pc = this.cache.removeById(requestId);
        if (pc != null) {
            AccelListener l = pc.listener;
            // An entry without a listener is still removed, and its status is dropped.
            if (l != null) {
                l.onStatus(pc.userInfo, pc.extra, resultCode, userStatus, expiredTime);
            }
        }
    }

    private static class CallbackQueue {    // 队列里的回调

        static class PendingCallback {
            int requestId;
            @NonNull
            UserInfo userInfo;
            @Nullable
            AccelListener listener;
            @Nullable
            Object extra;
        }

        private static int maxSize = 1000;
        private final List<PendingCallback> data;

        CallbackQueue() {
            this.data = new ArrayList<>(8);
        }

        /**
         * The search runs from the end, so when ids repeat, the most recently added entry is
         * removed first; if nothing matches, the result is null.
         */
        @Nullable
        PendingCallback removeById(int requestId) {
            // The lock on the list guards the scan and the removal together, so two threads
            // dispatching the same id cannot both get the entry.
            synchronized (data) {
                for (int i = data.size() - 1; i >= 0; --i) {
                    PendingCallback pc = data.get(i);
                    if (pc.requestId == requestId) {
                        return data.remove(i);
                    }
                }
            }
            return null;
        }
    }

}
