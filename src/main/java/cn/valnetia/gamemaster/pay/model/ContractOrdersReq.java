/*
 * Request body naming one order; serialer writes it as a Gson JSON object with an orderId key.
 */
package cn.valnetia.gamemaster.pay.model;

import com.google.gson.Gson;

public class ContractOrdersReq {
    private final String orderId;

    public ContractOrdersReq(String orderId) {
        this.orderId = orderId;
    }

    public String serialer() {
        return new Gson().toJson(this);
    }
}
