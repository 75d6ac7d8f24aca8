/*
 * Base callback for account-system requests that routes each outcome either to its own overrides
 * or to an ErrorHandler. HttpClient calls start before queuing and later calls deliver, which
 * picks onFailure, onUnauthorized or onSuccess. Failures, 401s, lost networks and missing sessions
 * are forwarded to the handler when one is set. The nested handlers set the policy: the base one
 * only toasts, ActivityListener also asks for login, and TokenRequestParams has no activity.
 * Callback and handler each hold their activity weakly.
 */
package cn.valnetia.gamemaster.token;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.lang.ref.WeakReference;

/**
 * 账户系统请求的回调。
 * <p>
 * Every HTTP answer goes to {@link #onSuccess(HttpResponse)} whatever its status, except a 401 to
 * a request made with a session, which goes to {@link #onUnauthorized(HttpResponse)}; a login
 * request (no session yet) reads its 401 in onSuccess. A request that fails without an answer
 * calls {@link #onFailure()}; no network calls {@link #onNetworkUnavailable()}. What is shown to
 * the user for these is up to the {@link ErrorHandler}.
 */
public abstract class ActivityCallback {

    /**
     * 出错时给用户的提示。Without a live activity nothing is shown.
     */
    public static class ErrorHandler {
        /**
         * Weak, so a pending request does not keep a closed activity alive; get() returns null
         * once the activity is collected.
         */
        @NonNull
        private final WeakReference<Activity> activityRef;

        public ErrorHandler(@Nullable Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Nullable
        public Activity getActivity() {
            return activityRef.get();
        }

        /**
         * Every prompt of this class and its subclasses is gated on this check of the weakly held
         * activity.
         */
        protected boolean canShow() {
            return !UiUtils.isActivityGone(getActivity());
        }

        public void onNetworkUnavailable(@NonNull ActivityCallback callback) {
            if (canShow()) {
                UiUtils.showNetDisconnectedToast();
            }
        }

        /**
         * The text comes from the callback, so a callback that overrides getToastText_RequestFail
         * to return null turns off this toast alone.
         */
        public void onFailure(@NonNull ActivityCallback callback) {
            CharSequence text = callback.getToastText_RequestFail();
            if (text != null && canShow()) {
                UiUtils.showToast(text);
            }
        }

        /**
         * Empty here: the base handler ignores a 401 and a missing session, and ActivityListener
         * overrides both.
         */
        public void onUnauthorized(@Nullable HttpResponse response) {
        }

        public void onSessionInfoNull() {
        }
    }

    /**
     * 会话失效（401）或没有会话时请用户重新登录
     */
    public static class ActivityListener extends ErrorHandler {
        /**
         * Handed to the login dialog as is; may be null.
         */
        @Nullable
        private final UiUtils.LoginCallback loginCallback;

        public ActivityListener(@Nullable Activity activity) {
            this(activity, null);
        }

        public ActivityListener(@Nullable Activity activity, @Nullable UiUtils.LoginCallback loginCallback) {
            super(activity);
            this.loginCallback = loginCallback;
        }

        @Override
        public void onUnauthorized(@Nullable HttpResponse response) {
            showLogin();
        }

        @Override
        public void onSessionInfoNull() {
            showLogin();
        }

        private void showLogin() {
            if (canShow()) {
                UiUtils.showLoginDialogWithCallback(getActivity(), loginCallback);
            }
        }
    }

    /**
     * 界面里的请求使用的默认处理
     */
    public static class ActivityCallbackHelper extends ActivityListener {
        public ActivityCallbackHelper(@Nullable Activity activity) {
            super(activity);
        }
    }

    /**
     * 后台刷新 token 等请求：不提示用户
     */
    public static class TokenRequestParams extends ErrorHandler {
        /**
         * No activity is given, so the network and failure prompts depend on canShow with a null
         * activity, and the 401 and no-session cases are ignored.
         */
        public TokenRequestParams() {
            super(null);
        }
    }

    @NonNull
    private final WeakReference<Activity> activityRef;
    /**
     * When this is null, failures, 401s and missing sessions produce no reaction beyond the
     * callback's own overrides.
     */
    @Nullable
    protected final ErrorHandler onHttpUnauthorizedCallBack;

    public ActivityCallback(@Nullable Activity activity) {
        // The default handler shares the callback's activity but only toasts; it does not ask for
        // login on a 401.
        this(activity, new ErrorHandler(activity));
    }

    public ActivityCallback(@Nullable Activity activity, @Nullable ErrorHandler errorHandler) {
        this.activityRef = new WeakReference<>(activity);
        this.onHttpUnauthorizedCallBack = errorHandler;
    }

    @Nullable
    public Activity getActivity() {
        return activityRef.get();
    }

    /**
     * The activity when it is still there, else the application context.
     */
    @NonNull
    public Context getCurrentContext() {
        // Falls back to the application context when no activity was given or it was collected, so
        // the failure text can still be loaded.
        Activity activity = getActivity();
        return activity != null ? activity : AppMain.getContext();
    }

    /**
     * 请求发出时调用（在发起请求的线程上）
     */
    public void start() {
    }

    /**
     * 收到应答（带会话请求的 401 除外）
     */
    protected abstract void onSuccess(HttpResponse response);

    /**
     * 请求失败，没有应答
     */
    protected void onFailure() {
        // A subclass that overrides onFailure without calling super also skips the handler's
        // toast.
        if (onHttpUnauthorizedCallBack != null) {
            onHttpUnauthorizedCallBack.onFailure(this);
        }
    }

    public void onNetworkUnavailable() {
        if (onHttpUnauthorizedCallBack != null) {
            onHttpUnauthorizedCallBack.onNetworkUnavailable(this);
        }
    }

    public void onUnauthorized(HttpResponse response) {
        if (onHttpUnauthorizedCallBack != null) {
            onHttpUnauthorizedCallBack.onUnauthorized(response);
        }
    }

    /**
     * 需要会话却没有登录
     */
    public void onSessionInfoNull() {
        if (onHttpUnauthorizedCallBack != null) {
            onHttpUnauthorizedCallBack.onSessionInfoNull();
        }
    }

    /**
     * 请求失败时提示的文字；null 时不提示
     */
    @Nullable
    protected CharSequence getToastText_RequestFail() {
        // Called from ErrorHandler.onFailure on whichever thread deliver runs on.
        return getCurrentContext().getString(R.string.text_net_abnormal_check_and_retry);
    }

    /**
     * 按状态码分发应答；null 表示请求失败
     *
     * @param withSession 请求是否带了会话（accessToken 头）
     */
    final void deliver(@Nullable HttpResponse response, boolean withSession) {
        // Order matters: null is checked first, then 401, but only for requests that sent an
        // accessToken header; e.g. a login call answered with 401 has no such header and goes to
        // onSuccess, as does any 500.
        if (response == null) {
            onFailure();
        } else if (response.code == 401 && withSession) {
            onUnauthorized(response);
        } else {
            onSuccess(response);
        }
    }
}
