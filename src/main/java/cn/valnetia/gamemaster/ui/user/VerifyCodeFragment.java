/*
 * Drives the SMS-code login screen: it shows the phone number from the previous login page, runs a
 * resend countdown, submits the code once all digits are typed, and turns the server reply into
 * toasts, stat events and account entry. The countdown is seeded from LoginFragment2's last send
 * time, so reopening the page resumes the remaining wait. Login replies go through
 * LoginResponseCallback. A reply with result code 0 is passed to enterAccount, whose submit
 * callback leads to onLoginSucceeded. Resend requests use the separate loginCallback, which only
 * reports and toasts the outcome.
 */
package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.app.LoginInputValidator;
import cn.valnetia.gamemaster.bean.DalvolinUserInfo;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.LoginResponse;
import cn.valnetia.gamemaster.data.RememberState;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.security.DataReporter;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.LoginFormHolder;
import cn.valnetia.gamemaster.ui.view.VerifyEditText;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the verification-code step; the phone number is read from LoginFragment2.lastPhone
 * in onCreateView, not from arguments.
 */
public class VerifyCodeFragment extends BaseAccountFragment{

    private String phoneNumber;
    private TextView subheadView;
    private TextView regainButton;
    private CodeCountDown countDownTimer;
    private VerifyEditText verifyCodeEdit;
    private EditText codeEditText;

    /**
     * Moves from NO_REQUEST to REQUEST_EXECUTED once a login call is dispatched, and to
     * REQUEST_SUCCEEDED in onLoginSucceeded; nothing in this class sets it back.
     */
    protected RequestState requestState = RequestState.NO_REQUEST;

    @Override
    public CharSequence getTitle() {
        return "";
    }

    @Override
    int getPageType() {
        // Passed as the pageId to LoginResponseCallback and to trackAccountEvent, so every
        // login_result event from this page carries it.
        return 14;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_verifycode_input, container, false);

        verifyCodeEdit = (VerifyEditText) view.findViewById(R.id.verify_code_edittext);
        verifyCodeEdit.setInputCompleteListener(inputCompleteListener);
        // The first digit box is the one focusRequester focuses when it raises the keyboard.
        codeEditText = verifyCodeEdit.getFirstEditText();

        regainButton = (TextView) view.findViewById(R.id.verify_code_regain);
        regainButton.setOnClickListener(createRegainClickListener());

        subheadView = (TextView) view.findViewById(R.id.verify_code_input_subhead);
        phoneNumber = LoginFragment2.lastPhone;
        updateSubhead();

        countDownTimer = new CodeCountDown(getActivity(), regainButton,
                view.findViewById(R.id.count_down_text), (TextView) view.findViewById(R.id.count_down_text),
                viewListener);
        // Remaining wait is 60 minus whole seconds since the last send; e.g. a send 15.4 s ago
        // gives 15400/1000 = 15, so the count resumes at 45. A wait over 60 s gives a negative
        // value, which is clamped to 0, and start(0) ends the countdown on its first tick.
        long currTime = System.currentTimeMillis();

        //刷新UI,设置倒计时
        long time = 60L - ((currTime - LoginFragment2.lastSendTimeMillis) / 1000L);
        countDownTimer.start(time >= 0 ? (int)time : 0);

        StatReporter.reportEvent(getActivity(), StatReporter.StatEvent.PAGE_CODEINPUT_IN);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The 100 ms delay lets the resumed view settle before focus is requested; the runnable
        // checks itself whether the activity is still alive.
        MainHandler.getInstance().postDelayed(focusRequester, 100L);
    }
    /**
     * Called by inputCompleteListener with the full code. The login way is recorded as "SMS"
     * before validation, so it is set even when an invalid phone or code makes the method return
     * without a request.
     */
    public void submitVerifyCode(@NonNull String verifyCode) {
        StatReporter.reportEventWithLabel(getActivity(), StatReporter.StatEvent.PAGE_LOGIN_MESSAGE_CLICK, "login");
        ConfigManager.getInstance().setLoginWay("SMS");
        if (!LoginInputValidator.isValidPhoneNumber(phoneNumber)) return;
        if (!LoginInputValidator.isValidVerifyCode(verifyCode)) return;

        AccountApi.login(phoneNumber, null, verifyCode, null, null,
                new LoginResponseCallback(getActivity(), getPageType()));
        // Set after AccountApi.login returns, meaning the request was handed off, not that it
        // finished.
        requestState = RequestState.REQUEST_EXECUTED;
    }
    /**
     * Handles the login reply for this page. The context is captured at construction so the stat
     * helpers can still report after the fragment's activity changes.
     */
    final class LoginResponseCallback extends ActivityCallback {

        private final int pageId;
        private final Context context;

        LoginResponseCallback(Activity activity, int pageId) {
            super(activity);
            this.context = getCurrentContext();
            this.pageId = pageId;
        }

        @Override
        protected void onSuccess(HttpResponse response) {
            if (response == null) {
                logLoginResult("failed(no response)");
                verifyCodeEdit.showError();
                logLoginOutcome();
                onLoginFailed();
                return;
            }
            // Starts as the HTTP code, so any non-zero status that reaches the final check is
            // logged as the failure reason, e.g. a 400 reply logs "failed(400)".
            int loginFailReason = response.code;
            if (400 == response.code) {
                verifyCodeEdit.showError();
                UiUtils.showToastRes(R.string.account_message_verify_code_error);
            }
            else if (403 == response.code) {
                verifyCodeEdit.showError();
                UiUtils.showToastRes(R.string.account_message_user_unavailable_frozen);
            }
            else if (HttpURLConnection.HTTP_CREATED == response.code || 202 == response.code) {
                if (response.body != null) {
                    LoginResponse loginResponse = new LoginResponse(response.body);

                    int resultCode = loginResponse.getResultCode();
                    if (131 == resultCode) {
                        verifyCodeEdit.showError();
                        UiUtils.showToastRes(R.string.account_message_verify_code_error);
                        loginFailReason = resultCode;
                    }

                    // On success the masked phone becomes the nickname override and the typed
                    // phone is saved in RememberState. The method then returns early, so none of
                    // the failure logging below runs.
                    if (resultCode == 0) {
                        UserProfile.setNicknameOverride(UiUtils.maskMiddle(loginResponse.getUserInfo().phoneNumber));
                        UserProfile.setChannel(loginResponse.getUserInfo().avatar);
                        UserProfile.setToken(loginResponse.getUserInfo().appNickName);
                        RememberState rememberState = new RememberState();
                        rememberState.setMessagePhone(LoginFragment2.lastPhone);
                        rememberState.saveState();

                        handleLoginUser(loginResponse);
                        return;
                    }
                } else {
                    verifyCodeEdit.showError();
                    logLoginResult("failed(no response body)");
                    logLoginOutcome();
                    onLoginFailed();
                    return;
                }
            }
            else {
                verifyCodeEdit.showError();
                String label = String.format(
                        UiUtils.getStringRes(getActivity(),
                                R.string.account_message_server_exception_retry), response.code);
                UiUtils.showToast(label);
            }

            if (loginFailReason != 0) {
                verifyCodeEdit.showError();
                logLoginResult("failed(" + loginFailReason + ")");
                logLoginOutcome();
            }
        }

        @Override
        public void onNetworkUnavailable() {
            verifyCodeEdit.showError();
            logLoginResult("failed(web)");
            logLoginOutcome();
            super.onNetworkUnavailable();
        }

        private void logLoginResult(@NonNull String result) {
            // The country code is taken from the fragment's phoneNumber, not from the reply, since
            // failure replies may carry no user info.
            trackAccountEvent(context, pageId, "login_result", result,
                    LoginFormHolder.extractCountryCode(phoneNumber));
        }

        private void logLoginOutcome() {
            // Shared failure reporting: the same PAGE_LOGIN_IN_SUCCESS event that onLoginSucceeded
            // sends with "yes" is sent here with "no", together with a "fail" code-input result.
            StatReporter.reportEventWithKeyValue(context,
                    StatReporter.StatEvent.PAGE_LOGIN_IN_SUCCESS,
                    "message", "no");
            StatReporter.reportEventWithLabel(context,
                    StatReporter.StatEvent.PAGE_CODEINPUT_RESULT, "fail");
        }

        /**
         * Builds the follow-up callback for enterAccount. Submit leads to onLoginSucceeded; cancel
         * reopens the login page only for a reactivation reply and otherwise does nothing.
         */
        private void handleLoginUser(final LoginResponse response) {
            AccountResultCallback loginProcessCallback = new AccountResultCallback(getActivity()) {
                @Override
                protected void onSubmit() {
                    onLoginSucceeded(response);
                }

                @Override
                protected void onCancel() {
                    if (response.isReactivation()) {
                        LoginHelper.openLoginPage(LoginResponseCallback.this.getActivity(), false);
                    }
                }
            };

            // A register event is saved before entering the account, so it is recorded even if the
            // user later cancels the follow-up step.
            if (LoginFragment2.isRegisterStatus(response)) {
                DataReporter.getInstance().saveRegisterEvent(response.getUserInfo().userId);
            }

            enterAccount(getActivity(), response, true, loginProcessCallback);
        }
    }

    protected void onLoginSucceeded(LoginResponse response) {
        // The state is updated before the activity check, so it reads REQUEST_SUCCEEDED even when
        // the activity is already gone and nothing else runs.
        requestState = RequestState.REQUEST_SUCCEEDED;
        final Activity activity = getActivity();
        if (UiUtils.isActivityGone(activity)) return;

        final Context context = activity.getApplicationContext();
        DalvolinUserInfo userInfo = response.getUserInfo();
        // Falls back to an empty phone when the reply has no user info, so extractCountryCode
        // receives "" instead of failing on a null user.
        String phone = userInfo == null ? "" : userInfo.phoneNumber;
        trackAccountEvent(context, getPageType(), "login_result", "succeed",
                LoginFormHolder.extractCountryCode(phone));
        StatReporter.reportEventWithKeyValue(activity,
                StatReporter.StatEvent.PAGE_LOGIN_IN_SUCCESS,
                "message", "yes");
        StatReporter.reportEventWithLabel(activity,
                StatReporter.StatEvent.PAGE_CODEINPUT_RESULT, "succeed");

        UiUtils.showToastRes(R.string.account_message_welcome_back);
        LoginHelper.reportLoginDetail(context, "login-manual",
                LoginFragment2.isRegisterStatus(response), ConfigManager.getInstance().getLoginWay(),
                UserIdentifier.getUserStatus());
        // A reactivation reply goes back to the login page (flag true) instead of closing this
        // activity.
        if (response.isReactivation()) {
            LoginHelper.openLoginPage(activity, true);
        } else {
            activity.finish();
        }
    }

    /**
     * Only reached for a missing response or a missing body; the other failure paths show their
     * own specific toasts instead.
     */
    protected void onLoginFailed() {
        UiUtils.showToastRes(R.string.account_action_result_login_failed);
    }


    private View.OnClickListener createRegainClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatReporter.reportEventWithLabel(getActivity(), StatReporter.StatEvent.PAGE_CODEINPUT_CLICK, "reget");
                // The resend event is reported before validation, so a click with an invalid phone
                // still counts.
                if (!LoginInputValidator.isValidPhoneNumber(phoneNumber))return;
                UserProfile profile = AccountManager.getInstance().getUserSession();
                String userId = null;
                // A user id from the current session is sent only when phoneNumber is empty.
                if (TextUtils.isEmpty(phoneNumber) && profile != null) {
                    userId = profile.getUserId();
                }

                // The countdown restarts only when requestVerificationCode returns true. If a
                // countdown is still running, start(60) just resets the remaining seconds to 60
                // without posting again.
                if (AccountApi.requestVerificationCode(phoneNumber, userId, loginCallback)) {
                    countDownTimer.start(60);//将获取验证码按钮置为不可用状态，开始倒计时。
                }
            }
        };
    }

    /**
     * Callback for resend requests; it reports a code result of succeed or fail and shows a toast,
     * without touching the login state.
     */
    private HttpCallback loginCallback = new HttpCallback() {
        @Override
        protected CharSequence getToastText_RequestFail() {
            Activity activity = ActivityBase.getCurrentActivity();
            // Returns null and skips the report when there is no live current activity to supply
            // the string.
            if (UiUtils.isActivityGone(activity)) return null;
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
            // A 403 reply is the only case whose body is parsed for a detailed reason; 200 and 202
            // count as sent, and any other code shows the generic send failure.
            if (HttpURLConnection.HTTP_FORBIDDEN == response.code) {
                reportCodeResult(false);
                handleErrorBody(response.body);
            } else if (HttpURLConnection.HTTP_OK == response.code ||
                    HttpURLConnection.HTTP_ACCEPTED == response.code) {
                reportCodeResult(true);
                UiUtils.showToastRes(R.string.login_verify_code_send);
            } else {
                reportCodeResult(false);
                UiUtils.showToastRes(R.string.login_verify_code_failed);
            }
        }

        // Maps resultCode 101, 102 and 103 to their own toasts and any other code to the
        // network-retry toast. The body is decoded with the platform default charset.
        private void handleErrorBody(byte[] body) {
            if (body != null) {
                try {
                    final String content = new String(body);
                    JSONObject obj = new JSONObject(content);
                    int errCode = obj.getInt("resultCode");
                    switch (errCode) {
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
                    }
                    // Returning here skips the fallback toast; a null body or unparsable JSON
                    // falls through to it instead.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            UiUtils.showToastRes(R.string.text_net_abnormal_check_and_retry);
        }

    };


    private void reportCodeResult(boolean isSuccess) {
        // Skips reporting once the fragment's activity is gone, since the stat call needs it.
        if (UiUtils.isActivityGone(getActivity())) return;
        StatReporter.reportEventWithLabel(getActivity(),
                StatReporter.StatEvent.PAGE_LOGIN_OTHERWAY_CODERESULT, isSuccess ? "succeed" : "fail");
    }

    /**
     * Formats the number shown in the subhead. Numbers containing '-' are shown unchanged; others
     * get spaces, and inserting at 7 before 3 keeps index 3 unshifted, e.g. "13812345678" becomes
     * "1381234 5678" and then "138 1234 5678".
     */
    private void updateSubhead() {
        String phoneNumber = this.phoneNumber;
        if (phoneNumber != null && !phoneNumber.contains("-")) {
            StringBuilder buf = new StringBuilder(phoneNumber);
            buf.insert(7, " ");
            buf.insert(3, " ");
            phoneNumber = buf.toString();
        }

        String subhead = String.format(getActivity().getResources().
                        getString(R.string.activity_verify_code_input_subhead),phoneNumber);
        subheadView.setText(subhead);
    }

    /*******************************OnInputCompleteListener******************************/
    VerifyEditText.OnInputCompleteListener inputCompleteListener = new VerifyEditText.OnInputCompleteListener() {
        @Override
        public void onInputComplete(VerifyEditText verifyEditText, String content) {
            submitVerifyCode(content);
        }
    };

    /*********************************countDownTimer***************************************/
    public static class CodeCountDown implements Runnable {

        /**
         * Seconds still to display; run() shows the current value and then decrements it.
         */
        private int remainingSeconds;
        /**
         * True while a countdown is running: start sets it and finish clears it, so a second start
         * call cannot post a second ticking runnable.
         */
        private boolean finished;
        private final TextView textView;
        private final TextView countNum;
        private final View textCount;
        private final LoginFormHolder.CountdownListener listener;
        /**
         * Held weakly so a pending tick does not keep the activity alive; run() reads it each
         * second for the label resource.
         */
        private WeakReference<Activity> activityWeakReference;

        public CodeCountDown(@NonNull Activity context, TextView textView,
                View textCount, TextView countNum, LoginFormHolder.CountdownListener listener) {
            activityWeakReference = new WeakReference<>(context);
            this.textView = textView;
            this.textCount = textCount;
            this.countNum = countNum;
            this.listener = listener;
        }


        /**
         * listener.onStart fires only for a full 60-second start, so a countdown resumed from a
         * shorter remaining time does not signal a new start.
         */
        public void start(final int totalSeconds) {
            remainingSeconds = totalSeconds;
            if (!finished) {
                if (listener != null && totalSeconds == 60) {
                    listener.onStart();
                }
                textView.setEnabled(false);
                // The button text is cleared while the count view is shown; finish restores the
                // regain label.
                textView.setText(null);
                textCount.setVisibility(View.VISIBLE);
                textView.post(this);
                finished = true;
            }
        }

        /**
         * Removes any pending tick, re-enables the regain button and hides the count view. The
         * listener's onFinish is posted to the main handler rather than called inline.
         */
        private void finish() {
            if (finished) {
                textView.removeCallbacks(this);
                textView.setText(R.string.activity_verify_code_regain_text);
                textView.setEnabled(true);
                textCount.setVisibility(View.GONE);
                finished = false;
                if (listener != null) {
                    MainHandler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFinish();
                        }
                    });
                }
            }
        }

        /**
         * Each tick shows the current value, then reschedules itself after one second while the
         * value is still positive. For start(60) the labels run 60 down to 1, and the tick that
         * shows 1 decrements to 0 and calls finish in that same call.
         */
        @Override
        public void run() {
            String label = String.format(
                    activityWeakReference.get().getResources().
                            getString(R.string.activity_verify_code_count_down_text),
                            remainingSeconds);
            countNum.setText(label);
            remainingSeconds--;

            if (remainingSeconds > 0) {
                textView.postDelayed(this, 1000L);
            } else {
                finish();
            }
        }
    }

    /**
     * Shows the soft keyboard on the first digit box; it does nothing if the activity is gone or
     * the input method service is unavailable.
     */
    private final Runnable focusRequester = new Runnable() {
        @Override
        public void run() {
            final Activity activity = getActivity();
            if (UiUtils.isActivityGone(activity)) {
                return;
            }

            InputMethodManager imm = (InputMethodManager)activity.
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            codeEditText.requestFocus();
            imm.showSoftInput(codeEditText, 0);
        }
    };

    /**
     * Progress of the login request made from this page; see requestState for when each value is
     * set.
     */
    enum RequestState {
        NO_REQUEST,

        REQUEST_EXECUTED,

        REQUEST_SUCCEEDED,
    }
}
