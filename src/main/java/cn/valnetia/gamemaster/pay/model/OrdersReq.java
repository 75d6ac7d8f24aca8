/*
 * Request body for creating a purchase order; the device model is captured at construction, and
 * the MTK chip type and device id are added only when GameServiceClient reports MTK support.
 */
package cn.valnetia.gamemaster.pay.model;

import android.os.Build;

import cn.valnetia.gamemaster.security.GameServiceClient;

import com.google.gson.Gson;

/**
 * 向后台提交购买订单的请求参数
 */
public class OrdersReq {
    public final String productId;
    public final int num;
    public final boolean sale;
    public String chipType;
    public final String phoneModel;
    public String deviceId;

    public OrdersReq(String productId, int num, boolean sale) {
        this.productId = productId;
        this.num = num;
        this.sale = sale;
        this.phoneModel = Build.MODEL;
        // Otherwise chipType and deviceId stay null and Gson leaves them out of serialer's JSON.
        if(GameServiceClient.isSupportMtk2()) {
            addMtkParam();
        }
    }

    private void addMtkParam() {
        this.chipType = "MTK";
        this.deviceId = GameServiceClient.getMtkDeviceId2();
    }

    public String serialer() {
        return new Gson().toJson(this);
    }
}
