/*
 * Base for handling payment-order responses. handleBytes runs the subclass's parseResponse, then
 * either the subclass's onResponseParsed or a VipPayHelper restart when parsing yields null.
 */
package cn.valnetia.gamemaster.pay.order;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.pay.PayTag;
import cn.valnetia.gamemaster.pay.VipPayHelper;
import cn.valnetia.gamemaster.pay.model.PayOrdersResp;

/**
 * [支付下单接口]请求后返回时的处理
 */
public abstract class PayResponseHandler {

  /**
   * 解析HTTP响应
   */
  protected abstract PayOrdersResp parseResponse(byte[] data);

  /**
   * 当响应已解析时，进行与具体 handler 相关的处理
   */
  public abstract void onResponseParsed(@NonNull PayOrdersResp result);

  /**
   * Only a true is10033 restarts the pay flow. With false, this base version does nothing.
   */
  public void onRequestFailed(final String systemOrderId, boolean is10033) {
    if(is10033){
      VipPayHelper.startPay(false, false, 0);
    }
  }


  /**
   * An inner, non-static class, so each instance keeps a reference to its enclosing handler as
   * well as the parsed response.
   */
  class PayCallback implements PayTag {

    @NonNull
    private final PayOrdersResp response;

    PayCallback(@NonNull PayOrdersResp response) {
      this.response = response;
    }

  }

  /*
   * 根据返回结果进行具体的处理
   */
  public void handleBytes(@Nullable byte[] data, @Nullable String systemOrderId) {
    // Null or empty data returns at once, so neither hook nor the fallback runs.
    if (data == null || data.length == 0) {
      return;
    }
    final PayOrdersResp response = parseResponse(data);
    if (response != null) {
      // A response without its own orderId takes the systemOrderId passed in, which may itself be
      // null.
      if(TextUtils.isEmpty(response.orderId)){
        response.orderId = systemOrderId;
      }
      onResponseParsed(response);
    }else {
      VipPayHelper.startPay(false, false, 0);
    }
  }
}
