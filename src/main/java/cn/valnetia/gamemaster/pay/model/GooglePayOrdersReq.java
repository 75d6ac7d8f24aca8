/*
 * Order request that adds a prepay id to the pay type handed to PayOrdersReq.
 */
package cn.valnetia.gamemaster.pay.model;

public class GooglePayOrdersReq extends PayOrdersReq {
    private final String prepayId;

    public GooglePayOrdersReq(int payType, String prepayId) {
        super(payType);
        this.prepayId = prepayId;
    }
}
