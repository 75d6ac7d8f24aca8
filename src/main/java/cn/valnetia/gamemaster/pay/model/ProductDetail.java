/*
 * One purchasable product, built from server JSON by deserialize or restored from a Parcel through
 * CREATOR. The scopes list decides the user tier in getUserType, and both deserialize and
 * Products.deSerialer drop products whose tier is not one of the AppClientParas.UserType names.
 * The discount flag, origin and common prices come from the nested AppClientParas, with false or 0
 * when it is absent, and getActualPrice picks between price and discountPrice. Products sort
 * ascending by accelDays, while equals compares every field.
 */
package cn.valnetia.gamemaster.pay.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dalvolin.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class ProductDetail implements Parcelable, Comparable<ProductDetail> {

    /**
     * Values for flag; in the shown code flag is compared only with TYPE_FREE, which hides a
     * product, while TYPE_MONTH_HUAWEI_AUTO_RENEW is compared with the AppClientParas channel
     * instead.
     */
    public static final int TYPE_MONTH = 1;
    public static final int TYPE_SEASON = 2;
    public static final int TYPE_FREE = 3;
    public static final int TYPE_YEAR = 4;
    public static final int TYPE_WEEK = 5;
    public static final int TYPE_HALF_MONTH = 6;
    public static final int TYPE_HALF_YEAR = 7;
    public static final int TYPE_TWO_MONTHS = 8;
    public static final int TYPE_NEW_YEAR = 9;
    public static final int TYPE_MONTH_HUAWEI_AUTO_RENEW = 10;
    //月会员 svip
    public static final int TYPE_MONTH_SVIP = 110;
    //季会员 svip
    public static final int TYPE_SEASON_SVIP = 111;
    //半年会员 svip
    public static final int TYPE_HALF_YEAR_SVIP = 112;
    //年会员 svip
    public static final int TYPE_YEAR_SVIP = 113;

    @NonNull
    private final String productId;
    @NonNull
    private final String productName;

    @Nullable
    private final String description;
    //优惠前价格
    private final float price;
    //优惠价格
    private final float discountPrice;
    //连续包月时的价格
    private final float contractPrice;
    private final float contractDiscountPrice;

    /**
     * Sort key for compareTo; for a TYPE_FREE product it also becomes Products.freeAccelDays.
     */
    private final int accelDays;
    private final int flag;

    /**
     * Scope names from which getUserType derives the tier; null or empty gives no tier.
     */
    @Nullable
    private final List<String> scopes;
    //包含了所有关于产品显示相关的字段
    @Nullable
    private final AppClientParas appClientParas;

    //专属服务产品包所属渠道的唯一标识Id
    @Nullable
    private final String partnerId;

    @NonNull
    public String getProductId() {
        return productId;
    }

    @NonNull
    public String getProductName() {
        return productName;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public float getPrice() {
        return price;
    }

    public int getAccelDays() {
        return accelDays;
    }

    public int getFlag() {
        return flag;
    }

    public float getDiscountPrice() {
        return discountPrice;
    }

    public float getContractPrice(){
        return contractPrice;
    }

    public float getcontractDiscountPrice(){
        return contractDiscountPrice;
    }

    @Nullable
    public AppClientParas getAppClientParas() {
        return appClientParas;
    }

    @Nullable
    List<String> getScopes() {
        return this.scopes;
    }

    @Nullable
    public String getPartnerId() {
        return this.partnerId;
    }

    /**
     * Returns null for malformed JSON and also for a product whose scopes give no valid tier, e.g.
     * scopes ["Backbone"] yields NORMAL and is kept, while an empty list yields "" and is dropped.
     */
    @Nullable
    public static ProductDetail deserialize(String productDetail) {
        try {
            ProductDetail productInfo = new Gson().fromJson(productDetail, ProductDetail.class);
            if (productInfo != null) {
                // 用户类型无效的产品过滤掉
                if (!productInfo.isValidUserType()) {
                    productInfo = null;
                }
            }
            return productInfo;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The tier from getUserType is already upper case or empty; the empty string matches none of
     * the three names, so it counts as invalid.
     */
    boolean isValidUserType(){
        return (AppClientParas.UserType.NORMAL.name().equalsIgnoreCase(getUserType())
                || AppClientParas.UserType.VIP.name().equalsIgnoreCase(getUserType())
                || AppClientParas.UserType.SVIP.name().equalsIgnoreCase(getUserType()));
    }

    /**
     * False only when flag is TYPE_FREE (3).
     */
    boolean isVisibleProduct(){
        return TYPE_FREE != flag;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly. A null appClientParas is written
     * as a null marker, which readParcelable turns back into null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.productId);
        dest.writeString(this.productName);
        dest.writeString(this.description);
        dest.writeFloat(this.price);
        dest.writeFloat(this.discountPrice);
        dest.writeFloat(this.contractPrice);
        dest.writeFloat(this.contractDiscountPrice);
        dest.writeInt(this.accelDays);
        dest.writeInt(this.flag);
        dest.writeList(this.scopes);
        dest.writeParcelable(this.appClientParas, flags);
        dest.writeString(this.partnerId);
    }

    private ProductDetail(Parcel in) {
        this.productId = in.readString();
        this.productName = in.readString();
        this.description = in.readString();
        this.price = in.readFloat();
        this.discountPrice = in.readFloat();
        this.contractPrice = in.readFloat();
        this.contractDiscountPrice = in.readFloat();
        this.accelDays = in.readInt();
        this.flag = in.readInt();
        // Always a fresh list: a product parcelled with null scopes comes back with an empty one,
        // which getUserType still treats as no tier.
        this.scopes = new ArrayList<>();
        in.readList(this.scopes, List.class.getClassLoader());
        // AppClientParas's own class loader lets the Parcel find its CREATOR.
        this.appClientParas = in.readParcelable(AppClientParas.class.getClassLoader());
        this.partnerId = in.readString();
    }

    public static final Creator<ProductDetail> CREATOR = new Creator<ProductDetail>() {
        @Override
        public ProductDetail createFromParcel(Parcel source) {
            return new ProductDetail(source);
        }

        @Override
        public ProductDetail[] newArray(int size) {
            return new ProductDetail[size];
        }
    };

    @Override
    public int compareTo(@NonNull ProductDetail other) {
        // Ascending by accelDays, e.g. 7 days against 30 gives -1; equal days give 0 even when
        // other fields differ.
        return accelDays < other.accelDays ? -1 : (accelDays == other.accelDays ? 0 : 1);
    }

    /**
     * False when no AppClientParas is attached, so discountPrice is then never chosen by
     * getActualPrice.
     */
    public boolean isDiscount() {
        return appClientParas != null && appClientParas.isDiscount();
    }

    public float getOriginPrice() {
        return appClientParas == null ? 0 : appClientParas.getOriginPrice();
    }

    public float getCommonPrice() {
        return appClientParas == null ? 0 : appClientParas.getCommonPrice();
    }

    /**
     * With price 30 and discountPrice 18 on a discounted product, ignoreDiscount false gives 18
     * and true gives 30; a product without a discount always gives price, and null gives 0.
     */
    public static float getActualPrice(ProductDetail p, boolean ignoreDiscount) {
        if (p == null) {
            return 0;
        }
        return !ignoreDiscount && p.isDiscount() ?
                p.getDiscountPrice() :
                p.getPrice();
    }

    /**
     * Checks run from the highest tier down, so scopes ["PCInternal", "PCInternational", "Qos"]
     * give SVIP, ["Qos", "Backbone"] give VIP, and ["PCInternal"] alone gives "" because SVIP
     * needs both PC scopes.
     */
    public String getUserType(){
        if (scopes == null || scopes.isEmpty()) {
            return "";
        }
        else {
            // 符合SVIP的scopes
            // "PCInternational", "PCInternal"...
            if (scopes.contains("PCInternal") && scopes.contains("PCInternational")) {
                return "SVIP";
            } else if (scopes.contains("Qos") || scopes.contains("Multi")) {
                return "VIP";
            } else if(scopes.contains("Backbone")){
                return "NORMAL";
            }
        }

        return "";
    }

    /**
     * True when the nested channel equals TYPE_MONTH_HUAWEI_AUTO_RENEW (10); a missing
     * AppClientParas gives false.
     */
    public boolean isHuaweiAutoRenew() {
        return appClientParas != null
                && TYPE_MONTH_HUAWEI_AUTO_RENEW == appClientParas.getHuaweiChannel();
    }

    @Override
    public boolean equals(Object o) {
        if (null == o) return false;
        if (o == this) return true;
        if (!(o instanceof ProductDetail)) return false;
        ProductDetail other = (ProductDetail) o;
        // Floats are compared with ==, and scopes through UiUtils.isSameStringList; the nested
        // AppClientParas uses its own equals, which ignores its URL, header and label.
        return this.flag == other.flag
                && this.accelDays == other.accelDays
                && this.price == other.price
                && this.discountPrice == other.discountPrice
                && this.contractPrice == other.contractPrice
                && this.contractDiscountPrice == other.contractDiscountPrice
                && Utils.safeEquals(this.productId, other.productId)
                && Utils.safeEquals(this.productName, other.productName)
                && Utils.safeEquals(this.description, other.description)
                && UiUtils.isSameStringList(this.scopes, other.scopes)
                && isEqualAppClientParas(this.appClientParas, other.appClientParas)
                && Utils.safeEquals(this.partnerId, other.partnerId);
    }

    /**
     * Two nulls are equal; a null on only one side is unequal, since AppClientParas.equals returns
     * false for null.
     */
    private static boolean isEqualAppClientParas(@Nullable AppClientParas a, @Nullable AppClientParas b) {
        if (a == null) {
            return (b == null);
        } else {
            return a.equals(b);
        }
    }

    @Override
    public String toString() {
        return "ProductDetail{" +
                "productId='" + productId + '\'' +
                ", productName='" + productName + '\'' +
                ", description='" + description + '\'' +
                ", price=" + price +
                ", discountPrice=" + discountPrice +
                ", contractPrice=" + contractPrice +
                ", contractDiscountPrice=" + contractDiscountPrice +
                ", accelDays=" + accelDays +
                ", flag=" + flag +
                ", scopes=" + scopes +
                ", appClientParas=" + appClientParas +
                ", partnerId='" + partnerId + '\'' +
                '}';
    }
}
