/*
 * Runs the password step of reset or set-password. setupViews wires a password toggle and the
 * submit button inside rootView. A valid password sends AccountApi.resetPassword with the code
 * from verifyCodeInput, identified by the token's user id when there is one and by the full phone
 * otherwise. The reply is checked by status and then by result code. On success the account is
 * entered through BaseAccountFragment.enterAccount with successCallback. Subclasses hook in
 * through setupExtraViews and onSetupComplete.
 */
package cn.valnetia.gamemaster.ui.user;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.LoginResponse;
import cn.valnetia.gamemaster.data.SessionInfo;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.LoginFormHolder;

/**
 * 重置密码/设置密码时，向服务器发送重置密码请求
 */
class VerifyCodeController {
    LoginFormHolder.PasswordToggle passwordInput;
    /**
     * Action word used in failure toasts. setupViews replaces it with the set-password string for
     * SetPasswordStepFragment.
     */
    private String title = UiUtils.getStringRes(null, R.string.account_action_reset_password);

    final LoginFormHolder verifyCodeInput;
    final ResetPasswordFragment host;

    final View rootView;
    private final BaseAccountFragment.AccountResultCallback successCallback;


    VerifyCodeController(View rootView, LoginFormHolder verifyCodeInput, ResetPasswordFragment host, BaseAccountFragment.AccountResultCallback enterCallback) {
        this.rootView = rootView;
        this.verifyCodeInput = verifyCodeInput;
        this.host = host;
        successCallback = enterCallback;
    }

    public void setupViews() {
        // Runs before the shared views are wired, so a subclass can fill in its own text first.
        setupExtraViews();

        EditText passwordView = (EditText) rootView.findViewById(R.id.edit_password);
        ImageView requestAgreement = (ImageView) rootView.findViewById(R.id.img_eye);
        passwordInput = new LoginFormHolder.PasswordToggle(passwordView, requestAgreement);
        passwordInput.setVisible(true);

        TextView submitButton = (TextView) rootView.findViewById(R.id.text_button);
        submitButton.setText(R.string.account_action_result_completed);
        rootView.findViewById(R.id.text_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordInput.isPasswordValid()) {
                    // The request is sent, then host.onSubmit runs at once without waiting for the
                    // reply.
                    onSubmit();
                    host.onSubmit();
                }
            }
        });
        if (this instanceof SetPasswordStepFragment) {
            title = UiUtils.getStringRes(null, R.string.account_action_set_password);
        }
        onSetupComplete();
    }

    protected void onSubmit() {
        if (verifyCodeInput == null) {
            UiUtils.showToastRes(R.string.account_message_code_invalid);
            return;
        }
        // With a user id in the token, the request carries that id and no phone. Without one, it
        // carries the full phone and no id.
        if (hasBindPhone()) {
            AccountApi.resetPassword(null,
                    passwordInput.getPassword(),
                    verifyCodeInput.getVerifyCode(),
                    AccountManager.getInstance().getToken().getUserId(), new VerifyCodeCallback());
        } else {
            AccountApi.resetPassword(verifyCodeInput.getFullPhone(),
                    passwordInput.getPassword(),
                    verifyCodeInput.getVerifyCode(),
                    null, new VerifyCodeCallback());
        }
    }

    private boolean hasBindPhone() {
        SessionInfo sessionInfo = AccountManager.getInstance().getToken();
        // True only when a token exists and its user id is non-null.
        return !(sessionInfo == null || sessionInfo.getUserId() == null);
    }

    protected void setupExtraViews() {
    }

    protected void onSetupComplete() {
    }

    private void enterAccount(LoginResponse loginResponse) {
        UserProfile userProfile = AccountManager.getInstance().getUserSession();
        BaseAccountFragment.enterAccount(host.getActivity(), loginResponse, userProfile != null && userProfile.hasThirdPartNickName(), successCallback);
    }


    private final class VerifyCodeCallback extends ActivityCallback {
        VerifyCodeCallback() {
            super(host.getActivity());
        }

        @Override
        protected void onSuccess(HttpResponse response) {
            // Statuses 400 and 403 get their own toasts. Any status other than 201 or 202 gets the
            // generic failure message. Only 201 and 202 go on to read the body.
            if (400 == response.statusCode) {
                UiUtils.showToastRes(R.string.account_message_verify_code_exception);
            } else if (403 == response.statusCode) {
                UiUtils.showToastRes(R.string.account_message_user_unavailable_frozen);
            } else if (202 != response.statusCode && 201 != response.statusCode) {
                UiUtils.showToast(buildResultMessage(false));
            } else {
                handleVerifyResult(response.body);
            }
        }

        private void handleVerifyResult(byte[] body) {
            if (body != null) {
                LoginResponse loginResponse = new LoginResponse(body);
                int resultCode = loginResponse.getResultCode();
                // Result code 127 means a verify error. Code 0 sets the nickname override to the
                // phone with its middle masked, then enters the account. A null body or any other
                // code falls through to the generic failure message.
                if (resultCode == 127) {

                    UiUtils.showToastRes(R.string.account_message_info_verify_error);
                    return;
                }
                if (resultCode == 0) {
                    UserProfile.setNicknameOverride(UiUtils.maskMiddle(verifyCodeInput.getFullPhone()));
                    enterAccount(loginResponse);
                    return;
                }
            }
            UiUtils.showToast(buildResultMessage(false));
        }
    }

    private String buildResultMessage(boolean success) {
        int status = success ? R.string.account_message_result_succeed : R.string.account_message_result_failed;
        // Fills the about-password template with title and the succeeded or failed word. A failed
        // reset, for example, pairs the reset-password title with the failed string.
        return String.format(UiUtils.getStringRes(null, R.string.account_message_about_password_info), title, UiUtils.getStringRes(null, status));
    }
}
