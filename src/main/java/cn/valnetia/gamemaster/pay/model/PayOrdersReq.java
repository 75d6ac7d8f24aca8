/*
 * Request body holding the pay type; serialer writes this object, subclass fields included, as
 * JSON with a fresh default Gson.
 */
package cn.valnetia.gamemaster.pay.model;

import com.google.gson.Gson;

/**
 * 向后台提交支付下单的请求参数：{"payType": n}，子类可加字段
 */
public class PayOrdersReq {
    private final int payType;

    public PayOrdersReq(int payType) {
        this.payType = payType;
    }

    /**
     * JSON keys are the field names; Gson includes subclass fields such as prepayId.
     */
    public String serialer() {
        return new Gson().toJson(this);
    }
}
