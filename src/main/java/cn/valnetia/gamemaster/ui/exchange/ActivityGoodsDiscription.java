/*
 * Shows the detail page of one coupon, found in CouponCache by the "couponId" intent extra, and
 * lets a logged-in user exchange it and copy the code the server returns. onCreate calls
 * bindCoupon, which fills either the VIP or the normal layout and then the description, period and
 * how-to sections. It then wires the exchange button to ExchangeClickListener for VIP coupons or
 * to ButtonClickListener otherwise, and the copy button always to ButtonClickListener. Both
 * listeners hold the activity weakly and call AccountApi.useCoupon with a ResultCallback. That
 * callback branches on the HTTP status and the parsed result code to show toasts or dialogs, or to
 * show the code through showExchangeCode. The static vipCardType and goodsCycle written during
 * binding are read later by the listeners and the callback, so binding must happen before any
 * click.
 */
package cn.valnetia.gamemaster.ui.exchange;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.AppCoupon;
import cn.valnetia.gamemaster.bean.DalvolinUserSession;
import cn.valnetia.gamemaster.bean.TimeRange;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.constants.StatReporter.StatEvent;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.ExchangeResponse;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.ActivityTaskCenter;
import cn.valnetia.gamemaster.ui.user.VipStatusUpdater;

import java.lang.ref.WeakReference;
import java.util.Map;

public class ActivityGoodsDiscription extends ActivityBase {

    /**
     * Hidden by showExchangeCode once the server returns a code.
     */
    private View exchangeView;
    /**
     * This and exchangeCodeView stay null for a VIP coupon, so for VIP pages showExchangeCode only
     * hides exchangeView.
     */
    private View exchangeLayout;
    private TextView exchangeCodeView;
    /**
     * The three section flags are written by bindDescription, bindUsePeriod and bindHowToUse. At
     * the end of bindCoupon they decide whether listparent is shown.
     */
    private boolean hasDescription;
    private boolean hasUsePeriod;
    private boolean hasHowToUse;
    /**
     * These are static, so callbacks and later instances still see them. vipCardType is cleared on
     * each bind and set only for a VIP coupon; goodsCycle is only assigned when a VIP coupon is
     * bound and otherwise keeps whatever value was set last.
     */
    private static String goodsCycle = "";
    private static String vipCardType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_discription);

        // If the extra is missing or the cache has no match, coupon is null. The title then stays
        // the activity's own and bindCoupon hides listparent.
        final String couponId = getIntent().getStringExtra("couponId");
        final AppCoupon coupon = CouponCache.getInstance().findCoupon(couponId);
        CharSequence title = coupon == null ? getTitle().toString() : coupon.getGameName();
        // A null game name falls back to the existing activity title, so setTitle never receives
        // null.
        setTitle(title == null ? getTitle() : title);
        // Runs before the listeners are attached, so vipCardType is already set or cleared when
        // the first click reads it.
        bindCoupon(coupon);

        exchangeView = findViewById(R.id.text_exchange);

        View btnExchange = findViewById(R.id.text_button);
        ((TextView) btnExchange).setText(R.string.goods_exchange_button);

        // isVipCoupon is false for a null coupon, so a missing coupon takes the normal branch.
        if (isVipCoupon(coupon)) {
            exchangeLayout = null;
            exchangeCodeView = null;
            btnExchange.setOnClickListener(new ExchangeClickListener(this, couponId));
        } else {
            exchangeLayout = findViewById(R.id.layout_exchange);
            exchangeCodeView = (TextView) findViewById(R.id.text_exchange_code);
            btnExchange.setOnClickListener(new ButtonClickListener(this, couponId));
        }

        View btnCopy = findViewById(R.id.text_copy);
        // The copy button shares the exchange listener class; its onClick tells the two apart by
        // view id.
        btnCopy.setOnClickListener(new ButtonClickListener(this, couponId));

    }

    /**
     * Holds the activity only through the WeakReference it extends, so a listener that outlives
     * the page does not keep it reachable. When get() returns null the click does nothing.
     */
    static class ExchangeClickListener extends WeakReference<ActivityGoodsDiscription> implements View.OnClickListener {
        private String couponId;

        public ExchangeClickListener(ActivityGoodsDiscription reference, String couponId) {
            super(reference);
            this.couponId = couponId;
        }

        @Override
        public void onClick(View v) {
            ActivityGoodsDiscription activity = get();
            if (activity == null) {
                return;
            }
            if (AccountManager.isLoggedIn()) {
                // Passes fromDetail true, which makes handleSuccess report the VIP exchange and
                // start a silent VIP status update.
                AccountApi.useCoupon(couponId, new ResultCallback(activity, true));
                // Tracking fires as soon as the request is sent, not when its result arrives.
                trackWeekPlan(activity, AccountManager.getInstance().getUserSession(), vipCardType);
            } else {
                UiUtils.showLoginDialogWithText(activity, UiUtils.getStringRes(null, R.string.goods_exchange_need_login), null);
            }
        }

        /**
         * Reports only when there is a profile, the card type is non-empty, the profile status is
         * exactly 2 and the card type is "vip_card_week". Any other combination returns without
         * reporting.
         */
        static void trackWeekPlan(Context context, UserProfile userProfile, String vipCardType) {
            if(userProfile == null || TextUtils.isEmpty(vipCardType)){
               return;
            }
            if(2!=userProfile.getStatus()){
                return;
            }
            if ("vip_card_week".equals(vipCardType)) {
                StatReporter.reportEvent(context, StatEvent.EVENT_EXCHANGE_WEEKPLAN_2);
            }
        }
    }

    /**
     * Receives the outcome of useCoupon. onSuccess branches on the response status code and
     * onFailure only adds a failed-result stat after the base handling. Because it reads the
     * static vipCardType, the week-card stats follow whichever coupon was bound last.
     */
    static class ResultCallback extends ActivityCallback {

        /**
         * Both fields are overwritten by parseResult each time a body is parsed. Only
         * handleSuccess uses exchangeCost, passing it to setVipState.
         */
        private int exchangePoints;
        private int exchangeCost;
        /**
         * True only when the request came from ExchangeClickListener, that is, from a VIP coupon.
         */
        private boolean fromDetail;
        /**
         * Handlers that show dialogs or stats check this for null and return early once the
         * activity is gone.
         */
        private final WeakReference<Activity> activityRef;

        ResultCallback(@Nullable Activity activity, boolean fromDetail) {
            super(activity, new ActivityCallback.ActivityListener(activity));
            activityRef = new WeakReference<>(activity);
            this.fromDetail = fromDetail;
        }


        @Override
        protected void onFailure() {
            // The base failure handling runs first; the week-card failure stat follows.
            super.onFailure();
            trackExchangeResult(false);
        }

        @Override
        protected void onSuccess(HttpResponse response) {
            // The success or failure stat is recorded before dispatch, so every status other than
            // 202 counts as failed, including 409 and 400.
            if (202 == response.statusCode) {
                trackExchangeResult(true);
                if ("vip_card_week".equals(vipCardType)) {
                    StatReporter.reportEventWithLabel(AppMain.getContext(), StatEvent.SERVICE_VIP_RENEW, "exchange");
                }
            } else {
                trackExchangeResult(false);
            }
            // A 410 status shows its toast without parsing the body. Only 202, 409 and 400 read
            // the response body.
            switch (response.statusCode) {
                case 202:
                    handleSuccess(response);
                    break;
                case 409:
                    handleConflict(response);
                    break;
                case 400:
                    handleBadRequest(response);
                    break;
                case 500:
                    showServiceError();
                    break;
                case 410:
                    UiUtils.showToastRes(R.string.goods_exchange_less);
                    break;
                default:
                    // Any unlisted status is shown in the generic message; for example 403 is
                    // formatted into goods_exchange_error.
                    showGenericError(response.statusCode);
                    break;
            }
        }

        void showServiceError() {
            UiUtils.showToastRes(R.string.exchange_err_message_service);
        }

        void showGenericError(int statusCode) {
            UiUtils.showToast(
                    String.format(UiUtils.getStringRes(null, R.string.goods_exchange_error), statusCode));
        }

        void handleConflict(HttpResponse response) {
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // parseResult also updates exchangePoints and exchangeCost as a side effect.
            final ExchangeResponse exchangeResponse = parseResult(response.body);
            int retCode = exchangeResponse.getResultCode();

            switch (retCode) {
                case 139:
                    showAlreadyExchanged();
                    break;
                case 146:
                    // For code 146 the toast uses goodsCycle when it is non-empty. If goodsCycle
                    // is null or empty, it falls back to the same 409 message with the code that
                    // the default case uses.
                    if(goodsCycle==null || goodsCycle.isEmpty()){
                        UiUtils.showToast(
                                String.format(UiUtils.getStringRes(null, R.string.goods_exchange_error_409), retCode));
                    }else {
                        UiUtils.showToast(
                                String.format(UiUtils.getStringRes(null, R.string.goods_exchange_cycle), goodsCycle));
                    }
                    break;
                default:
                    UiUtils.showToast(
                            String.format(UiUtils.getStringRes(null, R.string.goods_exchange_error_409), retCode));
                    break;
            }
        }

        void showAlreadyExchanged() {
            UiUtils.showToastRes(R.string.goods_exchange_exchanged);
        }

        private void handleBadRequest(HttpResponse response) {
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            final ExchangeResponse exchangeResponse = parseResult(response.body);
            int retCode = exchangeResponse.getResultCode();

            // Codes 141, 144, 127 and 138 show a notice dialog whose confirm button closes the
            // page. Code 140 offers a jump to the task center. Any other code is toasted with its
            // number.
            if (retCode == 141) {
                showResultAndFinish(UiUtils.getStringRes(null, R.string.exchange_err_message_expire), activity);
            } else if (retCode == 140) {
                showRemindDialog(UiUtils.getStringRes(null, R.string.exchange_err_message_points), activity);
            } else if (retCode == 144) {
                showResultAndFinish(UiUtils.getStringRes(null, R.string.exchange_err_message_notopen), activity);
            } else if (retCode == 127) {
                showResultAndFinish(UiUtils.getStringRes(null, R.string.exchange_err_message_unauthentication), activity);
            } else if (retCode == 138) {
                showResultAndFinish(UiUtils.getStringRes(null, R.string.exchange_err_message_no_goods), activity);
            } else {
                UiUtils.showToast(String.format(UiUtils.getStringRes(null, R.string.goods_exchange_error_400), retCode));
            }
        }

        /**
         * Runs in this order: parse the body, re-login if the response carries a session with a
         * non-empty id, refresh VIP status for the detail path, show the code, store the cost, and
         * finally close the page for week cards.
         */
        void handleSuccess(HttpResponse response) {
            final ExchangeResponse exchangeResponse = parseResult(response.body);
            DalvolinUserSession sessionInfo = exchangeResponse.getSessionInfo();
            if (sessionInfo != null && !TextUtils.isEmpty(sessionInfo.sessionId)) {
                AccountManager.getInstance().login(sessionInfo);
            }

            if (fromDetail) {
                trackVipExchange();
                // activityRef.get() may already be null here and is passed on as is.
                VipStatusUpdater.startSilentUpdate(activityRef.get(), MainHandler.getInstance(), null);
            }

            // A null coupon content is shown as an empty code.
            showCode(exchangeResponse.getCouponContent());
            // exchangeCost comes from parseResult: the response's remaining points when usedPoints
            // is non-zero, otherwise the cached user score.
            AccountManager.getInstance().setVipState(exchangeCost);

            if ("vip_card_week".equals(vipCardType)) {
                final Activity activity = activityRef.get();
                if (activity == null) {
                    return;
                }
                // The result code 2 is set before the delayed finish, so the caller that started
                // this page for a result receives 2 when it closes. The posted Runnable holds the
                // activity strongly for the 1000 ms delay.
                activity.setResult(2);
                MainHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                }, 1000L);
            }
        }

        /**
         * Reports only for the week card and only while the activity is still reachable.
         */
        private void trackExchangeResult(boolean isSuccess) {
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if ("vip_card_week".equals(vipCardType)) {
                StatReporter.reportEventWithLabel(activity, StatEvent.PAGE_VIPWEEKCARD_EXCHANGE_CLICK, isSuccess ? "succeed" : "failed");
            }
        }

        @Override
        public void onNetworkUnavailable() {
            super.onNetworkUnavailable();
        }

        /**
         * The label is the used points as a decimal string, and the threshold is inclusive. For
         * example, 30 points reports EVENT_GIFT_VIP_EXCHANGE_SUCCEED and 31 reports the expensive
         * variant. exchangePoints was set by parseResult earlier in handleSuccess.
         */
        private void trackVipExchange() {
            if (fromDetail) {
                String points = String.format("%d", exchangePoints);
                StatEvent event;
                if (exchangePoints <= 30) {
                    event = StatEvent.EVENT_GIFT_VIP_EXCHANGE_SUCCEED;
                } else {
                    event = StatEvent.EVENT_GIFT_VIP_EXPENSIVE_EXCHANGE_SUCCEED;
                }
                StatReporter.reportEventWithLabel(AppMain.getContext(), event, points);
            }
        }

        /**
         * The result is set right away, while finishing waits for the user to confirm the dialog.
         */
        private static void showResultAndFinish(final String errMessage, final Activity activity) {
            showNoticeDialog(errMessage, activity);
            activity.setResult(Activity.RESULT_FIRST_USER);
        }

        private static void showNoticeDialog(CharSequence errMessage, final Activity activity) {

            final BaseDialog dialog = new BaseDialog(activity);

            dialog.setTitle(R.string.note);
            dialog.setMessage(errMessage);
            dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // When the host is ActivityMain, confirming leaves it open.
                    if (activity instanceof ActivityMain)
                        return;
                    activity.finish();
                }
            });
            dialog.show();
        }

        // 显示兑换领取金币提示对话框
        private static void showRemindDialog(CharSequence errMessage, final Activity activity) {

            final BaseDialog dialog = new BaseDialog(activity);

            dialog.setTitle(R.string.goods_exchange_remind_title);
            dialog.setMessage(errMessage);
            dialog.setPositiveButton(R.string.goods_exchange_remind_positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UiUtils.startActivity(activity, ActivityTaskCenter.class);
                }
            });

            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        @NonNull
        private ExchangeResponse parseResult(final byte[] body) {
            final ExchangeResponse exchangeResponse = new ExchangeResponse(body);
            exchangePoints = exchangeResponse.getUsedPoints();
            final UserProfile userProfile = AccountManager.getInstance().getUserSession();
            int remainPoints = userProfile == null ? 0 : userProfile.getScore();
            exchangeCost = (exchangePoints != 0) ? exchangeResponse.getRemainPoints() : remainPoints;
            return exchangeResponse;
        }

        private void showCode(@Nullable String code) {
            // A null code becomes empty, so the code view is cleared rather than left with old
            // text.
            if (code == null) {
                code = "";
            }
            final Activity activity = activityRef.get();
            // The code is shown only when the callback's activity is this detail page; other hosts
            // get nothing shown.
            if (activity instanceof ActivityGoodsDiscription) {
                ((ActivityGoodsDiscription) activity).showExchangeCode(code);
            }
        }
    }

    /**
     * Hides the exchange prompt and reveals the code row. The null checks cover VIP pages, where
     * onCreate never looked up the code views.
     */
    private void showExchangeCode(String code) {
        exchangeView.setVisibility(View.GONE);
        if (exchangeCodeView != null) {
            exchangeCodeView.setText(code);
        }
        if (exchangeLayout != null) {
            exchangeLayout.setVisibility(View.VISIBLE);
        }
    }

    private void bindVipGoods(AppCoupon coupon) {
        // The normal layout is made INVISIBLE rather than GONE, so it still takes its space.
        findViewById(R.id.layout_normal_goods).setVisibility(View.INVISIBLE);
        findViewById(R.id.layout_vip_goods).setVisibility(View.VISIBLE);

        String name = coupon.getCouponName();
        // A null or empty name leaves the text the layout already holds.
        if (name != null && !"".equals(name)) {
            setSectionText(null, name, R.id.text_vip_name);
        }

        TextView pointsView = (TextView) findViewById(R.id.text_vip_points);
        pointsView.setText(String.valueOf(coupon.getNeedPoints()));
    }

    private void bindNormalGoods(AppCoupon coupon) {
        findViewById(R.id.layout_vip_goods).setVisibility(View.INVISIBLE);
        findViewById(R.id.layout_normal_goods).setVisibility(View.VISIBLE);

        String name = coupon.getCouponName();
        if (name != null && !"".equals(name)) {
            setSectionText(null, name, R.id.text_game_name);
        }

        ProgressBar progress = (ProgressBar) findViewById(R.id.progress_bar);
        int percent = coupon.getRemainderPercent();
        progress.setProgress(percent);

        // The percent sign is passed as the second format argument rather than written into the
        // pattern.
        String remainder = String.format(getString(R.string.goods_exchange_remind),
                percent, "%");
        setSectionText(null, remainder, R.id.text_remainder);

        TextView pointsView = (TextView) findViewById(R.id.text_points);
        pointsView.setText(String.valueOf(coupon.getNeedPoints()));
    }

    private void bindCoupon(final AppCoupon coupon) {
        // Cleared first so that a normal or missing coupon leaves vipCardType null and no
        // week-card stats fire.
        vipCardType = null;
        View parent = findViewById(R.id.listparent);
        if (coupon == null) {
            // With a null coupon the section flags are not touched.
            parent.setVisibility(View.GONE);
            return;
        }

        String couponIconUrl = coupon.getCouponIconUrl();
        if (couponIconUrl != null && !"".equals(couponIconUrl)) {
            ImageView iconView = (ImageView) findViewById(R.id.image_game_icon);
            AsyncImageLoader.loadImage(iconView, R.drawable.icon_present, couponIconUrl);
        }

        if (isVipCoupon(coupon)) {
            bindVipGoods(coupon);
            // Both values are read from the raw map and cast to String. A missing key leaves
            // vipCardType null, and for goodsCycle it stores null.
            Map keyValueMap = coupon.getAppClientParas();
            vipCardType = (String) keyValueMap.get("key_vip_card_type");
            goodsCycle = (String) keyValueMap.get("key_goods_cycle");
        } else {
            bindNormalGoods(coupon);
        }

        bindDescription(coupon);

        // VIP coupons never show a use period.
        if (isVipCoupon(coupon)) {
            findViewById(R.id.include_goods_period).setVisibility(View.GONE);
            hasUsePeriod = false;
        } else {
            bindUsePeriod(coupon);
        }

        bindHowToUse(coupon);

        // listparent is shown when at least one of the three sections has content.
        if (hasDescription || hasUsePeriod || hasHowToUse) {
            parent.setVisibility(View.VISIBLE);
        } else {
            parent.setVisibility(View.GONE);
        }
    }

    // bind how to use
    private void bindHowToUse(AppCoupon coupon) {
        // A null or empty text hides the methods section and clears its flag.
        String description = coupon.getHowToUse();
        if (description != null && !"".equals(description)) {
            hasHowToUse = true;
            bindSection(R.id.include_goods_methods,
                    getString(R.string.goods_exchange_title_how), description);
        } else {
            hasHowToUse = false;
            View method = findViewById(R.id.include_goods_methods);
            method.setVisibility(View.GONE);
        }
    }

    // bind use time of a goods.
    private void bindUsePeriod(AppCoupon coupon) {
        // A missing time range hides the period section. Otherwise the formatted start and end
        // times are joined with "-".
        TimeRange timeRange = coupon.getUseTime();
        if (timeRange == null) {
            findViewById(R.id.include_goods_period).setVisibility(View.GONE);
            hasUsePeriod = false;
            return;
        } else {
            hasUsePeriod = true;
        }

        String startTime = TimeFormatter.formatTime(timeRange.getFrom());
        String endTime = TimeFormatter.formatTime(timeRange.getTo());

        View period = findViewById(R.id.include_goods_period);
        period.setVisibility(View.VISIBLE);
        bindSection(R.id.include_goods_period,
                getString(R.string.goods_exchange_title_time),
                startTime + "-" + endTime);
    }

    // bind the description of a coupon.
    private void bindDescription(AppCoupon coupon) {
        // When the description is null or empty, only the flag is cleared and no view is changed.
        final String description = coupon.getCouponDescription();
        if (description != null && !"".equals(description)) {
            bindSection(R.id.include_goods_content,
                    getString(R.string.goods_exchange_title_content), description);
            hasDescription = true;
        } else {
            hasDescription = false;
        }
    }

    /**
     * The section icon is chosen by comparing the title with the three title strings; a title that
     * matches none keeps the layout's icon. The body text is then rendered as HTML and the title
     * as plain text.
     */
    private void bindSection(int id, String title, String text) {
        View section = findViewById(id);
        section.setVisibility(View.VISIBLE);
        ImageView icon = (ImageView) section.findViewById(R.id.item_icon);
        if (getString(R.string.goods_exchange_title_how).equals(title)) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.method_icon));
        } else if (getString(R.string.goods_exchange_title_time).equals(title)) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.time_icon));
        } else if (getString(R.string.goods_exchange_title_content).equals(title)) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.content_icon));
        }
        setSectionText(section, text, R.id.text_content);
        setSectionText(section, title, R.id.text_goods_title);
    }

    /**
     * A null section looks the id up in the whole activity. Only text_content views get link
     * handling and HTML rendering; every other id is set as plain text.
     */
    private void setSectionText(View section, String text, int id) {
        TextView view;
        if (section != null) {
            view = (TextView) section.findViewById(id);
        } else {
            view = (TextView) findViewById(id);
        }
        if (id == R.id.text_content) {
            view.setClickable(true);
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setText(Html.fromHtml(text));
        } else {
            view.setText(text);
        }
    }

    private static boolean isVipCoupon(AppCoupon coupon) {
        // Type 2 marks a VIP coupon here, the same value the list adapter highlights.
        return coupon != null && coupon.getCouponType() == 2;
    }


    /**
     * Used for the exchange button of non-VIP coupons and for the copy button on every page; its
     * exchange path passes fromDetail false.
     */
    private static class ButtonClickListener extends WeakReference<ActivityGoodsDiscription> implements View.OnClickListener {
        private final String couponId;

        ButtonClickListener(ActivityGoodsDiscription activity, String couponId) {
            super(activity);
            this.couponId = couponId;
        }

        @Override
        public void onClick(View v) {
            ActivityGoodsDiscription activity = get();
            if (activity == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.text_button:
                    // Without a login no request is sent; only the login prompt appears.
                    if (AccountManager.isLoggedIn()) {
                        AccountApi.useCoupon(couponId, new ResultCallback(activity, false));
                    } else {
                        UiUtils.showLoginDialogWithText(activity, UiUtils.getStringRes(null, R.string.goods_exchange_need_login), null);
                    }
                    break;

                case R.id.text_copy:
                    copyExchangeCode(activity);
                    break;

                default:
                    break;
            }

        }

        /**
         * Copies whatever text_exchange_code currently shows, trimmed, so before an exchange it
         * copies the layout's initial text. The confirmation toast is shown every time.
         */
        private void copyExchangeCode(ActivityGoodsDiscription activity) {
            TextView codeView = (TextView) activity.findViewById(R.id.text_exchange_code);
            String code = codeView.getText().toString().trim();
            UiUtils.copyToClipboard(activity, code);
            UiUtils.showToastRes(R.string.goods_exchange_copy);
        }
    }

}
