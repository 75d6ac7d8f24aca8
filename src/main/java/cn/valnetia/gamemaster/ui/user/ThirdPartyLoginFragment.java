/*
 * Completes a third-party login from the server's reply. onSuccess checks the HTTP status and
 * result code, stores the user info and session, and passes the reply to handleAuthResult.
 * handleAuthResult runs the post-login flow and, when that succeeds, starts BitmapLoadTask with
 * this helper and the credentials' open id. onLoginSuccess takes an avatar bitmap, commits the
 * stored user info and session to AccountManager, and reports the login. It reads the fields that
 * a valid onSuccess sets, so it must run after one.
 */
package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.DalvolinUserInfo;
import cn.valnetia.gamemaster.bean.DalvolinUserSession;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.LoginResponse;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.dialog.PurchaseDialog;
import cn.valnetia.gamemaster.login.LoginCredentials;
import cn.valnetia.gamemaster.security.ActivityHooks;
import cn.valnetia.gamemaster.security.DataReporter;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.ui.AutoBuyReminder;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.Logger;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * 登录辅助类，负责处理第三方登录的逻辑。
 */
public class ThirdPartyLoginFragment extends LoginHelper{

    private PurchaseDialog loadingDialog;
    private LoginCredentials loginParams;
    /**
     * Set by onSuccess and read by onLoginSuccess; both stay null until a 202 reply with a body
     * gets past the result-code check.
     */
    private DalvolinUserInfo userInfo;
    private DalvolinUserSession session;


    @Override
    protected void onSuccess(HttpResponse response) {
        // A 403 means a frozen account and returns without the generic failure toast. Every other
        // status except 202 logs the code and shows that toast.
        if (HttpURLConnection.HTTP_FORBIDDEN == response.code) {
            UiUtils.showToastRes(R.string.account_message_be_frozen);
            return;
        }
        if (HttpURLConnection.HTTP_ACCEPTED == response.code) {
            if (response.data != null) {
                LoginResponse loginResponse = new LoginResponse(response.data);
                // A true result from showLoginError ends the login here, after the code is logged
                // and the failure toast is shown.
                if (showLoginError(loginResponse.getResultCode(), true)) {
                    Logger.logInfo("DalvolinUser", "userLoginAuthResult.getResultCode()=" + loginResponse.getResultCode());
                    showLoginFailed();
                    return;
                }
                userInfo = loginResponse.getUserInfo();
                session = loginResponse.getSessionInfo();

                // Both fields are assigned before this check, so a reply that fails it still
                // leaves them set.
                if (isSessionInvalid(userInfo, session)) {
                    Logger.logInfo("DalvolinUser", "userInfo=" + userInfo + "     userSession=" + session);
                    showLoginFailed();
                    return;
                }
                handleAuthResult(loginResponse);
            } else {
                showLoginFailed();
            }
        } else {
            Logger.logInfo("DalvolinUser", "errorcode=" + response.code);
            showLoginFailed();
        }
    }

    protected void handleAuthResult(@NonNull final LoginResponse loginResponse) {
        // A registering user's id is saved as a register event before the post-login flow starts.
        if (LoginFragment2.isRegisterStatus(loginResponse)) {
            DataReporter.getInstance().saveRegisterEvent(loginResponse.getUserInfo().userId);
        }
        VipStatusUpdater.UpdateListener o = new VipStatusUpdater.UpdateListener() {
            @Override
            public void onSuccess2() {
                // The reply's register and reactivation flags go to the loader along with the open
                // id. The loading dialog is dismissed only if one exists.
                BitmapLoadTask.load(getActivity(),
                        ThirdPartyLoginFragment.this,
                        loginParams.openId,
                        LoginFragment2.isRegisterStatus(loginResponse),
                        loginResponse.isReactivation());
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

            // This listener always answers true to isFinished and false to isCancelled.
            @Override
            public boolean isFinished() {
                return true;
            }

            @Override
            public void onFailure2(int errorcode) {
                //失败
                Logger.logInfo("DalvolinUser", "userLoginAuthResult.code11=" + errorcode);
                showLoginFailed();
                // After a failure, a reactivation login also reopens the login page, passing
                // false.
                if (loginResponse.isReactivation()) {
                    openLoginPage(getActivity(), false);
                }
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        };

        showPostLoginFlow(getActivity(), loginResponse, true, o);
    }

    void onLoginSuccess(Bitmap avatar, @Nullable Activity activity, boolean isRegistering, boolean openLogin) {
        AutoBuyReminder.remindIfNeeded(AppMain.getContext());
        UiUtils.showToastRes(R.string.account_message_welcome_back);
        UserProfile.setNicknameOverride(loginParams.accessToken);
        // The score prefers the session already held by AccountManager over the reply. Example:
        // totalPoints 50 with an existing session score of 120 gives 120; with no session it stays
        // 50.
        int score = userInfo.totalPoints;
        if (AccountManager.getInstance().getUserSession() != null) {
            score = AccountManager.getInstance().getUserSession().getScore();
        }
        // A copy of userInfo carrying that score is stored, together with the credentials' access
        // token and platform and the avatar bitmap.
        DalvolinUserInfo sInfo = new DalvolinUserInfo(userInfo.userId, userInfo.phoneNumber, userInfo.nickName,
                score, userInfo.passwordType, userInfo.qqUid, userInfo.weiXinUid,
                userInfo.huaweiUid, userInfo.appNickName, userInfo.avatar);
        UserProfile.setToken(userInfo.appNickName);
        UserProfile.setChannel(userInfo.avatar);
        AccountManager.getInstance().updateUserInfo(sInfo, loginParams.accessToken,
                UserIdentifier.getUserStatus(), loginParams.platform, avatar);

        // login runs after updateUserInfo, and the reports below read the session that login has
        // just set.
        AccountManager.getInstance().login(session);

        Context context = AppMain.getContext();
        reportThirdPartyLogin(context, userInfo.phoneNumber);
        reportLogin(context, AccountManager.getInstance().getUserSession(),
                UserIdentifier.getUserStatus(), false, isRegistering);
        ActivityHooks.prepareContext(context);
        openLoginPage(activity, openLogin);
    }

    /**
     * Sends the third-party login event with the bind status derived from the phone. When debug
     * logging is on for the DalvolinAuth tag, the same status is also logged.
     */
    public static void reportThirdPartyLogin(Context context, String phone) {
        Map<String, String> map = new HashMap<>(2);
        map.put("thirdparty_bind", StatReporter.getBindStatus(phone));
        StatReporter.reportEventWithMap(context, StatReporter.StatEvent.ACCOUNT_LOGIN_SUCCEED_THIRDPARTY, map);
        if (Logger.isDebugLoggable("DalvolinAuth")) {
            Log.d("DalvolinAuth",
                    String.format("Event : reportThirdPartyLoginSuccess, thirdparty_bind : %s", StatReporter.getBindStatus(phone)));
        }
    }

    private void showLoginFailed() {
        UiUtils.showToastRes(R.string.account_action_result_login_failed);
    }

    /**
     * Passes null to LoginHelper and keeps the credentials, whose open id, access token and
     * platform are used after login.
     */
    protected ThirdPartyLoginFragment(@NonNull LoginCredentials loginParams) {
        super(null);
        this.loginParams = loginParams;
    }

}
