/*
 * Fetches the coupon list, picks coupons whose client parameter for a given channel equals a game
 * code, and either redeems each match or passes it to a CouponSelectListener. The flow runs from
 * CouponListCallback.onSuccess to handleCouponList, then to AccountApi.useCoupon with an
 * ExchangeCallback. Network failures open a retry dialog whose positive button repeats either the
 * list fetch or the redemption, depending on ExchangeErrorType. Other HTTP errors produce a toast
 * built from the static activityRef. That reference is shared by all callbacks and is reset each
 * time a CouponListCallback is constructed.
 */
package cn.valnetia.gamemaster.ui.exchange;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.AppCoupon;
import cn.valnetia.gamemaster.bean.AppCouponsResponse;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.dialog.AppDialog2;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.guidedialog.VipFreeUseDialog;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.BaseAccountFragment;
import cn.valnetia.gamemaster.ui.user.VipStatusUpdater;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * 优惠券兑换的帮助类。
 */
public class ExchangeCouponHelper {
    /**
     * Overwritten by every CouponListCallback constructor, so showServerError and the list
     * callbacks' error dialogs use the activity of the most recently built list callback.
     */
    private static WeakReference<Activity> activityRef;

    /**
     * 获取优惠券列表或领取优惠券失败时，弹出提示框，让用户选择是否重试。
     */
    private static void showNetworkErrorDialog(@Nullable final Activity activity, @Nullable final String couponId,
                                               final ExchangeErrorType errorType, @Nullable final CouponSelectListener listener,
                                               @Nullable final BaseAccountFragment.RetryListener callback) {
        // The log line is written even when no dialog can be shown.
        Log.d("DalvolinNet", "Exchange questionnaire coupon, NetWork error dialog : " + errorType.name());

        // Without an activity, no dialog appears and neither retry path nor the RetryListener is
        // reached.
        if(activity == null){
            return;
        }

        AppDialog2 dialog = new BaseDialog(activity);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(R.string.dialog_anfu_coupon_error_title);
        dialog.setMessage(R.string.dialog_anfu_coupon_error_message);

        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Cancelling still notifies the RetryListener, then reports the "no" choice.
                if(callback != null) {
                    callback.onRetry();
                }

                StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.ACCELERATE_STOP_SCORE_1234_GIFT_RETRY, "no");

                dialog.dismiss();
            }
        });

        dialog.setPositiveButton(R.string.dialog_anfu_coupon_error_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.ACCELERATE_STOP_SCORE_1234_GIFT_RETRY, "yes");

                // A list-fetch retry always uses channel "wenjuan" and game code "anfu" with
                // showErrorDialog true. As a result, matching coupons are redeemed directly, and
                // the original listener and RetryListener are not passed along.
                if(errorType == ExchangeErrorType.GET_LIST_ERROR){

                    AccountApi.fetchCoupons(new CouponListCallback(activity,
                            "wenjuan",
                            "anfu",
                            null,
                            true,
                            null),false);
                }else {
                    // A redemption retry repeats useCoupon for the same ID with a fresh
                    // ExchangeCallback that carries the same listener and callback, so it can fail
                    // and offer the dialog again.
                    if (couponId != null) {
                        AccountApi.useCoupon(couponId, new ExchangeCallback(activity, couponId, listener, callback));
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * The toast template receives "a" for list errors or "b" for redemption errors, plus the
     * status code. For example, a list fetch answered with 503 formats the template with "a" and
     * 503. Nothing is shown if the shared activity is gone.
     */
    private static void showServerError(int statusCode, ExchangeErrorType errorType) {
        if (activityRef != null && activityRef.get() != null) {
            String msg = String.format(activityRef.get().getString(R.string.toast_server_error_exchanged_coupon),
                    errorType == ExchangeErrorType.GET_LIST_ERROR ? "a" : "b",statusCode);
            UiUtils.showToast(msg);
        }
    }

    /**
     * 优惠券列表请求回调。
     */
    public static class CouponListCallback extends ActivityCallback {
        private final String channel;
        private final String gameCode;
        private final CouponSelectListener selectListener;
        private final boolean showErrorDialog;
        private final BaseAccountFragment.RetryListener callback;

        public CouponListCallback(Activity activity,
                                  String channel,
                                  String gameCode,
                                  @Nullable CouponSelectListener selectListener,
                                  boolean showErrorDialog,
                                  @Nullable BaseAccountFragment.RetryListener callback) {
            super(activity);

            // This replaces the shared reference for the whole helper, not just for this callback.
            activityRef = new WeakReference<>(activity);

            this.callback = callback;
            this.channel = channel;
            this.gameCode = gameCode;
            this.selectListener = selectListener;
            this.showErrorDialog = showErrorDialog;
        }

        @Override
        protected void onSuccess(HttpResponse httpResponse) {

            // Only status 200 with a non-empty body is parsed. Status 400 is only logged, and any
            // other code shows the server-error toast.
            if (httpResponse.statusCode == 200) {
                if (httpResponse.body != null && httpResponse.body.length > 0) {
                    handleCouponList(httpResponse.body, channel, gameCode);
                }
            } else if(httpResponse.statusCode == 400){
                Log.e("DalvolinNet", "get appCouponList bad request : " + httpResponse.statusCode + " , msg: " + (httpResponse.body != null ? new String(httpResponse.body) : "null"));
            } else {
                showServerError(httpResponse.statusCode, ExchangeErrorType.GET_LIST_ERROR);
            }
        }

        @Override
        protected void onFailure() {
            // The retry dialog appears only when showErrorDialog is set; otherwise
            // ActivityCallback's own failure handling runs.
            if(showErrorDialog){
                showNetworkErrorDialog(activityRef.get(), null, ExchangeErrorType.GET_LIST_ERROR,selectListener,callback);
            }else{
                super.onFailure();
            }
        }

        @Override
        public void onNetworkUnavailable() {
            if(showErrorDialog){
                showNetworkErrorDialog(activityRef.get(), null, ExchangeErrorType.GET_LIST_ERROR,selectListener,callback);
            }else{
                super.onNetworkUnavailable();
            }
        }

        /**
         * 解析下载到的优惠券列表。
         */
        private void handleCouponList(@NonNull byte[] data, String channel, String gameCode) {
            // The body is decoded with the platform default charset.
            final String dataText = new String(data);

            AppCouponsResponse response = AppCouponsResponse.deSerialize(dataText);
            // A response that cannot be parsed is ignored silently.
            if (response == null) {
                return;
            }

            int resultCode = response.getResultCode();
            // A non-zero result code ends processing, showing the server's error text if it sent
            // one.
            if (resultCode != 0) {
                String info = response.getErrorInfo();
                if (!TextUtils.isEmpty(info)) {
                    UiUtils.showToast(info);
                }
                return;
            }

            List<AppCoupon> coupons = response.getCouponList();
            if (coupons == null || coupons.isEmpty()) {
                return;
            }


            // Every matching coupon is handled, not only the first. With showErrorDialog, each
            // match sends its own useCoupon request; otherwise the listener is called once per
            // match.
            for (AppCoupon aCoupon : coupons) {


                HashMap<String, String> appClientParameters = aCoupon.getAppClientParas();
                if (null == appClientParameters || appClientParameters.isEmpty()) {
                    continue;
                }

                // The channel is the key into the coupon's client parameters. A missing key yields
                // null and simply does not match, but gameCode itself must be non-null.
                String value = appClientParameters.get(channel);

                if (gameCode.equals(value)) {
                    // showErrorDialog also switches this loop from handing coupons to the listener
                    // to redeeming them at once.
                    if (this.showErrorDialog) {
                        String couponId = aCoupon.getCouponId();
                        AccountApi.useCoupon(couponId, new ExchangeCallback(activityRef.get(), couponId,this.selectListener,this.callback));
                    } else if (this.selectListener != null) {
                        this.selectListener.onCouponSelected(aCoupon);
                    }
                }
            }

        }
    }

    public enum ExchangeErrorType{
        GET_LIST_ERROR,
        EXCHANGED_ERROR,
    }

    /**
     * 为兑换优惠券定制的回调，因为里面需要处理兑换失败和网络比较差的情况。
     */
    private static class ExchangeCallback extends ActivityGoodsDiscription.ResultCallback{
        /**
         * These fields let onFailure and onNetworkUnavailable rebuild the same redemption request
         * from the retry dialog.
         */
        final Activity activity;
        final String couponId;
        final CouponSelectListener listener;
        final BaseAccountFragment.RetryListener callback;

        ExchangeCallback(@Nullable Activity activity, String couponId, @Nullable CouponSelectListener listener, @Nullable BaseAccountFragment.RetryListener callback) {
            super(activity, false);
            this.activity = activity;
            this.couponId = couponId;
            this.listener = listener;
            this.callback = callback;
        }

        @Override
        void handleSuccess(HttpResponse httpResponse) {
            // On success, the event is reported, the question-coupon chance flag is cleared, a
            // toast is shown and VIP status is refreshed silently. The free-use dialog follows
            // only when both a RetryListener and an activity exist.
            if(activity != null){
                StatReporter.reportEvent(activity, StatReporter.StatEvent.ACCELERATE_STOP_SCORE_1234_GIFT_GET);
            }

            // Cleared both here and in showAlreadyExchanged, so either outcome removes the chance
            // to claim the coupon again.
            ConfigManager.getInstance().setHasChanceGetQuestionCoupon(false);

            UiUtils.showToastResWithGravity(R.string.toast_get_anfu_success, Gravity.CENTER_HORIZONTAL);

            VipStatusUpdater.startSilentUpdate(activity, MainHandler.getInstance(), null);

            if(callback != null){
                if(activity != null){
                    VipFreeUseDialog.showVipFreeUse(activity, callback);
                }
            }
        }

        @Override
        protected void onFailure() {
            // Unlike the list callback, redemption failures always go to the retry dialog, which
            // still needs a non-null activity to appear.
            showNetworkErrorDialog(activity, couponId, ExchangeErrorType.EXCHANGED_ERROR,listener,callback);
        }

        @Override
        void showServiceError() {
            // Service errors are reported in the toast with a fixed code of 500.
            showServerError(500, ExchangeErrorType.EXCHANGED_ERROR);
        }

        @Override
        void showGenericError(int statusCode) {
            showServerError(statusCode, ExchangeErrorType.EXCHANGED_ERROR);
        }

        @Override
        void showAlreadyExchanged() {
            ConfigManager.getInstance().setHasChanceGetQuestionCoupon(false);
            UiUtils.showToastRes(R.string.toast_has_exchanged);
        }

        @Override
        public void onNetworkUnavailable() {
            showNetworkErrorDialog(activity, couponId, ExchangeErrorType.EXCHANGED_ERROR,listener,callback);
        }
    }

    public interface CouponSelectListener{
        void onCouponSelected(@NonNull AppCoupon coupon);
    }


}
