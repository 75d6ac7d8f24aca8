/*
 * Immutable two-field request body; serialize writes it with a default Gson, which leaves out any
 * field that is null.
 */
package cn.valnetia.gamemaster.pay.model;

import com.google.gson.Gson;

/**
 * 向后台提交谷歌支付已消耗的购买：{"productId": sku, "token": purchaseToken}
 */
public class GooglePayNotifyReq {
    private final String productId;
    private final String token;

    public GooglePayNotifyReq(String productId, String token) {
        this.productId = productId;
        this.token = token;
    }

    public String serialize() {
        return new Gson().toJson(this);
    }
}
