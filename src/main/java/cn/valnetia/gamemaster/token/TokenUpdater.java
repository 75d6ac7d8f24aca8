/*
 * Keeps the login session alive by checking how long the access token has left and refreshing it
 * through AccountApi when less than a day remains. One instance, created by start and dropped by
 * stop, owns a Runnable that is posted again on MainHandler every 30 minutes while no refresh is
 * due. TokenUpdateUserListener ties start and stop to session changes. The refresh response goes
 * to TokenUpdateCallback, which either enters the account with the new login data or logs out and
 * records a code in errorCode.
 */
package cn.valnetia.gamemaster.token;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.LoginResponse;
import cn.valnetia.gamemaster.data.SessionInfo;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.dialog.AccountConstants;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.AutoCheckin;
import cn.valnetia.gamemaster.ui.user.BaseAccountFragment;
import cn.valnetia.gamemaster.ui.user.LoginHelper;
import cn.valnetia.gamemaster.ui.user.ThirdPartyLoginFragment;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;
import cn.valnetia.gamemaster.ui.user.VipStatusUpdater;

import com.dalvolin.common.Logger;
import com.dalvolin.common.network2.NetworkInfoProvider;

/**
 * 定时检查，在 accessToken 即将过期时进行 accessToken 的更新
 */
public class TokenUpdater {

    private static TokenUpdater instance = null; // 唯一实例

    /**
     * Runs refreshIfNeeded; it is kept as a field so that stop can remove the same object from the
     * handler.
     */
    private Runnable tokenCheckTask;

    private TokenUpdater() {
        this.tokenCheckTask = new Runnable() {
            @Override
            public void run() {
                refreshIfNeeded();
            }
        };
    }

    /**
     * Account listener that starts checking when a session appears and stops checking when the
     * session is cleared.
     */
    public final static class TokenUpdateUserListener extends AccountManager.AccountListener {

        @Override
        public void onTokenChanged(SessionInfo sessionInfo) {
            if (sessionInfo == null) {
                TokenUpdater.stop();
            } else {
                TokenUpdater.start();
            }
        }
    }


    /**
     * 根据 Token 的剩余有效时间，立即更新 Token 或半小时后再次检查
     */
    private void refreshIfNeeded() {
        // After a refresh request, no check is posted again here, and the callback's paths decide
        // what follows. When no refresh is due, the check repeats after 1,800,000 ms (30 minutes)
        // and an automatic check-in is scheduled.
        if (needUpdateToken()) {
            updateToken(null);
        } else {
            Logger.logInfo("ExampleUser",
                    "Non needUpdateToken");
            // 安排 tokenCheckTask
            MainHandler.getInstance().postDelayed(this.tokenCheckTask,
                    1800000L);
            showIdentifyDialog();
        }
    }

    /**
     * 已登录时同步用户信息并开始检查 Token
     */
    public static void start() {
        // Does nothing when logged out. Otherwise it copies the stored login name, avatar and
        // nickname through setNicknameOverride, setChannel and setToken in that order, creates the
        // instance if absent, and checks at once.
        if (!AccountManager.isLoggedIn()) {
            return;
        }
        UserProfile.setNicknameOverride(ConfigManager.getInstance().getUserLoginName());
        UserProfile.setChannel(ConfigManager.getInstance().getUserAvatar());
        UserProfile.setToken(ConfigManager.getInstance().getUserNickName());
        if (instance == null) {
            instance = new TokenUpdater();
        }
        instance.refreshIfNeeded();
    }

    public static class TokenUpdateCallback extends HttpCallback {

        public TokenUpdateCallback() {
            super(new ActivityCallback.TokenRequestParams());
        }

        @Override
        protected void onSuccess(HttpResponse response) {
            // Only status 200 or 202 counts as success, and the check-in step then runs one second
            // later. Any other status is stored in errorCode and logs out with SERVICE_ERROR. The
            // callback then calls start, which returns at once unless the user is still logged in.
            if (202 == response.code ||
                    200 == response.code) {
                handleUpdateResponse(response.body);
                MainHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showIdentifyDialog();
                    }
                }, 1000L);
            } else {
                handleServiceError(response.code);
                TokenUpdater.start();
            }
        }

        @Override
        protected void onFailure() {
            onUpdateFailed();
        }

        @Override
        public void onNetworkUnavailable() {
            super.onNetworkUnavailable();
            onNetworkLost();
        }

        private void handleServiceError(int code){
            TokenUpdater.errorCode = code;
            AccountManager.logout(AccountManager.LogoutReason.SERVICE_ERROR);
        }

        /**
         * When the body's LoginResponse result code is 0, the login is reported through
         * openUserPage and the account is entered with an IdentifyDialogListener. A null body or
         * any other result code runs onUpdateFailed and then logs out with errorCode -5.
         */
        private void handleUpdateResponse(byte [] response){
            if (response != null) {
                LoginResponse loginResponse = new LoginResponse(response);
                if (loginResponse.getResultCode() == 0) {
                    Logger.logInfo("ExampleUser","After Update Token,Add Event.");
                    TokenUpdater.openUserPage(AppMain.getContext(),AccountManager.getInstance().getUserSession(), UserIdentifier.getUserStatus());
                    IdentifyDialogListener listener = new IdentifyDialogListener();
                    UserProfile userProfile = AccountManager.getInstance().getUserSession();
                    BaseAccountFragment.enterAccount(null, loginResponse, userProfile != null && userProfile.hasThirdPartNickName(), listener);
                    return;
                }
            }
            onUpdateFailed();
            handleServiceError(-5);
        }

        /**
         * These hooks do nothing here; a subclass passed to updateToken can override them to react
         * to a retry, a failed update or a lost network.
         */
        protected void onRetry() {

        }

        protected void onUpdateFailed() {

        }

        protected void onNetworkLost() {

        }

        /**
         * Receives the outcome of enterAccount: success calls onRetry, and failure shows the
         * error. It never reports itself as cancelled or finished.
         */
        private class IdentifyDialogListener implements VipStatusUpdater.UpdateListener {

            @Override
            public void onSuccess2() {
                onRetry();
            }

            @Override
            public void onFailure2(int error) {
                String errorText = String.format("%s, %s"
                        , UiUtils.getStringRes(null, R.string.text_identify_error_info)
                        , UiUtils.getStringRes(null, R.string.dialog_text_identify_failed));
                // With no live activity the message is shown as a toast; otherwise it is shown in
                // a dialog whose dismissal calls AccountGate.resetPrompt.
                final Activity activity = ActivityBase.getCurrentActivity();
                if (activity == null || activity.isFinishing()) {
                    UiUtils.showToast(errorText);
                } else {
                    UiUtils.showMessageDialog(activity, R.string.dialog_text_identify_failed
                            , errorText
                            , new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    AccountGate.resetPrompt(activity);
                                }
                            }
                    );
                }
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isFinished() {
                return false;
            }
        }
    }

    /**
     * Third-party accounts are reported with their phone number, and other accounts through
     * LoginHelper.reportPhoneBinding.
     */
    static void openUserPage(Context context, UserProfile userSession, int isIdentify) {
        if (userSession == null){
            return;
        }
        if (userSession.hasThirdPartNickName()){
            ThirdPartyLoginFragment.reportThirdPartyLogin(context, userSession.getPhoneNumber());
        } else {
            LoginHelper.reportPhoneBinding(context, userSession);
        }
    }
    /**
     * 停止更新accessToken
     */
    public static void stop() {
        // Clearing the instance makes the next start build a fresh one; a refresh request already
        // sent is not cancelled here.
        if (instance != null) {
            MainHandler.getInstance().removeCallbacks(instance.tokenCheckTask); // 停止定时检查
            instance = null;
        }
    }

    /**
     * 刷新accessToken
     */
    public static void updateToken(TokenUpdateCallback callback) {
        Logger.logInfo("ExampleUser", "Start Update Token...");
        SessionInfo sessionInfo = AccountManager.getInstance().getToken();
        String sessionId = sessionInfo.getSessionId();
        String token = sessionInfo.getRefreshToken();
        // Both the refresh token and the session id are required, and a null callback is replaced
        // by a default TokenUpdateCallback.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(sessionId)) {
            Logger.logInfo("ExampleUser", "Has Started Update Token.");
            AccountApi.refreshSession(token, sessionInfo.getUserId(), callback == null ? new TokenUpdateCallback() : callback);
        } else {
            // With credentials missing, the method records -6, logs out and stops checking.
            errorCode = -6;
            AccountManager.logout(AccountManager.LogoutReason.BEFORE_UPDATE_TOKEN_NULL);
            TokenUpdater.stop();
        }
    }

    /**
     * Last failure code: -10 until a failure, -6 for missing credentials, -5 for an unusable
     * response body, or the HTTP status of a rejected refresh.
     */
    public static int errorCode = -10;

    /**
     * 判断是否需要对 accessToken 进行更新
     */
    public static boolean needUpdateToken() {
        SessionInfo sessionInfo = AccountManager.getInstance().getToken();
        if (sessionInfo == null) {
            // No session also stops the periodic check.
            stop();
            Logger.logInfo("ExampleUser",
                    "Check Need UpdateToken(false), sessionInfo is null.");
            return false;
        } else {
            long nowTime = System.currentTimeMillis();
            long deltaTime = nowTime - sessionInfo.getUpdateTimeMillis();
            Logger.logInfo("ExampleUser",
                    "Check Need UpdateToken,Token Expires Time : " + sessionInfo.getExpiresIn() * 1000 + "(ms)  Token Delta Time : " + deltaTime + "(ms)");
            // Remaining lifetime is expiresIn seconds times 1000, minus the time since the last
            // update; below 86,400,000 ms (one day) a refresh is due. For example, expiresIn
            // 604800 (7 days) with 561,600,000 ms elapsed leaves 43,200,000 ms, so the result is
            // true.
            return sessionInfo.getExpiresIn() * 1000
                    - deltaTime < 86400000L;
        }
    }

    /**
     * Schedules an automatic check-in through AutoCheckin on the main handler, and only while
     * logged in.
     */
    private static void showIdentifyDialog() {
        if (AccountManager.isLoggedIn()) {
            AutoCheckin.scheduleCheckin(
                    null,
                    AccountConstants.getInstance(),
                    AccountManager.getInstance().getUserId(),
                    NetworkInfoProvider.getInstance(), new AutoCheckin.CheckinCallback(null, AccountConstants.getInstance()),
                    MainHandler.getInstance());
        }
    }

}
