/*
 * Decodes the response the same way as HuaweiPayHandler, but onResponseParsed does nothing.
 * Calling handleBytes on it therefore only fills a missing order id, or falls back to VipPayHelper
 * when the parse returns null.
 */
package cn.valnetia.gamemaster.pay.order;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.pay.model.HuaweiPayOrdersResp;
import cn.valnetia.gamemaster.pay.model.PayOrdersResp;

public class HuaweiQueryHandler extends PayResponseHandler {

  @NonNull
  private Activity activity;
  private int payChannel;

  public HuaweiQueryHandler(@NonNull Activity activity, int payChannel) {
    this.activity = activity;
    this.payChannel = payChannel;
  }

  @Override
  protected PayOrdersResp parseResponse(byte[] data) {
    return HuaweiPayOrdersResp.deSerialer(new String(data));
  }

  @Override
  public void onResponseParsed(@NonNull PayOrdersResp result) {
  }
}
