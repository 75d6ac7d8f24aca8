/*
 * Pairs the purchase data with its signature; serialer writes both as a Gson JSON object keyed by
 * the field names, leaving out any that are null.
 */
package cn.valnetia.gamemaster.pay.model;

import com.google.gson.Gson;

/**
 * 向后台提交华为的支付结果
 */
public class HuaweiNotifyReq {
    private final String inAppPurchaseData;
    private final String inAppDataSignature;

    public HuaweiNotifyReq(String inAppPurchaseData, String inAppDataSignature) {
        this.inAppPurchaseData = inAppPurchaseData;
        this.inAppDataSignature = inAppDataSignature;
    }

    public String serialer() {
        return new Gson().toJson(this);
    }
}
