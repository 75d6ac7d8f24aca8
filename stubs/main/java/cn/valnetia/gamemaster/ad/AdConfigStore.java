package cn.valnetia.gamemaster.ad;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

/**
 * STAND-IN for the ad picture store of the ad service (not rebuilt): keeps the default and
 * chat-accel ads it is handed, loads no pictures.
 */
public class AdConfigStore {

    /** 广告配置返回的时间, 0 = none */
    public static long configTime;

    @Nullable
    private static OsAd defaultAd;
    @Nullable
    private static OsAd chatAccAd;

    @Nullable
    public static Drawable loadSplashImage(@Nullable PortalSplashAdConfig config, boolean withFlag) {
        return null;
    }

    @Nullable
    public static Drawable getAdDrawable(@Nullable OsAd ad, boolean withFlag) {
        return null;
    }

    public static void setDefaultAd(@Nullable OsAd ad) {
        defaultAd = ad;
        configTime = System.currentTimeMillis();
    }

    public static void setChatAccAd(@Nullable OsAd ad, boolean fromCache) {
        chatAccAd = ad;
    }
}
