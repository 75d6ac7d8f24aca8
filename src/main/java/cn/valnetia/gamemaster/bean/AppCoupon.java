/*
 * Describes one redeemable coupon as a value object: its id, type and state codes, display texts,
 * points cost, icon URL, optional exchange and use time ranges, remaining percentage, and a map of
 * client parameters for opening a web page. Every field is final and set only by the constructor,
 * and the getters return the stored references unchanged. isInVisible compares the state code
 * against the hidden state so callers can leave such coupons out. AppCouponExtra reads the
 * exchange range and the parameter map to derive promotion and link data.
 */
package cn.valnetia.gamemaster.bean;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.List;

public class AppCoupon {
    /**
     * 不可见的优惠券
     */
    private static final int COUPON_STATE_INVISIBLE = 4;

    private final int productType;

    @NonNull
    private final String couponId;
    private final int couponType;
    private final int couponStat;
    private final int couponNum;

    @NonNull
    private final String couponName;
    @NonNull
    private final String couponVendor;
    @NonNull
    private final String couponDescription;
    @Nullable
    private final String gameName;
    @Nullable
    private final String howToUse;
    private final int needPoints;

    @NonNull
    private final String couponIconUrl;
    @Nullable
    private final TimeRange exchangeTime;   //限时兑换的时间段
    @Nullable
    private final TimeRange useTime;        //优惠券使用时段
    private final int remainderPercent;   //优惠券剩余比例

    @Nullable
    private final HashMap<String, String> appClientParas;  //跳转web页使用，包括跳转url链接：key="targetUrl"，是否开启全屏显示：key="openH5FullScreen"

    private final List<Integer> expiredStatus; //用于判断优惠券状态

    public AppCoupon(
            int productType,
            String couponId,
            int couponType,
            int couponStat,
            int couponNum,
            String couponName,
            String couponVendor,
            String couponDescription,
            String gameName,
            String howToUse,
            int needPoints,
            String couponIconUrl,
            TimeRange exchangeTime,
            TimeRange useTime,
            int remainderPercent,
            @Nullable HashMap<String, String> appClientParas,
            List<Integer> expiredStatus) {
        this.productType = productType;
        this.couponId = couponId;
        this.couponType = couponType;
        this.couponStat = couponStat;
        this.couponNum = couponNum;
        this.couponName = couponName;
        this.couponVendor = couponVendor;
        this.couponDescription = couponDescription;
        this.gameName = gameName;
        this.howToUse = howToUse;
        this.needPoints = needPoints;
        this.couponIconUrl = couponIconUrl;
        this.exchangeTime = exchangeTime;
        this.useTime = useTime;
        this.remainderPercent = remainderPercent;
        this.appClientParas = appClientParas;
        this.expiredStatus = expiredStatus;
    }

    @Nullable
    public TimeRange getExchangeTime() {
        return exchangeTime;
    }

    @Nullable
    public HashMap<String, String> getAppClientParas() {
        return appClientParas;
    }

    public int getCouponType() {
        return couponType;
    }

    public int getProductType() {
        return productType;
    }

    @NonNull
    public String getCouponId() {
        return couponId;
    }

    public int getCouponStat() {
        return couponStat;
    }

    public int getCouponNum() {
        return couponNum;
    }

    @NonNull
    public String getCouponName() {
        return couponName;
    }

    @NonNull
    public String getCouponVendor() {
        return couponVendor;
    }

    @NonNull
    public String getCouponDescription() {
        return couponDescription;
    }

    @Nullable
    public String getGameName() {
        return gameName;
    }

    @Nullable
    public String getHowToUse() {
        return howToUse;
    }

    public int getNeedPoints() {
        return needPoints;
    }

    @NonNull
    public String getCouponIconUrl() {
        return couponIconUrl;
    }

    @Nullable
    public TimeRange getUseTime() {
        return useTime;
    }

    public int getRemainderPercent() {
        return remainderPercent;
    }

    /**
     * Returns the list held since construction, so changes made through it affect this coupon.
     */
    public List<Integer> getExpiredStatus() { return expiredStatus; }

    /**
     * True only when couponStat equals COUPON_STATE_INVISIBLE. Every other state, including codes
     * not named here, counts as visible.
     */
    public boolean isInVisible() {
        return couponStat == COUPON_STATE_INVISIBLE;
    }
}
