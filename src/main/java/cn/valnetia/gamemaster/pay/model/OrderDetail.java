/*
 * Order record that Gson fills by reflection from a response body, plus two static helpers that
 * turn its numeric pay type and status into localized strings.
 */
package cn.valnetia.gamemaster.pay.model;

import android.content.Context;

import cn.valnetia.gamemaster.R;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * 一条订单：{orderId, createTime ("yyyy-MM-dd HH:mm:ss"), description, payType, status}
 */
public class OrderDetail {
    /**
     * There are no setters, so only Gson sets these fields; a key missing from the JSON leaves a
     * string null and an int 0.
     */
    private String orderId;
    private String createTime;
    private String description;
    private int payType;
    /**
     * 1 未支付, 2 支付中, 3 支付成功, 4 支付失败, 5 处理中, 6 已完成
     */
    private int status;

    public String getOrderId() {
        return orderId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getDescription() {
        return description;
    }

    public int getPayType() {
        return payType;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns null for malformed JSON or an empty body.
     */
    public static OrderDetail deSerialer(String resp) {
        // Only a syntax error is caught and turned into null, after its stack trace is printed.
        try {
            return new Gson().fromJson(resp, OrderDetail.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 支付方式的名称：1 支付宝, 4/16 微信, 13/14 华为, 21 谷歌
     */
    public static String payType(Context context, int payType) {
        // Unknown codes reach the default, so a missing payType (0) reads as the other-type text;
        // 4 and 16 share one string, as do 13 and 14.
        switch (payType) {
            case 1:
                return context.getString(R.string.order_pay_type_alipay);
            case 4:
            case 16:
                return context.getString(R.string.order_pay_type_weixin);
            case 13:
            case 14:
                return context.getString(R.string.order_pay_type_huawei);
            case 21:
                return context.getString(R.string.order_pay_type_google);
            default:
                return context.getString(R.string.order_pay_type_other);
        }
    }

    /**
     * 订单状态的名称，与 OrderHistoryAdapter 的颜色分组相同：1 未支付, 2/5 支付中, 3/6 成功, 其余失败
     */
    public static String orderState(Context context, int status) {
        // Status 4 and any unlisted code, including 0 from a missing field, reach the default and
        // read as failed; e.g. 5 gives the paying text and 6 the succeeded text.
        switch (status) {
            case 1:
                return context.getString(R.string.order_state_unpaid);
            case 2:
            case 5:
                return context.getString(R.string.order_state_paying);
            case 3:
            case 6:
                return context.getString(R.string.order_state_succeed);
            default:
                return context.getString(R.string.order_state_failed);
        }
    }
}
