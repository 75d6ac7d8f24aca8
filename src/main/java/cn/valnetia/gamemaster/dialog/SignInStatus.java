/*
 * Static helpers around sign-in: a result callback type, and markSignedIn, which stores the
 * current wall-clock time for the logged-in user through AccountConstants.
 */
package cn.valnetia.gamemaster.dialog;

import cn.valnetia.gamemaster.data.AccountManager;

/**
 * 签到状态：签到结果的回调，以及签到成功后记录本地签到时间
 */
public class SignInStatus {

    public interface Callback {
        void onResult(boolean success);
    }

    private SignInStatus() {
    }

    /**
     * Records that the logged-in user signed in now, so the sign-in button and the automatic
     * check-in see today as done. Does nothing when nobody is logged in.
     */
    public static void markSignedIn() {
        String userId = AccountManager.getInstance().getUserId();
        // Either a logged-out state or a null id ends the call, so recordSignIn never receives a
        // null user.
        if (!AccountManager.isLoggedIn() || userId == null) {
            return;
        }
        AccountConstants.getInstance().recordSignIn(userId, System.currentTimeMillis());
    }
}
