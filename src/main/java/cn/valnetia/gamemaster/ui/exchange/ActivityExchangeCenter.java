/*
 * Lists the coupons that can be exchanged, built on ActivityListRefreshBase. onCreate shows a
 * fresh cached list or calls refreshList, whose CouponLoader fetches the list, filters it through
 * parseCoupons and stores it in the timed cache. The user info header follows account events
 * through a listener registered in onCreate and removed in onDestroy, and is also refreshed on
 * every resume. Returning from a detail page with certain results clears the cache and reloads.
 * ExchangeCacheInvalidator clears both the coupon and history caches on any user or token change.
 */
package cn.valnetia.gamemaster.ui.exchange;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.AppCoupon;
import cn.valnetia.gamemaster.bean.AppCouponsResponse;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.SessionInfo;
import cn.valnetia.gamemaster.data.TimedCache;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.ActivityListRefreshBase;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.UserInfoView;

import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 兑换中心：可以用积分兑换的礼品（优惠券）列表。点击一项进入 ActivityGoodsDiscription。
 */
public class ActivityExchangeCenter extends ActivityListRefreshBase<AppCoupon> {

    /** ActivityGoodsDiscription 的请求码（CouponListAdapter 使用） */
    private static final int REQUEST_GOODS_DETAIL = 1;

    private UserInfoView userInfoView;

    /**
     * Both account events simply redraw the header from the current session.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onError(int code) {
            // The points changed (e.g. after an exchange): show them.
            updateUserInfo();
        }

        @Override
        public void onUserChanged(UserProfile userProfile) {
            updateUserInfo();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInfoView = (UserInfoView) findViewById(R.id.view_user_info);
        TextView historyButton = (TextView) findViewById(R.id.text_button);
        historyButton.setText(R.string.exchange_center_history);
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The history page opens only for a signed-in user; otherwise a login dialog with
                // an explanatory text appears.
                if (AccountManager.isLoggedIn()) {
                    UiUtils.startActivity(ActivityExchangeCenter.this, ActivityExchangeHistory.class);
                } else {
                    UiUtils.showLoginDialogWithText(ActivityExchangeCenter.this,
                            UiUtils.getStringRes(null, R.string.goods_exchange_need_login), null);
                }
            }
        });
        setAdapter(new CouponListAdapter(this));
        AccountManager.getInstance().addListener(accountListener);

        // A list fetched less than a minute ago is shown as it is; otherwise it is loaded again.
        List<AppCoupon> cache = TimedCache.getCouponCache().getIfFresh();
        // An empty cache, for whatever reason, triggers a network load; a non-empty one is shown
        // without any request.
        if (cache.isEmpty()) {
            refreshList();
        } else {
            onListLoaded(cache);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUserInfo();
    }

    @Override
    protected void onDestroy() {
        AccountManager.getInstance().removeListener(accountListener);
        super.onDestroy();
    }

    private void updateUserInfo() {
        // Returns early when the layout has no user info view.
        if (userInfoView == null) {
            return;
        }
        UserProfile profile = AccountManager.getInstance().getUserSession();
        // A signed-in account without a loaded profile is shown as signed out.
        if (AccountManager.isLoggedIn() && profile != null) {
            userInfoView.setUserInfo(profile);
        } else {
            userInfoView.setUserUnLogin(this);
        }
    }

    /**
     * After an exchange (result 2, a week card) or an error that closed the detail page
     * (RESULT_FIRST_USER), the remaining counts may have changed: the list is loaded again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GOODS_DETAIL && (resultCode == 2 || resultCode == RESULT_FIRST_USER)) {
            // The cache is dropped first so that reopening the page while the reload is pending
            // does not show the old counts.
            TimedCache.getCouponCache().clear();
            refreshList();
        }
    }

    @Override
    protected AdapterCallback<AppCoupon> createAdapterCallback() {
        // The server sends the whole list at once; there are no further pages.
        return null;
    }

    @Override
    protected EmptyStateCallback<AppCoupon> createEmptyCallback() {
        return new CouponLoader(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_exchange_center;
    }

    @Override
    protected int getEmptyMessageRes() {
        return R.string.exchange_center_empty;
    }

    /**
     * Returns the coupons to list from a coupon-list response: result code 0, without the
     * invisible ones. All coupons, invisible ones too, go into CouponCache for the detail page.
     * Returns null for an unreadable or failed response.
     */
    static List<AppCoupon> parseCoupons(byte[] body) {
        // new String(body) decodes with the platform default charset.
        AppCouponsResponse response = AppCouponsResponse.deSerialize(new String(body));
        if (response == null || response.getResultCode() != 0) {
            return null;
        }
        List<AppCoupon> coupons = response.getCouponList();
        if (coupons == null) {
            return null;
        }
        // The cache gets the full list before filtering, so the detail page can find coupons
        // hidden from this list.
        CouponCache.getInstance().setCoupons(coupons);
        List<AppCoupon> visible = new ArrayList<>(coupons.size());
        // Five coupons with two marked invisible leave five in CouponCache and three in the
        // result. If all are invisible, the result is empty and the loader reports an empty state.
        for (AppCoupon coupon : coupons) {
            if (!coupon.isInVisible()) {
                visible.add(coupon);
            }
        }
        return visible;
    }

    /**
     * Loads the whole list on refresh; canLoad passes this loader to fetchCoupons and returns
     * whatever that call answers.
     */
    private static final class CouponLoader extends EmptyStateCallback<AppCoupon> {

        CouponLoader(ActivityExchangeCenter owner) {
            super(owner);
        }

        @Override
        protected boolean canLoad() {
            return AccountApi.fetchCoupons(this, false);
        }

        @Override
        protected void parseResponse(byte[] data) throws JSONException, JsonParseException {
            List<AppCoupon> coupons = parseCoupons(data);
            // A failed, unreadable or empty response goes to onEmpty and leaves the timed cache
            // untouched.
            if (coupons == null || coupons.isEmpty()) {
                onEmpty();
                return;
            }
            // The cache is refreshed before the page is told, and it is updated even when baseRef
            // no longer yields the activity.
            TimedCache.getCouponCache().replaceAll(coupons);
            ActivityListRefreshBase<AppCoupon> activity = baseRef.get();
            if (activity != null) {
                activity.onListLoaded(coupons);
            }
        }

        @Override
        protected void onNoData() {
            // With no data the cached list is dropped, so the next open loads again.
            TimedCache.getCouponCache().clear();
        }
    }

    /**
     * Drops the cached coupon list and exchange history whenever the account changes, so the
     * next user never sees the previous user's list.
     */
    public static class ExchangeCacheInvalidator extends AccountManager.AccountListener {

        @Override
        public void onUserChanged(UserProfile userProfile) {
            clearCaches();
        }

        @Override
        public void onTokenChanged(SessionInfo token) {
            clearCaches();
        }

        private static void clearCaches() {
            TimedCache.getCouponCache().clear();
            TimedCache.getExchangeRecordCache().clear();
        }
    }
}
