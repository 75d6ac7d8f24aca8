/*
 * Runs the claim flow for a free membership trial. getTrialState combines the questionnaire-coupon
 * chance from ConfigManager with canUseFreeVip into a code of -1, 1, 2 or 3. requestTrial sends
 * states 1 and 3 to the coupon-list flow and otherwise refreshes the VIP status directly. The
 * direct path shows a waiting indicator and queries the product list on a background executor
 * through PayRequest. ProductQueryCallback then moves to the UI thread and either submits an order
 * through PayOrdersApi.queryOrder or passes its failure code to handleTrialResult, which reports
 * statistics and shows the success dialog, a retry dialog or a failure toast.
 */
package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;

import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.AppCoupon;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.dialog.AppDialog2;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.dialog.PayWaiting;
import cn.valnetia.gamemaster.guidedialog.VipFreeUseDialog;
import cn.valnetia.gamemaster.pay.order.PayOrdersApi;
import cn.valnetia.gamemaster.pay.order.PayRequest;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.ActivityUserAccount;
import cn.valnetia.gamemaster.ui.FragmentVip;
import cn.valnetia.gamemaster.ui.exchange.ExchangeCouponHelper;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.intf.Product;
import com.dalvolin.common.intf.ProductList;
import com.dalvolin.common.network2.HttpResponseHandler;
import com.dalvolin.common.http.ProductsRequest;
import com.dalvolin.common.task.TaskExecutors;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 免费试用会员的领取流程
 */
public class FreeVipTrial {

    /**
     * Weak, so a pending trial flow does not keep a closed Activity alive; getActivity may
     * therefore return null.
     */
    private final WeakReference<Activity> activityRef;

    FreeVipTrial(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * 获取免费会员状态<br>
     * -1 - 不满足领取条件;<br/>
     * 1 - 有问卷领取机会，但不满足直接领取的条件；<br/>
     * 2 - 没有问卷领取机会，但可以直接领取；<br/>
     * 3 - 有问卷领取机会，且可以直接领取；<br/>
     *
     * @return 免费会员状态码
     */
    public int getTrialState() {
        // Worked cases: a questionnaire chance with an eligible user gives 3, a chance without
        // eligibility gives 1, eligibility with no chance gives 2, and neither gives -1. Because
        // canUseFreeVip is called while deciding, it may show a toast.
        if (ConfigManager.getInstance().isHasChanceGetQuestionCoupon()) {
            return (canUseFreeVip()) ? 3 : 1;
        }
        return (canUseFreeVip()) ? 2 : -1;
    }

    /**
     * 试用代码的入口
     *
     * @param retryListener 点击重试按钮的回调监听器
     */
    void requestTrial(@Nullable BaseAccountFragment.RetryListener retryListener) {
        // States 1 and 3 both have a questionnaire chance. Only state 3, where direct claiming is
        // also possible, passes the retry listener on; state 1 passes null.
        if (getTrialState() == 1 || getTrialState() == 3) {
            // 交给优惠券交换去处理
            BaseAccountFragment.RetryListener r = (getTrialState() == 1) ? null : retryListener;
            AccountApi.fetchCoupons(new ExchangeCouponHelper.CouponListCallback(getActivity(), "wenjuan", "anfu",
                    coupon -> {
                    }, true, r), false);
        } else {
            // Covers states 2 and -1. refreshVipIfEligible checks eligibility again, so state -1
            // ends here with no request.
            refreshVipIfEligible();
        }
    }

    /**
     * 如果满足条件，刷新vip状态<p/>
     */
    private void refreshVipIfEligible() {
        if (canUseFreeVip()) {
            refreshVipStatus(getActivity(), UserIdentifier.getAccelToken());
        }
    }

    /**
     * Eligible only when the VIP status is VIP_NO_ACTIVATED, the accel token is non-empty and the
     * user status is 1. An empty token or any other user status shows a login-needed toast and
     * returns false; any other VIP status returns false without a toast.
     */
    private static boolean canUseFreeVip() {
        if (UserIdentifier.VipState.VIP_NO_ACTIVATED.equals(UserIdentifier.getVipStatus())) {
            if (TextUtils.isEmpty(UserIdentifier.getAccelToken())) {
                UiUtils.showToastRes(R.string.toast_status_abnormal_need_login);
                return false;
            }
            if (1 == UserIdentifier.getUserStatus()) {
                return true;
            }
            UiUtils.showToastRes(R.string.toast_user_status_abnormal_need_login);
        }
        return false;
    }

    private Activity getActivity() {
        return activityRef.get();
    }

    /**
     * 此方法可以刷新最新的会员状态
     *
     * @param activity {@link Activity}
     * @param openId   用户令牌
     */
    private void refreshVipStatus(final Activity activity, @NonNull final String openId) {
        // The waiting indicator shown here is hidden at the start of handleTrialResult.
        PayWaiting.show(activity, PayWaiting.WaitingMode.ACTION_MODE_VIP_STATUS_REFRESHING);
        ProductQueryCallback callback = new ProductQueryCallback(activity, openId);
        // 查询会员产品列表
        TaskExecutors.execute(new PayRequest("android", AppSettings.getSdkConfig().getServerUrl(), callback));
    }

    /// 领取试用
    private void handleTrialResult(int responseCode, @NonNull WeakReference<Activity> activityRef,
                                   @Nullable ExchangeCouponHelper.ExchangeErrorType type) {
        // Hidden before the Activity check, so the indicator is also removed when the screen is
        // already gone.
        PayWaiting.hide();
        final Activity proofActivity = activityRef.get();
        if (UiUtils.isActivityGone(proofActivity)) {
            return;
        }
        if (responseCode != 0) {
            // Negative codes, such as the -100 to -102 set by ProductQueryCallback, open the retry
            // dialog. Positive codes are reported and shown in a toast, and then the account
            // screen routes on.
            if (responseCode < 0) {
                VipFreeUseDialog.isShown = true;
                reportTrialResult(proofActivity, "failed(web)");
                showErrorDialog(proofActivity);
            } else {
                // Tag "a" marks a product-list error type and "b" any other. For example, an order
                // answered with HTTP 500 is reported as "failed(b-500)".
                String typeTag = (type == ExchangeCouponHelper.ExchangeErrorType.GET_LIST_ERROR) ? "a" : "b";
                reportTrialResult(proofActivity, String.format("failed(%s-%d)", typeTag, responseCode));
                UiUtils.showToast(String.format(proofActivity.getString(R.string.toast_trial_failed_server_error),
                        typeTag, responseCode));
                ActivityUserAccount.routeAfterLogin(proofActivity);
            }
        } else {
            // 领取成功
            onTrialSucceeded(proofActivity);
            VipFreeUseDialog.showVipFreeUse(proofActivity, LoginFragment2.getDefaultListener());
        }
    }

    private static void onTrialSucceeded(Context context) {
        reportTrialResult(context, "succeed");
        StatReporter.reportEvent(context, StatReporter.StatEvent.SERVICE_TRY_SUCCEED);
    }

    private static void reportTrialResult(Context context, String reportString) {
        HashMap<String, String> map = new HashMap<>(1);
        map.put("try_request_result", reportString);
        StatReporter.reportEventWithMap(context, StatReporter.StatEvent.SERVICE_TRY_REQUEST, map);
    }

    /**
     * 显示错误提示对话框
     */
    private void showErrorDialog(final Activity activity) {
        // Cancel and a first Back press both dismiss the dialog and reset the register panel,
        // while the positive button reruns the product query. The dismiss listener fires on every
        // dismissal, so choosing the positive button reports "yes" and then "no".
        final AppDialog2 confirmPayDialog = new BaseDialog(activity);
        confirmPayDialog.setCanceledOnTouchOutside(false);
        confirmPayDialog.setTitle(R.string.dialog_free_vip_use_error_title);
        confirmPayDialog.setMessage(R.string.dialog_free_vip_use_error_message);
        confirmPayDialog.setNegativeButton(R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
            resetAccountPanel(activity);
        });
        confirmPayDialog.setOnKeyListener((dialog, keyCode, event) -> {
            // A repeat count of 0 limits the reset to the first key event. Returning false leaves
            // the key to default handling, which may also close the dialog.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                dialog.dismiss();
                resetAccountPanel(activity);
            }
            return false;
        });
        confirmPayDialog.setPositiveButton(R.string.dialog_free_vip_use_error_positive_button, (dialog, which) -> {
            reportTrialFailedWeb(activity, "yes");
            dialog.dismiss();
            refreshVipStatus(activity, UserIdentifier.getAccelToken());
        });
        confirmPayDialog.setOnDismissListener(dialog -> reportTrialFailedWeb(activity, "no"));
        confirmPayDialog.setCanceledOnTouchOutside(false);
        confirmPayDialog.show();
    }

    /**
     * showMessage(8) is sent only when the current page of an ActivityUserAccount is a
     * RegisterFragment; any other host or page is left alone.
     */
    private void resetAccountPanel(Activity activity) {
        if (activity instanceof ActivityUserAccount) {
            BaseAccountFragment fragment = ((ActivityUserAccount) activity).getCurrentFragment();
            if (fragment instanceof RegisterFragment) {
                fragment.showMessage(8);
            }
        }
    }

    private void reportTrialFailedWeb(Context context, String failedResult) {
        HashMap<String, String> map = new HashMap<>(1);
        map.put("failed_web_option", failedResult);
        StatReporter.reportEventWithMap(context, StatReporter.StatEvent.SERVICE_TRY_REQUEST_FAILED_WEB, map);
    }

    /// 领取会员套餐
    private class TrialWebCallback extends HttpResponseHandler {
        private final WeakReference<Activity> webActivityRef;

        private TrialWebCallback(WeakReference<Activity> webActivityRef) {
            super(null, 0, 0);
            this.webActivityRef = webActivityRef;
        }

        @Override
        protected void onSuccess(int responseCode, byte[] responseContent) {
            // Success needs both HTTP 201 and checkPayOrderResult accepting the body. Anything
            // else goes to onComplete as an order error with the HTTP code, so a 201 with a
            // rejected body becomes "failed(b-201)".
            if (201 == responseCode && FragmentVip.checkPayOrderResult(responseCode, responseContent)) {
                handleTrialResult(0, webActivityRef, null);
            } else {
                onComplete(responseCode, responseContent);
            }
        }

        @Override
        protected void onComplete(int responseCode, byte[] responseContent) {
            handleTrialResult(responseCode, webActivityRef, ExchangeCouponHelper.ExchangeErrorType.EXCHANGED_ERROR);
        }

        @Override
        protected String getRequestTag() {
            return null;
        }
    }

    /// 查询套餐列表的回调
    public class ProductQueryCallback implements ProductsRequest.ProductsCallback, Runnable {
        private final WeakReference<Activity> activityRef;
        @NonNull
        private final String openId;
        /**
         * Written in onResult and read later in run on the UI thread; 0 means a usable product id
         * was found.
         */
        private int resultCode;
        private String productId;

        ProductQueryCallback(Activity activity, @NonNull String openId) {
            this.activityRef = new WeakReference<>(activity);
            this.openId = openId;
        }

        @Override
        public void onResult(int resultCode, @Nullable ProductList productList) {
            // Codes: -100 for a non-200 response or no list, -101 when entry 3 is missing, -102
            // for an empty product id, and 0 otherwise.
            if (resultCode == 200 && productList != null) {
                Product product = productList.getProduct(3);
                if (product == null) {
                    this.resultCode = -101;
                } else {
                    this.productId = product.getProductId();
                    this.resultCode = TextUtils.isEmpty(this.productId) ? -102 : 0;
                }
            } else {
                this.resultCode = -100;
            }
            Activity activity = activityRef.get();
            // If the Activity is gone or finishing, run is never posted, so neither the order
            // request nor handleTrialResult takes place and the waiting indicator stays up.
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(this);
            }
        }

        @Override
        public void run() {
            int responseCode = this.resultCode;
            if (responseCode == 0) {
                // Only a found product id leads to the order request. Every other code goes
                // straight to handleTrialResult, tagged as a product-list error.
                PayOrdersApi.queryOrder(openId, productId, new TrialWebCallback(activityRef));
            } else {
                handleTrialResult(responseCode, activityRef, ExchangeCouponHelper.ExchangeErrorType.GET_LIST_ERROR);
            }
        }
    }

}
