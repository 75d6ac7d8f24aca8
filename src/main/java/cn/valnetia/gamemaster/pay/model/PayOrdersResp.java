/*
 * Base order response; the no-argument constructor leaves orderId null for subclasses or Gson to
 * fill.
 */
package cn.valnetia.gamemaster.pay.model;

/**
 * 后台向APP提供的远程支付信息
 */
public class PayOrdersResp {
    public String orderId;

    public PayOrdersResp(String orderId) {
        this.orderId = orderId;
    }

    public PayOrdersResp() {
    }
}
