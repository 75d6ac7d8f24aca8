/*
 * Provides one shared, synchronized set of LoginCallback items, reached through the static
 * instance, together with the login entry points that other pages call on it. LoginWayFragment
 * adds and removes its listener through the set's addItem and removeItem.
 */
package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.valnetia.gamemaster.exception.AccountException;

import com.dalvolin.common.SynchronizedSet;

public class UserLoginManager extends SynchronizedSet<UserLoginManager.LoginCallback> {

    /**
     * The private constructor makes this the only instance.
     */
    public static final UserLoginManager instance = new UserLoginManager();

    private UserLoginManager() {
        super();
    }

    public ResultCallback requestLogin(Activity activity, boolean forceLogin) {
        return null;
    }

    public void onLogout() {
    }

    public void startHuaweiLogin(Activity activity) {
    }

    public interface LoginCallback {
    }

    public interface ResultCallback {
        /**
         * Takes the same request code, result code and Intent as an activity result.
         */
        void onResult(int requestCode, int resultCode, Intent data);
    }

    public void openAccountPage(Context context) {
    }

    public void requireLogin(Context activity, boolean post_processing) throws AccountException {
    }

    public void setLoginScreenVisible(Activity activity, boolean visible) {
    }

    public void onPageExit(Context context) {
    }
}
