/*
 * Shows a phone-and-verification-code form and, when the bind button is pressed, submits a phone
 * binding for the account that is logged in. onCreateView builds a LoginFormHolder with the
 * password row hidden and validates the input on click. It then reads the session and user profile
 * from AccountManager and passes them, with the static bindFlag, to AccountApi.bindPhoneNumber.
 * BindPhoneCallback routes the HTTP result: a 202 body is parsed as a LoginResponse and, when its
 * result code is 0, handed to BaseAccountFragment.enterAccount. A 409 goes to the bind-failure
 * dialog, a 400 shows a verify-code toast, and any other code shows an error-code dialog.
 */
package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.LoginResponse;
import cn.valnetia.gamemaster.data.SessionInfo;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.guidedialog.TaskFinishedDialog;
import cn.valnetia.gamemaster.login.LoginPlatform;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.LoginFormHolder;
import cn.valnetia.gamemaster.usersetting.ActivityUserSetting;

/**
 * 绑定手机号码。
 */
public class BindPhoneFragment extends BaseAccountFragment {

    /**
     * 绑定手机号时传给服务器的标识
     */
    public static boolean bindFlag;

    /**
     * Kept across view recreation so that a running verify-code countdown can be carried into the
     * new form.
     */
    private LoginFormHolder phoneAndPasswordView;

    @Override
    public CharSequence getTitle() {
        return UiUtils.getStringRes(null, R.string.account_action_title_bind_phone);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_fast_entry, container, false);
        // The remaining countdown is read from the old holder before it is replaced. For example,
        // 42 seconds left makes the new holder restart its countdown at 42, while 0 or no earlier
        // holder starts no countdown.
        int existedCountdownSeconds = (phoneAndPasswordView == null) ? 0 : phoneAndPasswordView.getCountdownSeconds();
        this.phoneAndPasswordView = new LoginFormHolder(view.findViewById(R.id.phone_and_password), viewListener);
        // Binding asks only for the phone and the code, so the password row is hidden, although
        // getPassword is still passed to the API below.
        this.phoneAndPasswordView.setPasswordVisible(View.GONE);
        if (existedCountdownSeconds > 0) {
            this.phoneAndPasswordView.startCountdown(existedCountdownSeconds);
        }
        TextView textButton = view.findViewById(R.id.text_button);
        textButton.setText(R.string.button_bind_phone);
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 验证电话
                if (!phoneAndPasswordView.validatePhone()) {
                    return;
                }
                // 验证验证码
                if (!phoneAndPasswordView.validateVerifyCode()) {
                    return;
                }
                // The request callback and its dialogs need a live Activity, so the click is
                // dropped when the fragment is detached or its host is finishing.
                Activity parent = getActivity();
                if (parent == null) {
                    return;
                } else if (parent.isFinishing()) {
                    return;
                }
                SessionInfo session = AccountManager.getInstance().getToken();
                UserProfile userProfile = AccountManager.getInstance().getUserSession();
                if (session == null || userProfile == null) {
                    // 缺少会话或用户信息，弹出登录对话框
                    UiUtils.showLoginDialog(parent);
                    return;
                }
                // 第三方登录平台名称，调接口时传给服务器
                LoginPlatform loginType = userProfile.getThirdPartType();
                // Maps the profile's third-party login type to the platform string the server
                // expects. Any other type, including null, gives an empty string.
                String thirdPartNickName = LoginPlatform.QQ == loginType ? "qq" : (LoginPlatform.WEIXIN == loginType) ? "weixin" : (LoginPlatform.HUAWEI == loginType) ? "huawei" : "";
                String token = session.getSessionId();
                String userId = session.getUserId();
                String refreshToken = session.getRefreshToken();
                AccountApi.bindPhoneNumber(phoneAndPasswordView.getFullPhone(),
                        phoneAndPasswordView.getPassword(),
                        phoneAndPasswordView.getVerifyCode(),
                        token,
                        userId,
                        refreshToken, bindFlag,
                        thirdPartNickName,
                        new BindPhoneCallback(parent));
                // Called straight after bindPhoneNumber returns, not from the response callback.
                BindPhoneFragment.this.onSubmit();
            }
        });
        return view;
    }

    @Override
    int getPageType() {
        return 4;
    }

    /**
     * Handles the bind request's HTTP result. Its getActivity calls resolve to the enclosing
     * fragment's activity, which may be null once the fragment is detached.
     */
    private final class BindPhoneCallback extends ActivityCallback {

        BindPhoneCallback(Activity parent) {
            super(parent, new ActivityCallback.ActivityListener(parent));
        }

        /**
         * Reached only for HTTP 202. A body is parsed as a LoginResponse: a non-zero result code
         * opens the error-code dialog and 0 goes on to the confirm step. A missing body shows the
         * generic error or toast for the HTTP code.
         */
        private void handleBindResponse(HttpResponse httpResponse) {
            if (httpResponse.body != null) {
                LoginResponse loginResponse = new LoginResponse(httpResponse.body);
                int resultCode = loginResponse.getResultCode();
                if (resultCode != 0) {
                    ActivityUserSetting.showErrorCodeDialog(getActivity(), resultCode);
                } else {
                    showBindingConfirm(loginResponse);
                }
            } else {
                ActivityUserSetting.showErrorOrToast(getActivity(), null, httpResponse.code, true);
            }
        }

        /**
         * Enters the account with the returned login data. The binding is only followed up when
         * the user confirms through onSubmit; cancel leaves things as they are.
         */
        private void showBindingConfirm(final LoginResponse loginResponse) {
            BaseAccountFragment.enterAccount(getActivity(), loginResponse, true,
                    new AccountResultCallback(getActivity()) {
                        @Override
                        protected void onSubmit() {
                            onBindSuccess(loginResponse);
                        }

                        @Override
                        protected void onCancel() {
                            // 取消不做任何处理
                        }
                    });
        }

        /**
         * The task-finished dialog needs both a response and a live Activity, but showMessage(9)
         * runs in every case.
         */
        private void onBindSuccess(LoginResponse response) {
            if (response != null) {
                Activity activity = getActivity();
                if (activity != null) {
                    TaskFinishedDialog.showTaskFinished(activity, 5);
                }
            }
            showMessage(9);
        }

        /**
         * 请求绑定手机接口成功的后续操作。
         */
        @Override
        protected void onSuccess(HttpResponse httpResponse) {
            if (202 == httpResponse.code) {
                handleBindResponse(httpResponse);
            } else if (409 == httpResponse.code) {
                onBindConflict(httpResponse);
            } else if (400 == httpResponse.code) {
                // 验证码异常
                UiUtils.showToastRes(R.string.account_message_verify_code_exception);
            } else {
                ActivityUserSetting.showErrorCodeDialog(getActivity(), httpResponse.code);
            }
        }

        /**
         * On 409 the failure dialog is built from the raw response plus the current third-party
         * login type, or null when no profile is loaded.
         */
        private void onBindConflict(HttpResponse httpResponse) {
            UserProfile userProfile = AccountManager.getInstance().getUserSession();
            ActivityUserSetting.showBindFailDialogByResponse(getActivity(),
                    httpResponse,
                    (userProfile == null) ? null : userProfile.getThirdPartType(), true);
        }

    }

}
