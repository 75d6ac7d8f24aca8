/*
 * Describes one coupon exchange: the coupon, its status, the points spent, and the game and coupon
 * details captured at exchange time. It also holds the use time range and several timestamps.
 * Records are built by the constructor or parsed from JSON by deSerialize, and toString prints
 * every field for logs. The four static status values give couponStatus its meaning, from created
 * through exchanging to success or failure.
 */
package cn.valnetia.gamemaster.bean;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class ExchangeRecord {

    @NonNull
    private final String couponId;

    //兑换优惠券的状态
    private final int couponStatus;


    //兑换优惠券的时间戳
    @NonNull
    private final String timestamp;

    //兑换优惠券消耗的加速积分
    private final int usedPoints;

    // 游戏名称
    private final String gameName;
    // 游戏图标
    private final String gameIconUrl;

    //优惠券名称
    @NonNull
    private final String couponName;

    // 兑换时的优惠券介绍
    private final String couponDescription;

    //兑换时，优惠券的使用方法
    private final String howToUse;

    //优惠券的使用时间范围
    private final TimeRange useTime;

    //优惠券的内容
    private final String couponContent;

    //服务器时间
    private final String serverTime;

    //生成记录的时间
    private final long createTime;

    /**
     * Status codes for couponStatus: 0 created, 1 exchanging, 2 success, 3 failure. They are plain
     * static fields rather than final constants, so they are read at run time instead of being
     * inlined.
     */
    public static int COUPON_CREATE_STATUS = 0;
    public static int COUPON_EXCHANGING_STATUS = 1;
    public static int COUPON_EXCHANGE_SUCCESS_STATUS = 2;
    public static int COUPON_EXCHANGE_FAIL_STATUS = 3;

    public ExchangeRecord(@NonNull String couponId,
                          int couponStatus,
                          @NonNull String timestamp,
                          int usedPoints,
                          String gameName,
                          String gameIconUrl,
                          @NonNull String couponName,
                          String couponDescription,
                          String howToUse,
                          TimeRange useTime,
                          String couponContent,
                          String serverTime,
                          long createTime) {
        this.couponId = couponId;
        this.couponStatus = couponStatus;
        this.timestamp = timestamp;
        this.usedPoints = usedPoints;
        this.gameName = gameName;
        this.gameIconUrl = gameIconUrl;
        this.couponName = couponName;
        this.couponDescription = couponDescription;
        this.howToUse = howToUse;
        this.useTime = useTime;
        this.couponContent = couponContent;
        this.serverTime = serverTime;
        this.createTime = createTime;
    }

    @NonNull
    public String getCouponId() {
        return couponId;
    }

    public int getCouponStatus() {
        return couponStatus;
    }

    @NonNull
    public String getTimestamp() {
        return timestamp;
    }

    public int getUsedPoints() {
        return usedPoints;
    }

    public String getGameName() {
        return gameName;
    }

    public String getGameIconUrl() {
        return gameIconUrl;
    }

    @NonNull
    public String getCouponName() {
        return couponName;
    }

    public String getCouponDescription() {
        return couponDescription;
    }

    public String getHowToUse() {
        return howToUse;
    }

    public TimeRange getUseTime() {
        return useTime;
    }

    public String getCouponContent() {
        return couponContent;
    }

    public String getServerTime() {
        return serverTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * Maps the JSON onto the fields with Gson. A JsonSyntaxException is printed and becomes null,
     * null input also gives null, and other exceptions propagate.
     */
    public static ExchangeRecord deSerialize(String response){
        try{
            Gson gson = new Gson();
            ExchangeRecord exchangeRecord = gson.fromJson(response, ExchangeRecord.class);
            return exchangeRecord;
        } catch (JsonSyntaxException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * String fields and createTime appear in single quotes, other numbers bare, and useTime prints
     * through its own toString. A null gameName, for example, shows as 'null'.
     */
    @Override
    public String toString() {
        return "ExchangeRecord{" +
                "couponId='" + couponId + '\'' +
                ", couponStatus=" + couponStatus +
                ", timestamp='" + timestamp + '\'' +
                ", usedPoints=" + usedPoints +
                ", gameName='" + gameName + '\'' +
                ", gameIconUrl='" + gameIconUrl + '\'' +
                ", couponName='" + couponName + '\'' +
                ", couponDescription='" + couponDescription + '\'' +
                ", howToUse='" + howToUse + '\'' +
                ", useTime=" + useTime +
                ", couponContent='" + couponContent + '\'' +
                ", serverTime='" + serverTime + '\'' +
                ", createTime='" + createTime + '\'' +
                '}';
    }
}
