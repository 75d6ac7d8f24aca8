/*
 * Response to an order request, read with Gson; the orderId it returns is declared in
 * PayOrdersResp, and Gson fills inherited fields as well.
 */
package cn.valnetia.gamemaster.pay.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * 后台对下单请求的响应：{"orderId": "..."}
 */
public class OrdersResp extends PayOrdersResp {

    public String getOrderId() {
        return orderId;
    }

    /**
     * Returns null for malformed JSON or an empty body.
     */
    public static OrdersResp deSerialer(String resp) {
        try {
            return new Gson().fromJson(resp, OrdersResp.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }
}
