/*
 * Final step after registering or binding a phone. It shows a success line and lets the user
 * either set a password or skip. A valid password goes to AccountApi.changePassword. A 202 reply
 * with result code 0 is then run through enterAccount, and when that completes the user gets a
 * success toast and is routed on by ActivityUserAccount.routeAfterLogin. Skipping routes on
 * directly.
 */
package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.LoginResponse;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.ActivityUserAccount;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.LoginFormHolder;

/**
 * 处理"注册"/"绑定手机号"结束后的设置密码
 */
public class RegisterBindFragment extends BaseAccountFragment {


    public enum AccountAction {
        /**
         * 绑定手机号
         */
        BIND_PHONE,

        /**
         * 注册
         */
        REGISTER;

        @Override
        public String toString() {
            // Ordinal 0 is BIND_PHONE and yields the bind button title; REGISTER yields the login
            // action title. The text is placed into the success line in onCreateView.
            if (ordinal() != 0) {
                return UiUtils.getStringRes(null, R.string.account_action_title_login);
            }
            return UiUtils.getStringRes(null, R.string.account_button_title_bind);
        }
    }

    private final ButtonClickListener clickListener = new ButtonClickListener();
    /**
     * Defaults to REGISTER. setMode must be called before onCreateView and getTitle for the
     * BIND_PHONE wording to show.
     */
    private AccountAction mode = AccountAction.REGISTER;
    private LoginFormHolder.PasswordToggle passwordToggle;


    @Override
    public CharSequence getTitle() {
        // Calls getActivity directly, so the fragment must be attached when the title is read.
        if (AccountAction.BIND_PHONE.equals(mode)) {
            return getActivity().getString(R.string.account_action_title_bind_phone);
        }
        return getActivity().getString(R.string.account_action_title_register);
    }

    public void setMode(AccountAction mode) {
        this.mode = mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register_bind_finish, container, false);

        TextView textTitle = (TextView) rootView.findViewById(R.id.text_finish);
        textTitle.setText(String.format(getActivity().getString(R.string.account_message_succeed_result), mode.toString()));
        EditText passwordView = (EditText) rootView.findViewById(R.id.edit_password);
        ImageView requestAgreement = (ImageView) rootView.findViewById(R.id.img_eye);
        passwordToggle = new LoginFormHolder.PasswordToggle(passwordView, requestAgreement);
        passwordToggle.setVisible(true);

        setButtonText(rootView, getActivity().getString(R.string.account_action_result_completed));

        // Both buttons share one listener, which branches on the view id.
        rootView.findViewById(R.id.text_button).setOnClickListener(clickListener);
        rootView.findViewById(R.id.button_next_time).setOnClickListener(clickListener);
        return rootView;
    }

    private void submitPassword() {
        // Without a user session nothing is sent and no message is shown. The old-password
        // argument is empty, and the phone comes from the current session.
        if (AccountManager.getInstance().getUserSession() != null) {
            AccountApi.changePassword("",
                    passwordToggle.getPassword(), AccountManager.getInstance().getUserId(),
                    AccountManager.getInstance().getUserSession().getPhoneNumber(), new BindResultCallback(getActivity()));
        }
    }

    @Override
    int getPageType() {
        // Key this page uses in FragmentRegistry.
        return 8;
    }

    private final class BindResultCallback extends ActivityCallback {

        BindResultCallback(Activity activity) {
            super(activity, new ActivityCallback.ActivityListener(activity));
        }

        @Override
        protected void onSuccess(HttpResponse response) {
            // Status 400 shows a password-format error, and any status other than 202 counts as
            // failure. A 202 succeeds only if the body parses to result code 0, so a null body or
            // any other code also fails.
            if (400 == response.statusCode) {
                UiUtils.showToastRes(R.string.account_message_password_written_error);
                return;
            }
            if (202 != response.statusCode) {
                onPasswordFailed();
                return;
            }
            if (response.body != null) {
                LoginResponse loginResponse = new LoginResponse(response.body);
                if (loginResponse.getResultCode() == 0) {
                    loginWithAccount(loginResponse);
                    return;
                }
            }
            onPasswordFailed();
        }

        private void loginWithAccount(LoginResponse loginResponse) {
            // Created inside this fragment, so on failure its dialog uses this fragment's title.
            // onSubmit completes the flow, while onCancel does nothing here.
            AccountResultCallback enterCallback = new AccountResultCallback(getActivity()) {

                @Override
                protected void onSubmit() {
                    onPasswordSaved();
                }

                @Override
                protected void onCancel() {

                }
            };
            UserProfile userProfile = AccountManager.getInstance().getUserSession();
            // A profile with a third-party nickname sends the save through AccountEnterCallback's
            // third-party path.
            enterAccount(getActivity(), loginResponse, userProfile != null && userProfile.hasThirdPartNickName(), enterCallback);
        }

        private void onPasswordSaved() {
            UiUtils.showToastRes(R.string.account_message_password_setting_succeed);
            ActivityUserAccount.routeAfterLogin(getActivity());
        }

        private void onPasswordFailed() {
            UiUtils.showToastRes(R.string.account_message_password_setting_failed);
        }
    }

    private final class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_next_time:
                    ActivityUserAccount.routeAfterLogin(getActivity());
                    break;
                case R.id.text_button:
                    // Only a valid password leads to submitPassword; button_next_time routes on
                    // without setting one.
                    if (passwordToggle.isPasswordValid()) {
                        submitPassword();
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
