/*
 * Shared base for the account screens. Each subclass gives a page type, and the fragment registers
 * itself under that type in FragmentRegistry while a form countdown runs, then unregisters on
 * finish or submit. After a login or password call succeeds, enterAccount posts an
 * AccountEnterCallback to VipStatusUpdater on the main handler. That callback stores the returned
 * user info and session and reports to an AccountResultCallback, which ends in the subclass's
 * onSubmit or onCancel. A static retryListener carries a deferred onSubmit across a free trial
 * request.
 */
package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.DalvolinUserInfo;
import cn.valnetia.gamemaster.bean.DalvolinUserSession;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.LoginResponse;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.event.VipStateManager;
import cn.valnetia.gamemaster.ui.ActivityUserAccount;
import cn.valnetia.gamemaster.ui.TitledFragment;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.LoginFormHolder;

import com.dalvolin.common.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 账号控制基类
 */
public abstract class BaseAccountFragment extends TitledFragment {
    /**
     * Static, so every account fragment shares it and it outlives any one of them.
     * AccountResultCallback.onSuccess2 reassigns it when the trial state is 2 or 3.
     */
    public static RetryListener retryListener;

    private RefreshListener refreshListener;

    /**
     * Passes a countdown's start and finish to FragmentRegistry, keyed by getPageType, so this
     * fragment can be found by its page type while a countdown runs.
     */
    protected LoginFormHolder.CountdownListener viewListener = new LoginFormHolder.CountdownListener() {
        @Override
        public void onStart() {
            FragmentRegistry.registerFragment(getPageType(), BaseAccountFragment.this);
        }

        @Override
        public void onFinish() {
            FragmentRegistry.unregisterFragment(getPageType());
        }
    };

    public void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    protected void showMessage(int type) {
        showMessageWithFlag(type, false);
    }

    /**
     * Opens the page for type on top of the stack in ActivityUserAccount and passes flag along.
     * showMessage is this call with flag false.
     */
    protected void showMessageWithFlag(int type, boolean flag) {
        ActivityUserAccount.launchFragmentStacked(getActivity(), type, flag);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after the base class has restored view state, so the listener sees the restored
        // views. With no listener set, nothing happens; onDestroy clears it.
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        refreshListener = null;
    }

    /**
     * A null root or an empty title leaves the button as it is. A layout without R.id.text_button
     * is skipped rather than failing.
     */
    protected void setButtonText(View rootView, String title) {
        if (rootView != null && !TextUtils.isEmpty(title)) {
            TextView textView = (TextView) rootView.findViewById(R.id.text_button);
            if (textView == null) return;
            textView.setText(title);
        }
    }

    /**
     * Removes this page type from FragmentRegistry, as the countdown's onFinish does.
     */
    protected void onSubmit() {
        FragmentRegistry.unregisterFragment(getPageType());
    }

    /**
     * eventType 1 records register_result and register_phonecode as a register click. Types 2 and
     * 7 record the single pair typeKey to typeValue as a password-login click. Any other type
     * leaves eventId null and reports nothing.
     */
    public static void trackAccountEvent(@NonNull Context context, int eventType, String typeKey, String typeValue, String code) {
        HashMap<String, String> data = new HashMap<>(2);
        StatReporter.StatEvent eventId = null;
        switch (eventType) {
            case 1:
                data.put("register_result", typeValue);
                data.put("register_phonecode", code);
                eventId = StatReporter.StatEvent.ACCOUNT_REGISTER_CLICK;
                break;

            case 2:
            case 7:
                data.put(typeKey, typeValue);
                eventId = StatReporter.StatEvent.ACCOUNT_LOGIN_PASSWORD_LOGIN_CLICK;
                break;
        }
        if (eventId != null) {
            StatReporter.reportEventWithMap(context, eventId, data);
        }
    }

    /**
     * hasNickNameAndNotSession becomes the callback's fastLogin flag, which picks the third-party
     * save path. enterCallback receives the final success or failure.
     */
    public static void enterAccount(Activity activity, LoginResponse loginResponse, boolean hasNickNameAndNotSession, VipStatusUpdater.UpdateListener enterCallback) {
        MainHandler handler = MainHandler.getInstance();
        VipStatusUpdater.postUpdate(new AccountEnterCallback(activity, handler, hasNickNameAndNotSession, loginResponse, enterCallback), handler);
    }

    abstract int getPageType();

    /**
     * An inner, non-static class, so it uses the enclosing fragment's getTitle and showMessage on
     * failure. The activity is held weakly so a pending request does not keep it alive.
     */
    abstract class AccountResultCallback implements VipStatusUpdater.UpdateListener {
        private final WeakReference<Activity> activityRef;

        AccountResultCallback(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess2() {
            // The activity is read as an ActivityUserAccount. If it has been collected or shows no
            // current fragment, the trial is skipped and onSubmit runs directly.
            ActivityUserAccount activityUserAccount = (ActivityUserAccount) this.activityRef.get();
            if ((activityUserAccount != null ? activityUserAccount.getCurrentFragment() : null) != null) {
                FreeVipTrial trial = new FreeVipTrial(this.activityRef.get());
                // Trial state -1 submits at once with no trial request. States 2 and 3 put
                // onSubmit into the static retryListener, to run when onRetry is called. Any other
                // state submits first and still makes the trial request.
                if (trial.getTrialState() != -1) {
                    if (trial.getTrialState() == 2 || trial.getTrialState() == 3) {
                        retryListener = new RetryListener() {
                            @Override
                            public void onRetry() {
                                AccountResultCallback.this.onSubmit();
                            }
                        };
                    } else {
                        onSubmit();
                    }
                    trial.requestTrial(retryListener);
                    return;
                }
                onSubmit();
                return;
            }
            onSubmit();
        }

        @Override
        public void onFailure2(int errorCode) {
            // The message reads as title, then the action-succeeded string, a comma, and the
            // identify-failed string.
            String message = String.format("%s%s, %s", getTitle(), UiUtils.getStringRes(null, R.string.dialog_message_action_succeed), UiUtils.getStringRes(null, R.string.dialog_text_identify_failed));
            final Activity activity = this.activityRef.get();
            // With no live activity a toast is shown. Otherwise a dialog appears, and dismissing
            // it opens page type 2 through the enclosing fragment. onCancel runs right away in
            // both cases, not after the dialog closes.
            if (activity == null || activity.isFinishing()) {
                UiUtils.showToast(message);
            } else {
                UiUtils.showMessageDialog(activity, R.string.dialog_text_identify_failed, message,
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                BaseAccountFragment.this.showMessage(2);
                            }
                        });
            }
            onCancel();
        }

        protected abstract void onCancel();

        protected abstract void onSubmit();

        /**
         * Returning false means AccountEnterCallback sends this listener's errors to
         * notifyFailure, never to the base class.
         */
        @Override
        public boolean isCancelled() {
            return false;
        }

        /**
         * Returning true makes AccountEnterCallback call getPriceText before saving and
         * dismissAndNavigate on failure.
         */
        @Override
        public boolean isFinished() {
            return true;
        }
    }

    public interface RetryListener {
        void onRetry();
    }

    public interface RefreshListener {
        void onRefresh();
    }

    /**
     * Step that VipStatusUpdater runs after a login. beginRequest writes the response into
     * AccountManager, later VIP results go to VipStateManager, and the outcome goes to the wrapped
     * listener. Its behaviour depends on that listener's isFinished and isCancelled flags.
     */
    static class AccountEnterCallback extends VipStatusUpdater.BaseUpdater {
        final boolean fastLogin;
        private final VipStatusUpdater.UpdateListener callback;
        private final LoginResponse loginResponse;

        AccountEnterCallback(Activity activity, Handler handler, boolean test, LoginResponse loginResponse, VipStatusUpdater.UpdateListener updateListener) {
            super(activity, handler);
            this.fastLogin = test;
            this.loginResponse = loginResponse;
            this.callback = updateListener;
        }

        @Override
        protected void beginRequest() {
            // getPriceText runs only when a callback exists and reports finished. The account is
            // then stored by the third-party path when fastLogin is set, and by the plain path
            // otherwise.
            if (isRetryAllowed()) {
                getPriceText();
            }
            if (fastLogin) {
                saveThirdPartyAccount(loginResponse);
            } else {
                saveAccount(loginResponse);
            }
            Logger.logInfo("DalvolinUser", "UserAccountEnteredStrategy, prepare, set user count info");
        }

        @Override
        public void onWebError(int state) {
            // A cancelled-reporting callback leaves the error to the base class. Otherwise the
            // error becomes notifyFailure, which logs the user out; onFailed splits the same way.
            if (isThirdPartyLogin()) {
                super.onWebError(state);
            } else {
                notifyFailure(state);
            }
        }

        @Override
        public void onSuccess3(UserIdentifier.VipStatus vipStatus) {
            super.onSuccess3(vipStatus);
            // After the base handling, passes the user id, the accel expiry time and whether the
            // state is VIP_EXPIRED to VipStateManager.
            VipStateManager.getInstance().checkVipStatus(AccountManager.getInstance().getUserId(), UserIdentifier.getAccelExpiredTime(), UserIdentifier.VipState.VIP_EXPIRED.equals(vipStatus.getState()));
        }

        @Override
        public void onFailed(int state) {
            if (isThirdPartyLogin()) {
                super.onFailed(state);
            } else {
                notifyFailure(state);
            }
        }

        @Override
        protected void notifySuccess() {
            if (retryUpdate()) {
                this.callback.onSuccess2();
            }
        }

        @Override
        protected void notifyFailure(int state) {
            // First the screen is dismissed, for a callback that reports finished and not
            // cancelled. Logout with OTHER_REASON always follows, and the callback hears
            // onFailure2 last.
            if (!isThirdPartyLogin() && isRetryAllowed()) {
                dismissAndNavigate();
            }
            AccountManager.logout(AccountManager.LogoutReason.OTHER_REASON);
            if (retryUpdate()) {
                this.callback.onFailure2(state);
            }
        }

        /**
         * True when a callback was given. Without one, both helpers below return false.
         */
        private boolean retryUpdate() {
            return this.callback != null;
        }

        private boolean isRetryAllowed() {
            return retryUpdate() && this.callback.isFinished();
        }

        private boolean isThirdPartyLogin() {
            return retryUpdate() && this.callback.isCancelled();
        }

        /**
         * A null response stores nothing. User info is stored with no third-party nickname, type
         * or avatar. The session is logged in whenever present, with no check on its id.
         */
        private static void saveAccount(LoginResponse loginResponse) {
            if (loginResponse == null) {
                return;
            }
            DalvolinUserInfo userInfo = loginResponse.getUserInfo();
            DalvolinUserSession sessionInfo = loginResponse.getSessionInfo();
            if (userInfo != null) {
                AccountManager.getInstance().updateUserInfo(userInfo, null, UserIdentifier.getUserStatus(), null, null);
            }
            if (sessionInfo != null) {
                AccountManager.getInstance().login(sessionInfo);
            }
            Logger.logInfo("DalvolinUser", String.format("Identify onAccountEnterSuccess, userId = %s, set user token", UserIdentifier.getIdentifyKey()));
        }

        /**
         * The response must not be null here. If a profile already exists, its third-party
         * nickname, type and avatar carry into the update. The session is logged in only when its
         * sessionId is non-empty.
         */
        private static void saveThirdPartyAccount(LoginResponse loginResponse) {
            DalvolinUserInfo userInfo = loginResponse.getUserInfo();
            DalvolinUserSession sessionInfo = loginResponse.getSessionInfo();
            if (userInfo != null) {
                UserProfile userProfile = AccountManager.getInstance().getUserSession();
                if (userProfile == null) {
                    AccountManager.getInstance().updateUserInfo(userInfo, null, UserIdentifier.getUserStatus(), null, null);
                } else {
                    AccountManager.getInstance().updateUserInfo(userInfo, userProfile.getThirdPartNickName(), UserIdentifier.getUserStatus(), userProfile.getThirdPartType(), userProfile.getAvatarBitmap());
                }
            }
            if (sessionInfo != null && !TextUtils.isEmpty(sessionInfo.sessionId)) {
                AccountManager.getInstance().login(sessionInfo);
            }
            Logger.logInfo("DalvolinUser", String.format("Identify onThirdPartAuthSuccess, user id = %s", UserIdentifier.getIdentifyKey()));
        }
    }
}
