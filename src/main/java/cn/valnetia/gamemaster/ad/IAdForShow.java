/*
 * Abstract base for ads that can be shown. Subclasses report their ad type and whether they are
 * ready, and they share isAdVisible, which decides whether an ad may appear. That check first
 * requires an activated device. It then works out a user status and hands it, along with whether
 * this ad is a CsjAd, to AdVisibilityChecker.
 */
package cn.valnetia.gamemaster.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import cn.valnetia.gamemaster.core.ActionLogger;
import cn.valnetia.gamemaster.core.UserInfo;
import cn.valnetia.gamemaster.core.UserManager;
import cn.valnetia.gamemaster.statistic.EventTracker;
import cn.valnetia.gamemaster.ui.ActivityAd;

public abstract class IAdForShow {

    public @interface ADType {}


    @ADType
    public abstract int getAdType();

    /**
     * 广告是否已准备完毕
     * @return 广告是否已准备完毕
     */
    public abstract boolean isAdReady();

    /**
     * Returns false whenever the device is not activated; otherwise the result is whatever
     * AdVisibilityChecker decides. The name and firm are read only for logging.
     */
    boolean isAdVisible(@NonNull AdInfo adInfo, Context context) {
        String name = adInfo.name;
        Log.d(ActivityAd.TAG, "isAdVisible name " + name +
                " firm " + (adInfo.getFirm() == null ? "is null" : adInfo.getFirm()));
        if(!ActionLogger.getInstance().isDeviceActivated()){
            // The mismatch event is tracked only for CsjAd instances; other ad types return false
            // silently apart from the log line.
            if (this instanceof CsjAd) {
                EventTracker.track(context, EventTracker.TrackEvent.REQUEST_ADVERTISEMENT_RESULT,
                        "csj_device_activated_mismatch");
            }
            Log.d(ActivityAd.TAG, "isAdVisible name " + name + " !isDeviceActivated");
            return false;
        } else {
            // Starts from the global user status, which serves as the fallback when no user info
            // is loaded.
            int userStatus = UserManager.getUserStatus();
            UserInfo userInfo = UserManager.getInstance().getUserInfo();
            Log.d(ActivityAd.TAG, "isAdVisible name " + name + " userStatus " + userStatus);
            if (null != userInfo) {
                Log.d(ActivityAd.TAG, "isAdVisible name " + name + " userInfo != null");
                // A present UserInfo overrides the global status. For example, if the global value
                // is 0 but userInfo.getStatus() gives 2, the checker receives 2.
                userStatus = userInfo.getStatus();
            }
            Log.d(ActivityAd.TAG, "isAdVisible name " + name + " userStatus " + userStatus);
            // The last argument lets the checker treat CsjAd differently from every other
            // subclass.
            return AdVisibilityChecker.checkVisible(context, adInfo, userStatus, this instanceof CsjAd);
        }
    }
}
