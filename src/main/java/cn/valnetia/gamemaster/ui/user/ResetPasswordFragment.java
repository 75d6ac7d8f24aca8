/*
 * Two-step password reset. Step one checks the phone and verify code. It then hides itself, shows
 * step two, and gives the form to a new VerifyCodeController that reports through
 * ResetResultCallback. A logged-in user's phone is locked in. A running verify-code countdown
 * survives view recreation because it is read from the old form holder before that holder is
 * replaced.
 */
package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.LoginFormHolder;

/**
 * 找回密码页面。
 */
public class ResetPasswordFragment extends BaseAccountFragment {

    /**
     * Recreated in every onCreateView; the old instance is read only for its countdown.
     */
    protected LoginFormHolder phoneAndPasswordView;
    protected View stepOneLayout;
    protected View stepTwoLayout;

    @Override
    public CharSequence getTitle() {
        return UiUtils.getStringRes(getActivity(), R.string.account_action_retrieve_password);
    }

    @Override
    int getPageType() {
        return 3;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_reset_password, container, false);

        stepOneLayout = view.findViewById(R.id.layout_step_01);
        stepTwoLayout = view.findViewById(R.id.layout_step_02);
        // Read before replacement. For example, 42 seconds left on the old form restarts the new
        // form's countdown at 42; a first creation gives 0, so no countdown starts.
        int countdownSeconds = this.phoneAndPasswordView == null ?
                0 : this.phoneAndPasswordView.getCountdownSeconds();
        this.phoneAndPasswordView = new LoginFormHolder(view.findViewById(R.id.phone_and_password), viewListener);

        // When a session exists, its phone number is locked into the form so a logged-in user
        // cannot reset another number.
        if (AccountManager.getInstance().getUserSession() != null) {
            this.phoneAndPasswordView.setLockedPhoneNumber(AccountManager.getInstance().getUserSession().getPhoneNumber());
        }
        if (countdownSeconds > 0) {
            this.phoneAndPasswordView.startCountdown(countdownSeconds);
        }

        // Step one asks for no password, so the password row is hidden.
        hidePhoneError();
        setButtonText(stepOneLayout,
                UiUtils.getStringRes(getActivity(), R.string.account_action_next_step));
        View nextStepButton = stepOneLayout.findViewById(R.id.text_button);
        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone check runs before validateInput, and both must pass before step two.
                if (!phoneAndPasswordView.validatePhone()) {
                    return;
                }
                if (!validateInput()) {
                    return;
                }
                showStepTwo();
            }
        });
        return view;
    }

    /**
     * Step two is shown and step one hidden before the verify-code controller is built on step
     * two's views.
     */
    private void showStepTwo() {
        stepTwoLayout.setVisibility(View.VISIBLE);
        stepOneLayout.setVisibility(View.GONE);
        requestVerifyCode();
    }

    protected void hidePhoneError() {
        this.phoneAndPasswordView.setPasswordVisible(View.GONE);
    }

    protected boolean validateInput() {
        return this.phoneAndPasswordView.validateVerifyCode();
    }


    protected void requestVerifyCode() {
        // A new controller is built every time step two is shown.
        VerifyCodeController request = new VerifyCodeController(
                this.stepTwoLayout,
                this.phoneAndPasswordView,
                this,
                new ResetResultCallback(getActivity()));
        request.setupViews();
    }

    public class ResetResultCallback extends AccountResultCallback {

        ResetResultCallback(Activity activity) {
            super(activity);
        }

        @Override
        protected void onSubmit() {
            // The success toast joins the page title and the succeeded string, then the hosting
            // activity is closed.
            UiUtils.showToast(String.format("%s%s", ResetPasswordFragment.this.getTitle(),
                    UiUtils.getStringRes(null, R.string.account_message_result_succeed)));
            Activity activity = ResetPasswordFragment.this.getActivity();
            // Null when the fragment is already detached, in which case only the toast is shown.
            if (activity != null) {
                activity.finish();
            }
        }

        @Override
        protected void onCancel() {
        }
    }

}
