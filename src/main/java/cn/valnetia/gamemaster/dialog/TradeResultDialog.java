/*
 * Shows the result dialog after a membership purchase attempt on whichever activity is current,
 * with one variant each for a failed request, an unpaid order and a successful payment. The static
 * entry points build a subclass of BaseResultDialog and call show(). show() waits for a usable
 * activity if needed, inflates the shared dialog_pay_result layout, lets the subclass fill it
 * through bindViews, and shows it. Taps on the two buttons go to the subclass's onLeftClick or
 * onRightClick and then to dismissAndNavigate, which refreshes the VIP product list and closes the
 * dialog. The success variant first shows an updating state and asks VipStatusUpdater to refresh
 * membership status, then reveals expiry details or closes depending on that callback, while
 * reportPaySucceed sends a stats event naming the package and the action taken.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.config.AppSetup;
import cn.valnetia.gamemaster.config.AppSetup.MembershipOffer;
import cn.valnetia.gamemaster.config.AppSetup.OfferDescription;
import cn.valnetia.gamemaster.config.AppSetup.OfferItem;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ad.AdHelper;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.pay.model.AppClientParas;
import cn.valnetia.gamemaster.pay.model.ProductDetail;
import cn.valnetia.gamemaster.security.DataReporter;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.ActivityWeb;
import cn.valnetia.gamemaster.ui.FragmentVip;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.store.ActivityVip;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;
import cn.valnetia.gamemaster.ui.user.VipStatusUpdater;
import cn.valnetia.gamemaster.ui.view.Web;

import com.dalvolin.file.DensityUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static entry points and helpers; each call creates a new dialog object, so two
 * results share nothing except the current-activity lookups.
 */
@SuppressWarnings("ConstantConditions")
public class TradeResultDialog {

    /**
     * Chooses the unpaid variant when paySucceed is false and the success variant otherwise; flag
     * is passed through unchanged, and SucceedResult later shows it as the count of gift days.
     */
    public static void showResult(
            @NonNull ProductDetail detail, boolean paySucceed, int flag, UpgradeType upgradeType) {
        if (!paySucceed) {
            (new UnpaidResult(detail, flag, upgradeType)).show();
        } else {
            (new SucceedResult(detail, flag, upgradeType)).show();
        }
    }

    /**
     * The network-failure variant ignores any flag and fixes it to 0.
     */
    public static void showFailure(@NonNull ProductDetail detail, UpgradeType upgradeType) {
        (new FailedResult(detail, upgradeType)).show();
    }

    /**
     * 上报支付成功上报内容
     *
     * @param context    上下文
     * @param detail     购买信息
     * @param clickEvent 按钮点击事件
     */
    private static void reportPaySucceed(@Nullable Context context, ProductDetail detail, String clickEvent){
        // Without purchase details there is no package to name, so no event is sent.
        if (detail == null){
            return;
        }
        String name = null;
        Map<String,String> eventMap = new HashMap<>();
        String userType = detail.getUserType();
        int period = detail.getFlag();
        // Maps user type and period flag to a package label, with VIP and SVIP using separate flag
        // ranges: SVIP with flag 111 yields "svip 90" and VIP with flag 7 yields "vip 180". A
        // known type with an unlisted flag returns before anything is sent.
        if (AppClientParas.UserType.VIP.name().equalsIgnoreCase(userType)) {
            switch (period) {
                case 1:
                    name = "vip 30";
                    break;
                case 2:
                    name = "vip 90";
                    break;
                case 7:
                    name = "vip 180";
                    break;
                case 4:
                    name = "vip 360";
                    break;
                default:
                    return;
            }
        }
        else if (AppClientParas.UserType.SVIP.name().equalsIgnoreCase(userType)) {
            switch (period) {
                case 110:
                    name = "svip 30";
                    break;
                case 111:
                    name = "svip 90";
                    break;
                case 112:
                    name = "svip 180";
                    break;
                case 113:
                    name = "svip 360";
                    break;
                default:
                    return;
            }
        }

        // name stays null only when the user type matches neither VIP nor SVIP, including a null
        // type, since equalsIgnoreCase returns false for null; then no event is reported.
        if (name != null) {
            eventMap.put("payment_succeed_package",name);
            eventMap.put("button_click", clickEvent);
            // The context goes through UiUtils.getNonNullContext because callers pass activity
            // references that may already have been cleared.
            StatReporter.reportEventWithMap(UiUtils.getNonNullContext(context),
                    StatReporter.StatEvent.SERVICE_PAYMENT_SUCCEED,eventMap);
        }
    }

    /**
     * Shared flow for the three result dialogs: subclasses supply bindViews and the two click
     * handlers, while this class finds an activity, owns the Dialog and performs the common
     * dismissal.
     */
    private abstract static class BaseResultDialog {
        final ProductDetail detail;
        final int flag;
        // 成功&失败布局
        View buttonsView;
        /**
         * Looked up in initView from the shared layout before bindViews runs, so subclasses only
         * set their labels.
         */
        TextView leftButton;
        TextView rightButton;
        /**
         * Last activity seen by show, waitForActivity or dismissAndNavigate; every poll overwrites
         * it, so it need not match activityRef.
         */
        Activity activity;
        /**
         * Set once in initView; bindViews, showDialog and the click handlers read the activity
         * through it and treat a cleared reference as gone.
         */
        WeakReference<Activity> activityRef;
        /**
         * Created by the first showDialog call and reused afterwards, so a later call only shows
         * the same window again.
         */
        protected Dialog dialog;
        final UpgradeType upgradeType;

        BaseResultDialog(ProductDetail detail, int flag, @NonNull UpgradeType upgradeType) {
            this.detail = detail;
            this.flag = flag;
            this.upgradeType = upgradeType;
        }

        void show() {
            // Nothing is shown without purchase details.
            if (detail == null) {
                return;
            }

            // If the current activity is gone, initView is deferred until waitForActivity finds
            // one; the Runnable reads the activity field when it runs, and by then that field
            // holds the activity found by polling, not the one checked here.
            activity = ActivityBase.getCurrentActivity();
            if (UiUtils.isActivityGone(activity)) {
                waitForActivity(new Runnable() {
                    @Override
                    public void run() {
                        initView(activity);
                    }
                });
            } else {
                initView(activity);
            }
        }

        /**
         * Keeps polling every 100 ms with no limit until a current activity exists, then runs the
         * task. When the activity is null it first opens the VIP activity. When it exists but is
         * finishing, it waits until the current activity is gone or not finishing, then opens the VIP
         * activity and waits again. When the activity is neither null nor finishing, nothing is
         * scheduled and the task never runs.
         */
        private void waitForActivity(Runnable runnable){
            // Copied into a final local so the anonymous Runnables can capture it;
            // dismissAndNavigate passes null, in which case the polling only opens the VIP screen
            // and runs nothing.
            final Runnable task = runnable;
            if (activity == null) {
                FragmentVip.startVipActivity(AppMain.getContext());
                Runnable br = new Runnable() {
                    @Override
                    public void run() {
                        activity = ActivityBase.getCurrentActivity();
                        if (activity == null) {
                            // Reposts this same Runnable, so the check repeats every 100 ms until
                            // an activity appears.
                            MainHandler.getInstance().postDelayed(this, 100);
                        } else if (task != null) {
                            task.run();
                        }
                    }
                };
                MainHandler.getInstance().postDelayed(br, 100);
            } else {
                if (activity.isFinishing()) {
                    Runnable br = new Runnable() {
                        @Override
                        public void run() {
                            activity = ActivityBase.getCurrentActivity();
                            // Keeps waiting while a finishing activity is still reported as
                            // current; a null or live activity ends this first phase.
                            if (activity != null && activity.isFinishing()) {
                                MainHandler.getInstance().postDelayed(this, 100);
                            } else {
                                // The VIP screen is opened even when the activity found here is
                                // live, and the second phase then polls for a non-null activity
                                // before running the task.
                                FragmentVip.startVipActivity(AppMain.getContext());
                                Runnable br = new Runnable() {
                                    @Override
                                    public void run() {
                                        activity = ActivityBase.getCurrentActivity();
                                        if (activity == null) {
                                            MainHandler.getInstance().postDelayed(this, 100);
                                        } else if (task != null) {
                                            task.run();
                                        }
                                    }
                                };
                                MainHandler.getInstance().postDelayed(br, 100);
                            }
                        }
                    };
                    MainHandler.getInstance().postDelayed(br, 100);
                }
            }
        }

        /**
         * activityRef is set before bindViews because subclass bindViews code reads the activity
         * from it, and the listeners are attached first so subclasses only change button text. The
         * view is inflated without a parent and becomes the dialog's whole content in showDialog.
         */
        void initView(Activity activity) {
            activityRef = new WeakReference<>(activity);
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_pay_result, null);
            buttonsView = view.findViewById(R.id.view_buttons);
            leftButton = (TextView) view.findViewById(R.id.button_left);
            rightButton = (TextView) view.findViewById(R.id.button_right);
            leftButton.setOnClickListener(buttonClickListener);
            rightButton.setOnClickListener(buttonClickListener);
            bindViews(view);
            showDialog(view);
        }

        /**
         * Builds a "type - period" label from string resources; VIP with flag 7 gives the VIP
         * name, " - " and the half-year card name. SVIP flags 110 to 113 map to the same month,
         * season, half-year and year names as VIP flags 1, 2, 7 and 4. An unknown type leaves the
         * type part empty, and an unknown flag uses the default product name.
         */
        String getProductName(String userType, int flag) {
            Activity activity = activityRef.get();
            // Returns an empty label when the activity is cleared or finishing, because the
            // strings are read from it.
            if ( activity == null
                    || activity.isFinishing() ){
                return "";
            }

            String typeName = "";
            if (AppClientParas.UserType.VIP.name().equalsIgnoreCase(userType)) {
                typeName = activity.getString(R.string.membership_name_vip);
            } else if (AppClientParas.UserType.SVIP.name().equalsIgnoreCase(userType)) {
                typeName = activity.getString(R.string.membership_name_svip);
            }
            String periodName;
            switch (flag) {
                case 1:
                    periodName = activity.getString(R.string.name_month_card);
                    break;
                case 2:
                    periodName = activity.getString(R.string.name_season_card);
                    break;
                case 7:
                case 112:
                    periodName = activity.getString(R.string.name_half_year_card);
                    break;
                case 4:
                case 113:
                    periodName = activity.getString(R.string.name_year_card);
                    break;
                case 110:
                    periodName = activity.getString(R.string.name_month_card);
                    break;
                case 111:
                    periodName = activity.getString(R.string.name_season_card);
                    break;
                default:
                    periodName = activity.getString(R.string.string_product_name_default);
                    break;
            }
            return typeName + " - " + periodName;
        }

        /**
         * Formats the price from ProductDetail.getActualPrice with two decimals, using a dollar
         * sign when feature two is on and a yuan sign otherwise; a price of 30 gives "$30.00" or
         * "¥30.00".
         */
        String getPriceText() {
            boolean isFeatureTwo = UiUtils.isFeatureTwoOn();
            return String.format(isFeatureTwo ? "$%.2f" : "¥%.2f",
                    ProductDetail.getActualPrice(detail, UserIdentifier.canAccelerate()));
        }

        void showDialog(View view) {
            // Creates the dialog only once; if the activity is gone at that moment the call
            // returns and nothing is shown. Outside touches are disabled, so only the buttons, the
            // close icon or a cancel such as the back key end it.
            if (dialog == null){
                Activity activity = activityRef.get();
                if (UiUtils.isActivityGone(activity)){
                    return ;
                }
                dialog = new Dialog(activity, R.style.AppDialogTheme);
                dialog.setContentView(view);
                dialog.setCanceledOnTouchOutside(false);
            }
            dialog.show();
        }

        /**
         * Switches between the success and failure sections and hides the network section;
         * showNetworkDisabled is the third combination.
         */
        void setSucceedVisibility(@NonNull View view, boolean succeed) {
            int vs = succeed ? View.VISIBLE : View.GONE;
            int vf = succeed ? View.GONE : View.VISIBLE;
            view.findViewById(R.id.layout_succeed).setVisibility(vs);
            view.findViewById(R.id.layout_failed).setVisibility(vf);
            view.findViewById(R.id.layout_network_disabled).setVisibility(View.GONE);
        }

        abstract void bindViews(@NonNull View view);

        void showNetworkDisabled(@NonNull View view) {
            view.findViewById(R.id.layout_succeed).setVisibility(View.GONE);
            view.findViewById(R.id.layout_failed).setVisibility(View.GONE);
            view.findViewById(R.id.layout_network_disabled).setVisibility(View.VISIBLE);
        }

        abstract void onLeftClick();

        abstract void onRightClick();

        /**
         * Shared by both buttons: runs the subclass handler, then dismissAndNavigate.
         * SucceedResult handlers already call dismissAndNavigate themselves, so in that variant it
         * runs a second time, and its dismiss step then finds the dialog no longer showing.
         */
        private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.button_left:
                        onLeftClick();
                        break;
                    case R.id.button_right:
                        onRightClick();
                        break;
                    default:
                        break;
                }
                dismissAndNavigate();
            }
        };

        void dismissAndNavigate() {
            // Re-reads the current activity so a VIP screen that opened while the dialog was up
            // gets its product list refreshed; either ActivityVip or ActivityMain can hold the VIP
            // fragment. Any other case falls to waitForActivity with no task, which opens the VIP
            // screen when no activity is current or the current one is finishing, and schedules
            // nothing for a live activity of another type.
            activity = ActivityBase.getCurrentActivity();
            if (!UiUtils.isActivityGone(activity)
                    && activity instanceof ActivityVip ){
                ((ActivityVip) activity).getVipFragment().refreshProductView();
            }else if (!UiUtils.isActivityGone(activity)
                    && activity instanceof ActivityMain ){
                ((ActivityMain) activity).getVipFragment().refreshProductView();
            }else{
                waitForActivity(null);
            }
            // 点击按钮关闭支付结果对话框
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Shown by showFailure: the network-disabled section with a customer-service button and a
     * retry button whose only effect is the shared dismissal.
     */
    private static class FailedResult extends BaseResultDialog {

        FailedResult(ProductDetail detail, UpgradeType upgradeType) {
            super(detail, 0, upgradeType);
        }

        @Override
        void bindViews(@NonNull View view) {
            showNetworkDisabled(view);
            leftButton.setText(R.string.string_to_client_service);
            rightButton.setText(R.string.retry);
        }

        @Override
        void onLeftClick() {
            // 跳转到联系客服页面
            UiUtils.openQqService(ActivityBase.getCurrentActivity());
        }

        @Override
        void onRightClick() {
            // 无操作（点按钮后关闭当前对话框）
        }
    }

    /**
     * Shown for an unpaid order: the failure section with price and product name, plus the same
     * customer-service and retry buttons as FailedResult.
     */
    private static class UnpaidResult extends BaseResultDialog {

        private TextView priceText;
        private TextView productNameText;

        UnpaidResult(ProductDetail detail, int flag, UpgradeType upgradeType) {
            super(detail, flag, upgradeType);
        }

        @Override
        void bindViews(@NonNull View view) {
            setSucceedVisibility(view, false);
            priceText = (TextView) view.findViewById(R.id.text_price);
            priceText.setText(getPriceText());
            productNameText = (TextView) view.findViewById(R.id.text_product_name);
            // The label uses the detail's own flag, not the flag passed to showResult.
            productNameText.setText(getProductName(detail.getUserType(), detail.getFlag()));
            leftButton.setText(R.string.string_to_client_service);
            rightButton.setText(R.string.retry);
        }

        @Override
        void onLeftClick() {
            // 跳转到联系客服页面
            UiUtils.openQqService(ActivityBase.getCurrentActivity());
        }

        @Override
        void onRightClick() {
            // 无操作（点按钮后关闭当前对话框）
        }
    }

    /**
     * Steps of the success dialog: bindViews applies UPDATING, and UpdateCallback later applies
     * SUCCEED or FAILED.
     */
    enum UpdateState {
        /** 正在更新 */
        STATE_UPDATING,
        /** 更新成功 */
        STATE_UPDATE_SUCCEED,
        /** 更新失败 */
        STATE_UPDATE_FAILED
    }

    /**
     * Success variant: shows an updating state and refreshes membership status through
     * VipStatusUpdater. It then either reveals expiry times, gift days and configured follow-up
     * buttons, or closes the dialog when the refresh fails.
     */
    protected static class SucceedResult extends BaseResultDialog {
        private String userType;
        private int productFlag;
        @Nullable
        private MembershipOffer productInfo;
        // 成功布局
        private View rootView;
        private TextView resultText;
        private View updatingLayout;
        private View succeedLayout;
        private TextView extrasText;
        private TextView extrasSvipText;

        private View vipLayout;
        private TextView vipExpireText;
        private View svipLayout;
        private TextView vipExpireInSvipText;
        private TextView svipExpireText;

        private TextView lotteryExtrasText;
        private ImageView closeButton;

        SucceedResult(ProductDetail detail, int flag, UpgradeType upgradeType) {
            super(detail, flag, upgradeType);
            // User type, product flag and membership offer config are read once here, and the
            // click handlers use these values instead of querying again.
            userType = detail.getUserType();
            productFlag = detail.getFlag();
            productInfo = AppSetup.getMembershipOffer();
        }

        /**
         * Case-insensitive; a null user type counts as not VIP, so such a purchase takes the
         * non-VIP paths in the handlers.
         */
        boolean isVip() {
            return AppClientParas.UserType.VIP.name().equalsIgnoreCase(userType);
        }

        /**
         * 在链接后追加产品类型参数
         * @param oldLink 旧的链接
         * @param productType 类型
         * @return 更改后的链接
         */
        @NonNull
        protected String appendProductType(@NonNull String oldLink, int productType){
            String link = oldLink;
            String split = "?";
            // Uses "&" when the link already has a query and "?" otherwise; "page?id=5" with flag
            // 2 becomes "page?id=5&productType=season", and "page" with flag 4 becomes
            // "page?productType=year". Flags 1 and 10 both mean month.
            if (link.contains("?")){
                split = "&";
            }
            String parameter;
            switch (productType){
                case 4:
                    parameter = "productType=year";
                    break;
                case 7:
                    parameter = "productType=halfYear";
                    break;
                case 2:
                    parameter = "productType=season";
                    break;
                case 1:
                case 10:
                    parameter = "productType=month";
                    break;
                default:
                    // 匹配不上直接返回旧的
                    return link;
            }
            link = String.format("%s%s%s", link, split, parameter);
            return link;
        }

        @Override
        void bindViews(@NonNull View view) {
            // The success section is visible but starts in the updating state set below; initView
            // shows the dialog right after this returns.
            setSucceedVisibility(view, true);
            rootView = view;
            resultText = (TextView)view.findViewById(R.id.text_result_succeed);
            updatingLayout = view.findViewById(R.id.layout_updating);
            succeedLayout = view.findViewById(R.id.layout_update_succeed);
            vipLayout = view.findViewById(R.id.layout_update_succeed_vip);
            svipLayout = view.findViewById(R.id.layout_update_succeed_svip);
            extrasText = (TextView) view.findViewById(R.id.text_extras);
            extrasSvipText = (TextView) view.findViewById(R.id.text_extras_svip);
            vipExpireText = (TextView) view.findViewById(R.id.text_vip_expire_time);
            vipExpireInSvipText = (TextView) view.findViewById(R.id.text_vip_expire_time_in_svip);
            svipExpireText = (TextView) view.findViewById(R.id.text_svip_expire_time);

            // Needs leftButton, rightButton and activityRef, which initView has already set.
            setupSucceedContent(view);

            // Looked up before applyUpdateState, whose success branch reaches showExtraDays, which
            // may hide this view.
            lotteryExtrasText = (TextView) view.findViewById(R.id.text_lottery_extras);
            // Hides the buttons and shows the updating layout until the status refresh answers.
            applyUpdateState(UpdateState.STATE_UPDATING);
            MainHandler handler = MainHandler.getInstance();
            // The callback's failure and success methods drive the later applyUpdateState calls;
            // it is given the activity from activityRef.
            VipStatusUpdater.postUpdate(new UpdateCallback(activityRef.get(), handler), handler);
        }

        private void setupSucceedContent(@NonNull View view) {
            ImageView payImage = (ImageView) view.findViewById(R.id.image_view_pay);
            TextView configContent = (TextView) view.findViewById(R.id.text_config_content);
            closeButton = (ImageView) view.findViewById(R.id.image_view_pay_success_close);
            final Activity activity = activityRef.get();
            // 初始化参数
            int defaultDrawableId;
            // The fallback picture depends on the user type and is also used when no configured
            // icon exists.
            if (isVip()) {
                defaultDrawableId = R.drawable.purchase_success_pic_vip;
            } else {
                defaultDrawableId = R.drawable.purchase_success_pic_svip;
            }
            // Configured button labels, icon and description apply only to VIP purchases with an
            // offer config; otherwise the button text is left as inflated and only the default
            // picture is set.
            if (this.productInfo != null && isVip()) {
                // Each configured text has a Chinese and an English form, and the locale of the
                // activity, or of a fallback context when it is gone, picks one.
                boolean isChinese = UiUtils.isChineseLocale(UiUtils.getNonNullContext(activity));
                OfferItem primaryOffer = this.productInfo.getPrimaryOffer();
                if (primaryOffer != null) {
                    leftButton.setText(isChinese ? primaryOffer.getChineseName() : primaryOffer.getEnglishName());
                }
                OfferItem secondaryOffer = this.productInfo.getSecondaryOffer();
                if (secondaryOffer != null) {
                    rightButton.setText(isChinese ? secondaryOffer.getChineseName() : secondaryOffer.getEnglishName());
                }
                Drawable icon = AppSetup.getDefaultIcon();
                if (icon != null) {
                    payImage.setImageDrawable(icon);
                } else {
                    payImage.setImageResource(defaultDrawableId);
                }
                // Looked up by period index, so a VIP flag outside 1, 2, 4 and 7 asks for index
                // -1.
                OfferDescription offerDescription = AppSetup.getOfferDescription(
                        toPeriodIndex(this.productFlag));
                if (offerDescription != null) {
                    String description = isChinese ? offerDescription.getChineseDescription()
                            : offerDescription.getEnglishDescription();
                    configContent.setText(description);
                    // An empty description hides the text view instead of leaving a blank line.
                    configContent.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
                } else {
                    configContent.setVisibility(View.GONE);
                }
                // The close icon reports a "close" event and dismisses; it stays hidden here, and
                // applyUpdateState shows it only after a successful refresh.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reportPaySucceed(activity,detail,"close");
                        dismissAndNavigate();
                    }
                });
                closeButton.setVisibility(View.GONE);
            } else {
                payImage.setImageResource(defaultDrawableId);
                closeButton.setVisibility(View.GONE);
            }
        }

        @Override
        void onLeftClick() {
            final Activity activity = activityRef.get();
            // Non-VIP purchases, or a cleared activity, only report "ok" and close. For VIP, the
            // primary offer's upgrade type picks the action, and a missing offer counts as type 3,
            // the plain "ok" case.
            if (activity == null || !isVip()) {
                reportPaySucceed(activity,detail,"ok");
                dismissAndNavigate();
                return;
            }
            OfferItem item;
            item = productInfo == null ? null : productInfo.getPrimaryOffer();
            int type = item == null ? 3 : item.getUpgradeType();
            switch (type) {
                case 1:
                    // 去加速
                    if (activity instanceof ActivityVip && ActivityVip.getAccDetailPackage() != null) {
                        // When the purchase came from a VIP screen with a pending accelerate
                        // package, finishing that screen is enough and the main screen is not
                        // opened; the shared listener still dismisses afterwards.
                        reportPaySucceed(activity,detail,"boost");
                        activity.finish();
                        return;
                    }
                    reportPaySucceed(activity,detail,"boost");
                    UiUtils.startActivityWithFrom(activity,
                            ActivityMain.class, "extra_pay_success_and_accelerate");
                    break;
                case 2:
                    // 打开网页
                    if (!TextUtils.isEmpty(item.getLink())) {
                        // item is non-null here because a null item maps to type 3. An empty link
                        // does nothing and reports nothing; otherwise the link passes through
                        // Web.setShareUrl and then gets the productType parameter for this
                        // purchase's flag.
                        reportPaySucceed(activity,detail,"activity_web");
                        AdHelper.openWebPage(activity, appendProductType(
                                Web.setShareUrl(item.getLink()), productFlag), ActivityWeb.class, "",
                                100, false, false, true);
                    }
                    break;
                default:
                    reportPaySucceed(activity,detail,"ok");
                    break;
            }
            dismissAndNavigate();
        }

        @Override
        void onRightClick() {
            final Activity activity = activityRef.get();
            // A cleared activity only closes the dialog.
            if (activity == null) {
                dismissAndNavigate();
                return;
            }
            // Non-VIP purchases always go to acceleration through the main screen.
            if (!isVip()) {
                reportPaySucceed(activity,detail,"boost");
                UiUtils.startActivityWithFrom(activity,
                        ActivityMain.class, "extra_pay_success_and_accelerate");
                dismissAndNavigate();
                return;
            }
            OfferItem item;
            item = productInfo == null ? null : productInfo.getSecondaryOffer();
            // A missing secondary offer counts as type 1 and falls to the accelerate default,
            // while type 3 only reports "ok".
            int type = item == null ? 1 : item.getUpgradeType();
            switch (type) {
                case 2:
                    // 打开网页
                    if (!TextUtils.isEmpty(item.getLink())) {
                        // Reached only with a non-null item, since a null item maps to type 1.
                        reportPaySucceed(activity,detail,"activity_web");
                        AdHelper.openWebPage(activity, appendProductType(
                                Web.setShareUrl(item.getLink()), productFlag), ActivityWeb.class, "",
                                100, false, false, true);
                    }
                    break;
                case 3:
                    reportPaySucceed(activity,detail,"ok");
                    break;
                default:
                    // 去加速
                    if (activity instanceof ActivityVip && ActivityVip.getAccDetailPackage() != null) {
                        reportPaySucceed(activity,detail,"boost");
                        activity.finish();
                        return;
                    }
                    reportPaySucceed(activity,detail,"boost");
                    UiUtils.startActivityWithFrom(activity,
                            ActivityMain.class, "extra_pay_success_and_accelerate");
                    break;
            }
            dismissAndNavigate();
        }

        /**
         * 根据不同的更新状态更新UI显示
         * */
        void applyUpdateState(@NonNull UpdateState updateState) {
            // Logs each state change under the TradeResultDialog tag.
            Log.d("TradeResultDialog", "updateState: " + updateState.name());

            // A failed refresh closes the dialog without showing expiry details, using the same
            // dismissal path as a button.
            if (UpdateState.STATE_UPDATE_FAILED.equals(updateState)) {
                dismissAndNavigate();
                return;
            }

            boolean succeed = UpdateState.STATE_UPDATE_SUCCEED.equals(updateState);
            final Activity activity = activityRef.get();
            if(activity != null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) resultText.getLayoutParams();
                // Leaves a 20 dp gap under the result text while updating and none once the
                // details appear; this is skipped when the activity is gone.
                lp.bottomMargin = DensityUtils.dpToPx(activity, succeed ? 0.0F : 20.0F);
                resultText.setLayoutParams(lp);
            }

            int updatingVisibility = succeed ? View.GONE : View.VISIBLE;
            int succeedViewVisibility = succeed ? View.VISIBLE : View.GONE;
            // 主内容布局
            updatingLayout.setVisibility(updatingVisibility);
            succeedLayout.setVisibility(succeedViewVisibility);
            // 按钮布局
            buttonsView.setVisibility(succeedViewVisibility);
            if (succeed) {
                // 更新UI参数
                boolean showIcon =  isVip()
                        && AppSetup.getAccelState() != 3
                        && AppSetup.getCdkState() != 3;
                // The close icon shows only for VIP purchases while neither the accelerate state
                // nor the CDK state from AppSetup equals 3; its click listener exists only in the
                // VIP branch of setupSucceedContent.
                closeButton.setVisibility(showIcon ? View.VISIBLE :View.GONE);
                // 获得到期时间
                String accelTime = UserIdentifier.getAccelExpiredTime();
                String svipTime = UserIdentifier.getPcInternationalExpiry();
                // The layout follows the detail's user type: VIP shows one expiry time, SVIP shows
                // the accelerate time and the separate SVIP expiry, and any other type leaves both
                // sections unchanged.
                String userType = detail.getUserType();
                if (AppClientParas.UserType.VIP.name().equalsIgnoreCase(userType)) {
                    vipLayout.setVisibility(View.VISIBLE);
                    svipLayout.setVisibility(View.GONE);
                    vipExpireText.setText(accelTime);
                }else if (AppClientParas.UserType.SVIP.name().equalsIgnoreCase(userType)){
                    vipLayout.setVisibility(View.GONE);
                    svipLayout.setVisibility(View.VISIBLE);
                    vipExpireInSvipText.setText(accelTime);
                    svipExpireText.setText(svipTime);
                }
                // 更新支付赠送天数
                showExtraDays(userType);
                // The dialog normally exists from initView, so this only shows it again; if the
                // activity was gone back then, it is created now when possible.
                showDialog(rootView);
                if (dialog != null){
                    // Outside touches are disabled, so this reports "close" for other cancels,
                    // such as the back key; it is set only after success, so a cancel during the
                    // update reports nothing.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            reportPaySucceed(activity,detail,"close");
                        }
                    });
                }

            }
        }

        private void showExtraDays(String userType){
            Activity activity = activityRef.get();
            if (activity == null){
                return ;
            }
            // Compares the user type case-sensitively and reads the gift-day count from the flag
            // passed to showResult rather than from the product's flag; a flag of 0 or less shows
            // nothing. Flag 5 on a VIP purchase fills the VIP gift text with 5 and hides the
            // lottery text.
            if (userType.equals(AppClientParas.UserType.VIP.name())){
                // 赠送天数
                int giftDays = flag;
                if (giftDays > 0) {
                    extrasText.setVisibility(View.VISIBLE);
                    lotteryExtrasText.setVisibility(View.GONE);
                    extrasText.setText(
                            String.format(
                                    activity.getString(R.string.text_give_extra_vip_days)
                                    , giftDays
                            )
                    );
                }
            }else if (userType.equals(AppClientParas.UserType.SVIP.name())){
                // 赠送天数
                int giftDays = flag;
                // The SVIP branch leaves the lottery text untouched.
                if (giftDays > 0){
                    extrasSvipText.setVisibility(View.VISIBLE);
                    extrasSvipText.setText(String.format(
                                activity.getString(R.string.text_give_extra_svip_days)
                                , giftDays
                            )
                    );
                }
            }
        }
        
        /**
         * 会员更新回调
         * */
        class UpdateCallback extends VipStatusUpdater.BaseUpdater {

            private final int initialState;

            UpdateCallback(Activity activity, Handler handler) {
                super(activity, handler);
                // Purchase count captured when the refresh is posted, so notifySuccess can tell
                // whether this payment was the first one.
                initialState = UserIdentifier.getPurchaseTimes();
            }

            @Override
            public void onSuccess3(UserIdentifier.VipStatus status) {
                super.onSuccess3(status);
            }

            /**
             * Web errors, failures and timeouts each end in the failed state after the base class
             * has handled them.
             */
            @Override
            public void onWebError(int error) {
                super.onWebError(error);
                // 更新为失败状态
                applyUpdateState(UpdateState.STATE_UPDATE_FAILED);
            }

            @Override
            public void onFailed(int error) {
                super.onFailed(error);
                // 更新为失败状态
                applyUpdateState(UpdateState.STATE_UPDATE_FAILED);
            }

            @Override
            public void onTimeout() {
                super.onTimeout();
                // 更新为失败状态
                applyUpdateState(UpdateState.STATE_UPDATE_FAILED);
            }

            @Override
            protected void notifySuccess() {
                // 更新为成功状态
                if (initialState == 0 && UserIdentifier.getPurchaseTimes() == 1) {
                    // Records the first-purchase event only when the count went from 0 to exactly
                    // 1; going from 0 to 2, or from 1 to 2, records nothing.
                    DataReporter.getInstance().saveFirstPurchaseEvent();
                }
                applyUpdateState(UpdateState.STATE_UPDATE_SUCCEED);
            }
        }
    }
    public enum UpgradeType{
        /** 付费升级 */
        UPGRADE_TYPE_PAY,
        /**  试用体验 */
        UPGRADE_TYPE_FREE_TRIAL,
        /** 积分兑换 */
        UPGRADE_TYPE_POINT_EXCHANGE,
        /** CDK升级 */
        UPGRADE_TYPE_CDK_EXCHANGE
    }

    /** 将产品flag转换为配置中的周期序号（1 - 4），匹配不上返回 -1
     * */
    static int toPeriodIndex(int product){
        // Flag 7, the half-year card, maps to index 3, between season at 2 and year at 4; flag 10
        // and the SVIP flags 110 to 113 fall through.
        switch (product){
            case 1:
                return 1;
            case 2:
                return 2;
            case 4:
                return 4;
            case 7:
                return 3;
        }
        return -1;
    }
}
