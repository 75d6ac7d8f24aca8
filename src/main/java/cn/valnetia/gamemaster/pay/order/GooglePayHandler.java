/*
 * Runs a purchase through the GooglePay singleton and turns its first outcome into the next step
 * of the VipPayHelper pay flow. sendGooglePay checks both order ids and then calls doGooglePay.
 * doGooglePay sets the static googlePayInProgress flag and starts the purchase with a callback.
 * Whichever callback arrives first calls markPurchaseResponded, which clears that flag and latches
 * purchaseResponded, so any later callback on the same instance is ignored.
 */
package cn.valnetia.gamemaster.pay.order;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import cn.valnetia.gamemaster.dialog.PayWaiting;
import cn.valnetia.gamemaster.dialog.LoadingDialog;
import cn.valnetia.gamemaster.pay.VipPayHelper;
import cn.valnetia.gamemaster.pay.google.GooglePay;
import cn.valnetia.gamemaster.pay.model.PayOrdersResp;

public class GooglePayHandler extends PayResponseHandler{
    /**
     * Only markPurchaseResponded sets this, and nothing clears it, so one handler instance acts on
     * at most one purchase outcome.
     */
    private boolean purchaseResponded;

    @NonNull
    private Activity activity;

    /**
     * Static, so it is shared by every instance. It is true from the start of doGooglePay until a
     * callback on that purchase calls markPurchaseResponded.
     */
    public static boolean googlePayInProgress = false;

    public GooglePayHandler(@NonNull Activity activity) {
        this.activity = activity;
    }

    @Override
    protected PayOrdersResp parseResponse(byte[] data) {
        return null;
    }

    @Override
    public void onResponseParsed(@NonNull PayOrdersResp result) {

    }

    public void sendGooglePay(String ourOrderId, String partnerOrderId) {
        Log.d("googlepay", "sendGooglePay");
        // If either id is empty, no purchase is opened and control goes straight back to
        // VipPayHelper.startPay(false, false, 0).
        if (TextUtils.isEmpty(ourOrderId) || TextUtils.isEmpty(partnerOrderId)) {
            VipPayHelper.startPay(false, false, 0);
            return;
        }
        final String finalPartnerOrderId = partnerOrderId;
        final String finalOurOrderId = ourOrderId;
        doGooglePay(finalPartnerOrderId, finalOurOrderId);
    }

    /**
     * 调用谷歌SDK支付流程
     */
    private void doGooglePay(@NonNull final String partnerId, @NonNull final String ourOrderId) {
        Log.d("googlepay", "doGooglePay partnerId " + partnerId + " ourOrderId " + ourOrderId);
        // The flag is set before purchase is called, so a callback fired during that call still
        // clears it afterwards instead of being overwritten.
        googlePayInProgress = true;
        GooglePay.getInstance().purchase(activity, partnerId, ourOrderId, new GooglePay.GooglePayCallback() {
            @Override
            public void onSuccess() {
                Log.d("googlepay", "doGooglePay onSuccess purchaseResponded " + purchaseResponded);
                // A repeated or late success after any earlier outcome is dropped here.
                if (purchaseResponded) return;
                markPurchaseResponded();
                //谷歌支付成功后回走我方支付流程
                VipPayHelper.startPay(true, false, 0);
            }

            @Override
            public void onFail(int code) {
                Log.d("googlepay", "doGooglePay onFail errorCode " + code + " purchaseResponded " + purchaseResponded);
                if(purchaseResponded) return;
                markPurchaseResponded();
                // Codes -8 and -1 both hide PayWaiting and pass the order to onRequestFailed with
                // is10033 false, which in the base class starts nothing. Code -1 also dismisses
                // LoadingDialog. Every other code restarts through VipPayHelper.startPayFlow.
                switch (code) {
                    case -8:
                        PayWaiting.hide();
                        onRequestFailed(ourOrderId, false);
                        break;
                    case -1:
                        LoadingDialog.dismiss();
                        PayWaiting.hide();
                        onRequestFailed(ourOrderId, false);
                        break;
                    default:
                        VipPayHelper.startPayFlow(false, false, true, 0);
                        break;
                }
            }
        });
    }

    private void markPurchaseResponded() {
        purchaseResponded = true;
        googlePayInProgress = false;
    }
}
