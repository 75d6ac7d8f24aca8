/*
 * Builds the HTTPS endpoints of the order service and sends order, payment, contract, query,
 * listing and purchase-notification requests through HttpRequests. Every URL starts from
 * getServerConfig, which prefers the SDK config's server and otherwise uses the VAULT host from
 * HostConfig. buildBaseUrl, buildV2BaseUrl and getBaseUrl differ only in the path they append
 * after host and port. Every request carries buildAuthHeaders, and results reach the caller
 * through the HttpResponseHandler passed in.
 */
package cn.valnetia.gamemaster.pay.order;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.SessionInfo;
import cn.valnetia.gamemaster.pay.model.ContractOrdersReq;
import cn.valnetia.gamemaster.pay.model.GooglePayNotifyReq;
import cn.valnetia.gamemaster.pay.model.GooglePayOrdersReq;
import cn.valnetia.gamemaster.pay.model.OrdersReq;
import cn.valnetia.gamemaster.pay.model.PayOrdersReq;

import com.dalvolin.common.Logger;
import com.dalvolin.common.util.VersionHelper;
import com.dalvolin.common.data.HostConfig;
import com.dalvolin.common.data.ServerUrl;
import com.dalvolin.common.network2.HttpRequests;
import com.dalvolin.common.network2.HttpResponseHandler;
import com.dalvolin.common.network2.RequestProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PayOrdersApi {

  @NonNull
  public static ServerUrl getServerConfig() {
    final ServerUrl serverUrl = AppSettings.getSdkConfig().getServerUrl();
    // A server url missing from the SDK config falls back to the fixed VAULT region host.
    return serverUrl == null ? HostConfig.getServerUrl(HostConfig.Region.VAULT) : serverUrl;
  }

  public static void submitOrders(final String productId, final int num,
                                  final boolean trialable,
                                  final String userToken,
                                  @NonNull final HttpResponseHandler handler) {
    // The @NonNull handler is still checked at runtime. A quantity of zero or less is rejected
    // with IllegalArgumentException before anything is sent.
    if (productId == null || userToken == null || num <= 0 || handler == null) {
      throw new IllegalArgumentException("param failed");
    }
    final String postString = new OrdersReq(productId, num, trialable).serialer();
    // Uses the non-apis v1 base, so the URL ends in /api/v1/android/orders.
    final String url = buildBaseUrl(getServerConfig(), "https", false) + "orders";
    HttpRequests.post(buildAuthHeaders(userToken), handler, url, postString.getBytes());
  }

  /**
   * 获取 HTTP 协议访问下单服务的URL
   *
   * @param scheme "http" 或 "https"
   * @param isVersion2 为 true 时使用 "/apis/v1/" 路径，否则使用 "/api/v1/"
   * @return 形如"http://x.x.x.x/apis/v1/android/" (注意版本号、域名或IP、路径等都会变化)
   */
  @NonNull
  public static String buildBaseUrl(@NonNull ServerUrl serverUrl, @NonNull String scheme,
                             final boolean isVersion2) {
    final StringBuilder sb = new StringBuilder(512);
    sb.append(scheme).append("://").append(serverUrl.host);
    // A port of zero or less is left out of the URL, so the scheme's default port applies.
    if (serverUrl.port > 0) {
      sb.append(':').append(serverUrl.port);
    }
    sb.append(isVersion2 ? "/apis/v1/" : "/api/v1/");
    sb.append("android");
    sb.append('/');
    return sb.toString();
  }

  /**
   * 获取 HTTP 协议访问下单服务的URL
   *
   * @param scheme "http" 或 "https"
   * @return 形如"http://x.x.x.x/api/v2/android/" (注意版本号、域名或IP、路径等都会变化)
   */
  @NonNull
  static String buildV2BaseUrl(@NonNull ServerUrl serverUrl, @NonNull String scheme) {
    final StringBuilder sb = new StringBuilder(512);
    sb.append(scheme).append("://").append(serverUrl.host);
    if (serverUrl.port > 0) {
      sb.append(':').append(serverUrl.port);
    }
    sb.append("/api/v2/");
    sb.append("android");
    sb.append('/');
    return sb.toString();
  }

  /**
   * Same as createPaymentOrder with a null partner product id, so the body is always a plain
   * PayOrdersReq.
   */
  public static void createPaymentOrderSimple(final String systemOrderId, final String token,
                                        final int payChannel,
                                        @NonNull final HttpResponseHandler handler) {
    createPaymentOrder(systemOrderId, token, payChannel, null, handler);
  }

  /**
   * 请求下单
   * @param systemOrderId 系统订单号
   * @param token 请求用的token
   * @param payChannel 支付渠道，为 13 时使用 v2 接口
   * @param partnerProductId 非空时以谷歌支付请求下单
   * @param handler 回调
   */
  public static void createPaymentOrder(final String systemOrderId, final String token,
                                        final int payChannel, final String partnerProductId,
                                        @NonNull final HttpResponseHandler handler) {
    if (systemOrderId == null || token == null || handler == null) {
      throw new IllegalArgumentException("param failed");
    }
    ServerUrl serverUrl = PayOrdersApi.getServerConfig();
    // Only payChannel 13 takes the v2 base. For channel 13 and order id X the URL ends in
    // /api/v2/android/orders/X/payment; any other channel gets /api/v1/ in its place.
    final String baseUrl = payChannel == 13 ? buildV2BaseUrl(serverUrl,"https") : buildBaseUrl(serverUrl,"https",false);
    final String url = baseUrl + "orders/" + systemOrderId + "/payment";
    Logger.logInfo("DalvolinPay", "createPayOrders url = " + url);
    final PayOrdersReq payOrdersReq;
    // A non-empty partnerProductId switches the body to GooglePayOrdersReq, which carries that
    // product id together with the channel.
    if(!TextUtils.isEmpty(partnerProductId)){
        payOrdersReq = new GooglePayOrdersReq(payChannel, partnerProductId);
    } else {
        payOrdersReq = new PayOrdersReq(payChannel) ;
    }
    HttpRequests.post(buildAuthHeaders(token), handler, url, payOrdersReq.serialer().getBytes());
  }

  public static void signContract(final String systemOrderId, final String token,
                                        @NonNull final HttpResponseHandler handler, final String accountId) {
    if (systemOrderId == null || token == null || handler == null) {
      throw new IllegalArgumentException("param failed");
    }
    final String baseUrl = buildBaseUrl(getServerConfig(), "https", false);
    // The path puts the logged-in user id from AccountManager before signcontract and the
    // accountId argument after it. The order id travels in the ContractOrdersReq body.
    final String url = baseUrl + "accounts/" + AccountManager.getInstance().getUserId() + "/signcontract/" + accountId;
    HttpRequests.post(buildAuthHeaders(token), handler, url, new ContractOrdersReq(systemOrderId).serialer().getBytes());
  }

  /**
   * 查询订单
   */
  public static void queryOrder(@NonNull String userToken,String productId, @NonNull final HttpResponseHandler handler) {
    // A fresh random UUID fills the order slot of the path on each call.
    final String orderId = UUID.randomUUID().toString();
    final String userId = AccountManager.getInstance().getUserId();
    final SessionInfo sessionInfo = AccountManager.getInstance().getToken();
    // With no user id or session the request is never sent. The handler gets onInternalError
    // instead of an exception.
    if (TextUtils.isEmpty(userId) || sessionInfo == null) {
      handler.onInternalError();//内部调用错误
      return;
    }
    final byte[] postBody;
    try {
      JSONObject json = new JSONObject();
      json.put("userId", userId);
      // The body token comes from the stored session, while the Authorization header uses the
      // userToken argument.
      json.put("token", sessionInfo.getAccessToken());
      json.put("trial", 1);
      // productId and a num of 1 are added only when a product is given. Otherwise the body holds
      // just userId, token and trial.
      if (!TextUtils.isEmpty(productId)
              ) {
        json.put("productId", productId);
        json.put("num", 1);//查询商品的数量
      }
      postBody = json.toString().getBytes();
    } catch (JSONException e) {
      e.printStackTrace();
      handler.onInternalError();//内部调用错误
      return;
    }
    String version = VersionHelper.getVersionName(AppMain.getContext());
    if (TextUtils.isEmpty(version)) {
      // A missing version name falls back to the fixed string 4.0.0, so the version parameter is
      // never empty.
      version = "4.0.0";
    }
    final String restUrl = String.format("orders/%s?version=%s", orderId, version);
    // Uses the isVersion2 base, giving base/apis/v1/android/orders/uuid?version=name.
    final String url = String.format("%s%s", buildBaseUrl(getServerConfig(),"https", true), restUrl);
    HttpRequests.post(buildAuthHeaders(userToken), handler, url, postBody);
  }

  public static void listAccountOrders(String accountId, String userToken, int start, int num, @NonNull HttpResponseHandler handler) {
    if (accountId == null || userToken == null || handler == null) {
      throw new IllegalArgumentException("param failed");
    }
    final String baseUrl = buildBaseUrl(getServerConfig(), "https", false);
    final StringBuilder builder = new StringBuilder();
    builder.append(baseUrl).append("accounts/").append(accountId).append("/orders");
    // Paging is added only as a pair. With start 0 and num 20 the URL ends in
    // /orders?start=0&num=20, while a negative start or a num of 0 or less leaves both out.
    if (start >= 0 && num > 0) {
      builder.append("?");
      builder.append("start=").append(start).append("&");
      builder.append("num=").append(num);
    }
    HttpRequests.get(buildAuthHeaders(userToken), handler, builder.toString());
  }

  public static void notifyGooglePaySuccess(String productId, String token, String jwtToken, HttpResponseHandler handler) {
      Log.d("googlepay", "notifyGooglePaySuccess productId " + productId + " token " + token + " jwtToken " + (TextUtils.isEmpty(jwtToken) ? "is null" : "is not null"));
    final StringBuilder sb = new StringBuilder(512);
    // getBaseUrl adds no path, so this endpoint is always scheme, host and optional port followed
    // by /api/v1/google/notify. Unlike most methods here, the arguments are not checked before
    // sending.
    sb.append(PayOrdersApi.getBaseUrl())
        .append("/api/v1/")
        .append("google/notify");
    String url = sb.toString();
    String data = new GooglePayNotifyReq(productId, token).serialize();
    HttpRequests.post(buildAuthHeaders(jwtToken), handler, url, data.getBytes());
  }


  /**
   * The headers are rebuilt for each request, so the userId header reflects AccountManager at the
   * moment of the call.
   */
  private static List<RequestProperty> buildAuthHeaders(String token) {
    List<RequestProperty> result = new ArrayList<>(2);
    result.add(new RequestProperty("Authorization", bearerAuth(token)));
    String userId = AccountManager.getInstance().getUserId();
    result.add(new RequestProperty("userId", userId));
    return result;
  }

  public static String getBaseUrl() {
    final StringBuilder sb = new StringBuilder(512);
    sb.append("https")
            .append("://")
            .append(getServerConfig().host);
    // Each read calls getServerConfig again rather than holding one ServerUrl.
    if (getServerConfig().port > 0) {
      sb.append(':').append(getServerConfig().port);
    }
    return sb.toString();
  }

  public static String bearerAuth(String token) {
    return "Bearer " + token;
  }
}
