/*
 * Last-resort launch policy that always accepts and opens ActivityMain.
 */
package cn.valnetia.gamemaster.ad;

import android.app.Activity;
import android.util.Log;

import cn.valnetia.gamemaster.ui.ActivityAd;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * 默认，不需要展示广告，直接进入ActivityMain
 */
public class MainFallbackStrategy extends AdPolicy {

    private Activity activity;
    MainFallbackStrategy(Activity activity){
        this.activity = activity;
    }

    @Override
    public boolean shouldShow() {
        Log.d(ActivityAd.TAG,"默认，不需要展示广告，直接进入ActivityMain");
        // Always true, so once this policy is reached in the selector's list, no later policy is
        // asked.
        return true;
    }

    @Override
    public int showAd() {
        UiUtils.startActivity(activity, ActivityMain.class);
        // Returns 0, distinct from the splash code (2) and the privacy code (3).
        return 0;
    }
}
