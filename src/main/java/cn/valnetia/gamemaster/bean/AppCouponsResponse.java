/*
 * Parses the coupon list reply. deSerialize maps the JSON through Gson onto the result code, error
 * text and list of AppCoupon.
 */
package cn.valnetia.gamemaster.bean;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

/** 优惠券列表接口的返回数据 */
public class AppCouponsResponse {

    private final int resultCode;

    private final String errorInfo;

    private final List<AppCoupon> couponList;

    public AppCouponsResponse(int rCode, String info, List<AppCoupon> list) {
        this.resultCode = rCode;
        this.errorInfo = info;
        this.couponList = list;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public List<AppCoupon> getCouponList() {
        return couponList;
    }

    /**
     * Prints a JsonSyntaxException and returns null; other exceptions propagate. Gson also returns
     * null for null input, so callers must check the result for null.
     */
    public static AppCouponsResponse deSerialize(String response){
        try {
            Gson gson = new Gson();
            AppCouponsResponse couponsResponse = gson.fromJson(response, AppCouponsResponse.class);
            return couponsResponse;
        } catch (JsonSyntaxException e){
            e.printStackTrace();
            return null;
        }
    }
}
