/*
 * Submits a password change from the second step of the reset-password flow. After the base setup,
 * the password field is relabelled as the new password. On submit, the code holder and the new
 * password are checked, and AccountApi.changePassword is called with the code holder's value, the
 * new password, the session's user id and the full phone. ModifyPasswordCallback treats only HTTP
 * 202 with a LoginResponse result code of 0 as success. Success logs out, finishes the host
 * Activity with RESULT_OK and starts the account screen again.
 */
package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.view.View;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.LoginResponse;
import cn.valnetia.gamemaster.data.SessionInfo;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.ActivityUserAccount;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.LoginFormHolder;

/**
 * 修改密码操作。
 */
class ModifyPasswordAction extends VerifyCodeController {

    ModifyPasswordAction(View stepTwoLayout, LoginFormHolder phoneAndPasswordView,
                         ResetPasswordFragment host, BaseAccountFragment.AccountResultCallback resultCallback) {
        super(stepTwoLayout, phoneAndPasswordView, host, resultCallback);
    }

    @Override
    protected void onSetupComplete() {
        super.onSetupComplete();
        passwordInput.setHint(UiUtils.getStringRes(null, R.string.account_text_input_new_password));
    }

    @Override
    protected void onSubmit() {
        // 验证验证码
        if (null == verifyCodeInput) {
            UiUtils.showToastRes(R.string.account_message_code_invalid_retry);
            return;
        }
        // 验证新密码
        if (!passwordInput.isPasswordValid()) {
            return;
        }
        SessionInfo session = AccountManager.getInstance().getToken();
        Activity userAccount = host.getActivity();
        // The login dialog is shown only when there is no session and the Activity exists. With no
        // session and no Activity, the request is still sent, with a null user id.
        if (session == null && userAccount != null) {
            UiUtils.showLoginDialog(userAccount);
            return;
        }
        String userId = (session == null) ? null : session.getUserId();
        // The first argument comes from verifyCodeInput through getPassword, and the phone number
        // comes from the same holder's getFullPhone.
        AccountApi.changePassword(verifyCodeInput.getPassword(),
                passwordInput.getPassword(),
                userId,
                verifyCodeInput.getFullPhone(),
                new ModifyPasswordCallback(userAccount));
    }

    private final class ModifyPasswordCallback extends ActivityCallback {

        ModifyPasswordCallback(Activity parent) {
            super(parent, new ActivityCallback.ActivityListener(parent));
        }

        @Override
        protected void onSuccess(HttpResponse httpResponse) {
            Activity userAccount = host.getActivity();
            // HTTP 400 maps to a wrong-password toast and any other non-202 status to the generic
            // failure toast. Even a 202 fails unless its body parses with result code 0.
            if (400 == httpResponse.code) {
                // 密码填写错误
                UiUtils.showToastRes(R.string.account_message_password_written_error);
                return;
            } else if (202 != httpResponse.code) {
                // 修改失败
                showModifyFailed();
                return;
            }
            if (httpResponse.body != null && new LoginResponse(httpResponse.body).getResultCode() == 0) {
                UiUtils.showToastRes(R.string.account_message_password_modify_succeed);
                // 修改成功，退出登录
                AccountManager.logout(AccountManager.LogoutReason.OTHER_REASON);
                if (userAccount != null) {
                    userAccount.setResult(Activity.RESULT_OK);
                    userAccount.finish();
                    ActivityUserAccount.start(null);
                }
            } else {
                showModifyFailed();
            }
        }

        private void showModifyFailed() {
            UiUtils.showToastRes(R.string.account_message_password_modify_failed);
        }
    }
}
