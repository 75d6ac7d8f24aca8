/*
 * Starts a paid order for one pay type. The constructor binds a PayResponseHandler chosen from
 * payType and the context. pay() then submits the order to the server, and the order id in the
 * reply is either handed straight to GooglePayHandler (type 21) or passed to createOrderAndPay,
 * whose reply goes to the bound handler. Every server call first needs an accel token from
 * UserIdentifier; if there is none, or the reply is a 401, the wait dialog is hidden and login is
 * refreshed. Failures in the plain flow end in VipPayHelper.startPay. The static vipFlow flag,
 * shared by all instances, sends successful replies to showVipFragment instead.
 */
package cn.valnetia.gamemaster.pay;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.dialog.PayWaiting;
import cn.valnetia.gamemaster.pay.order.GooglePayHandler;
import cn.valnetia.gamemaster.pay.order.HuaweiPayHandler;
import cn.valnetia.gamemaster.pay.order.HuaweiQueryHandler;
import cn.valnetia.gamemaster.pay.order.PayOrdersApi;
import cn.valnetia.gamemaster.pay.order.PayResponseHandler;
import cn.valnetia.gamemaster.pay.model.OrdersResp;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.ui.FragmentVip;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.dalvolin.common.Logger;
import com.dalvolin.common.network2.HttpResponseHandler;

/**
 * 获取订单
 */
public class PayProcessor {

    /**
     * Static, so every instance reads and writes the same value, and each constructor resets it to
     * false. When it is true, successful order replies go to showVipFragment and failures skip
     * VipPayHelper.startPay.
     */
    private static boolean vipFlow;

    /**
     * Fixed at construction. pay() and handleOrders compare it with 21 to decide whether the order
     * id goes straight to the Google handler or on through createOrderAndPay.
     */
    private final int payType;

    /**
     * Marked nullable, but the constructor either assigns it or throws, so a built instance always
     * starts with a handler.
     */
    @Nullable
    private PayResponseHandler payChannel;

    /**
     * @param payType      支付方式
     * @param payChannelId 支付渠道
     */
    public PayProcessor(Context mContext, int payType, int payChannelId) {
        this.payType = payType;
        vipFlow = false;
        // Only types 13, 14 and 21 with an Activity context get a handler, because each handler is
        // built from an Activity. Any other type, or a non-Activity context such as an application
        // context, throws IllegalArgumentException.
        if (13 == payType && mContext instanceof Activity) {
            payChannel = new HuaweiPayHandler((Activity) mContext);
        } else if (14 == payType && mContext instanceof Activity) {
            // payChannelId is used only here, for type 14.
            payChannel = new HuaweiQueryHandler((Activity) mContext, payChannelId);
        } else if (21 == payType && mContext instanceof Activity) { //谷歌
            payChannel = new GooglePayHandler((Activity) mContext);
        } else {
            throw new IllegalArgumentException("parameters failed");
        }
    }

    /**
     * productId, period and autoRenew go to submitOrders. orderInfo matters only for type 21: it
     * is checked for emptiness before submitting and later passed with the order id to
     * sendGooglePay. The result arrives asynchronously through the handler below.
     */
    public void pay(final String productId, final int period, boolean autoRenew, String orderInfo) {

        // handleOrders also calls onComplete(-1, ...) directly, so a bad reply takes the same
        // failure path as a network error.
        HttpResponseHandler responseHandler = new HttpResponseHandler(null, 0, 0) {
            @Override
            protected String getRequestTag() {
                return null;
            }

            @Override
            protected void onSuccess(int statusCode, byte[] responseBody) {
                handleOrders(responseBody);
            }

            @Override
            protected void onComplete(int errno, byte[] url) {
                if (errno == 401) {
                    showLogin();
                    return;
                }
                // Every error other than 401 ends the plain flow with startPay(false, false, 0),
                // which VipPayHelper turns into the failed result dialog.
                if (!vipFlow) {
                    VipPayHelper.startPay(false, false, 0);//普通支付流程添加状态展示
                }
            }

            private void handleOrders(byte[] responseData) {
                // The body is decoded with the platform default charset. A null result means the
                // reply could not be parsed, and -1 is not 401, so it ends in startPay rather than
                // login.
                OrdersResp response = OrdersResp.deSerialer(new String(responseData));
                if (null == response) {
                    onComplete(-1, responseData);
                    return;
                }

                if (vipFlow) {
                    showVipFragment(response.getOrderId());
                    return;
                }

                // The token is read again when the reply arrives. If it is gone by then, the flow
                // fails through onComplete(-1) instead of opening login.
                String accToken = UserIdentifier.getAccelToken();
                if (accToken == null) {
                    onComplete(-1, responseData);
                    return;
                }
                Logger.logInfo("DalvolinPay", "doPay orderId = " + response.getOrderId());
                // Type 21 skips createOrderAndPay entirely. The instanceof check protects the
                // cast, and a mismatched handler is treated as a failure.
                if (21 == payType) { //如果是应用内购，直接进入支付
                    if (null != payChannel && payChannel instanceof GooglePayHandler) {
                        GooglePayHandler googleHandler = (GooglePayHandler) payChannel;
                        googleHandler.sendGooglePay(response.getOrderId(), orderInfo);
                    } else {
                        onComplete(-1, responseData);
                    }
                } else {
                    createOrderAndPay(response.getOrderId(), payType, accToken);
                }
            }
        };
        // With no token, nothing is sent and login opens. With type 21 and an empty orderInfo, no
        // request is made and the failure result shows at once.
        String accToken = UserIdentifier.getAccelToken();
        if (null != accToken) {
            if (21 == payType && TextUtils.isEmpty(orderInfo)) { //SKu为空
                VipPayHelper.startPay(false, false, 0);//普通支付流程添加状态展示
            } else {
                PayOrdersApi.submitOrders(productId, period, autoRenew, accToken, responseHandler);
            }
        } else {
            showLogin();
        }
    }

    /**
     * The payType parameter receives the field's value from handleOrders. Type 14 goes to
     * signContract with the channel string "huawei"; every other type goes to
     * createPaymentOrderSimple. On success the raw reply bytes and the order id are passed to
     * payChannel.handleBytes.
     */
    private void createOrderAndPay(final String orderId, final int payType, final String accToken) {
        HttpResponseHandler responseHandler = new HttpResponseHandler(null, 0, 0) {
            @Override
            protected String getRequestTag() {
                return null;
            }

            @Override
            protected void onSuccess(int i, byte[] bytes) {
                Logger.logInfo("DalvolinPay", "onSuccess() called with: i = [" + i + "]");
                if (vipFlow) {
                    showVipFragment(orderId);
                    return;
                }
                if (null != payChannel) {
                    payChannel.handleBytes(bytes, orderId);
                }
            }

            @Override
            protected void onComplete(int errno, byte[] url) {
                Logger.logInfo("DalvolinPay", "createPayOrders onFailure errorcode=" + errno);
                // A 409 only hides the wait dialog and shows the duplicate-subscription toast,
                // with no result dialog. Any other error falls to startPay unless vipFlow is set.
                if (409 == errno) { //重复订购
                    PayWaiting.hide();
                    UiUtils.showToastRes(R.string.duplicate_subscribe);
                } else if (!vipFlow) {
                    VipPayHelper.startPay(false, false, 0);//普通支付流程添加状态展示
                }
            }
        };
        if (payType == 14) {
            PayOrdersApi.signContract(orderId, accToken, responseHandler, "huawei");
        } else {
            PayOrdersApi.createPaymentOrderSimple(orderId, accToken, payType, responseHandler);
        }
    }

    /**
     * Static and independent of any instance. It returns false without a request when there is no
     * token, and true once listAccountOrders has been started; the outcome comes only through the
     * caller's handler.
     */
    public static boolean payWithToken(String orderId, int payType, int channelId, HttpResponseHandler responseHandler) {
        String accToken = UserIdentifier.getAccelToken();
        if (null != accToken) {
            PayOrdersApi.listAccountOrders(orderId, accToken, payType, channelId, responseHandler);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Forwards to payChannel.onRequestFailed with the current FragmentVip.isEnabled() value, and
     * does nothing if the handler or the order id is null.
     */
    private void showVipFragment(String orderId) {
        if (payChannel != null && orderId != null) {
            payChannel.onRequestFailed(orderId, FragmentVip.isEnabled());
        }
    }

    /**
     * Hides the wait dialog first, then asks UserIdentifier to refresh using whichever activity is
     * current.
     */
    private static void showLogin() {
        PayWaiting.hide();
        UserIdentifier.getInstance().refreshWithActivity(ActivityBase.getCurrentActivity());
    }
}
