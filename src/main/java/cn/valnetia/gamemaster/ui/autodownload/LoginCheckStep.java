/*
 * Saves the current user id as PageNavigator's pending page tag, which CouponDownloadStep later
 * compares to detect an account change, then dispatches. nextStep picks CouponDownloadStep when
 * logged in and NoLoginStep otherwise.
 */
package cn.valnetia.gamemaster.ui.autodownload;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.popup.PageNavigator;

public class LoginCheckStep extends AutoDownloadStep {

    @Override
    public void run(@NonNull Activity activity) {
        String userId = AccountManager.getInstance().getUserId();
        PageNavigator.getInstance().setPendingPageTag(userId);
        dispatch(activity, this, userId);

    }

    @Override
    public AutoDownloadStep nextStep() {
        if (AccountManager.isLoggedIn()) {
            return new CouponDownloadStep();
        } else {
            return new NoLoginStep();
        }
    }
    @Override
    public int getStepId() {
        return 2;
    }
}
