/*
 * Derives display data from an AppCoupon: whether the current time lies inside its exchange
 * window, the link to open, and whether the web page opens full screen. createAppCouponExtra is
 * the entry point. It looks up the coupon's parameter map by the two key constants and asks
 * duringPromotion for the time check.
 */
package cn.valnetia.gamemaster.bean;

import android.support.annotation.NonNull;

import java.util.HashMap;

public class AppCouponExtra {
    public static final String KEY_URL = "targetUrl";
    public static final String KEY_OPEN_H5_FULL_SCREEN = "openH5FullScreen";

    private final boolean duringPromotion;
    /**
     * 目标跳转的链接url
     */
    private final String targetUrl;
    /**
     * 是否开启H5全屏
     */
    private final boolean openH5FullScreen;

    public AppCouponExtra(boolean duringPromotion, String targetUrl, boolean openH5FullScreen) {
        this.duringPromotion = duringPromotion;
        this.targetUrl = targetUrl;
        this.openH5FullScreen = openH5FullScreen;
    }

    public boolean isDuringPromotion() {
        return duringPromotion;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public boolean isOpenH5FullScreen() {
        return openH5FullScreen;
    }

    public static AppCouponExtra createAppCouponExtra(@NonNull AppCoupon coupon) {
        boolean duringPromotion = duringPromotion(coupon);
        HashMap<String, String> extras = coupon.getAppClientParas();
        // A null map gives an empty URL, but a map that lacks the key gives null.
        String targetUrl = extras == null ? "" : extras.get(KEY_URL);
        // Only the exact string "true" turns full screen on; a missing key or any other text
        // leaves it off.
        boolean openH5FullScreen = extras != null && "true".equals(extras.get(KEY_OPEN_H5_FULL_SCREEN));
        return new AppCouponExtra(duringPromotion, targetUrl, openH5FullScreen);
    }

    /**
     * Compares the device clock in milliseconds with the range, both ends inclusive. For example,
     * from=1000 and to=2000 give true at 1000 and at 2000, and false at 2001. A coupon without an
     * exchange range is never in promotion.
     */
    private static boolean duringPromotion(@NonNull AppCoupon coupon) {
        TimeRange timeRange = coupon.getExchangeTime();
        if (timeRange == null) {
            return false;
        }
        long time = System.currentTimeMillis();
        long from = timeRange.getFrom();
        long to = timeRange.getTo();
        return from <= time && time <= to;
    }
}
