/*
 * Decodes a payment-order response into a HuaweiPayOrdersResp. It then binds that order, a
 * PayCallback wrapping it and the activity into the HuaweiPayState singleton, which carries the
 * payment on from there.
 */
package cn.valnetia.gamemaster.pay.order;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.pay.huawei.HuaweiPayState;
import cn.valnetia.gamemaster.pay.model.HuaweiPayOrdersResp;
import cn.valnetia.gamemaster.pay.model.PayOrdersResp;

public class HuaweiPayHandler extends PayResponseHandler {

    @NonNull
    private Activity activity;

    public HuaweiPayHandler(@NonNull Activity activity) {
        this.activity = activity;
    }

    @Override
    protected PayOrdersResp parseResponse(byte[] data) {
        // new String(byte[]) decodes with the platform default charset.
        return HuaweiPayOrdersResp.deSerialer(new String(data));
    }

    @Override
    public void onResponseParsed(@NonNull PayOrdersResp result) {
        // The cast holds when the result comes from this class's parseResponse through
        // handleBytes. Any other PayOrdersResp subtype would throw ClassCastException.
        final HuaweiPayOrdersResp huaweiPayOrdersResp = (HuaweiPayOrdersResp) result;
        final PayResponseHandler.PayCallback callback = new PayResponseHandler.PayCallback(huaweiPayOrdersResp);
        HuaweiPayState.getInstance().bind(huaweiPayOrdersResp, callback, activity);
    }
}
