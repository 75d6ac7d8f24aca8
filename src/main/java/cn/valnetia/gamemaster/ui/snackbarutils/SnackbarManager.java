/*
 * Coordinates which snackbar is visible, keeping at most one current record and one waiting next
 * record, each holding its callback weakly. show makes a new callback the next record and asks the
 * current one to dismiss with event 4. cancel clears current and promotes next through onShow.
 * Timeouts are delayed main-looper messages whose token is the record, so pause, resume and
 * restart only remove or resend them, and expiry dismisses with event 2. State changes happen
 * under lock.
 */
package cn.valnetia.gamemaster.ui.snackbarutils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

class SnackbarManager {

    private static SnackbarManager instance;

    static SnackbarManager getInstance() {
        if (instance == null) {
            instance = new SnackbarManager();
        }
        return instance;
    }

    private SnackbarManager() {
    }

    interface SnackbarCallback {
        void onShow();

        void onDismiss(int event);
    }

    /**
     * Identity is the callback object, compared by reference; once the callback is collected, the
     * record matches nothing.
     */
    private static class SnackbarRecord {
        private final WeakReference<SnackbarCallback> callbackRef;
        private int duration;

        SnackbarRecord(int duration, SnackbarCallback callback) {
            this.callbackRef = new WeakReference<>(callback);
            this.duration = duration;
        }

        boolean matches(SnackbarCallback callback) {
            return (callback != null && this.callbackRef.get() == callback);
        }
    }

    private SnackbarRecord current;
    private SnackbarRecord next;

    private final Object lock = new Object();

    /**
     * Runs on the main looper; a message with what 0 carries the record that timed out.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 0) {
                SnackbarRecord tsr = (SnackbarRecord) message.obj;
                handleTimeout(tsr);
                return true;
            }
            return false;
        }
    });

    public void show(int duration, SnackbarCallback callback) {
        synchronized (lock) {
            // Showing an already-current callback only updates its duration and restarts its timer
            // from the full length.
            if (matchesCurrent(callback)) {
                current.duration = duration;
                handler.removeCallbacksAndMessages(current);
                scheduleTimeout(current);
                return;
            } else if (matchesNext(callback)) {
                next.duration = duration;
            } else {
                // A new callback replaces any waiting next record; the replaced record is dropped
                // without a dismiss call.
                next = new SnackbarRecord(duration, callback);
            }

            // If the current callback is alive, it is asked to dismiss and next waits. Next is
            // shown at once only when there is no current record or its callback was collected.
            if (current != null && dispatchDismiss(current, 4)) {
                return;
            }
            current = null;
            showNext();
        }
    }

    public void dismiss(SnackbarCallback callback, int event) {
        synchronized (lock) {
            if (matchesCurrent(callback)) {
                // Dismissal is only requested here; the records stay in place until cancel or show
                // changes them.
                dispatchDismiss(current, event);
            } else if (matchesNext(callback)) {
                dispatchDismiss(next, event);
            }
        }
    }

    /**
     * Only the current record can be cancelled; a queued next record is left where it is.
     */
    public void cancel(SnackbarCallback callback) {
        synchronized (lock) {
            if (matchesCurrent(callback)) {
                current = null;
                if (next != null) {
                    showNext();
                }
            }
        }
    }

    public void resumeTimeout(SnackbarCallback callback) {
        synchronized (lock) {
            if (matchesCurrent(callback)) {
                scheduleTimeout(current);
            }
        }
    }

    public void pauseTimeout(SnackbarCallback callback) {
        synchronized (lock) {
            if (matchesCurrent(callback)) {
                // Removing messages by the record token stops the pending timeout. A later resume
                // or restart schedules the full duration again, not the remainder.
                handler.removeCallbacksAndMessages(current);
            }
        }
    }

    public void restartTimeout(SnackbarCallback callback) {
        synchronized (lock) {
            if (matchesCurrent(callback)) {
                scheduleTimeout(current);
            }
        }
    }

    public boolean isCurrent(SnackbarCallback callback) {
        synchronized (lock) {
            return matchesCurrent(callback);
        }
    }

    public boolean isActiveOrQueued(SnackbarCallback callback) {
        synchronized (lock) {
            return matchesCurrent(callback) || matchesNext(callback);
        }
    }

    private void showNext() {
        if (next != null) {
            current = next;
            next = null;

            // A collected callback cannot be shown, so current is cleared and the slot stays
            // empty.
            SnackbarCallback callback = current.callbackRef.get();
            if (callback != null) {
                callback.onShow();
            } else {
                current = null;
            }
        }
    }

    /**
     * Returns false when the callback has been collected, which lets show promote next
     * immediately.
     */
    private boolean dispatchDismiss(SnackbarRecord record, int event) {
        SnackbarCallback callback = record.callbackRef.get();
        if (callback != null) {
            callback.onDismiss(event);
            return true;
        }
        return false;
    }

    private boolean matchesCurrent(SnackbarCallback callback) {
        return (current != null && current.matches(callback));
    }

    private boolean matchesNext(SnackbarCallback callback) {
        return (next != null && next.matches(callback));
    }

    private void scheduleTimeout(SnackbarRecord record) {
        // 时长为 -2 时不自动消失,直接退出
        if(record.duration == -2) {
            return;
        }
        // 默认 2750ms,正数为自定义时长,-1 为 1500ms
        int durationMs = 2750;
        if (record.duration > 0) {
            durationMs = record.duration;
        } else if(record.duration == -1) {
            durationMs = 1500;
        }
        // Clears any earlier message for the same record, so only one timeout is pending per
        // record.
        handler.removeCallbacksAndMessages(record);
        handler.sendMessageDelayed(Message.obtain(handler, 0, record), durationMs);
    }

    private void handleTimeout(SnackbarRecord record) {
        synchronized (lock) {
            // A message for a record that is no longer current or next is stale and is ignored.
            if (current == record || next == record) {
                dispatchDismiss(record, 2);
            }
        }
    }
}
