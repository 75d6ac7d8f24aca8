/*
 * Login screen built on UserFastEntryFragment: the base form supplies phone, password and
 * verification code, requestLogin forwards them to AccountApi.login, and the base class then calls
 * back into onUserAuthorized or onRequestFailed. On success it records a tracking event, marks the
 * request as succeeded, shows a welcome-back toast, reports the manual login and closes the host
 * activity.
 */
package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.content.Context;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.DalvolinUserInfo;
import cn.valnetia.gamemaster.data.LoginResponse;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.LoginFormHolder;

/**
 * 登录页面
 */
public class LoginFragment extends UserFastEntryFragment {

    @Override
    public CharSequence getTitle() {
        return UiUtils.getStringRes(getActivity(), R.string.account_action_title_login);
    }

    @Override
    protected void onUiInitialized() {
    }

    @Override
    protected String getButtonText() {
        return UiUtils.getStringRes(getActivity(), R.string.account_action_title_login);
    }

    @Override
    protected void requestLogin(String phone, String pwd, String vcode, LoginRequestCallback callback) {
        // The two trailing arguments are passed as null; the callback supplied by the base form
        // receives the server response.
        AccountApi.login(phone, pwd, vcode, null, null, callback);
    }

    @Override
    protected void onUserAuthorized(LoginResponse response) {
        Activity host = getActivity();
        // The fragment may already be detached when the response arrives; without a host there is
        // no context for tracking, so nothing at all is done.
        if (host == null) {
            return;
        }
        Context context = host.getApplicationContext();
        DalvolinUserInfo userInfo = response.getUserInfo();
        // A missing user info yields an empty phone string, which is still handed to
        // extractCountryCode for the tracking label.
        String phone = (userInfo == null ? "" : userInfo.phoneNumber);
        trackAccountEvent(context, getPageType(), "login_result", "succeed", LoginFormHolder.extractCountryCode(phone));
        requestState = RequestState.REQUEST_SUCCEEDED;
        UiUtils.showToastRes(R.string.account_message_welcome_back);
        finishWithLogin(context, UserIdentifier.getUserStatus());
        // The activity is read again rather than reusing host, and it is finished only if one is
        // still attached.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    protected void onRequestFailed() {
        UiUtils.showToastRes(R.string.account_action_result_login_failed);
    }

    @Override
    int getPageType() {
        return 7;
    }

    /**
     * Reports the success with the fixed label "login-manual"; the userStatus argument is not read
     * here.
     */
    public static void finishWithLogin(Context context, int userStatus) {
        LoginHelper.reportLoginSuccess(context, "login-manual");
    }

}
