/*
 * Drives the user-centre screen: it shows the account panel, a grid of entries (bookstore, free
 * VIP, credit gifts, tasks, CD key, cleanup, diagnosis, settings, help, about), a pull-to-refresh
 * and an advertisement icon. Views are wired in initViews from onCreateView, and an account
 * listener keeps the panel in step with login and token changes. A pull posts a VIP status update
 * whose RefreshHandler writes refreshState, and onRefreshFinished then turns that into a toast and
 * ends the spinner. Ads refresh when the tab becomes visible, and the open-screen ad dialog
 * auto-shows at most once per day number, shared with the front page through the static adDialog
 * and ConfigManager.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ad.AdConfigStore;
import cn.valnetia.gamemaster.ad.AdDataLoader;
import cn.valnetia.gamemaster.ad.AdHelper;
import cn.valnetia.gamemaster.ad.AdItem;
import cn.valnetia.gamemaster.ad.AdManager;
import cn.valnetia.gamemaster.ad.AdUrlConfigLoader;
import cn.valnetia.gamemaster.ad.ClassAdLoader;
import cn.valnetia.gamemaster.ad.OsAd;
import cn.valnetia.gamemaster.config.GameConfigLoader;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.BaseTask;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.DialogTaskManager;
import cn.valnetia.gamemaster.data.PromptType;
import cn.valnetia.gamemaster.data.SessionInfo;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.dialog.PayWaiting;
import cn.valnetia.gamemaster.dialog.PermissionDialogHelper;
import cn.valnetia.gamemaster.guidedialog.OpenScreenAdDialog;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.notice.NoticeManager;
import cn.valnetia.gamemaster.pay.google.GooglePay;
import cn.valnetia.gamemaster.pay.huawei.HuaweiPayState;
import cn.valnetia.gamemaster.permission.PermissionManager;
import cn.valnetia.gamemaster.permission.PermissionRequest;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.exchange.ActivityExchangeCenter;
import cn.valnetia.gamemaster.ui.freeVip.ActivityFreeVipCenter;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.pullrefresh.PtrDalvolinFrameLayout;
import cn.valnetia.gamemaster.ui.user.ActivityTaskCenter;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;
import cn.valnetia.gamemaster.ui.user.VipStatusUpdater;
import cn.valnetia.gamemaster.ui.view.UserInfoView;
import cn.valnetia.gamemaster.ui.view.Web;

import com.dalvolin.common.utils.CalendarUtils;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * “个人中心”界面
 */
public class FragmentUserCenter extends Fragment {

    /**
     * Weak handle to the host activity, set in onAttach so that click handlers and callbacks that
     * outlive the fragment do not keep the activity alive; every user calls get() and must cope
     * with null.
     */
    private WeakReference<Activity> activityRef;

    /** UI资源引用 */
    private UserInfoView userInfoView;
    private View jakiroButton, networkDiagnosisButton;
    private ImageView messageButton, adIconView;
    /**
     * The plain drawable goes into the ad dialog, while the flagged variant below is what the icon
     * shows; isIconAdReady requires both to be non-null.
     */
    private Drawable adDrawable;
    private Drawable adDrawableWithFlag;
    private PtrDalvolinFrameLayout pullRefreshLayout;

    /** 当前正在显示的广告 */
    AdItem buttonAd, bookstoreAd, vipAd;
    /**
     * Default ad config from AdUrlConfigLoader, re-read by loadAdImages so the icon and dialog
     * follow config reloads.
     */
    OsAd adInfo;

    /** 书城入口 */
    private ImageView bookstoreRedPoint;
    private TextView bookstoreText;
    private View bookstoreLayout;

    /** 兑换中心按钮 */
    private ImageView creditGiftsRedPoint;
    private View freeVipLayout;

    /** 当前显示的对话框 */
    private Dialog redeemDialog;
    /**
     * Static so that showOpenScreenAd, which has no instance, and this fragment write the same
     * slot; dismissAdDialog and onDestroy therefore act on whichever dialog was opened last, from
     * either path.
     */
    private static OpenScreenAdDialog adDialog;

    private boolean adLoaded = true;

    /** 书城标签显示内容 */
    private static String bookstoreTitle;

    /** 刷新相关 */
    private static final int REFRESH_ON_NONE = -1;
    /**
     * Outcome of the latest VIP refresh, written by RefreshHandler and read once by
     * onRefreshFinished, which then resets it to REFRESH_ON_NONE.
     */
    private static final int REFRESH_ON_SUCCESS = 0;
    private static final int REFRESH_ON_CLIENT_ERROR = 1;
    private static final int REFRESH_ON_SERVER_ERROR = 2;
    private int refreshState = REFRESH_ON_NONE;
    /**
     * Only meaningful with REFRESH_ON_SERVER_ERROR; it is formatted into the server-error toast.
     */
    private int serverErrorCode;

    /**
     * Becomes true only after initViews has bound every view; setUserVisibleHint checks it because
     * that hint can arrive before onCreateView.
     */
    private boolean viewCreated;
    private View rootView;

    private final ClickListener clickListener = new ClickListener();
    /**
     * Keeps the message button's badge in step: attached to the activity in initViews, refreshed
     * through updateIcon on resume, on visibility and after notices load, and detached in
     * onDestroy.
     */
    private final BadgeIconController adDialogHelper = new MessageBadgeController();

    /**
     * Set when the user takes the second choice in the location rationale dialog; the next onStart
     * consumes it to open the diagnosis screen.
     */
    private boolean pendingLocationPermission = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activityRef = new WeakReference<>(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 triggers a VIP status refresh; every other result is ignored.
        if (requestCode == 100) {
            refreshData();
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.layout_user_center, container, false);
        initViews();
        // Set only after initViews returns, so anything gated on viewCreated can rely on every
        // view field being non-null.
        viewCreated = true;

        return rootView;
    }

    /**
     * Finds and wires every view, then registers the account listener and pushes the initial red
     * point, pay-state query and pay prompt. It expects rootView to be inflated and activityRef to
     * be set, which onCreateView and onAttach guarantee.
     */
    public void initViews() {
        userInfoView = rootView.findViewById(R.id.view_user_info);
        messageButton = rootView.findViewById(R.id.button_message);

        networkDiagnosisButton = rootView.findViewById(R.id.button_network_diagnosis);
        networkDiagnosisButton.setOnClickListener(clickListener);
        // With feature two on, network diagnosis, the CD key entry and share are hidden; feature
        // one hides cleanup instead.
        networkDiagnosisButton.setVisibility(UiUtils.isFeatureTwoOn() ? View.GONE : View.VISIBLE);

        bookstoreLayout = rootView.findViewById(R.id.layout_bookstore);
        this.bookstoreText = rootView.findViewById(R.id.text_bookstore);
        this.bookstoreRedPoint = rootView.findViewById(R.id.image_bookstore_red_point);
        bookstoreLayout.setOnClickListener(clickListener);

        jakiroButton = rootView.findViewById(R.id.button_jakiro);
        jakiroButton.setOnClickListener(clickListener);

        pullRefreshLayout = rootView.findViewById(R.id.swipeRefresher);
        // A pull past 0.8 of the header height is enough to start a refresh.
        pullRefreshLayout.setRatioOfHeaderHeightToRefresh(0.8f);
        setupPullRefresh();

        initAdViews();

        rootView.findViewById(R.id.layout_user_center_credit_gifts).setOnClickListener(clickListener);
        rootView.findViewById(R.id.layout_user_center_task).setOnClickListener(clickListener);
        if (UiUtils.isFeatureTwoOn()) {
            // Hidden entries get no click listener, so ClickListener's CD key branch can only fire
            // when feature two is off.
            rootView.findViewById(R.id.layout_user_center_cd_key).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.layout_user_center_cd_key).setOnClickListener(clickListener);
        }
        rootView.findViewById(R.id.button_message).setOnClickListener(clickListener);
        rootView.findViewById(R.id.button_scan).setOnClickListener(clickListener);

        final View vShareUs = rootView.findViewById(R.id.button_share_us);
        vShareUs.setVisibility(UiUtils.isFeatureTwoOn() ? View.GONE : View.VISIBLE);
        vShareUs.setOnClickListener(clickListener);

        this.freeVipLayout = rootView.findViewById(R.id.layout_user_center_free_vip);
        this.freeVipLayout.setOnClickListener(clickListener);
        this.creditGiftsRedPoint = rootView.findViewById(R.id.user_center_credit_gifts_icon_red_point);

        final View vCleanup = rootView.findViewById(R.id.button_clean_memory);
        vCleanup.setVisibility(UiUtils.isFeatureOneOn() ? View.GONE : View.VISIBLE);
        vCleanup.setOnClickListener(clickListener);

        rootView.findViewById(R.id.button_custom_settings).setOnClickListener(clickListener);
        rootView.findViewById(R.id.button_help_center).setOnClickListener(clickListener);
        rootView.findViewById(R.id.button_about_us).setOnClickListener(clickListener);
        adDialogHelper.attach(activityRef.get());
        // Paired with removeListener in onDestroy, so account events stop reaching this fragment
        // after destruction.
        AccountManager.getInstance().addListener(userInfoListener);

        updateCreditGiftsRedPoint();
        refreshPayState();
        showPayPrompt(new WeakReference<Fragment>(this));
    }

    private void updateCreditGiftsRedPoint() {
        // Bit 60 is set the first time credit gifts is tapped; until then the red dot stays
        // visible.
        int visibility = ConfigManager.getInstance().hasCommonFlagBit60() ? View.GONE : View.VISIBLE;
        UiUtils.setVisibilityIfChanged(creditGiftsRedPoint, visibility);
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshUserInfo();

        // Reached after the rationale dialog's second choice; whatever the user did meanwhile,
        // diagnosis opens, with a toast first if coarse location is still missing, and the flag is
        // cleared so this runs once.
        if (pendingLocationPermission) {
            if (!PermissionManager.hasPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION")) {
                UiUtils.showToastRes(R.string.activity_detect_internet_toast_2);
            }
            pendingLocationPermission = false;
            openGameSpeedDiagnose(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page tracking is started and ended only while this tab is the visible one;
        // setUserVisibleHint sends the matching calls when the tab switches.
        if (getUserVisibleHint()) {
            MobclickAgent.onPageStart("UserCenter");
        }
        // Re-evaluated on every resume so the bookstore red point and both ad entries reflect
        // clicks and ad changes made on other screens.
        refreshBookstoreEntry();
        adDialogHelper.updateIcon(messageButton);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint()) {
            MobclickAgent.onPageEnd("UserCenter");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static dialog is dismissed and cleared so it does not outlive this fragment's
        // activity.
        dismissAdDialog();
        adDialog = null;
        adDialogHelper.detach();
        AccountManager.getInstance().removeListener(userInfoListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch(requestCode) {
            // Code 5 is the one used by startNetworkDiagnosis; the diagnosis opens whether or not
            // location was granted, and a denial only adds a toast.
            case 5: {
                // An empty result array, as when the request is interrupted, counts as not
                // granted.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    UiUtils.showToastRes(R.string.activity_detect_internet_toast_2);
                }
                openGameSpeedDiagnose(getActivity());
            } break;
            default:
                break;
        }
    }

    /**
     * Re-runs the same pay-state query, pay prompt and panel refresh that initViews and onStart
     * perform, for a new account.
     */
    void onAccountChanged() {
        refreshPayState();
        showPayPrompt(new WeakReference<Fragment>(this));
        refreshUserInfo();
    }

    /**
     * “用户中心界面”更新用户信息显示框
     */
    private void refreshUserInfo() {
        // Logged in yields the stored profile; logged out, or logged in with no profile yet, both
        // end in the unlogged panel through applyUserInfo.
        if (AccountManager.isLoggedIn()) { // 用户已登陆
            loadUserInfo();
        } else {
            showLoggedOutState();
        }
    }

    private void loadUserInfo() {
        applyUserInfo(AccountManager.getInstance().getUserSession());
    }

    private void applyUserInfo(UserProfile profile) {
        if (profile != null) {
            userInfoView.setUserInfo(profile);
        } else {
            showLoggedOutState();
        }
    }

    private void showLoggedOutState() {
        userInfoView.setUserUnLogin(activityRef.get());
    }

    /**
     * Forwards account events straight to the panel; onError hands its int to setScore and
     * onTokenChanged re-runs the whole login check.
     */
    private final AccountManager.AccountListener userInfoListener = new AccountManager.AccountListener() {
        @Override
        public void onError(int score) {
            userInfoView.setScore(score);
        }

        @Override
        public void onUserChanged(UserProfile userProfile) {
            userInfoView.setUserInfo(userProfile);
        }

        @Override
        public void onTokenChanged(SessionInfo token) {
            refreshUserInfo();
        }
    };

    private void refreshBookstoreEntry() {
        updateBookstoreView();
        updateFreeVipEntry();
    }

    /**
     * hasBookstoreAd also reloads the bookstoreAd field that openBookstore later uses, so this
     * must run before the entry can be tapped with current data.
     */
    private void updateBookstoreView() {
        final boolean test = hasBookstoreAd();

        bookstoreLayout.setVisibility(test ? View.VISIBLE : View.GONE);
        if (test) {
            String title;
            // Falls back to the resource string when no title has been cached, for instance when
            // the ad had none.
            if (TextUtils.isEmpty(bookstoreTitle)) {
                title = getDefaultBookstoreTitle();
            } else {
                title = bookstoreTitle;
            }
            this.bookstoreText.setText(title);
        }
        // The red point hides for good once openBookstore has called markBookstoreClicked, but
        // only on the next call here, such as the next resume.
        bookstoreRedPoint.setVisibility(ConfigManager.getInstance().isBookstoreClicked() ? View.GONE : View.VISIBLE);
    }

    private void updateFreeVipEntry() {
        this.freeVipLayout.setVisibility(hasFreeVipAd() ? View.VISIBLE : View.GONE);
    }

    /**
     * Tells if bookstore entrance should be shown.
     */
    boolean hasBookstoreAd() {
        // Side effect: overwrites the bookstoreAd field, and a null ad hides the entry straight
        // away.
        bookstoreAd = AdManager.getBookstoreAd();
        if (bookstoreAd == null) {
            return false;
        }

        // The ad must be both inside its time window and marked available.
        boolean result = AdHelper.isWithinAdTime(bookstoreAd) &&
                AdHelper.isAdAvailable(bookstoreAd);

        // Caches a title only while the static is empty; an empty ad title falls back to the
        // default string, so the cache never stays empty after a visible result.
        if (result && TextUtils.isEmpty(bookstoreTitle)) {
            String text = AdManager.getBookstoreAdTitle(bookstoreAd);
            if (TextUtils.isEmpty(text)) {
                text = getDefaultBookstoreTitle();
            }
            bookstoreTitle = text;
        }
        return result;
    }

    private String getDefaultBookstoreTitle() {
        return getString(R.string.user_center_bookstore_default_title);
    }

    private boolean hasFreeVipAd() {
        // Either feature flag disables free VIP outright without touching vipAd.
        if (UiUtils.isFeatureTwoOn() || UiUtils.isFeatureOneOn()) {
            return false;
        }

        this.vipAd = AdManager.getVipAd();
        return AdHelper.isWithinAdTime(this.vipAd) && AdHelper.isAdAvailable(this.vipAd);
    }

    public boolean isViewCreated() {
        return viewCreated;
    }

    /**
     * Static, taking a weak reference so callers outside the fragment can use it; it runs only
     * with feature one on, a logged-in user and a live fragment.
     */
    public static void showPayPrompt(final WeakReference<Fragment> fragmentRef) {
        final Fragment fragment = fragmentRef.get();
        if (UiUtils.isFeatureOneOn() && AccountManager.isLoggedIn() && fragment != null) {
            HuaweiPayState.getInstance().checkFragment(fragmentRef);
        }
    }

    public static void refreshPayState() {
        // Orders are queried only when an accel token exists. The query consumes nothing: the VIP
        // centre consumes unconsumed purchases on its first refresh and shows the result.
        if (GooglePay.isFeatureTwoOn() && AccountManager.isLoggedIn() && !TextUtils.isEmpty(UserIdentifier.getAccelToken())) {
            GooglePay.getInstance().getPurchasedSkus();
        }
    }

    /** 设置下拉刷新回调 */
    private void setupPullRefresh() {
        // The default check lets a pull start only when the content can be pulled down; a refresh
        // fires both the VIP update, whose callback later ends the spinner, and the config and ad
        // reloads, which do not report back here.
        pullRefreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(
                    PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshData();
                loadData();
            }
        });
    }

    /**
     * RefreshHandler holds this fragment weakly, so a slow update does not keep a destroyed
     * fragment alive; it reports back through notifySuccess or reportError.
     */
    public void refreshData() {
        MainHandler mainHandler = MainHandler.getInstance();
        VipStatusUpdater.postUpdate(new RefreshHandler(this, mainHandler), mainHandler);
    }

    /**
     * Each loader is fire-and-forget; with no activity nothing reloads, but the spinner still ends
     * through refreshData's callback.
     */
    private void loadData() {
        Activity activity = getActivity();
        if (activity != null) {
            ClassAdLoader.load(AdHelper.getAdDataSource(activity));
            AdUrlConfigLoader.load(AdHelper.getAdDataSource(activity));
            // AdDialogListener refreshes the message badge once notices arrive.
            NoticeManager.getInstance().fetchNotices(activity, new AdDialogListener());
            GameServiceClient.downloadMiscConfig2();
            GameConfigLoader.load(activity.getApplicationContext(), false);
            // The general ad list reloads only when UiUtils.shouldShowFeature allows it.
            if (UiUtils.shouldShowFeature()) {
                AdManager.refresh(AdHelper.getAdDataSource(activity));
            }
        }
    }

    /**
     * Maps the stored outcome to a toast: success, the client-error text, or the server-error text
     * with its code; REFRESH_ON_NONE shows nothing. The spinner is completed in every case and the
     * state reset so a stale result cannot repeat.
     */
    void onRefreshFinished() {
        if (refreshState == REFRESH_ON_SUCCESS) {
            UiUtils.showToastRes(R.string.toast_text_refresh_succeed);
        } else if (refreshState == REFRESH_ON_CLIENT_ERROR) {
            UiUtils.showToast(getUpdateErrorMessage(true, 0));
        } else if (refreshState == REFRESH_ON_SERVER_ERROR) {
            UiUtils.showToast(getUpdateErrorMessage(false, serverErrorCode));
        }
        if (pullRefreshLayout != null) {
            pullRefreshLayout.refreshComplete();
        }
        resetRefreshState();
    }

    private void resetRefreshState() {
        refreshState = REFRESH_ON_NONE;
        serverErrorCode = 0;
    }

    @Nullable
    protected String getUpdateErrorMessage(boolean clientError, int serverErrorCode) {
        Resources resources;
        try {
            // getResources throws once the fragment is detached, and then no message is built and
            // null is returned.
            resources = getResources();
        } catch (RuntimeException e) {
            return null;
        }
        if (clientError) {
            return resources.getString(R.string.text_vip_info_update_client_error);
        } else {
            // The server format string receives the code, so code 503 becomes the resource text
            // with 503 substituted.
            return String.format(resources.getString(R.string.text_vip_info_update_server_error), serverErrorCode);
        }
    }

    /**
     * Builds a one-off dialog each time; confirm checks the code and the session, shows the
     * waiting overlay, sends the redemption and closes the dialog, while the callback reports the
     * outcome after the dialog is gone.
     */
    private void showRedeemDialog() {
        final Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        final CdkExchangeCallback callback = new CdkExchangeCallback(activity);

        View redeemView = LayoutInflater.from(activity).inflate(
                R.layout.dialog_input_redemptioncode, null);
        final EditText vipCodeInput = redeemView
                .findViewById(R.id.input_code);
        View.OnClickListener redeemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.button_cancel:
                    redeemDialog.dismiss();
                    break;
                case R.id.button_sure:
                    String vipCode = vipCodeInput.getText().toString();
                    // An empty input keeps the dialog open with an error toast.
                    if (TextUtils.isEmpty(vipCode)) {
                        UiUtils.showToastRes(R.string.vip_code_error);
                        return;
                    }

                    UserProfile userInfo = AccountManager.getInstance().getUserSession();
                    SessionInfo token = AccountManager.getInstance().getToken();
                    // The request needs both the user id and the access token; without either
                    // nothing is sent.
                    if (userInfo == null || token == null) {
                        UiUtils.showToastRes(R.string.vip_info_error);
                        return;
                    }

                    // Shown before the asynchronous call; each CdkExchangeCallback path (success,
                    // failure, no network) hides it again.
                    PayWaiting.show(activity, PayWaiting.WaitingMode.ACTION_MODE_EXCHANGING);

                    AccountApi.redeemCdKey(vipCode, userInfo.getUserId(),
                            token.getAccessToken(), callback);
                    redeemDialog.dismiss();
                    break;
                default:
                    break;
                }
            }
        };

        redeemView.findViewById(R.id.button_cancel).setOnClickListener(
                redeemClickListener);
        redeemView.findViewById(R.id.button_sure).setOnClickListener(
                redeemClickListener);

        this.redeemDialog = new Dialog(activity, R.style.AppDialogTheme);
        redeemDialog.setContentView(redeemView);
        final Window window = redeemDialog.getWindow();
        if (window != null) {
            final WindowManager.LayoutParams lp = window.getAttributes();
            // The dialog takes 90% of the screen width, e.g. 972 px on a 1080 px wide screen.
            lp.width = (int)(UiUtils.getScreenWidth(activity) * 0.9f);
            window.setAttributes(lp);
        }
        redeemDialog.show();
        // Taps outside the dialog no longer close it, so only the two buttons dismiss it.
        redeemDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Static with a weak reference so a pending update does not pin the fragment; if the fragment
     * is gone the outcome is dropped and no toast or spinner reset happens.
     */
    private static class RefreshHandler extends VipStatusUpdater.FailureHandlingUpdater {

        private final WeakReference<FragmentUserCenter> centerRef;

        private RefreshHandler(FragmentUserCenter center, Handler handler) {
            super(center.getActivity(), handler);
            this.centerRef = new WeakReference<>(center);
        }

        @Override
        protected void notifySuccess() {
            // The base class's success handling runs before the fragment toast and spinner reset.
            super.notifySuccess();
            FragmentUserCenter center = centerRef.get();
            if (center != null) {
                center.refreshState = REFRESH_ON_SUCCESS;
                center.onRefreshFinished();
            }
        }

        @Override
        protected void reportError(boolean clientError, int serverErrorCode) {
            FragmentUserCenter center = centerRef.get();
            if (center != null) {
                if (clientError) {
                    center.refreshState = REFRESH_ON_CLIENT_ERROR;
                } else {
                    center.refreshState = REFRESH_ON_SERVER_ERROR;
                }
                // Stored even for client errors, where onRefreshFinished ignores it.
                center.serverErrorCode = serverErrorCode;
                center.onRefreshFinished();
            }
        }
    }

    /**
     * Turns the redemption reply into a toast: 202 redeemed, 400 parsed for a reason, 409 and 410
     * their own messages, and any other status a generic server error with that status.
     */
    private static class CdkExchangeCallback extends ActivityCallback {
        CdkExchangeCallback(@Nullable Activity activity) {
            super(activity);
        }

        @Override
        protected void onSuccess(HttpResponse response) {
            PayWaiting.hide();
            switch (response.statusCode) {
            case 202:
                onExchangeSuccess(response.data);
                break;
            case 400:
                onExchangeError(response.data);
                break;
            case 409:
                showExchangeUsed();
                break;
            case 410:
                showExchangeOnly();
                break;
            default:
                showServerError(response.statusCode);
            }
        }

        private void onExchangeSuccess(byte[] data) {
            // A body means success and triggers a silent VIP refresh; an empty body shows the
            // restart message instead, and both paths still report the payment and renew events.
            if (data != null) {
                VipStatusUpdater.startSilentUpdate(getActivity(), MainHandler.getInstance(), null);
                UiUtils.showToastRes(R.string.vip_exchange_done);
            } else {
                UiUtils.showToastRes(R.string.vip_exchange_restart);
            }
            StatReporter.reportEvent(AppMain.getContext(), StatReporter.StatEvent.SERVICE_PAYMENT_SUCCEED_CDKEY);
            StatReporter.reportEventWithLabel(AppMain.getContext(), StatReporter.StatEvent.SERVICE_VIP_RENEW, "exchange");
        }

        /**
         * Reads the error field from the JSON body; a missing body, bad JSON or missing field
         * leaves an empty string and the generic error. Only the exact text from the next check,
         * as in a body whose error field is that text, gets the validity-period message.
         */
        private void onExchangeError(byte[] data) {
            String body = "";
            if (data != null) {
                body = new String(data);
            }
            String error = "";
            try {
                error = new JSONObject(body).getString("error");
            } catch (JSONException e) {
            }
            if ("cdk is not in valid period".equals(error)) {
                UiUtils.showToastRes(R.string.vip_exchange_not_in_valid_period);
            } else {
                UiUtils.showToastRes(R.string.vip_exchange_error);
            }
        }

        private void showExchangeOnly() {
            UiUtils.showToastRes(R.string.vip_exchange_only);
        }

        private void showExchangeUsed() {
            UiUtils.showToastRes(R.string.vip_exchange_used);
        }

        private void showServerError(int errorCode) {
            // The formatted code is the HTTP status, or -1 from onFailure when no reply came.
            UiUtils.showToast(String.format(
                    UiUtils.getStringRes(null, R.string.vip_server_error), errorCode));
        }

        @Override
        protected void onFailure() {
            PayWaiting.hide();
            showServerError(-1);
        }

        @Override
        public void onNetworkUnavailable() {
            PayWaiting.hide();
            UiUtils.showToastRes(R.string.text_net_abnormal_check_and_retry);
        }
    }

    /**
     * Each tap first needs a live activity, then routes by view id to a stats event and the target
     * screen; ids without a case do nothing.
     */
    private final class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (view.getId()) {
                case R.id.button_jakiro:
                    startDualPath();
                    break;

                case R.id.button_network_diagnosis:
                    // 网络诊断点击
                    StatReporter.reportEvent(activity, StatReporter.StatEvent.USERCENTER_NETWORK_DIAGNOSIS_CLICK);
                    startNetworkDiagnosis();
                    break;

                case R.id.button_message:
                    StatReporter.reportEvent(activity, StatReporter.StatEvent.PAGE_NEWS_IN_CLICK);
                    UiUtils.startActivity(activity, ActivityMessage.class);
                    break;

                case R.id.button_scan:
                    StatReporter.reportEvent(activity, StatReporter.StatEvent.PAGE_PC_DUALLINK_CLICK);
                    checkCameraAndScan();
                    break;

                case R.id.button_share_us:
                    ActivityMain.shareFromUserCenter();
                    break;

                case R.id.layout_user_center_credit_gifts:
                    //积分商城 点击统计
                    ConfigManager.getInstance().setCommonFlagBit60();
                    updateCreditGiftsRedPoint();
                    UiUtils.startActivity(activity, ActivityExchangeCenter.class);
                    StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.PAGE_INTEGRALEXCHANGE_IN, "user center");
                    StatReporter.reportEvent(activity, StatReporter.StatEvent.PAGE_INTEGRALEXCHANGE_IN_CLICK);
                    break;

                case R.id.layout_user_center_free_vip:
                    openFreeVip(activity);
                    break;

                case R.id.layout_user_center_task:
                    //任务中心点击统计
                    StatReporter.reportEvent(activity, StatReporter.StatEvent.PAGE_TASK_IN_CLICK);
                    StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.PAGE_TASK_IN, "usercenter");
                    UiUtils.startActivity(activity, ActivityTaskCenter.class);
                    break;

                case R.id.layout_user_center_cd_key:
                    //CDKEY 统计
                    StatReporter.reportEvent(activity, StatReporter.StatEvent.PAGE_CDKEY_CLICK);
                    onRedeemCodeClick();
                    break;

                case R.id.button_clean_memory:
                    requestCleanup(activityRef.get());
                    break;

                case R.id.button_custom_settings:
                    // 通用设置点击统计
                    Map<String, String> value = new HashMap<>();
                    // Reports whether common flag bit 52 is set as "yes" or "no" with the click
                    // event.
                    value.put("settings_click_apk_autodel_switch", ConfigManager.getInstance().hasCommonFlagBit52() ? "yes" : "no");
                    StatReporter.reportEventWithMap(activity, StatReporter.StatEvent.PAGE_USERCENTER_GENERAL_SETTINGS_CLICK, value);

                    UiUtils.startActivity(activity, ActivityMore.class);
                    break;

                case R.id.button_help_center:
                    //帮助中心 阅读量
                    StatReporter.reportEvent(activity, StatReporter.StatEvent.OTHERS_PROBLEM_CLICK);
                    ActivityWeb.open(activity, Web.getH5Url(getActivity()) + "page=category",
                            R.string.activity_label_help_center, false);
                    break;

                case R.id.button_about_us:
                    StatReporter.reportEvent(activity, StatReporter.StatEvent.PAGE_ABOUTUS_IN_CLICK);
                    ActivityWeb.open(activity, Web.getH5Url(getActivity()) + "page=aboutus",
                            R.string.activity_label_about, false);
                    break;

                case R.id.button_ad_icon:
                    // A manual tap passes autoShow false, so showAd skips the display-mode check
                    // that applies to automatic display.
                    showAd(activity, false, adDrawable, adInfo);
                    break;

                case R.id.layout_bookstore:
                    openBookstore();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Only success matters: the badge is recomputed once notices have loaded, and only after the
     * message button exists.
     */
    private class AdDialogListener implements AdDataLoader.DataLoadCallback {

        @Override
        public void onSuccess() {
            if (messageButton != null) {
                adDialogHelper.updateIcon(messageButton);
            }
        }

        @Override
        public void onFailure() {
        }
    }

    private void openFreeVip(Context context) {
        Map<String, String> param = new HashMap<>(1);
        param.put("userStatus", ActivityFreeVipCenter.getUserStatusLabel());
        StatReporter.reportEventWithMap(context, StatReporter.StatEvent.FREEVIP_PAGE_IN, param);
        UiUtils.startActivity(context, ActivityFreeVipCenter.class);
    }

    private void openBookstore() {
        final Activity activity = getActivity();
        if (activity != null) {
            // The entry opens only when the cached ad has both a URL and a name; otherwise the tap
            // does nothing.
            if (bookstoreAd != null && !TextUtils.isEmpty(bookstoreAd.getUrl()) &&
                    !TextUtils.isEmpty(bookstoreAd.getAdName())) {
                Map<String, String> stat = new HashMap<>(2);
                // Tells the stats whether this tap came while the red point was still shown, i.e.
                // before the first recorded click.
                String status = (ConfigManager.getInstance().isBookstoreClicked() ? "normal" : "redPoint");
                stat.put("tabStatus", status);
                StatReporter.reportEventWithMap(activity.getApplicationContext(),
                        StatReporter.StatEvent.USERCENTER_BOOKSTORE_CLICK, stat);
                ConfigManager.getInstance().markBookstoreClicked();
                ActivityWeb.openPage(activity, bookstoreAd.getUrl(), bookstoreAd.getAdName());
            }
        }
    }

    private void requestCleanup(final Activity activity) {
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        StatReporter.reportEvent(activity.getApplicationContext(), StatReporter.StatEvent.OTHERS_CLEANUP_CLICK);
        // Cleanup opens only when both storage permissions are granted; any denial shows the
        // settings dialog instead.
        PermissionManager.getInstance().requestPermissions(activity,
                new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"},
                new PermissionRequest() {
                    @Override
                    public void onAllGranted() {
                        UiUtils.startActivity(activity, ActivityClean.class);
                    }

                    @Override
                    public void onDenied(String first) {
                        PermissionManager.showSettingsDialog(activity, true);
                    }
                });
    }

    private void openGameSpeedDiagnose(Activity activity) {
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        UiUtils.startActivity(activity, ActivityGameSpeedDiagnoseReady.class);
    }

    // 扫描按钮-检测摄像头权限
    private void checkCameraAndScan() {
        final Activity activity = activityRef.get();
        if (activity!=null) {
            if (ConfigManager.getInstance().hasCommonFlagBit49()
                    && !PermissionManager.hasCameraPermission(activity.getApplicationContext())
                    && !PermissionManager.shouldShowCameraRationale(activity)) {
                StatReporter.reportEventWithLabel(activity.getApplicationContext(),
                        StatReporter.StatEvent.PAGE_PC_DUALLINK_SCAN_UNAVAILABLE, "cam");//  PC版加速-扫码不可用统计
                UiUtils.showToastRes(R.string.toast_no_camera_permission);
                return;
            }

            startDualPath();
        }
    }

    /**
     * The activity, not this fragment, starts the screen with request 111, so its result goes to
     * the activity's onActivityResult. The mode extra is 1 when pairing is enabled and 2
     * otherwise.
     */
    private void startDualPath() {
        Activity activity = activityRef.get();
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        Intent intent = new Intent(activity, ActivityDualPath.class);
        intent.putExtra("activity_dual_path_mode",
                GameServiceClient.isEnableJakiroPairing2()
                        ? 1 : 2);
        activity.startActivityForResult(intent, 111);
    }

    private void startNetworkDiagnosis() {
        final Activity activity = activityRef.get();
        if (UiUtils.isActivityGone(activity)) {
            return;
        }

        // Status 100 opens diagnosis directly, 101 asks for permission with request 5 (handled in
        // onRequestPermissionsResult), 102 goes through the rationale path, and any other status
        // does nothing.
        int status = PermissionManager.getPermissionStatus(activity, "android.permission.ACCESS_COARSE_LOCATION");

        switch (status) {
            case 100:
                // 已有定位权限
                openGameSpeedDiagnose(activity);
                break;
            case 101:
                // 请求定位权限
                PermissionManager.requestPermissionsCompat(activity,
                        5,
                        "android.permission.ACCESS_COARSE_LOCATION");
                break;
            case 102:
                // With the rationale dialog disabled, diagnosis opens without location after a
                // toast.
                if (!ConfigManager.getInstance().isLocationRationaleDialogEnabled()) {
                    UiUtils.showToastRes(R.string.activity_detect_internet_toast_2);
                    openGameSpeedDiagnose(activity);
                } else {
                    PermissionDialogHelper.showRationaleDialog(activity, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UiUtils.showToastRes(R.string.activity_detect_internet_toast_2);
                            openGameSpeedDiagnose(activity);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Second choice only sets the flag; onStart then opens diagnosis when
                            // the fragment starts again.
                            FragmentUserCenter.this.pendingLocationPermission = true;
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    private void onRedeemCodeClick() {
        if (AccountManager.isLoggedIn()) {
            showRedeemDialog();
        } else {
            // Logged-out users get a login prompt instead of the dialog.
            UiUtils.showLoginDialogWithText(activityRef.get(), activityRef.get().getString(R.string.goods_exchange_need_login), null);
        }
    }

    /**
     * Takes the first ad snapshot and wires the icon; the icon image and visibility are set later
     * by loadAdImages.
     */
    private void initAdViews() {
        buttonAd = AdManager.getButtonAd();
        bookstoreAd = AdManager.getBookstoreAd();
        adInfo = AdUrlConfigLoader.getDefaultAd();
        adIconView = rootView.findViewById(R.id.button_ad_icon);
        adIconView.setOnClickListener(clickListener);
    }

    public void refreshAds() {
        loadAdImages();
        refreshBookstoreEntry();
    }

    /**
     * Re-reads the default ad and both drawables; the icon shows the flagged drawable and is
     * visible only when isIconAdReady holds, so a failed load hides it.
     */
    public void loadAdImages() {
        adInfo = AdUrlConfigLoader.getDefaultAd();
        adDrawable = AdConfigStore.getAdDrawable(adInfo, false);
        adDrawableWithFlag = AdConfigStore.getAdDrawable(adInfo, true);
        if (adIconView != null && adDrawableWithFlag != null) {
            adIconView.setImageDrawable(adDrawableWithFlag);
        }
        if (adIconView != null) {
            adIconView.setVisibility(isIconAdReady() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called each time the tab becomes visible: once the icon ad is ready, it auto-shows the
     * dialog unless today's day number is already stored. For example, after a show on day N every
     * later call that day returns before showAd.
     */
    private void onAdChanged() {
        loadAdImages();
        if (!isIconAdReady()) {
            return;
        }

        final int adType = getAdType();
        if (adType == ConfigManager.getInstance().getLastDayOfOpenScreenDialog()) {
            return;
        }

        // Null before onAttach; showAd also bails if the activity it gets is gone.
        if (activityRef == null) {
            return;
        }
        showAd(activityRef.get(), true, adDrawable, adInfo);
    }

    private boolean isIconAdReady() {
        if (adInfo == null) {
            return false;
        }

        // Requires both drawables, not just the one the dialog uses, plus an active time window
        // and availability.
        return adDrawable != null && adDrawableWithFlag != null
                && AdHelper.isWithinAdTime(adInfo)
                && AdHelper.isAdAvailable(adInfo);
    }

    private static void showAd(Activity activity,
            boolean autoShow,
            Drawable adDrawable,
            OsAd adInfo) {
        if (UiUtils.isActivityGone(activity)) {
            return;
        }

        if (adDrawable == null || adInfo == null) {
            return;
        }

        // Automatic display here is only for display mode 1; showOpenScreenAd handles every other
        // mode, so one ad never auto-shows from both paths.
        if (autoShow && adInfo.getDisplayMode() != 1) {
            return;
        }

        showAdDialog(activity, getAdType(), autoShow, false, adDrawable, adInfo);
    }

    private static void showAdDialog(@NonNull Activity activity, int adType, boolean autoShow, boolean showWhere,
            Drawable adDrawable, final OsAd adInfo) {
        // showWhere true marks the front-page path: it sets the dialog's adClicked flag, picks the
        // front-page source and changes the stats label.
        if (showWhere) {
            OpenScreenAdDialog.adClicked = true;
        }
        adDialog = OpenScreenAdDialog.show(activity, adDrawable, adInfo.getPriority(), adInfo.getLinkUrl(),
                adInfo.getAdName(), adInfo.isShareSwitch(), adInfo.isOpenH5FullScreen(),
                showWhere ? OpenScreenAdDialog.AdSource.FRAGMENT_MAIN_OS_AD
                    : OpenScreenAdDialog.AdSource.FRAGMENT_USER_CENTER_OS_AD);
        // Recording today's day number here is what limits both auto-show paths to once per day;
        // manual taps record it too.
        ConfigManager.getInstance().setLastDayOfOpenScreenDialog(adType);
        trackPromptShow(activity.getApplicationContext(), autoShow,
                UiUtils.isFeatureOneOn(), showWhere);
    }

    public void dismissAdDialog() {
        final OpenScreenAdDialog dialog = adDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Static entry for the front page: it queues the dialog through DialogTaskManager instead of
     * showing it directly, skipping ads in display mode 1, ads without a drawable, days already
     * recorded and a second queued task of the same type.
     */
    public static void showOpenScreenAd(final Activity activity) {
        final OsAd adInfo = AdUrlConfigLoader.getDefaultAd();
        if (!AdHelper.isWithinAdTime(adInfo) || !AdHelper.isAdAvailable(adInfo)
                || adInfo.getDisplayMode() == 1) {
            return;
        }

        final Drawable adDrawable = AdConfigStore.getAdDrawable(adInfo, false);
        if (adDrawable == null) {
            return;
        }

        // Captured when queuing, so the day stored when the task runs is the day it was queued.
        final int adType = getAdType();
        if (adType == ConfigManager.getInstance().getLastDayOfOpenScreenDialog()) {
            return;
        }

        if (DialogTaskManager.getInstance().hasTask(PromptType.OPEN_SCREEN_AD)) {
            return;
        }

        DialogTaskManager.getInstance().addTask(new BaseTask(PromptType.OPEN_SCREEN_AD) {
            @Override
            public void execute() {
                showAdDialog(activity, adType, true, true, adDrawable, adInfo);
            }
        });
    }

    /**
     * Reports how the prompt appeared: auto or manual, huawei when feature one is on, and
     * frontpage or usercenter by source.
     */
    static void trackPromptShow(Context context, boolean isAuto, boolean isHuawei, boolean showWhere) {
        Map<String, String> map = new HashMap<>();
        map.put("prompt_show_way", isAuto ? "auto" : "manual");
        map.put("prompt_show_channel", isHuawei ? "huawei" : "others");
        map.put("showWhere", showWhere ? "frontpage" : "usercenter");
        StatReporter.reportEventWithMap(context, StatReporter.StatEvent.EVENT_FRONTPAGE_PROMPT_SHOW, map);
    }

    /**
     * The day number doubles as the ad "type", so comparing it with the stored value tells whether
     * the dialog already showed today.
     */
    private static int getAdType() {
        return CalendarUtils.todayDayNumber();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Starts or ends page tracking on tab switches, complementing onResume and onPause, which
        // act only while the hint is true.
        if (isVisibleToUser) {
            MobclickAgent.onPageStart("UserCenter");
        } else {
            MobclickAgent.onPageEnd("UserCenter");
        }
        if (isVisibleToUser) {
            // onAdChanged runs even before the view exists, since loadAdImages null-checks the
            // icon; bookstore and badge updates touch views directly and so wait for viewCreated.
            onAdChanged();
            if (viewCreated) {
                refreshBookstoreEntry();
                adDialogHelper.updateIcon(messageButton);
            }
        }
    }
}
