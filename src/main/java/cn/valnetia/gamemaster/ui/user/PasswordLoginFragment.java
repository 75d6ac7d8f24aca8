/*
 * Phone-and-password login form. Saved phone and, when remembering is on, the saved password are
 * filled in from RememberState. On submit the inputs are validated, the remember state is saved, a
 * stat event is sent, and AccountApi.login is called with a LoginHandler before onSubmit. The
 * forgot-password link switches to flag 3 through showMessageWithFlag.
 */
package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.RememberState;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.LoginFormHolder;

/**
 * 密码登录页面。
 */
public class PasswordLoginFragment extends BaseAccountFragment {
    private LoginFormHolder phoneAndPasswordView;
    private RememberState passwordPrefs;

    @Override
    public CharSequence getTitle() {
        return getActivity().getString(R.string.account_action_title_login);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_login, container, false);
        // Sets the shared form up for password mode: text masked, show-password icon visible,
        // verify-code row hidden.
        this.phoneAndPasswordView = new LoginFormHolder(
                view.findViewById(R.id.phone_and_password), viewListener);
        this.phoneAndPasswordView.setPasswordShown(false);
        this.phoneAndPasswordView.setPasswordIconVisibility(View.VISIBLE);
        this.phoneAndPasswordView.setVerifyCodeVisible(View.GONE);
        // Must be created before fillSavedAccount and the checkbox read it.
        this.passwordPrefs = new RememberState();
        fillSavedAccount();
        view.findViewById(R.id.text_forget_password).setOnClickListener(clickListener);

        setButtonText(view, getActivity().getString(R.string.account_action_title_login));
        View nextStepBtn = view.findViewById(R.id.text_button);
        nextStepBtn.setOnClickListener(clickListener);


        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox_remember_password);
        // The checkbox is hidden when feature two is on, but the stored remember flag still
        // decides password filling and saving.
        checkBox.setVisibility(UiUtils.isFeatureTwoOn() ? View.GONE : View.VISIBLE);
        checkBox.setChecked(this.passwordPrefs.isRemember());
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the flag changes here; it is written to storage by saveState on the next
                // submit.
                passwordPrefs.setRemember(isChecked);
            }
        });

        return view;
    }

    private void fillSavedAccount() {
        // The password is restored only when remembering is on, but a non-empty saved phone is
        // always restored.
        if (this.passwordPrefs.isRemember()) {
            this.phoneAndPasswordView.setPassword(this.passwordPrefs.getPassword());
        }
        String phone = this.passwordPrefs.getPhone();
        if (!TextUtils.isEmpty(phone)) {
            this.phoneAndPasswordView.setPhoneNumber(phone);
        }
    }

    /**
     * 处理登录事件。
     */
    private void submitLogin() {
        // Either failed check returns before anything is saved or sent.
        if (!this.phoneAndPasswordView.validatePhone()) {
            return;
        }
        if (!this.phoneAndPasswordView.isPasswordValid()) {
            return;
        }
        // The stat label is "yes" or "no". When remembering is off, a previously stored password
        // is left as it is, not overwritten.
        String rememberPassword = "no";
        if (this.passwordPrefs.isRemember()) {
            this.passwordPrefs.setPassword(this.phoneAndPasswordView.getPassword());
            rememberPassword = "yes";
        }

        // The full phone includes the country code; the stat records only the code taken from it.
        String phone = this.phoneAndPasswordView.getFullPhone();
        int pageType = getPageType();
        Activity activity = getActivity();
        trackAccountEvent(activity.getApplicationContext(),
                pageType,
                "login_password",
                rememberPassword,
                LoginFormHolder.extractCountryCode(phone));
        // The phone is stored whatever the remember flag, and saveState persists phone, password
        // and flag together.
        this.passwordPrefs.setPhone(this.phoneAndPasswordView.getFullPhone());
        this.passwordPrefs.saveState();
        // The verify code comes from the hidden row. The two nulls are the unused extra login
        // arguments in password mode.
        AccountApi.login(phone,
                this.phoneAndPasswordView.getPassword(),
                this.phoneAndPasswordView.getVerifyCode(),
                null,
                null,
                new LoginHandler(activity, pageType, phone, null));
        onSubmit();
    }

    @Override
    int getPageType() {
        // Page type 13 goes into the stat event and the LoginHandler.
        return 13;
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.text_button:
                    StatReporter.reportEventWithLabel(getActivity(),
                            StatReporter.StatEvent.PAGE_LOGIN_PASSWORD_CLICK, "login");
                    // The login way is recorded as "password" before submitLogin, even if
                    // validation then fails.
                    ConfigManager.getInstance().setLoginWay("password");
                    submitLogin();
                    break;
                case R.id.text_forget_password:
                    StatReporter.reportEvent(getActivity(),
                            StatReporter.StatEvent.ACCOUNT_LOGIN_FORGETPASSWORD_CLICK);
                    StatReporter.reportEventWithLabel(getActivity(),
                            StatReporter.StatEvent.PAGE_LOGIN_PASSWORD_CLICK, "forget");
                    // Flag 3 is passed with true to move to the forgot-password flow.
                    showMessageWithFlag(3, true);
                    break;
                default:
                    break;
            }
        }
    };
}
