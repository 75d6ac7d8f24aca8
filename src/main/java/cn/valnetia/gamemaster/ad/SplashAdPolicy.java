/*
 * Decides whether a splash ad served through AdManager2 should be shown for an activity, then
 * shows it, reporting each step as a statistic. shouldShow first requires AdManager2 to need a
 * request, then a splash config from AdTimeStore that is inside its time window and passes the
 * inherited isAdVisible check. showAd reports the show and hands the activity to AdManager2.
 * reportAdStatus repeats the request report for a path that shows an internal ad.
 */
package cn.valnetia.gamemaster.ad;

import android.app.Activity;
import android.util.Log;

import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.ui.ActivityAd;

public class SplashAdPolicy extends AdPolicy {

    /**
     * Serves as the context for every statistic and as the activity handed to AdManager2.
     */
    private Activity activity;

    SplashAdPolicy(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldShow() {
        boolean needRequest = AdManager2.getInstance().needsRequest();
        Log.d(ActivityAd.TAG, "needShowTTSplashAd " + needRequest);
        // When no request is needed, both the request event and the result event record a failure,
        // and the config is never consulted.
        if (!needRequest) {
            StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.REQUEST_ADVERTISEMENT, "chuanshanjia_fail");
            StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.REQUEST_ADVERTISEMENT_RESULT, "csj_download_fail");
            return false;
        }
        StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.REQUEST_ADVERTISEMENT, "chuanshanjia_success");
        boolean result = isSplashAdVisible();
        Log.d(ActivityAd.TAG, "判断穿山甲广告是否需要展示 结果： " + result);
        return result;
    }

    private boolean isSplashAdVisible() {
        PortalSplashAdConfig ttSplashAdConfig = AdTimeStore.getTtSplashAdConfig();
        // A missing config returns false without a statistic, unlike the date check below.
        if (ttSplashAdConfig == null) {
            Log.d(ActivityAd.TAG, "needShowTTSplashAdForConfig ttSplashAdConfig == null return false");
            return false;
        }
        boolean adConfigTimeValid = AdHelper.isWithinAdTime(ttSplashAdConfig);
        if (!adConfigTimeValid){
            StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.REQUEST_ADVERTISEMENT_RESULT, "csj_date_mismatch");
            return false;
        }
        boolean isVisible = isAdVisible(ttSplashAdConfig,activity);
        Log.d(ActivityAd.TAG,"needShowTTSplashAdForConfig ttSplashAdConfig == null false " +
                " adConfigTimeValid " + adConfigTimeValid +
                " isAdVisible " + isVisible);
        return isVisible;
    }

    /*
     * 上报广告的调用情况
     */
    static void reportAdStatus(Activity activity) {
        // Mirrors the request report of shouldShow and always adds an internal_show result.
        if (!AdManager2.getInstance().needsRequest()) {
            StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.REQUEST_ADVERTISEMENT, "chuanshanjia_fail");
        } else {
            StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.REQUEST_ADVERTISEMENT, "chuanshanjia_success");
        }
        StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.REQUEST_ADVERTISEMENT_RESULT, "internal_show");
    }

    @Override
    public int showAd() {
        // The return value is the constant 1 in every case.
        StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.REQUEST_ADVERTISEMENT_RESULT, "csj_show");
        AdManager2.onActivityCreate(activity);
        return 1;
    }

}
