/*
 * Display and pricing settings for one product, read either from server JSON through deserialize
 * or from a Parcel through CREATOR. Gson fills the final fields by reflection, so any key missing
 * from the JSON leaves its field null, false or 0 regardless of the annotations. writeToParcel and
 * the private Parcel constructor must handle the fields in the same order. ProductDetail holds an
 * instance and exposes its discount flag and prices, with fallbacks for a missing instance.
 */
package cn.valnetia.gamemaster.pay.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class AppClientParas implements Parcelable {
    /**
     * Recognised user tiers; ProductDetail.isValidUserType matches its derived tier against these
     * names ignoring case.
     */
    public enum UserType {
        NORMAL,
        VIP,
        SVIP
    }

    public static final String SVIP_TEXT = "svip";
    public static final String VIP_TEXT = "vip";

    //是否为特价活动，为true时代表是特价
    private final boolean discount;

    /**
     * Compared with ProductDetail.TYPE_MONTH_HUAWEI_AUTO_RENEW (10) to mark a Huawei auto-renew
     * product.
     */
    private final int huaweiChannel;

    //活动开始时间，允许为null
    private final String h5ActivityStartTime;
    //活动结束时间，允许为null
    private final String h5ActivityEndTime;

    //原价
    private final float originPrice;
    //常规价
    private final float commonPrice;
    //下面4个是特价活动的信息 开始
    //用户身份 NORMAL VIP SVIP
    @NonNull
    private final String userType;
    /**
     * These three are carried through the Parcel but left out of equals and toString.
     */
    private final String targetUrl;
    private final String targetUrlHeader;
    private final String labelText;

    /**
     * Package-private; outside code reads it through ProductDetail.isDiscount, which returns false
     * when no instance is attached.
     */
    boolean isDiscount() {
        return discount;
    }

    float getOriginPrice() {
        return originPrice;
    }

    float getCommonPrice() {
        return commonPrice;
    }

    public int getHuaweiChannel(){
        return this.huaweiChannel;
    }

    //活动标签,允许为null
    @Nullable
    public String getLabelText(){
        return labelText;
    }

    //活动开始时间
    @Nullable
    public String getH5ActivityStartTime(){
        return h5ActivityStartTime;
    }

    @Nullable
    public String getH5ActivityEndTime(){
        return h5ActivityEndTime;
    }
    @Nullable
    public String getUserType(){
        return userType;
    }

    @Nullable
    public String getTargetUrl(){
        return targetUrl;
    }

    @Nullable
    public String getTargetUrlHeader(){
        return targetUrlHeader;
    }

    /**
     * Malformed JSON prints a stack trace and returns null, so callers must check for null.
     */
    public static AppClientParas deserialize(String src) {
        try {
            return new Gson().fromJson(src, AppClientParas.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (null == o) return false;
        if (o == this) return true;
        if (!(o instanceof AppClientParas)) return false;
        AppClientParas other = (AppClientParas) o;
        // Equality covers the discount flag, channel, both prices, user type and activity times;
        // target URL, header and label do not take part. userType may be null when the JSON
        // omits it.
        return this.discount == other.discount
                && this.huaweiChannel == other.huaweiChannel
                && this.commonPrice == other.commonPrice
                && this.originPrice == other.originPrice
                && TextUtils.equals(this.userType, other.userType)
                && TextUtils.equals(h5ActivityStartTime, other.h5ActivityStartTime)
                && TextUtils.equals(h5ActivityEndTime, other.h5ActivityEndTime);
    }

    @Override
    public String toString() {
        // Formats the same fields that equals compares.
        return String.format("AppClientParas{" +
                        "discount=%s, huaweiChannel = %s, originPrice=%s, commonPrice=%s, userType='%s, h5ActivityStartTime=%s, h5ActivityEndTime=%s'" +
                        "}",
                discount, huaweiChannel, originPrice, commonPrice, userType, h5ActivityStartTime, h5ActivityEndTime);
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean goes out as 1 or 0 and is read back as true only for 1.
        dest.writeInt(this.discount ? 1 : 0);
        dest.writeInt(this.huaweiChannel);
        dest.writeFloat(this.originPrice);
        dest.writeFloat(this.commonPrice);
        dest.writeString(this.userType);
        dest.writeString(this.h5ActivityStartTime);
        dest.writeString(this.h5ActivityEndTime);
        dest.writeString(this.targetUrl);
        dest.writeString(this.targetUrlHeader);
        dest.writeString(this.labelText);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; adding a field means adding
     * it at the same position in both.
     */
    private AppClientParas(Parcel in) {
        this.discount = in.readInt() == 1;
        this.huaweiChannel = in.readInt();
        this.originPrice = in.readFloat();
        this.commonPrice = in.readFloat();
        this.userType = in.readString();
        this.h5ActivityStartTime = in.readString();
        this.h5ActivityEndTime = in.readString();
        this.targetUrl = in.readString();
        this.targetUrlHeader = in.readString();
        this.labelText = in.readString();
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public static final Creator<AppClientParas> CREATOR = new Creator<AppClientParas>() {
        @Override
        public AppClientParas createFromParcel(Parcel source) {
            return new AppClientParas(source);
        }

        @Override
        public AppClientParas[] newArray(int size) {
            return new AppClientParas[size];
        }
    };
}
