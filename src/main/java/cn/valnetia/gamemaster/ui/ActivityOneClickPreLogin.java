/*
 * Runs the carrier one-click login through PhoneNumberAuthHelper and falls back to the
 * account/password page whenever it cannot finish. onCreate measures the screen in dp, reads where
 * it was opened from, and creates the token listener and helper; it then checks phone-state
 * permission and the SDK environment before prefetching the number. A successful prefetch styles
 * the SDK's auth page and requests a login token; a valid token goes to UserService.login, while
 * failures, user actions or unsupported steps call navigateToAccount, which always finishes this
 * screen. SDK callbacks are reposted through GlobalHandler and guarded by tokenHandled so only the
 * first token outcome is acted on. Static fields share, across instances, a weak reference to the
 * account page that launched this one and the flags behind a one-time fallback toast.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.GlobalHandler;
import cn.valnetia.gamemaster.logger.ActionLogger;
import cn.valnetia.gamemaster.model.UserInfo;
import cn.valnetia.gamemaster.stats.EventTracker;
import cn.valnetia.gamemaster.permission.PermissionsManager;
import cn.valnetia.gamemaster.service.UserService;
import cn.valnetia.gamemaster.ui.util.ActivityUtils;
import cn.valnetia.gamemaster.ui.user.AccountLoginCallback;
import cn.valnetia.gamemaster.ui.user.LoginFlow;
import cn.valnetia.gamemaster.ui.user.LoginResultHandler;
import cn.valnetia.gamemaster.ui.view.Web;

import com.alibaba.fastjson.JSON;
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.InitResult;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.dalvolin.common.Logger;

import java.lang.ref.WeakReference;

/**
 * @details 一键登录页面
 */
public class ActivityOneClickPreLogin extends BaseActivity {

    /**
     * Set only by launch when the caller is an ActivityUserAccount opening this page with
     * fromHuawei; cleared in onDestroy, and then getLoginActivity returns null.
     */
    private static WeakReference<ActivityUserAccount> userAccountActivity;
    private static boolean fallbackToastPending;    // 一键登录失败，改为跳入账号密码登录页时，弹出兜底提示 toast
    /**
     * Pairs with fallbackToastPending so the fallback toast appears once per markLoginFailed,
     * however often showLoginFailToast is called.
     */
    private static boolean fallbackToastShown;

    private LoginFlow.LoginResultListener resultListener;
    private OneClickLoginCallback loginCallback;

    private PhoneNumberAuthHelper authHelper;
    private TokenResultListener tokenListener;
    /**
     * Whichever token callback runs first sets this; later success or failure callbacks return
     * without doing anything.
     */
    private boolean tokenHandled;
    private View thirdPartyLoginView;
    private int screenWidth;
    private int screenHeight;

    private String token;
    /**
     * Decides in navigateToAccount whether to return to the launching account page or to open the
     * default one.
     */
    private boolean fromHuaweiLogin;

    private String logTag = "OneClickAuth";

    /**
     * The marker string passed to startActivityFrom is the value checkHuaweiSource later compares
     * against to set fromHuaweiLogin.
     */
    public static void launch(@NonNull Activity activity, boolean fromHuawei) {
        if (fromHuawei) {
            if (activity instanceof ActivityUserAccount) {
                userAccountActivity = new WeakReference<>((ActivityUserAccount) activity);
            }
            ActivityUtils.startActivityFrom(activity, ActivityOneClickPreLogin.class, "is_from_huawei_login_page");
        } else {
            ActivityUtils.startActivity(activity, ActivityOneClickPreLogin.class);
        }
    }

    /**
     * 一键登录页需要手动关闭后面的账号登录页
     */
    public static void finishLoginActivity() {
        // Does nothing when the reference was never set, was cleared, or points at an activity
        // ActivityUtils reports as invalid.
        Activity activity = getLoginActivity();
        if (!ActivityUtils.isActivityInvalid(activity)) {
            activity.finish();
        }
    }

    public static Activity getLoginActivity() {
        return userAccountActivity != null ? userAccountActivity.get() : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: screen size must be known before scaleForScreen is used, and
        // initTokenListener creates authHelper, which startPreLogin calls straight away.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_click_pre_login);
        initScreenSize();
        checkHuaweiSource();
        initTokenListener();
        startPreLogin();
    }

    /**
     * 判断此页面是否为华为登录页调用
     */
    private void checkHuaweiSource() {
        Intent intent = getIntent();
        if (intent != null) {
            String fromWhere = intent.getStringExtra("cn.valnetia.gamemaster.intent.from.which");
            // Any other extra value, or none, leaves fromHuaweiLogin false.
            if ("is_from_huawei_login_page".equals(fromWhere)) {
                fromHuaweiLogin = true;
            }
        }
    }

    /**
     * 此处为了加工界面适配需求，需要算出一个动态的适配像素
     */
    private void initScreenSize() {
        // Both values are in dp; scaleForScreen only uses them when each is positive.
        screenWidth = com.dalvolin.util.DisplayUtils.pxToDp(this, ActivityUtils.getScreenWidth(this));
        screenHeight = com.dalvolin.util.DisplayUtils.pxToDp(this, ActivityUtils.getScreenHeight(this));
    }

    /**
     * 第三方登录按钮布局需根据Activity的参数换算，应在getLoginToken之前设置
     */
    private void setupAuthUi() {
        // Runs after a successful prefetch, right before getLoginToken, so the SDK page is styled
        // before it opens.
        Resources resources = getResources();
        // 第三方登录三个图标布局
        thirdPartyLoginView = View.inflate(this, R.layout.third_part_login_icon_layout, null);
        // The icon layout fills the SDK root view and is centred horizontally; its internal layout
        // decides where the icons actually sit.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        thirdPartyLoginView.setLayoutParams(layoutParams);
        int defaultColor = resources.getColor(R.color.action_bar);
        // 设置授权页的样式
        AuthUIConfig config = new AuthUIConfig.Builder()
                // 沉浸式状态栏
                .setStatusBarColor(defaultColor) // (状态栏背景颜色)
                .setLightColor(false)
                // 导航栏
                .setNavColor(defaultColor) // (导航栏背景颜色)
                .setNavText(resources.getString(R.string.activity_one_click_login_actionbar_text)) // (导航栏标题)
                .setNavTextColor(resources.getColor(R.color.activity_one_click_login_actionbar_text_color)) // (导航栏标题颜色)
                .setNavTextSize(18) // (导航栏标题字号)
                // logo
                .setLogoImgPath("one_click_login_logo")
                .setLogoWidth(90)
                .setLogoWidth(90)
                .setLogoOffsetY(scaleForScreen(46))
                .setLogoOffsetY_B(scaleForScreen(27))
                // 手机号
                .setNumberColor(resources.getColor(R.color.white)) // (手机号颜色)
                .setNumberSize(24) // (手机号字号)
                .setNumFieldOffsetY(scaleForScreen(163))
                .setNumFieldOffsetY_B(scaleForScreen(14))
                // slogan
                .setSloganText(resources.getString(R.string.activity_one_click_login_slogan_text)) // (slogan文案)
                .setSloganTextColor(resources.getColor(R.color.text_gray)) // (slogan文字颜色)
                .setSloganTextSize(13) // (slogan字号)
                .setSloganOffsetY(scaleForScreen(210))
                .setSloganOffsetY_B(scaleForScreen(34))
                // 登录按钮
                .setLogBtnText(resources.getString(R.string.activity_one_click_login_btn_text)) // (登录按钮文案)
                .setLogBtnTextColor(resources.getColor(R.color.white)) // (登录按钮文字颜色)
                .setLogBtnTextSize(18) // (登录按钮文字字号)
                .setLogBtnWidth(320)
                .setLogBtnHeight(60)
                .setLogBtnMarginLeftAndRight(20)
                .setLogBtnBackgroundPath("selector_login_button") // (登录按钮背景)
                .setLogBtnOffsetY(scaleForScreen(262))
                .setLogBtnOffsetY_B(scaleForScreen(34))
                // 切换账号
                .setSwitchAccText(resources.getString(R.string.activity_one_click_login_switch_text))
                .setSwitchAccTextColor(resources.getColor(R.color.text_gray))
                .setSwitchAccTextSize(14)
                .setSwitchOffsetY(scaleForScreen(356))
                .setSwitchOffsetY_B(scaleForScreen(31))
                // 授权条款
                .setAppPrivacyOne(
                        resources.getString(R.string.activity_one_click_login_privacy_one_text),
                        Web.getAgreementUrl(this))
                .setAppPrivacyTwo(
                        resources.getString(R.string.activity_one_click_login_privacy_two_text),
                        Web.getPrivacyUrl(this))
                .setAppPrivacyColor(resources.getColor(R.color.text_gray),
                        resources.getColor(R.color.color_game_33))
                .setPrivacyOffsetY(scaleForScreen(530))
                .setPrivacyOffsetY_B(scaleForScreen(33))
                .setPrivacyState(true) // 默认勾选
                .setPrivacyBefore(resources.getString(R.string.activity_one_click_login_privacy_before_text))
                .setCheckboxHidden(false) // 勾选框是否隐藏
                .setUncheckedImgPath("no_prompt_off") // 未勾选
                .setCheckedImgPath("no_prompt_on") // 勾选
                .create();
        // Must happen before getLoginToken opens the auth page, otherwise that page uses the SDK's
        // default look.
        authHelper.setAuthUIConfig(config); // 设置授权页的样式
        // 其他按钮
        AuthRegisterViewConfig authRegisterViewConfig = new AuthRegisterViewConfig.Builder()
                .setView(thirdPartyLoginView)
                .setRootViewId(0)
                .build();
        // Registers the icon view as an extra view on the auth page under the key
        // "other_login_way", attached to the root view given as 0.
        authHelper.addAuthRegistViewConfig("other_login_way", authRegisterViewConfig);
    }

    /**
     * 根据屏幕高度调整参数
     */
    private int scaleForScreen(int dpi) {
        // Falls back to the unscaled value when either size is unknown; only the height affects the
        // result.
        if (screenHeight > 0 && screenWidth > 0) {
            // Scales a 640 dp high layout to the current height, truncating: 46 at 720 dp becomes
            // (int)(46 * 720 / 640) = 51.
            return (int) (dpi * 1.0F * (screenHeight * 1.0F / 640));
        }
        return dpi;
    }

    /**
     * 初始化Token监听
     */
    private void initTokenListener() {
        // 初始化Token回调监听器
        tokenListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String result) {
                // 授权页点击一键登录后返回的重要参数处理地方
                thirdPartyLoginView = null;
                GlobalHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        // 结果包含 "6000" 或已处理过时不再进行一键登录
                        if (result.contains("6000") || tokenHandled) {
                            return;
                        }
                        Logger.debug(logTag, "oneclick login onTokenSuccess");
                        // Set before the page is closed so that a failure callback fired by
                        // quitting is ignored.
                        tokenHandled = true;
                        EventTracker.track(ActivityOneClickPreLogin.this, EventTracker.TrackEvent.PAGE_LOGIN_ONECLICK_CLICK, "login");
                        ActionLogger.getInstance().setLoginMethod("oneclick");
                        // A successful one-click token cancels any pending fallback toast.
                        ActivityOneClickPreLogin.fallbackToastPending = false;
                        TokenRet tokenRet = JSON.parseObject(result, TokenRet.class);   // 用以json形式返回获取到的Token或者相关信息
                        // If parsing yields null, the code stays empty, so handleTokenResult takes
                        // the account-page path.
                        String code = "";
                        if (tokenRet != null) {
                            token = tokenRet.getToken();
                            code = tokenRet.getCode();
                        }
                        // The SDK auth page is closed before the login call, so the user is back
                        // on this screen while it runs.
                        authHelper.quitAuthActivity();
                        handleTokenResult(code, token);
                    }
                });
            }

            @Override
            public void onTokenFailed(String result) {
                thirdPartyLoginView = null;
                GlobalHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (tokenHandled) {
                            return;
                        }
                        Logger.debug(logTag, "oneclick login onTokenFailed " + result);
                        tokenHandled = true;
                        // The auth page is closed whatever the failure code, before deciding where
                        // to go.
                        authHelper.quitAuthActivity();
                        handleLoginFailure(result);
                    }
                });
            }
        };
        // The helper is created with this activity and listener; onDestroy hands it back through
        // authHelper.onDestroy.
        authHelper = PhoneNumberAuthHelper.getInstance(this, tokenListener);
        authHelper.setDebugMode(false);
    }

    /**
     * 处理失败情况
     */
    private void handleLoginFailure(String result) {
        // Only the last code branch and an empty or unparsable result arm the fallback toast;
        // "-72931" just finishes back to the previous page, and "-72932" opens the account page
        // without a toast.
        if (!TextUtils.isEmpty(result)) {
            TokenRet tokenRet = JSON.parseObject(result, TokenRet.class);
            if (tokenRet != null) {
                String code = tokenRet.getCode();
                if ("-72931".equals(code)) {
                    EventTracker.track(this, EventTracker.TrackEvent.PAGE_LOGIN_ONECLICK_CLICK, "return");
                    finish(); // 返回登录注册页
                } else if ("-72932".equals(code)) {
                    EventTracker.track(this, EventTracker.TrackEvent.PAGE_LOGIN_ONECLICK_CLICK, "switch");
                    navigateToAccount(); // 切换账号 - 跳转账号密码登录页
                } else {
                    EventTracker.track(this, EventTracker.TrackEvent.PAGE_LOGIN_ONECLICK_CLICK, "login");
                    markLoginFailed();
                    navigateToAccount(); // 登录失败
                }
            } else {
                markLoginFailed();
                navigateToAccount(); // 登录失败
            }
        } else {
            markLoginFailed();
            navigateToAccount(); // 登录失败
        }
    }

    /**
     * Static so the account page can later call showLoginFailToast; resetting fallbackToastShown
     * re-arms the toast for this failure.
     */
    public static void markLoginFailed() {
        fallbackToastPending = true;
        fallbackToastShown = false;
    }

    public static void showLoginFailToast() {
        // A second call after a toast has been shown does nothing until markLoginFailed runs
        // again.
        if (fallbackToastPending && !fallbackToastShown) {
            ActivityUtils.showToast(R.string.one_click_fail_toast_text);
            fallbackToastShown = true;
        }
    }

    /**
     * 根据返回的token结果进行相关的处理
     */
    private void handleTokenResult(String code, String token) {
        // Only the code "8000" together with a non-empty token starts the server login; all other
        // combinations go to the account page.
        if ("8000".equals(code) && !TextUtils.isEmpty(token)) {
            // 获取到access_token，正常的流程
            UserService.login("", "", "", null, null, token, new AccountLoginCallback(ActivityOneClickPreLogin.this, 2, null, null));
        } else {
            navigateToAccount();
        }
    }

    /**
     * When opened from the account page, that page is reused while still valid and reopened
     * otherwise; the default account page is used in all other cases. This screen finishes in
     * every case.
     */
    public void navigateToAccount() {
        if (fromHuaweiLogin) {
            Activity accountActivity = getLoginActivity();
            if (ActivityUtils.isActivityInvalid(accountActivity)) {
                ActivityUserAccount.open(null, 2);
            } else {
                ActivityUserAccount.openFrom(accountActivity, 2, true);
            }
        } else {
            ActivityUserAccount.openDefault(this);
        }
        finish();
    }

    /**
     * 进行预取号操作
     */
    private void startPreLogin() {
        // Without phone-state permission no environment check or prefetch is attempted, and the
        // user goes straight to the account page.
        if (PermissionsManager.hasPhoneStatePermission(this)) {
            InitResult info = authHelper.checkAuthEnvEnable();
            // A null result or one whose isCan4GAuth is false counts as unsupported.
            if (info != null && info.isCan4GAuth()) {
                authHelper.preLogin(5, new PreLoginResultListener() {
                    @Override
                    public void onTokenSuccess(final String result) {
                        Logger.debug(logTag, "preLogin onTokenSuccess");
                        GlobalHandler.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                EventTracker.track(ActivityOneClickPreLogin.this, EventTracker.TrackEvent.ACCOUNT_LOGIN_PREFETCH, "success");
                                EventTracker.track(ActivityOneClickPreLogin.this, EventTracker.TrackEvent.PAGE_LOGIN_IN, "oneclick");
                                // The UI is configured first, as the setupAuthUi comment requires,
                                // then the token request opens the styled auth page.
                                setupAuthUi();
                                authHelper.getLoginToken(5000);
                            }
                        });
                    }

                    @Override
                    public void onTokenFailed(final String vendor, final String result) {
                        Logger.debug(logTag, "preLogin onTokenFailed " + vendor);
                        GlobalHandler.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                EventTracker.track(ActivityOneClickPreLogin.this, EventTracker.TrackEvent.ACCOUNT_LOGIN_PREFETCH, "fail");
                                // A prefetch failure does not arm the fallback toast, unlike a
                                // failed token.
                                navigateToAccount();
                            }
                        });
                    }
                });
            } else {
                // 环境不支持一键登录，改为账号登录
                navigateToAccount();
            }
        } else {
            navigateToAccount();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The field is read into a local once so the null check and the call use the same value.
        LoginFlow.LoginResultListener resultListener = this.resultListener;
        if (resultListener != null) {
            resultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Holds the activity weakly; both outcomes unregister from LoginFlow.LoginCallbackRegistry and
     * clear the activity's loginCallback field when the activity is still this type.
     */
    public static final class OneClickLoginCallback implements LoginFlow.LoginCallback {

        private WeakReference<Activity> activityRef;

        public OneClickLoginCallback(@NonNull Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onLoginSuccess(UserInfo userInfo, boolean needToSave) {
            // 登录返回的用户信息交由 UserService 处理
            LoginResultHandler handler = new LoginResultHandler(activityRef.get(), userInfo);
            // UserService.saveUser is called only when needToSave is false.
            if (!needToSave) {
                UserService.saveUser(userInfo, handler);
            }
            unregisterAndClear();
            Activity activity = activityRef.get();
            if (activity != null) {
                activity.finish();
            }
        }

        @Override
        public void onLoginFailed() {
            // The toast is shown first; navigateToAccount runs only if the activity is still an
            // ActivityOneClickPreLogin that has not been collected.
            ActivityUtils.showToast(R.string.account_action_result_login_failed);
            unregisterAndClear();
            Activity activity = activityRef.get();
            if (activity instanceof ActivityOneClickPreLogin) {
                ((ActivityOneClickPreLogin) activity).navigateToAccount();
            }
        }

        private void unregisterAndClear() {
            LoginFlow.LoginCallbackRegistry.unregister(this);
            Activity activity = activityRef.get();
            if (activity instanceof ActivityOneClickPreLogin) {
                ((ActivityOneClickPreLogin) activity).clearLoginCallback();
            }
        }
    }

    /**
     * Lets OneClickLoginCallback drop itself from this activity so onDestroy does not try to
     * unregister it again.
     */
    private void clearLoginCallback() {
        loginCallback = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the SDK helper, unregisters loginCallback, which may already be null, and
        // clears the shared weak reference, so getLoginActivity returns null afterwards.
        if (authHelper != null) authHelper.onDestroy();
        LoginFlow.LoginCallbackRegistry.unregister(loginCallback);
        if (userAccountActivity != null) {
            userAccountActivity.clear();
        }
    }

}
