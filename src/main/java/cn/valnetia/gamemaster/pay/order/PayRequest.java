/*
 * Supplies the request path for ProductsRequest, which runs the product-information request with
 * the token, server url and callback given to the constructor.
 */
package cn.valnetia.gamemaster.pay.order;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.data.ProductManager;
import cn.valnetia.gamemaster.service.AccountApi;

import com.dalvolin.common.data.ServerUrl;
import com.dalvolin.common.http.ProductsRequest;

/**
 * 获取商品信息的网络交互
 */
public class PayRequest extends ProductsRequest {

  public PayRequest(@NonNull String userToken,
             @Nullable ServerUrl serverUrl,
             @NonNull ProductsCallback callback) {
    super(userToken, serverUrl, callback);
  }

  @NonNull
  @Override
  protected String getPath() {
    // Puts the app id from the base class under /api/v1/, followed by the segment AccountApi
    // builds for ProductManager's current platform.
    return String.format("/api/v1/%s/%s", getAppId(), AccountApi.buildProductsPath(ProductManager.getPlatform()));
  }
}
