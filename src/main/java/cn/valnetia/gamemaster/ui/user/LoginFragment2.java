/*
 * Drives the phone-number step of login: it prefills the phone field, enables the send button only
 * while the number validates, and on tap checks the privacy box and a per-number 60-second
 * cooldown before asking the server for a verification code. The answer comes back through
 * sendCodeCallback, which turns HTTP status and server result codes into toasts and a success or
 * failure report. The QQ and WeChat buttons hand off to UserLoginManager after registering a
 * weakly held listener, which onDestroyView removes. The last send time and phone are static, so
 * the cooldown carries across fragment instances in the same process.
 */
package cn.valnetia.gamemaster.ui.user;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.LoginResponse;
import cn.valnetia.gamemaster.data.RememberState;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.exception.AccountException;
import cn.valnetia.gamemaster.token.HttpCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.pay.model.Products;
import cn.valnetia.gamemaster.permission.PermissionManager;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.ui.ActivityWeb;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.PhoneInputView;
import cn.valnetia.gamemaster.ui.view.Web;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页第一步<br/>
 * 输入手机号、请求验证码
 */
public class LoginFragment2 extends BaseAccountFragment {

    /**
     * Wraps the phone and country-code row and supplies the edit text, the clear button,
     * validation and the combined phone string that is sent.
     */
    private PhoneInputView phoneInput;
    private EditText phoneEditText;
    private TextView subheadView;
    private ImageView clearButton;
    // 隐私声明选框是否已勾上
    private boolean privacyChecked = false;
    /**
     * Set only by the QQ branch of the third-party click listener; onActivityResult forwards
     * results to it while it is non-null.
     */
    private UserLoginManager.ResultCallback thirdPartyLogin;
    /**
     * Starts with the negative background and no click listener; updateSendButton swaps both as
     * the number becomes valid or invalid.
     */
    private TextView loginButton;

    /**
     * Static so the resend check spans fragment instances. Zero means no cooldown is running: it
     * is reset to 0 before each new request and set to the current time only when the request is
     * accepted.
     */
    public static long lastSendTimeMillis;
    /**
     * Phone of the last accepted send; the cooldown only blocks a tap when the entered phone
     * equals this value.
     */
    public static String lastPhone;

    /**
     * 当前请求的状态
     */
    protected RequestState requestState = RequestState.NO_REQUEST;

    /**
     * 发送“登录验证码”请求的回调
     */
    private HttpCallback sendCodeCallback = new HttpCallback() {

        // Returns null when the current activity is gone, so no toast text is produced and no
        // failure is reported; otherwise it reports a failure and returns the generic network
        // message.
        @Override
        protected CharSequence getToastText_RequestFail() {
            Activity activity = ActivityBase.getCurrentActivity();
            if (UiUtils.isActivityGone(activity))
                return null;
            reportCodeResult(false);
            return activity.getString(R.string.text_net_abnormal_check_and_retry);
        }

        @Override
        public void onNetworkUnavailable() {
            reportCodeResult(false);
            UiUtils.showToastRes(R.string.text_net_abnormal_check_and_retry);
        }

        @Override
        protected void onSuccess(HttpResponse response) {
            // A 403 means the server refused, and its body carries the reason. Both 200 and 202
            // count as sent. Any other status is reported as a failure with the verify-code-failed
            // toast.
            if (403 == response.statusCode) {
                reportCodeResult(false);
                showSendCodeError(response.body);
            } else {
                if (200 != response.statusCode && 202 != response.statusCode) {
                    // 未能确定
                    reportCodeResult(false);
                    UiUtils.showToastRes(R.string.login_verify_code_failed);
                    return;
                }
                reportCodeResult(true);
                // 发送成功
                UiUtils.showToastRes(R.string.login_verify_code_send);
            }
        }

        // Parses the body as JSON and picks a toast by its resultCode: 101, 102 and 103 each have
        // their own message, and any other code gets the generic network one. A null body,
        // unparseable JSON or a missing resultCode skips the early return and reaches the same
        // generic message below.
        private void showSendCodeError(byte[] body) {

            if (null != body) {
                try {
                    JSONObject object = new JSONObject(new String(body));
                    int resultCode = object.getInt("resultCode");
                    switch (resultCode) {
                        case 101:
                            UiUtils.showToastRes(R.string.login_verify_code_max);
                            break;
                        case 102:
                            UiUtils.showToastRes(R.string.login_verify_code_no_resend);
                            break;
                        case 103:
                            UiUtils.showToastRes(R.string.login_verify_code_frequently);
                            break;
                        default:
                            UiUtils.showToastRes(R.string.text_net_abnormal_check_and_retry);
                            break;
                    }
                    // Returning here keeps the fallback toast after the if block from showing a
                    // second message.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            UiUtils.showToastRes(R.string.text_net_abnormal_check_and_retry);
        }
    };

    /**
     * 第三方登录按钮的点击事件
     */
    private final View.OnClickListener thirdPartyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both branches record the login way as "thirdparty", then stop early and report "no"
            // when UiUtils.canShareTo rejects the channel. The listener is registered only after
            // that check, so an unavailable channel never registers one.
            switch (view.getId()) {

                case R.id.button_login_qq:
                    StatReporter.reportEventWithLabel(getActivity(), StatReporter.StatEvent.PAGE_LOGIN_OTHERWAY_CLICK, "qq");
                    StatReporter.reportEventWithLabel(getActivity(), StatReporter.StatEvent.PAGE_LOGIN_MESSAGE_CLICK, "QQ");

                    StatReporter.reportEventWithLabel(getActivity(), StatReporter.StatEvent.ACCOUNT_LOGIN_THIRDPARTY_CLICK, "qq");
                    ConfigManager.getInstance().setLoginWay("thirdparty");
                    if (!UiUtils.canShareTo(getActivity(), UiUtils.ShareChannel.QQ)) {
                        StatReporter.reportEventWithKeyValue(getActivity(), StatReporter.StatEvent.PAGE_LOGIN_IN_SUCCESS, "qq", "no");
                        return;
                    }
                    registerLoginListener();
                    // The returned callback is kept so onActivityResult can pass the QQ result
                    // back to it.
                    thirdPartyLogin = UserLoginManager.instance.requestLogin(getActivity(), false);
                    StatReporter.reportEventWithKeyValue(getActivity(), StatReporter.StatEvent.PAGE_LOGIN_IN, "login_method", "qq");
                    break;
                case R.id.button_login_weixin:
                    StatReporter.reportEventWithLabel(getActivity(), StatReporter.StatEvent.PAGE_LOGIN_OTHERWAY_CLICK, "wechat");
                    StatReporter.reportEventWithLabel(getActivity(), StatReporter.StatEvent.PAGE_LOGIN_MESSAGE_CLICK, "weixin");
                    StatReporter.reportEventWithLabel(getActivity(), StatReporter.StatEvent.ACCOUNT_LOGIN_THIRDPARTY_CLICK, "weichat");
                    ConfigManager.getInstance().setLoginWay("thirdparty");
                    if (!UiUtils.canShareTo(getActivity(), UiUtils.ShareChannel.WEIXIN)) {
                        StatReporter.reportEventWithKeyValue(getActivity(), StatReporter.StatEvent.PAGE_LOGIN_IN_SUCCESS, "wechat", "no");
                        return;
                    }
                    registerLoginListener();
                    // The WeChat request can throw AccountException; in that case its message is
                    // shown as a toast and the PAGE_LOGIN_IN event is not reported.
                    try {
                        UserLoginManager.instance.requireLogin(getActivity(), false);
                        StatReporter.reportEventWithKeyValue(getActivity(), StatReporter.StatEvent.PAGE_LOGIN_IN, "login_method", "wechat");
                    } catch (AccountException e) {
                        UiUtils.showToast(e.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public CharSequence getTitle() {
        return UiUtils.getStringRes(getActivity(), R.string.account_action_title_login);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        StatReporter.reportEventWithKeyValue(getActivity().getApplicationContext(), StatReporter.StatEvent.PAGE_LOGIN_IN, "login_method", "message");
        View result = inflater.inflate(R.layout.fragment_user_login, container, false);
        phoneInput = new PhoneInputView(result.findViewById(R.id.phone_and_countrycode));
        clearButton = phoneInput.getClearButton();
        phoneEditText = phoneInput.getPhoneEditText();
        phoneEditText.addTextChangedListener(phoneTextWatcher);
        subheadView = (TextView) result.findViewById(R.id.login_subhead);
        // The subhead format string is filled with the free acceleration days from Products.
        subheadView.setText(
                String.format(
                        getActivity().getString(R.string.fragment_login_subhead_text),
                        Products.freeAccelDays
                )
        );

        // The button text is set through the base class before loginButton is looked up. The
        // button then stays inert, with no listener, until the text watcher sees a valid number.
        setButtonText(result,getActivity().getString(R.string.fragment_login_get_verify_code_button_text));
        loginButton = (TextView) result.findViewById(R.id.text_button);
        loginButton.setBackgroundResource(R.drawable.shape_login_button_negative);

        setupThirdPartyLogin(result);


        setupPrivacyStatement(getActivity(), result);
        // Runs after the text watcher is attached, so a prefilled valid number enables the send
        // button at once.
        fillPhoneNumber(getActivity());
        StatReporter.reportEvent(getActivity(), StatReporter.StatEvent.PAGE_LOGIN_OTHERWAY_IN);
        // The pending source is reported once and then cleared, so later openings of the page do
        // not report it again.
        if (!TextUtils.isEmpty(AccountGate.getPendingSource())){
            StatReporter.reportEventWithLabel(getActivity(),
                    StatReporter.StatEvent.PAGE_LOGIN_OTHERWAY_FROM,
                    AccountGate.getPendingSource());
            AccountGate.setPendingSource(null);
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the keyboard after a 500 ms delay on the main handler; the runnable checks the
        // activity again when it runs.
        MainHandler.getInstance().postDelayed(showKeyboardRunnable, 500);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private void fillPhoneNumber(@Nullable Activity activity) {
        if (UiUtils.isActivityGone(activity))
            return;
        String number = new RememberState().getMessagePhone();
        if (number != null) {
            phoneInput.setPhone(number,false);
            // The remembered value may hold a dash, and the cursor goes to the length of the part
            // after the first dash. For example, "86-13800000000" places it at 11; without a dash
            // the whole length is used.
            String[] s = number.split("-");
            int index = s.length >1 ? s[1].length() : number.length();
            phoneEditText.setSelection(index);
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        if (!PermissionManager.getInstance().isPermissionGranted(activity.getApplicationContext(), Manifest.permission.READ_PHONE_STATE)) {
            return;
        }

        String tel = telephonyManager.getLine1Number();
        if (TextUtils.isEmpty(tel)) {
            return;
        }
        // Only +86 numbers are filled in, with the prefix stripped: "+8613800000000" becomes
        // "13800000000", and the cursor goes to its end. Numbers with any other prefix leave the
        // field untouched.
        if (tel.startsWith("+86")) {
            try {
                tel = tel.substring(3);
                phoneEditText.setText(tel);
                phoneEditText.setSelection(tel.length());
            } catch (IndexOutOfBoundsException e) {
            }
        }
    }

    /**
     * The checkbox listener copies its state into privacyChecked, which the send click checks
     * before it requests a code.
     */
    private void setupPrivacyStatement(final Activity host, View result) {
        if (UiUtils.isActivityGone(host)) {
            return;
        }
        CheckBox checkBox = (CheckBox) result.findViewById(R.id.privacy_checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                privacyChecked = isChecked;
            }
        });

        TextView textTerms = (TextView) result.findViewById(R.id.text_privacy_statement);
        String privacy = UiUtils.getStringRes(host, R.string.privacy_statement_privacy_message);

        String terms = UiUtils.getStringRes(host, R.string.privacy_statement_service_message);
        String text = String.format(UiUtils.getStringRes(host, R.string.login_accept_text), terms, privacy);
        SpannableString spannable = new SpannableString(text);
        final int LINK_TEXT_COLOR = host.getResources().getColor(R.color.color_game_32);
        // The privacy text is located by its last occurrence in the formatted sentence and the
        // terms text by its first. Each pair of offsets is used for both the colour span and the
        // clickable span.
        int psStart = text.lastIndexOf(privacy);
        int psEnd = psStart + privacy.length();
        int tsStart = text.indexOf(terms);
        int tsEnd = tsStart + terms.length();
        spannable.setSpan(new ForegroundColorSpan(LINK_TEXT_COLOR), psStart, psEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(LINK_TEXT_COLOR), tsStart, tsEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Colours and underlines the privacy range. A tap reports two events and opens the privacy
        // page in ActivityWeb.
        spannable.setSpan(new ClickableSpan() {
                              @Override
                              public void onClick(@NonNull View widget) {
                                  StatReporter.reportEvent(host, StatReporter.StatEvent.PRIVACYREMINDER_PROMPT_PRIVACY_CLICK);
                                  StatReporter.reportEventWithLabel(host, StatReporter.StatEvent.AGREEMENT_POPUP, "privacy_agreement");
                                  ActivityWeb.open(host, Web.getPrivacyUrl(host), R.string.activity_label_privacy_agreement, false);
                              }

                              @Override
                              public void updateDrawState(@NonNull TextPaint ds) {
                                  ds.setColor(LINK_TEXT_COLOR);
                                  ds.setUnderlineText(true);
                              }
                          }, psStart, psEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE

        );
        // Same as the privacy link, but it reports the service events and opens the service
        // agreement page.
        spannable.setSpan(new ClickableSpan() {
                              @Override
                              public void onClick(@NonNull View widget) {
                                  StatReporter.reportEvent(host, StatReporter.StatEvent.PRIVACYREMINDER_PROMPT_SERVICE_CLICK);
                                  StatReporter.reportEventWithLabel(host, StatReporter.StatEvent.AGREEMENT_POPUP, "service_agreement");
                                  ActivityWeb.open(host, Web.getServiceAgreementUrl(host), R.string.activity_label_service_agreement, false);
                              }

                              @Override
                              public void updateDrawState(@NonNull TextPaint ds) {
                                  ds.setColor(LINK_TEXT_COLOR);
                                  ds.setUnderlineText(true);
                              }
                          }, tsStart, tsEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE

        );

        textTerms.setText(spannable);
        // Without LinkMovementMethod the TextView would not deliver taps to the ClickableSpans.
        textTerms.setMovementMethod(LinkMovementMethod.getInstance());

    }

    private void setupThirdPartyLogin(View root) {
        // When feature two is on, the whole third-party container is hidden and no listeners are
        // attached. Otherwise both buttons share thirdPartyClickListener, which dispatches on the
        // view id.
        if (UiUtils.isFeatureTwoOn()) {
            // 隐藏第三方登录
            View thirdPartLoginContainer = root.findViewById(R.id.third_part_login_container);
            UiUtils.setVisibilityIfChanged(thirdPartLoginContainer,View.GONE);
        } else {
            root.findViewById(R.id.button_login_weixin).setOnClickListener(thirdPartyClickListener);
            root.findViewById(R.id.button_login_qq).setOnClickListener(thirdPartyClickListener);
        }
    }


    @Override
    public void onDestroyView() {
        // Unregistering and nulling the field lets a recreated view register a fresh listener
        // through registerLoginListener.
        UserLoginManager.instance.removeItem(loginListener);
        loginListener = null;
        super.onDestroyView();
    }

    /**
     * 延迟弹出小键盘的Runnable
     */
    private final Runnable showKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable can fire after the fragment is detached, so the activity is checked
            // again; a missing input method service also ends it quietly.
            Activity activity = getActivity();
            if (UiUtils.isActivityGone(activity))
                return;
            InputMethodManager manager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager == null)
                return;
            phoneEditText.requestFocus();
            manager.showSoftInput(phoneEditText, 0);
        }
    };

    /**
     * 手机号码输入的输入监听器
     */
    TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button shows for any non-empty text, while the send button depends on full
            // validation. A partial number therefore shows the clear button but keeps sending
            // disabled.
            clearButton.setVisibility(s.length() < 1 ? View.GONE : View.VISIBLE);
            boolean validNumber = phoneInput.isNumberValid();
            updateSendButton(validNumber);
        }
    };

    /**
     * Registers at most once per view; onDestroyView removes it. The listener holds the fragment
     * weakly, so the manager alone does not keep it alive.
     */
    private void registerLoginListener() {
        if (loginListener == null) {
            loginListener = new WeakLoginListener(this);
            UserLoginManager.instance.addItem(loginListener);
        }
    }

    /**
     * Results are forwarded only after a QQ login has started from this fragment; otherwise they
     * are dropped here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (thirdPartyLogin != null) {
            thirdPartyLogin.onResult(requestCode, resultCode, data);
        }
    }

    private View.OnClickListener createSendCodeClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RememberState rememberState = new RememberState();

                StatReporter.reportEventWithLabel(getActivity(), StatReporter.StatEvent.PAGE_LOGIN_OTHERWAY_CLICK, "getcode");
                // The checks run in order: number validation, then the privacy box, then the
                // cooldown. Any failure returns before a request is made.
                if (!phoneInput.validate()) {
                    return;
                }
                if (!privacyChecked) {
                    UiUtils.showToastRes(R.string.text_remind_check_terms);
                    return;
                }

                String phone = phoneInput.getPhone();
                // The interval defaults to 60, so a first send, or a clock now earlier than the
                // last send, never blocks. Example: a last send at 100000 ms and now at 130000 ms
                // give 30 s, so the same phone is blocked while a different phone goes through.
                long intervalSec = 60;
                if (lastSendTimeMillis != 0) {
                    long now = System.currentTimeMillis();
                    if (now >= lastSendTimeMillis) {
                        intervalSec = (now - lastSendTimeMillis) / 1000;
                    }
                }
                if (TextUtils.equals(phone, lastPhone) && intervalSec < 60) {
                    phoneEditText.clearFocus();
                    // A blocked tap shows the same flagged message as an accepted send and makes
                    // no request.
                    showMessageWithFlag(14, true);
                    return;
                }
                lastSendTimeMillis = 0;

                UserProfile userProfile = AccountManager.getInstance().getUserSession();
                // A user id is passed only when the phone is empty and a session exists; otherwise
                // it is null.
                String userId = TextUtils.isEmpty(phone) && userProfile != null ? userProfile.getUserId() : null;
                // State is updated only when the request is accepted. If it returns false,
                // lastSendTimeMillis stays 0, so the next tap is not throttled.
                if (AccountApi.requestVerificationCode(phone, userId, sendCodeCallback)) {
                    phoneEditText.clearFocus();

                    showMessageWithFlag(14, true);
                    lastSendTimeMillis = System.currentTimeMillis();
                    lastPhone = phone;
                    // The RememberState created at the start of the click is saved only after an
                    // accepted send.
                    rememberState.saveState();
                }
            }
        };
    }

    /**
     * Skips the report when the activity is gone, since the report needs it as context.
     */
    private void reportCodeResult(boolean isSucc) {
        if (UiUtils.isActivityGone(getActivity()))
            return;
        StatReporter.reportEventWithLabel(getActivity(), StatReporter.StatEvent.PAGE_LOGIN_OTHERWAY_CODERESULT, isSucc ? "succeed" : "fail");
    }

    @Override
    int getPageType() {
        return 2;
    }

    /**
     * The constructor is private, so instances are created only inside LoginFragment2, through
     * registerLoginListener.
     */
    public static final class WeakLoginListener implements UserLoginManager.LoginCallback {

        private final WeakReference<LoginFragment2> fragmentRef;

        private WeakLoginListener(LoginFragment2 fragment) {
            fragmentRef = new WeakReference<LoginFragment2>(fragment);
        }

    }

    /**
     * 登录网络请求的状态
     */
    enum RequestState {
        /**
         * 没有发起过请求
         */
        NO_REQUEST,

        /**
         * 发起过请求，但未完成（并不知道请求的成功/失败结果）
         */
        REQUEST_EXECUTED,

        /**
         * 发起过请求，且请求成功
         */
        REQUEST_SUCCEEDED,

    }

    public static RetryListener getDefaultListener() {
        return retryListener;
    }

    /**
     * Null until the first third-party attempt in a view's lifetime; registerLoginListener treats
     * null as not yet registered, and onDestroyView resets it.
     */
    private UserLoginManager.LoginCallback loginListener;

    /**
     * True only when the response's login status equals REGISTER's value of 1; UNKNOWN (0) and
     * LOGIN (2) give false.
     */
    public static boolean isRegisterStatus(@NonNull LoginResponse loginResponse) {
        return loginResponse.getLoginStatus() == AccountStatus.REGISTER.getLoginStatus();
    }

    public interface LoginCallback {
        void onStatusChanged(int status);

        void onLoginResult(int status, UserProfile data, String errorMsg, String phoneCode, AccountStatus accountStatus);
    }

    /**
     * Each constant carries the integer that isRegisterStatus compares with
     * LoginResponse.getLoginStatus.
     */
    public enum AccountStatus {
        UNKNOWN(0), REGISTER(1), LOGIN(2);

        int loginStatus;

        public int getLoginStatus() {
            return loginStatus;
        }

        AccountStatus(int loginStatus) {
            this.loginStatus = loginStatus;
        }
    }

    /**
     * Called on every text change. A valid number attaches a new send listener each time; an
     * invalid one removes the listener, so taps do nothing.
     */
    private void updateSendButton(boolean enable) {
        if (enable) {
            loginButton.setBackgroundResource(R.drawable.selector_login_button);
            loginButton.setOnClickListener(createSendCodeClickListener());

        } else {
            loginButton.setBackgroundResource(R.drawable.shape_login_button_negative);
            loginButton.setOnClickListener(null);
        }
    }

    public interface ActivityResultListener {
        void onResult(int requestCode, String code, String payload);
    }
}
