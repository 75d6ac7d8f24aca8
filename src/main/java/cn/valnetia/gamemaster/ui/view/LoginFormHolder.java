/*
 * Binds a login form's views found under a parent view. It covers a phone number with a tappable
 * country-code field, a password with a show/hide eye, and a verification code with a get-code
 * button, and offers getters, setters and validators that toast on failure. Changing the country
 * code changes the phone field's maximum length. The get-code button validates the phone, calls
 * AccountApi and, if the request is sent, starts a 60-second countdown on the button. Phone
 * numbers are handled as "code-number", except code 86, which is stored without a prefix.
 */
package cn.valnetia.gamemaster.ui.view;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.security.PhoneNumberValidator;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.token.HttpCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.ui.countrycode.ActivityChooseCountryCode;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * 登录输入表单框架。
 * 可控制手机号、密码、验证码的显示或隐藏。
 */
public class LoginFormHolder {

    /**
     * 手机号输入框
     */
    private final FixedEditText phoneInput;

    /**
     * 密码输入布局
     */
    private final View passwordLayout;

    /**
     * 手机号清除按钮
     */
    @NonNull
    private final ImageView phoneClearButton;
    /**
     * 密码显影窗口
     */
    private final PasswordToggle passwordToggle;

    /**
     * Shows the code as "+code"; read-only, and tapping it opens the country chooser.
     */
    private final EditText countryCodeInput;

    private final View verifyCodeGroup;

    private final EditText verifyCodeInput;
    private final TextView getCodeButton;
    private final VerifyCodeCountdown countdown;
    /**
     * Kept in a field and handed to the chooser each time it is opened.
     */
    private ActivityChooseCountryCode.OnCountryCodeSelectedListener countryCodeListener;

    @NonNull
    private String countryCode() {
        // "+86" gives "86"; text without "+" is returned unchanged, and empty text gives an empty
        // string.
        String code = countryCodeInput.getText().toString();
        return code.startsWith("+") ? code.substring(1) : code;
    }

    /**
     * Code 86 allows at most 11 characters, any other code 30; setFilters replaces every filter
     * the phone field had. Runs at construction and after every country code change.
     */
    private void updatePhoneFilter() {
        boolean isChinaCode = "86".equals(LoginFormHolder.this.countryCode());
        final int maxLength = isChinaCode ? 11 : 30;
        LoginFormHolder.this.phoneInput.setFilters(
                new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public LoginFormHolder(
            @NonNull final View parentView,
            CountdownListener countdownListener) {

        // Every id looked up here must exist under parentView.
        phoneInput = parentView.findViewById(R.id.edit_phone_number);

        passwordLayout = parentView.findViewById(R.id.layout_password);

        phoneClearButton = parentView.findViewById(R.id.phone_number_clear_button);

        // clearPhoneListener is a field initializer, so it is already set when the constructor
        // body runs.
        phoneClearButton.setOnClickListener(clearPhoneListener);

        EditText passwordEditText = parentView.findViewById(R.id.edit_password);
        ImageView toggleIcon = parentView.findViewById(R.id.img_eye);
        passwordToggle = new PasswordToggle(passwordEditText, toggleIcon);

        countryCodeInput = parentView.findViewById(R.id.text_country_code);

        //设置国家代码编辑框不能修改
        countryCodeInput.setCursorVisible(false);
        // No keyboard and no focus, so the text changes only through setText from the chooser or
        // fillPhone.
        countryCodeInput.setInputType(InputType.TYPE_NULL);
        countryCodeInput.setFocusable(false);
        countryCodeInput.setFocusableInTouchMode(false);
        countryCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updatePhoneFilter();
            }
        });
        // Applies the limit for the code the field starts with, since the watcher fires only on
        // later changes.
        updatePhoneFilter();

        countryCodeListener = new ActivityChooseCountryCode.OnCountryCodeSelectedListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onCountryCodeSelected(@Nullable String code) {
                // An empty or null selection keeps the current code.
                if (TextUtils.isEmpty(code)) {
                    return;
                }
                countryCodeInput.setText("+" + code);
            }
        };
        countryCodeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityChooseCountryCode.start(v.getContext(), countryCodeListener);
            }
        });

        verifyCodeGroup = parentView.findViewById(R.id.group_verifycode);
        verifyCodeInput = parentView.findViewById(R.id.edit_verify_code);
        getCodeButton = parentView.findViewById(R.id.text_button_get_verifycode);
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validatePhone shows its own toast on failure.
                if (!validatePhone()) {
                    return;
                }

                final String fullPhone = getFullPhone();
                UserProfile userSession = AccountManager.getInstance().getUserSession();
                // 获取验证码: 提供手机号; 手机号为空且用户已登录时, 提供用户ID
                if (AccountApi.requestVerificationCode(fullPhone, TextUtils.isEmpty(fullPhone) && userSession != null ? userSession.getUserId() : null, new HttpCallback() {
                    @Override
                    protected CharSequence getToastText_RequestFail() {
                        return parentView.getContext().getString(R.string.text_net_abnormal_check_and_retry);
                    }

                    @Override
                    public void onNetworkUnavailable() {
                        UiUtils.showToastRes(R.string.text_net_abnormal_check_and_retry);
                    }

                    @Override
                    protected void onSuccess(HttpResponse response) {
                        // 403 takes its message from the body, 200 or 202 count as sent, and any
                        // other code as failed; failures call startCountdown(0).
                        if (HttpURLConnection.HTTP_FORBIDDEN == response.code) {
                            showErrorFromBody(response.body);
                            // start(0) on a running countdown makes its next tick show "(0s)" and
                            // finish; if none was running, it disables the button and re-enables
                            // it on the first tick.
                            startCountdown(0);
                        } else if ((HttpURLConnection.HTTP_OK == response.code || HttpURLConnection.HTTP_ACCEPTED == response.code)) {
                            UiUtils.showToastRes(R.string.login_verify_code_send);
                            if (verifyCodeInput != null) {
                                verifyCodeInput.requestFocus();
                            }
                        } else {
                            UiUtils.showToastRes(R.string.login_verify_code_failed);
                            startCountdown(0);
                        }
                    }

                    private void showErrorFromBody(byte[] body) {
                        if (body != null) {
                            try {
                                JSONObject obj =
                                        new JSONObject(new String(body));
                                // Result codes 101, 102 and 103 each pick their own message; any
                                // other code, a missing key, an unparsable body or a null body
                                // ends in the generic network message below.
                                int resultCode = obj.getInt("resultCode");
                                switch (resultCode) {
                                    case 101:
                                        UiUtils.showToastRes(R.string.login_verify_code_max);
                                        return;
                                    case 102:
                                        UiUtils.showToastRes(R.string.login_verify_code_no_resend);
                                        return;
                                    case 103:
                                        UiUtils.showToastRes(R.string.login_verify_code_frequently);
                                        return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        UiUtils.showToastRes(R.string.text_net_abnormal_check_and_retry);
                    }
                })) {
                    // The 60-second cooldown starts only if requestVerificationCode reports that
                    // the request was sent; 60 is also the value that triggers
                    // CountdownListener.onStart.
                    startCountdown(60);
                }
            }
        });

        // The countdown drives the get-code button and shows the remaining seconds in the timeout
        // group's text.
        countdown = new VerifyCodeCountdown(getCodeButton, parentView.findViewById(R.id.group_get_verifycode_timeout), (TextView) parentView.findViewById(R.id.text_timeout), countdownListener);
    }

    /**
     * 设置验证码输入框及验证码获取按钮的显示或隐藏。
     *
     * @param visibility 控制值
     */
    public void setVerifyCodeVisible(int visibility) {
        verifyCodeGroup.setVisibility(visibility);
    }

    /**
     * 设置密码输入框的显示或隐藏。
     *
     * @param visibility 控制值
     */
    public void setPasswordVisible(int visibility) {
        passwordLayout.setVisibility(visibility);
    }

    /**
     * 设置密码眼睛图标的显示或隐藏。。
     *
     * @param visibility 控制值
     */
    public void setPasswordIconVisibility(int visibility) {
        passwordToggle.setToggleVisibility(visibility);
    }

    /**
     * 返回输入的带国家代码的手机号码
     *
     * @return 完整手机号码
     */
    @NonNull
    public String getFullPhone() {
        // E.g. "+1" and "5551234" give "1-5551234", while "+86" and "5551234" give "5551234".
        return joinPhone(countryCode(), phoneInput.getText().toString());
    }

    static String joinPhone(String countryCode, String phone) {
        return !"86".equals(countryCode) ? countryCode + "-" + phone : phone;
    }

    /**
     * 取得验证码输入
     *
     * @return 验证码输入
     */
    public String getVerifyCode() {
        return verifyCodeInput.getText().toString();
    }

    /**
     * 验证用户输入的手机号码是否有效。
     *
     * @return 是否有效
     */
    public boolean validatePhone() {
        String fullPhone = getFullPhone();
        if (TextUtils.isEmpty(fullPhone)) {
            showError(UiUtils.getStringRes(null, R.string.login_invalid_phone_number_empty));
            return false;
        }
        String countryCode; // 国家代码
        String phoneNumber; // 电话号码

        // "1-5551234" splits into code "1" and number "5551234"; a number without "-" is checked
        // as code 86.
        String[] phoneSplit = fullPhone.split("-");
        if (phoneSplit.length > 1) {
            countryCode = phoneSplit[0];
            phoneNumber = phoneSplit[1];
        } else {
            countryCode = "86";
            phoneNumber = fullPhone;
        }

        if (PhoneNumberValidator.isValidPhoneNumber(countryCode, phoneNumber)) {
            return true;
        }
        showError(UiUtils.getStringRes(null, R.string.login_invalid_phone_number));

        return false;
    }

    private void showError(String error) {
        showToast(error);
    }

    /**
     * 验证用户输入的验证码是否有效（只考虑位数为4的数字验证码）
     *
     * @return 是否有效
     */
    public boolean validateVerifyCode() {
        // Only exactly four ASCII digits pass; "12a4" and "12345" fail with the same toast.
        String code = getVerifyCode();
        boolean valid = false;
        if (code.length() == 4) {
            valid = true;
            for (int i = 0; i < code.length(); ++i) {
                char ch = code.charAt(i);
                if (!('0' <= ch && ch <= '9')) {
                    valid = false;
                    break;
                }
            }
        }
        if (!valid) {
            showToast(UiUtils.getStringRes(null, R.string.login_invalid_verify_code_len));
            return false;
        }
        return true;
    }

    /**
     * 开始获取验证码按钮的冷却计时（完成后可重新获取验证码）
     */
    public void startCountdown(int seconds) {
        // A null countdown makes this call do nothing.
        if (countdown != null) {
            countdown.start(seconds);
        }
    }

    private static void showToast(String error) {
        UiUtils.showToast(error);
    }

    /**
     * true shows the password as plain text, false masks it.
     */
    public void setPasswordShown(boolean shown) {
        passwordToggle.setVisible(shown);
    }

    public boolean isPasswordValid() {
        return passwordToggle.isPasswordValid();
    }

    public String getPassword() {
        return passwordToggle.getPassword();
    }

    /**
     * 控制密码显影的窗口
     */
    public final static class PasswordToggle {

        private final EditText editText;
        private final ImageView toggleButton;

        /**
         * 按钮的显示状态；true - 密码显示，false - 密码隐藏
         */
        private boolean visible = true;

        public PasswordToggle(EditText editText, ImageView toggleButton) {
            this.editText = editText;
            this.toggleButton = toggleButton;
            this.toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setVisible(!visible);
                }
            });
        }

        /**
         * 设置显示或隐藏
         *
         * @param visible 是否显示
         */
        public void setVisible(boolean visible) {
            // visible starts as true whatever input type the field was given, so setVisible(true)
            // does nothing until the first toggle.
            if (this.visible != visible) {
                // The cursor position is saved before the input type changes and restored after
                // it.
                int selectionStart = editText.getSelectionStart();
                this.visible = visible;
                toggleButton.setImageResource(this.visible ? R.drawable.sign_in_eye_icon_on : R.drawable.sign_in_eye_icon_off);
                // VISIBLE_PASSWORD shows the characters; PASSWORD masks them.
                editText.setInputType(this.visible ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                editText.setSelection(selectionStart);
            }
        }

        private void setToggleVisibility(int visibility) {
            toggleButton.setVisibility(visibility);
        }

        public boolean isPasswordValid() {
            //验证密码长度
            int passwordLength = getPassword().length();
            // Lengths 6 to 32 inclusive pass; e.g. 5 or 33 characters fail with a toast.
            if (passwordLength < 6 || passwordLength > 32) {
                showToast(UiUtils.getStringRes(null, R.string.login_invalid_password_len));
                return false;
            }
            return true;
        }

        public String getPassword() {
            return editText.getText().toString();
        }

        public void setPassword(String password) {
            // An empty value leaves the field's current text.
            if (!TextUtils.isEmpty(password)) {
                editText.setText(password);
            }
        }

        public void setHint(String hint) {
            if (TextUtils.isEmpty(hint)) {
                return;
            }
            editText.setHint(hint);
        }
    }

    /**
     * Runnable posted to the get-code button's queue; each run shows the remaining seconds and
     * posts itself again one second later until the count runs out.
     */
    public static class VerifyCodeCountdown implements Runnable {

        private final TextView button;
        private final View timeoutGroup;
        private final TextView timeoutText;
        private final CountdownListener listener;
        /**
         * running stops a second chain of posts; start() during a run only resets secondsLeft, and
         * the chain already scheduled continues from the new value.
         */
        private boolean running;
        private int secondsLeft;

        private VerifyCodeCountdown(
                TextView button,
                View timeoutGroup,
                TextView timeoutText,
                CountdownListener listener) {

            this.button = button;
            this.timeoutGroup = timeoutGroup;
            this.timeoutText = timeoutText;
            this.listener = listener;
        }

        /**
         * 开始倒计时
         *
         * @param seconds 倒计时秒数
         */
        public void start(int seconds) {
            this.secondsLeft = seconds;
            if (!running) {
                // onStart fires only for a 60-second start, not for start(0) after a failed
                // request.
                if (listener != null && seconds == 60) {
                    listener.onStart();
                }
                this.button.setEnabled(false);
                // The button text is cleared so that the timeout group's text shows the countdown
                // instead.
                this.button.setText(null);
                timeoutGroup.setVisibility(View.VISIBLE);
                // The first tick runs as soon as the button's queue reaches it.
                this.button.post(this);
                running = true;
            }
        }

        /**
         * 倒计时结束，按钮可点击，并回调消息
         */
        private void finish() {
            // The running guard makes repeat calls do nothing; removeCallbacks drops any tick
            // still pending.
            if (running) {
                button.removeCallbacks(this);
                button.setText(R.string.login_verify_code_reget);
                button.setEnabled(true);
                timeoutGroup.setVisibility(View.GONE);
                running = false;
                if (listener != null) {
                    // onFinish is posted to the main looper, so it runs after finish returns, not
                    // inside the tick.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish();
                        }
                    });
                }
            }
        }

        @Override
        public void run() {
            // For start(60): the first tick shows "(60s)" and leaves 59; the tick that shows
            // "(1s)" leaves 0 and finishes, about 59 seconds after the start.
            String timeout = String.format("(%ds)", secondsLeft);
            this.timeoutText.setText(timeout);
            secondsLeft--;
            if (secondsLeft > 0) {
                button.postDelayed(this, 1000);
            } else {
                finish();
            }
        }

        /**
         * After a full run this reads 0; after a start(0) run it reads -1.
         */
        public int getSecondsLeft() {
            return secondsLeft;
        }
    }

    /**
     * 清除手机号
     */
    View.OnClickListener clearPhoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears the number and moves focus back to it.
            phoneInput.setText("");
            phoneInput.requestFocus();
        }
    };

    /**
     * "1-5551234" gives "1"; null, empty, or text without "-" gives "86".
     */
    public static String extractCountryCode(String phoneNo) {
        if (TextUtils.isEmpty(phoneNo)) {
            return "86";
        }
        String split[] = phoneNo.split("-");
        if (split.length > 1) {
            return split[0];
        }
        return "86";
    }

    public void setPasswordHint(String hintText) {
        if (TextUtils.isEmpty(hintText)) {
            return;
        }
        passwordToggle.setHint(hintText);
    }

    public int getCountdownSeconds() {
        return countdown == null ? 0 : countdown.getSecondsLeft();
    }

    /**
     * 设置手机号码
     *
     * @param phoneNo 手机号码
     */
    public void setPhoneNumber(@Nullable String phoneNo) {
        // Fills both fields but leaves them editable.
        fillPhone(phoneNo, false);
    }

    /**
     * "1-5551234" sets the code to "+1" and the phone to "5551234"; text without "-" goes in whole
     * with "+86". Setting the code fires the watcher, which updates the phone length limit.
     */
    private void fillPhone(@Nullable String phoneNo, boolean lockAfterFill) {
        if (TextUtils.isEmpty(phoneNo)) {
            return;
        }
        String cc;
        String split[] = phoneNo.split("-");
        if (split.length > 1) {
            cc = "+" + split[0];
            phoneInput.setText(split[1]);
        } else {
            phoneInput.setText(phoneNo);
            cc = "+86";
        }
        countryCodeInput.setText(cc);

        // Locking disables and recolors both fields and removes the country field's compound
        // drawables.
        if (lockAfterFill) {
            int textColor = ContextCompat.getColor(AppMain.getContext(), R.color.color_game_21);
            countryCodeInput.setEnabled(false);
            phoneInput.setEnabled(false);
            countryCodeInput.setTextColor(textColor);
            phoneInput.setTextColor(textColor);
            // After the id change, a lookup by R.id.edit_phone_number no longer finds this field.
            phoneInput.setId(R.id.edit_phone_number_before);
            countryCodeInput.setCompoundDrawables(null, null, null, null);
        }
    }

    public void setLockedPhoneNumber(@Nullable String phoneNo) {
        fillPhone(phoneNo, true);
    }

    /**
     * Empty values are ignored here and again in PasswordToggle.setPassword.
     */
    public void setPassword(String pw) {
        if (!TextUtils.isEmpty(pw)) {
            passwordToggle.setPassword(pw);
        }
    }

    public void setVerifyCode(String verifyCode) {
        if (!TextUtils.isEmpty(verifyCode)) {
            verifyCodeInput.setText(verifyCode);
        }
    }

    /**
     * onStart is called only when a countdown starts at 60 seconds; onFinish is posted to the main
     * thread each time a countdown ends.
     */
    public interface CountdownListener {

        /**
         * 开始获取验证码的按钮。
         */
        void onStart();

        /**
         * 完成获取可重新获取验证码倒计时。
         */
        void onFinish();

    }

}
