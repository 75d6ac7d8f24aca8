/*
 * Fetches the user's coupon history and collects each record's coupon content into a static list
 * that ForeignGameStep reads next. run stores the activity and user id, then starts the request.
 * The callback parses the response and calls dispatch only when there is at least one record and
 * an activity. nextStep moves to ForeignGameStep only if data arrived and the user id still
 * matches the pending page tag that LoginCheckStep set; otherwise it reports why and ends the
 * chain.
 */
package cn.valnetia.gamemaster.ui.autodownload;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.valnetia.gamemaster.bean.ExchangeRecord;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.popup.PageNavigator;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.ui.exchange.ActivityExchangeHistory;

import java.util.ArrayList;
import java.util.List;

public class CouponDownloadStep extends AutoDownloadStep {

    /**
     * ForeignGameStep gets this same list object through getCouponList and removes entries from
     * it; the shown code here only adds.
     */
    private static List<String> coupons = new ArrayList<>();// 在ForeignGameStep中用到
    /**
     * Static; the shown code only ever sets it to true, and nextStep reads it.
     */
    private static boolean dataReceived = false;//表明是否已获取到数据
    public static boolean sessionInfoNull = false;
    private Activity activity;
    private String userId;
    

    private ActivityCallback couponCallback = new HttpCallback() {
        @Override
        protected void onSuccess(HttpResponse response) {
            // An empty or missing body leaves dataReceived unchanged and dispatches nothing, so
            // the chain does not advance from here.
            if (response == null || response.body == null) return;
            if (response.body.length != 0) {
                dataReceived = true;
                handleCoupons(response.body);
            }
        }

        @Override
        public void onSessionInfoNull() {
            sessionInfoNull = true;
        }

        // Records without coupon content are skipped. With no records the step reports a label and
        // stops without dispatching.
        private void handleCoupons(@NonNull byte[] responseData) {
            List<ExchangeRecord> records = ActivityExchangeHistory.parseRecords(responseData);
            if (records == null || records.isEmpty()) {
                StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.NO_AUTO_DOWNLOAD_GAME, "forward_game_list_is_null");
                return;
            }
            for (ExchangeRecord record : records) {
                if (record.getCouponContent() != null) {
                    coupons.add(record.getCouponContent());
                }
            }
            if (activity == null) return;
            CouponDownloadStep.this.dispatch(activity, CouponDownloadStep.this, userId);
        }
    };

    @Override
    public void run(@NonNull Activity activity) {
        this.activity = activity;
        userId = AccountManager.getInstance().getUserId();
        AccountApi.fetchCouponHistoryByType(couponCallback, 7);
    }

    @Override
    public AutoDownloadStep nextStep() {
        // Each condition is checked again below so that it is reported under its own label; if
        // both fail, two events are sent.
        if (dataReceived && TextUtils.equals(userId, PageNavigator.getInstance().getPendingPageTag())) {
            return new ForeignGameStep();
        }
        if (!dataReceived) {
            StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.NO_AUTO_DOWNLOAD_GAME, "request_data_fail");
        }
        if (!TextUtils.equals(userId, PageNavigator.getInstance().getPendingPageTag())) {
            StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.NO_AUTO_DOWNLOAD_GAME, "user_id_no_equal");
        }
        return null;
    }

    public static List<String> getCouponList() {
        return coupons;
    }
    @Override
    public int getStepId() {
        return 4;
    }
}
