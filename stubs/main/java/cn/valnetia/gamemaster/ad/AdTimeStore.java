package cn.valnetia.gamemaster.ad;

import android.support.annotation.Nullable;

import com.dalvolin.common.data.AbstractConfigTask;

/**
 * STAND-IN for the portal/splash ad service (not rebuilt): its load answers "no ad" at once and
 * no splash config is ever held. Keeps the load start time that AdHelper measures from.
 */
public class AdTimeStore {

    /** 开屏广告开始请求的时间 */
    public static long startTime;
    /** 是否申请过自有广告 */
    public static boolean xyadApplied;
    /** 是否申请过穿山甲广告 */
    public static boolean pangleApplied;

    public static void load(AbstractConfigTask.ConfigContext context,
                            @Nullable AdDataLoader.DataLoadCallback portalCallback,
                            @Nullable AdDataLoader.DataLoadCallback splashCallback) {
        startTime = System.currentTimeMillis();
        if (portalCallback != null) {
            portalCallback.onFailure();
        }
        if (splashCallback != null) {
            splashCallback.onFailure();
        }
    }

    @Nullable
    public static PortalSplashAdConfig getSplashAdConfig() {
        return null;
    }

    @Nullable
    public static PortalSplashAdConfig getTtSplashAdConfig() {
        return null;
    }
}
