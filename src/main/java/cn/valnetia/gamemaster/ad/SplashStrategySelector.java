/*
 * Chooses the first launch policy whose shouldShow returns true, from a list rebuilt by
 * initStrategies.
 */
package cn.valnetia.gamemaster.ad;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * 按顺序选择第一个需要展示的策略
 */
public class SplashStrategySelector {

    private ArrayList<AdPolicy> strategies = new ArrayList<>();

    public AdPolicy selectStrategy(@NonNull Activity activity) {
        //轮询过滤
        for(int i = 0; i < strategies.size(); i ++){
            AdPolicy policy = strategies.get(i);
            // shouldShow may log or report statistics, so only the policies up to the chosen one
            // run those side effects.
            if(policy.shouldShow()){
                return policy;
            }
        }
        // Reached only if initStrategies was not called, since the fallback added there always
        // accepts.
        return new MainFallbackStrategy(activity);
    }

    public void initStrategies(Activity activity, PortalSplashAdConfig adConfig,
                               Drawable splashPicture, boolean needActivityAd, String activityPush) {
        strategies.clear();
        // The order sets priority: privacy first, then the splash activity ad, then
        // SplashAdPolicy, then the fallback.
        strategies.add(new PrivacyAdStrategy(activity,needActivityAd,activityPush));
        strategies.add(new SplashAdStrategy(activity,adConfig,splashPicture));
        strategies.add(new SplashAdPolicy(activity));
        strategies.add(new MainFallbackStrategy(activity));
    }
}
