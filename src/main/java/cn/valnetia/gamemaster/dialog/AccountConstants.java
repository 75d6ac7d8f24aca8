/*
 * Runs the daily sign-in for the logged-in user. signIn checks the login and, for an automatic
 * call, the locally stored day, then looks up the sign-in task in LoginHelper2's task list,
 * loading the list first if the task is absent. send posts that task through AccountApi with a
 * SignInCallback, which parses the reply, keeps it as the latest response and reports success to
 * the SignInTask's result callback. Each user's sign-in time and run length sit in the checkin
 * SharedPreferences under keys ending in the user id; recordSignIn writes them and getSignDays
 * reads them.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.PackageChecker;
import cn.valnetia.gamemaster.bean.AccomplishTasksResponse;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.ui.user.ActivityTaskCenter;
import cn.valnetia.gamemaster.ui.user.LoginHelper2;

import com.dalvolin.common.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

/**
 * 每日签到：完成任务中心的签到任务，并按用户记录上次签到时间和连续签到天数
 */
public class AccountConstants {

    private static final String PREFS_NAME = "checkin";
    private static final String KEY_LAST_SIGN_TIME = "last_sign_time_";
    private static final String KEY_SIGN_DAYS = "sign_days_";

    /** 服务器返回：今天已经签到过 */
    public static final int RESULT_ALREADY_SIGNED = 137;

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, with no explicit
     * locking.
     */
    private static final class Holder {
        private static final AccountConstants INSTANCE = new AccountConstants();
    }

    public static AccountConstants getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Written by SignInCallback on every reply that parses and read by getResponse; it keeps the
     * last parsed reply across calls, unsuccessful ones included.
     */
    @Nullable
    private AccomplishTasksResponse response;

    private AccountConstants() {
    }

    private static SharedPreferences prefs() {
        return AppMain.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 上次签到时间（毫秒），没有记录时为 0
     */
    public long getLastSignTime(String userId) {
        // The key is the prefix plus the user id, for example last_sign_time_42, so each user has
        // a separate record.
        return prefs().getLong(KEY_LAST_SIGN_TIME + userId, 0);
    }

    /**
     * 当前用户的连续签到天数
     */
    public int getSignDays() {
        String userId = AccountManager.getInstance().getUserId();
        if (userId == null) {
            return 0;
        }
        SharedPreferences prefs = prefs();
        long last = prefs.getLong(KEY_LAST_SIGN_TIME + userId, 0);
        // A run broken by a missed day counts as none until the next sign-in.
        if (last <= 0 || PackageChecker.toDayIndex(System.currentTimeMillis()) - PackageChecker.toDayIndex(last) > 1) {
            // With the last sign-in on day index 100 and today at 102 the difference is 2, so 0 is
            // returned while the stored count stays untouched.
            return 0;
        }
        return prefs.getInt(KEY_SIGN_DAYS + userId, 0);
    }

    /**
     * Stores a sign-in at the given time: a sign-in the day after the last one extends the run of
     * days, a later one starts a new run, one on the same day changes nothing but the time.
     */
    void recordSignIn(@NonNull String userId, long time) {
        SharedPreferences prefs = prefs();
        long last = prefs.getLong(KEY_LAST_SIGN_TIME + userId, 0);
        int days = prefs.getInt(KEY_SIGN_DAYS + userId, 0);
        int today = PackageChecker.toDayIndex(time);
        // With no record lastDay is MIN_VALUE, but last <= 0 is tested first, so today - lastDay,
        // which would overflow, is never evaluated for it.
        int lastDay = last > 0 ? PackageChecker.toDayIndex(last) : Integer.MIN_VALUE;
        // With the last sign-in on day 100: today 101 adds one day, today 100 keeps the count,
        // today 103 resets it to 1; a time before the last one also keeps the count.
        if (last <= 0 || today - lastDay > 1) {
            days = 1;
        } else if (today - lastDay == 1) {
            days++;
        }
        // apply writes to disk in the background, but later reads through the preferences see the
        // new values at once.
        prefs.edit().putLong(KEY_LAST_SIGN_TIME + userId, time)
                .putInt(KEY_SIGN_DAYS + userId, days).apply();
    }

    /**
     * 最近一次签到请求的结果；没有时为 null
     */
    @Nullable
    public AccomplishTasksResponse getResponse() {
        return response;
    }

    /**
     * 签到：找到任务列表中的签到任务并完成它（任务列表没有加载时先加载）。
     *
     * @param auto         自动签到；已经在本地记录今天签过时不再请求
     * @param task         签到过程的回调
     * @param activity     当前界面，可以为 null
     * @param updatePoints 签到成功后用返回的总积分更新用户资料
     */
    public void signIn(final boolean auto, @NonNull final SignInTask task, @Nullable final Activity activity,
                       final boolean updatePoints) {
        final String userId = AccountManager.getInstance().getUserId();
        // Both checks must pass; onSignInFailed is called synchronously here and no request is
        // sent.
        if (!AccountManager.isLoggedIn() || userId == null) {
            task.onSignInFailed();
            return;
        }
        // An automatic call stops when the stored sign-in day is today or later; a manual call
        // always goes on to the request.
        if (auto && PackageChecker.toDayIndex(getLastSignTime(userId)) >= PackageChecker.toDayIndex(System.currentTimeMillis())) {
            task.onSignInRefresh();
            return;
        }
        LoginHelper2.TaskCenterEntry entry = findSignInTask();
        if (entry != null) {
            send(entry.brief.taskId, task, activity, updatePoints);
            return;
        }
        // The task list is not loaded yet: load it, then look again.
        LoginHelper2.getInstance().loadTasks(new ActivityTaskCenter.TaskLoader.OnTasksLoadedListener() {
            @Override
            public void onTasksLoaded() {
                LoginHelper2.TaskCenterEntry loaded = findSignInTask();
                // A loaded list without a sign-in task fails the task; the lookup is not retried.
                if (loaded == null) {
                    task.onSignInFailed();
                } else {
                    send(loaded.brief.taskId, task, activity, updatePoints);
                }
            }
        });
    }

    @Nullable
    private static LoginHelper2.TaskCenterEntry findSignInTask() {
        return LoginHelper2.getInstance().findEntry(LoginHelper2.TaskType.signIn);
    }

    private void send(@NonNull String taskId, @NonNull SignInTask task, @Nullable Activity activity,
                      boolean updatePoints) {
        // onStarted comes before the request; when sendUserRequest returns false, onFinished and
        // then onSignInFailed follow at once, so the task still sees a start and a finish.
        task.onStarted();
        // createCallback is called once per request; a null result is allowed and means nobody
        // hears the outcome.
        SignInCallback callback = new SignInCallback(activity, task, task.createCallback(), updatePoints);
        if (!AccountApi.sendUserRequest(taskId, null, callback)) {
            task.onFinished();
            task.onSignInFailed();
        }
    }

    private final class SignInCallback extends ActivityCallback {
        private final SignInTask task;
        @Nullable
        private final SignInStatus.Callback resultCallback;
        private final boolean updatePoints;

        SignInCallback(@Nullable Activity activity, @NonNull SignInTask task,
                       @Nullable SignInStatus.Callback resultCallback, boolean updatePoints) {
            super(activity);
            this.task = task;
            this.resultCallback = resultCallback;
            this.updatePoints = updatePoints;
        }

        @Override
        protected void onSuccess(HttpResponse response) {
            task.onFinished();
            boolean success = false;
            // 202 (or 200) with result 0 is a new sign-in; result 137 (already signed today, sent
            // with 409) also counts as signed.
            boolean accepted = response.statusCode == HttpURLConnection.HTTP_ACCEPTED
                    || response.statusCode == HttpURLConnection.HTTP_OK;
            // An empty body leaves success false, even with status 202.
            if (response.body != null && response.body.length != 0) {
                try {
                    AccomplishTasksResponse result = new Gson().fromJson(new String(response.body), AccomplishTasksResponse.class);
                    if (result != null) {
                        AccountConstants.this.response = result;
                        // A new sign-in needs both an accepted status and result 0; total points
                        // are passed on only then and only when updatePoints was requested.
                        if (accepted && result.getResultCode() == 0) {
                            if (updatePoints) {
                                AccountManager.getInstance().setVipState(result.getTotalPoints());
                            }
                            success = true;
                        } else if (result.getResultCode() == RESULT_ALREADY_SIGNED) {
                            // Result 137 counts as success whatever the status code, and the
                            // points are not passed on.
                            success = true;
                        }
                    }
                } catch (JsonParseException e) {
                    // A parse error is logged and reported as unsuccessful; the previously stored
                    // response stays.
                    Logger.logError("DalvolinUser", "SignIn.AccomplishTasksResponse.fromJson failed");
                }
            }
            // The result callback only learns whether the sign-in succeeded; a failed request goes
            // to onSignInRefresh in onFailure instead.
            if (resultCallback != null) {
                resultCallback.onResult(success);
            }
        }

        @Override
        protected void onFailure() {
            // After ActivityCallback's own handling, a failed request refreshes from the local
            // record rather than reporting a sign-in failure.
            super.onFailure();
            task.onFinished();
            task.onSignInRefresh();
        }
    }

    /**
     * 一次签到的过程：开始、结束、结果回调和刷新
     */
    public static abstract class SignInTask {
        /**
         * Held weakly so a pending request does not keep a finished Activity alive; get may return
         * null by the time the callbacks run.
         */
        protected final WeakReference<Activity> activityRef;

        public SignInTask(@Nullable Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /** 请求发出前 */
        protected void onStarted() {
        }

        /** 请求结束后（成功或失败） */
        protected void onFinished() {
        }

        /** 签到结果的回调 */
        protected abstract SignInStatus.Callback createCallback();

        /** 没有发出请求或请求失败时，按本地记录刷新签到状态 */
        protected void onSignInRefresh() {
        }

        /** 无法签到（未登录、没有签到任务、无法发出请求） */
        protected void onSignInFailed() {
        }
    }
}
