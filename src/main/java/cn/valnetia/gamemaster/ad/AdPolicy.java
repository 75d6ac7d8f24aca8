/*
 * Splash strategies: a caller asks each subclass shouldShow and calls showAd on the chosen one,
 * which starts the next screen and returns its show type. Subclasses gate an AdItem with
 * isAdVisible, which checks device activation first and then hands the item and the user's status
 * to AdHelper.isAdValid.
 */
package cn.valnetia.gamemaster.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.ui.ActivityAd;

/**
 * 开屏策略: whether a strategy applies, and what it does when chosen (start the next screen).
 */
public abstract class AdPolicy {

    /**
     * @return true when this strategy is the one to use
     */
    public abstract boolean shouldShow();

    /**
     * Starts the next screen.
     *
     * @return the show type: 0 fallback, 1 TT splash, 2 portal splash, 3 privacy
     */
    public abstract int showAd();

    /**
     * An unactivated device never sees the ad. A live session's status overrides getUserState.
     */
    protected boolean isAdVisible(@NonNull AdItem config, Context context) {
        if (!ConfigManager.getInstance().isActivated()) {
            Log.d(ActivityAd.TAG, "isAdVisible name " + config.adName + " !isDeviceActivated");
            return false;
        }
        int userStatus = AccountManager.getUserState();
        UserProfile userInfo = AccountManager.getInstance().getUserSession();
        if (userInfo != null) {
            userStatus = userInfo.getStatus();
        }
        // The checks against the item's own rules are left to AdHelper.isAdValid, given the status
        // resolved above.
        return AdHelper.isAdValid(config, userStatus);
    }
}
