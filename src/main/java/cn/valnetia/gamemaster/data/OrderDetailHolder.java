/*
 * Parses a response body as JSON, takes its "orderInfo" object and passes that object's text to
 * OrderDetail.deSerialer.
 */
package cn.valnetia.gamemaster.data;

import cn.valnetia.gamemaster.pay.model.OrderDetail;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailHolder {
    private OrderDetail orderDetail;

    public OrderDetail getOrderDetail() {
        return orderDetail;
    }

    public OrderDetailHolder(byte[] getResult) {
        try {
            JSONObject jsonObject = new JSONObject(new String(getResult));
            jsonObject = jsonObject.getJSONObject("orderInfo");
            this.orderDetail = OrderDetail.deSerialer(jsonObject.toString());
        } catch (JSONException e) {
            // On malformed JSON or a missing "orderInfo" key, orderDetail stays null.
            e.printStackTrace();
        }
    }

}
