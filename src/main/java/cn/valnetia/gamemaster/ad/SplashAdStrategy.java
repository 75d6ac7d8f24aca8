/*
 * Launch policy that shows the splash activity ad when both a picture and a config are present and
 * the config says the ad is visible.
 */
package cn.valnetia.gamemaster.ad;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;

import cn.valnetia.gamemaster.ui.ActivityAd;

/**
 * 活动广告展示策略
 */
public class SplashAdStrategy extends AdPolicy {

    private Activity activity;
    private PortalSplashAdConfig adConfig;
    private Drawable splashPicture;

    SplashAdStrategy(Activity activity, PortalSplashAdConfig adConfig,Drawable splashPicture ){
        this.activity = activity;
        this.adConfig = adConfig;
        this.splashPicture = splashPicture;
    }

    @Override
    public boolean shouldShow() {
        // The channel matched by isLwcpaChannel never gets this ad, and that check comes before
        // all others.
        if (AdDataLoader.isLwcpaChannel()) return false;
        if(splashPicture == null || adConfig == null){
            Log.d(ActivityAd.TAG," 判断活动广告是否需要展示 结果 ： false splashPicture = "+splashPicture+",splashAdConfig ="+adConfig);
            return false;
        }
        boolean isAdVisible = isAdVisible(adConfig, activity);
        Log.d(ActivityAd.TAG," 判断活动广告是否需要展示 结果[isAdVisible] ： "+isAdVisible);
        // The ad status is reported only when the ad will show, and again each time this is asked.
        if(isAdVisible) SplashAdPolicy.reportAdStatus(activity);
        return isAdVisible;
    }

    @Override
    public int showAd() {
        ActivityAd.launch(activity,adConfig,splashPicture);
        // Returns 2 after launching ActivityAd with the config and picture.
        return 2;
    }

}
