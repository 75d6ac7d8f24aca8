/*
 * Wraps the list of orders read from a response body; Gson fills orderList, which stays null when
 * the key is absent.
 */
package cn.valnetia.gamemaster.pay.model;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

/**
 * 订单列表：{"orderList": [OrderDetail]}
 */
public class OrderDetails {
    private List<OrderDetail> orderList;

    public List<OrderDetail> getOrderList() {
        return orderList;
    }

    /**
     * Returns null for malformed JSON or an empty body.
     */
    public static OrderDetails deSerialer(String resp) {
        // Only malformed syntax is caught; the list itself is not checked, so callers must allow
        // for a null orderList.
        try {
            return new Gson().fromJson(resp, OrderDetails.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }
}
