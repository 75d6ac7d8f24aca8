/*
 * Process-wide set of AccountListener objects, shared through INSTANCE. Each notify method walks
 * the list returned by snapshot(), doing nothing when it is null, and calls one callback on every
 * entry. notifyStart calls onStart, notifyDone calls onFinish, and notifyFailed calls onFailure
 * with the given cause, all on the caller's thread.
 */
package cn.valnetia.gamemaster.ui.user;

import com.dalvolin.common.SynchronizedSet;

import java.util.List;

public class UserAccountNotifier extends SynchronizedSet<UserAccountNotifier.AccountListener> {
    public static final UserAccountNotifier INSTANCE = new UserAccountNotifier();

    public static UserAccountNotifier getInstance() {
        return INSTANCE;
    }

    public void notifyStart() {
        List<AccountListener> snapshot = snapshot();
        if (snapshot != null) {
            for (AccountListener o : snapshot) {
                o.onStart();
            }
        }
    }

    public void notifyDone() {
        List<AccountListener> snapshot = snapshot();
        if (snapshot != null) {
            for (AccountListener o : snapshot) {
                o.onFinish();
            }
        }
    }

    public void notifyFailed(int cause) {
        List<AccountListener> snapshot = snapshot();
        if (snapshot != null) {
            for (AccountListener o : snapshot) {
                o.onFailure(cause);
            }
        }
    }

    public interface AccountListener {
        void onStart();

        void onFailure(int cause);

        void onFinish();
    }
}
