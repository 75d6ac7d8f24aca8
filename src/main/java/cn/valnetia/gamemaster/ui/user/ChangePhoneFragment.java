/*
 * Runs the change-phone screen as two forms. Step one holds the current phone, locked to the
 * signed-in session's number when there is one, plus its verify code. Step two holds the new phone
 * and its verify code. Tapping the button validates both forms and sends one change request.
 * ChangePhoneResponseHandler turns the HTTP status and the body's result code into toasts and
 * analytics, and on success re-enters the account and closes the activity. While either form's
 * verification countdown is running, the fragment stays in FragmentRegistry under its page type.
 */
package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.LoginResponse;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.LoginFormHolder;
import cn.valnetia.gamemaster.ui.view.UnderlineTextView;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * 替换手机号页
 */
public class ChangePhoneFragment extends BaseAccountFragment {

    /**
     * Both holders are replaced on every onCreateView. Until that happens they still hold the
     * previous view's countdown and text, which onCreateView copies into the new holders.
     */
    private LoginFormHolder stepOneView;
    private LoginFormHolder stepTwoView;
    /**
     * When false, submitChange also requires step one's verify code to validate. Step two's verify
     * code is checked either way.
     */
    private boolean stepOneOnly = false;
    private UnderlineTextView changeModeView;
    private final SubmitClickListener clickListener = new SubmitClickListener();

    /**
     * Registers on start. On finish it unregisters only if step two's countdown is also at zero,
     * so the registry entry lasts while either countdown runs. Example: step one ends while step
     * two has 20 seconds left, so the entry stays until step two ends too.
     */
    private final LoginFormHolder.CountdownListener stepOneCallback = new LoginFormHolder.CountdownListener() {
        @Override
        public void onStart() {
            registerFragment();
        }

        @Override
        public void onFinish() {
            if (stepTwoView.getCountdownSeconds() <= 0) {
                unregisterFragment();
            }
        }
    };
    /**
     * Same as stepOneCallback with the two forms swapped: it unregisters only once step one's
     * countdown is also at zero.
     */
    private final LoginFormHolder.CountdownListener stepTwoCallback = new LoginFormHolder.CountdownListener() {
        @Override
        public void onStart() {

            registerFragment();
        }

        @Override
        public void onFinish() {
            if (stepOneView.getCountdownSeconds() <= 0) {
                unregisterFragment();
            }
        }
    };

    private void registerFragment()
    {
        FragmentRegistry.registerFragment(getPageType(), this);
    }

    private void unregisterFragment()
    {
        FragmentRegistry.unregisterFragment(getPageType());
    }


    @Override
    public CharSequence getTitle() {
        Activity activity = getActivity();
        return activity.getString(R.string.account_action_title_change_phone_number);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_phone, container, false);
        this.changeModeView = (UnderlineTextView) view.findViewById(R.id.text_change_mode);

        {
            // State is read from the old holder before the holder is replaced a few lines below.
            // On first creation the holder is null, so the helpers give 0 and null and nothing is
            // restored.
            int countdown = getCountdown(this.stepOneView);
            // The password field is read into phone and the verify code into password. bindStep
            // passes them to setPassword and setVerifyCode, so each value goes back to the field
            // it came from.
            String phone = getCode(this.stepOneView);
            String password = getPassword(this.stepOneView);
            this.stepOneView = new LoginFormHolder(view.findViewById(R.id.phone_and_password_login), this.stepOneCallback);
            // Without a session, the current phone number stays editable.
            if (AccountManager.getInstance().getUserSession() != null) {
                this.stepOneView.setLockedPhoneNumber(AccountManager.getInstance().getUserSession().getPhoneNumber());
            }

            // Step one hides the password input and shows the verify code input; step two only
            // hides the password input.
            this.stepOneView.setPasswordVisible(View.GONE);
            this.stepOneView.setVerifyCodeVisible(View.VISIBLE);
            bindStep(this.stepOneView, null, phone, password, countdown);
        }
        {
            // Step two restores its full phone and its verify code; its password text is never
            // restored.
            int countdown = getCountdown(this.stepTwoView);
            String phone = getPhone(this.stepTwoView);
            String password = getPassword(this.stepTwoView);
            this.stepTwoView = new LoginFormHolder(view.findViewById(R.id.phone_and_password_step_02), this.stepTwoCallback);
            this.stepTwoView.setPasswordVisible(View.GONE);
            bindStep(this.stepTwoView, phone, null, password, countdown);
        }


        TextView button = (TextView) view.findViewById(R.id.text_button);
        button.setText(R.string.account_action_result_completed);
        button.setOnClickListener(clickListener);
        // The button and the mode text share clickListener, but only the button's id leads to a
        // submission.
        view.findViewById(R.id.text_change_mode).setOnClickListener(clickListener);

        return view;
    }

    /**
     * A null holder, as on first creation, maps to a countdown of 0, which bindStep treats as
     * nothing to restart.
     */
    private int getCountdown(LoginFormHolder holder) {
        return (holder == null) ? 0 : holder.getCountdownSeconds();
    }

    private String getPhone(LoginFormHolder holder) {
        return (holder == null) ? null : holder.getFullPhone();
    }

    private String getCode(LoginFormHolder holder) {
        return (holder == null) ? null : holder.getPassword();
    }

    private String getPassword(LoginFormHolder holder) {
        return (holder == null) ? null : holder.getVerifyCode();
    }

    /**
     * Restarts a countdown only when it is positive and sets each text only when it is non-empty,
     * so a fresh form keeps its defaults.
     */
    private void bindStep(LoginFormHolder step, String phone, String code, String password, int countdown) {
        if (step == null) {
            return;
        }
        if (countdown > 0) {
            step.startCountdown(countdown);
        }
        if (!TextUtils.isEmpty(phone)) {
            step.setPhoneNumber(phone);
        }
        if (!TextUtils.isEmpty(code)) {
            step.setPassword(code);
        }
        if (!TextUtils.isEmpty(password)) {
            step.setVerifyCode(password);
        }
    }

    private void submitChange() {

        // The checks run in order and stop at the first failure: both phones, then step one's code
        // unless stepOneOnly is set, then step two's code.
        if (this.stepOneView == null) {
            return;
        }
        if (!this.stepOneView.validatePhone()) {
            return;
        }
        if (!this.stepTwoView.validatePhone()) {
            return;
        }
        if (!this.stepOneOnly) {
            if (!this.stepOneView.validateVerifyCode()) {
                return;
            }
        }
        if (!this.stepTwoView.validateVerifyCode()) {
            return;
        }
        // Sends the new phone from step two together with step one's password and verify code and
        // step two's verify code.
        AccountApi.changePhoneNumber(this.stepTwoView.getFullPhone(),
                this.stepOneView.getPassword(), this.stepOneView.getVerifyCode(),
                this.stepTwoView.getVerifyCode(),
                new ChangePhoneResponseHandler(getActivity()));

        // onSubmit runs as soon as the request is handed to AccountApi, before any response
        // arrives.
        onSubmit();
    }

    private class ChangePhoneResponseHandler extends ActivityCallback {

        /**
         * These are compared with the result code in the response body, read through
         * LoginResponse, not with the HTTP status.
         */
        final int codeOk = 0;
        final int codeVerifyError = 131;
        final int codeAlreadyChanged = 132;

        private ChangePhoneResponseHandler(Activity activity) {
            super(activity);
        }

        /**
         * Branches in this order: null response, HTTP 400, HTTP 409 (whose body may carry 132),
         * any status other than 202, a 202 with no body, then the body's result code 0, 131 or
         * anything else. Example: a 409 whose body has result 132 reports failure twice, first
         * with 409 and then with 132, and shows the have-changed toast. A 409 with no body reports
         * once and shows no toast.
         */
        @Override
        protected void onSuccess(HttpResponse response) {
            if (response == null) {
                showChangeFailed();
                return;
            }
            if (HttpURLConnection.HTTP_BAD_REQUEST == response.code) {
                reportFailure(response.code);
                UiUtils.showToastRes(R.string.account_message_code_error);
                return;
            } else if (HttpURLConnection.HTTP_CONFLICT == response.code) {
                reportFailure(response.code);
                if (response.data != null) {
                    LoginResponse response2 = new LoginResponse(response.data);
                    int code = response2.getResultCode();
                    if (codeAlreadyChanged == code) {
                        reportFailure(code);
                        UiUtils.showToastRes(R.string.account_action_result_change_phone_failed_have_changed);
                        return;
                    }
                    UiUtils.showToastRes(R.string.account_message_already_register);
                }
                return;
            }

            if (HttpURLConnection.HTTP_ACCEPTED != response.code) {
                reportFailure(response.code);
                showChangeFailed();
                return;
            }

            // A 202 with no body, and later an unknown result code, both show the generic failure
            // toast without sending a failure report.
            if (response.data == null) {
                showChangeFailed();
                return;
            }
            LoginResponse loginResponse = new LoginResponse(response.data);
            int code = loginResponse.getResultCode();
            if (code == codeOk) {
                // bindNewPhone re-enters the account; the success toast and the activity finish
                // come later, from its callback.
                bindNewPhone(loginResponse);
                UserProfile profile = AccountManager.getInstance().getUserSession();
                // Only a profile without a third-party nickname gets the masked new phone as its
                // nickname override. bindNewPhone uses the same test to choose usePlainPhone.
                if (profile != null && !profile.hasThirdPartNickName()) {
                    UserProfile.setNicknameOverride(
                            UiUtils.maskMiddle(loginResponse.getUserInfo().phoneNumber));
                }
                Activity activity = getActivity();
                if (activity != null) {
                    StatReporter.reportEvent(activity,
                            StatReporter.StatEvent.ACCOUNT_PHONE_CHANGE_SUCCEED);
                }
                return;
            }
            if (codeVerifyError == code) {
                reportFailure(code);
                UiUtils.showToastRes(R.string.account_message_verify_code_error);
                return;
            }
            showChangeFailed();
        }

        private void showChangeFailed() {
            UiUtils.showToastRes(R.string.account_action_result_change_phone_failed);
        }

        /**
         * Sends the failed event with the reason as a string, so 400 becomes "400". Nothing is
         * sent once the fragment has no activity.
         */
        private void reportFailure(int reason) {
            Activity activity = getActivity();
            if (activity != null) {
                Map<String, String> map = new HashMap<>();
                map.put("phone_change_failed_reason", String.valueOf(reason));
                StatReporter.reportEventWithMap(activity,
                        StatReporter.StatEvent.ACCOUNT_PHONE_CHANGE_FAILED, map);
            }
        }

        /**
         * The callback's cancel path does nothing, so the screen stays open. Only its submit path
         * shows the success toast and finishes the activity.
         */
        private void bindNewPhone(LoginResponse loginResponse) {
            AccountResultCallback callback = new AccountResultCallback(getActivity()) {
                @Override
                protected void onSubmit() {
                    onChangeSucceeded();
                }

                @Override
                protected void onCancel() {
                }
            };
            UserProfile profile = AccountManager.getInstance().getUserSession();
            boolean usePlainPhone = (profile != null && profile.hasThirdPartNickName());
            enterAccount(getActivity(), loginResponse, usePlainPhone, callback);
        }

        private void onChangeSucceeded() {
            UiUtils.showToastRes(R.string.account_action_result_change_phone_succeed);
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    private final class SubmitClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.text_button) {
                submitChange();
            }
        }
    }

    /**
     * Key under which the countdown callbacks store this fragment in FragmentRegistry.
     */
    @Override
    int getPageType() {
        return 6;
    }
}
