/*
 * Runs one status request at a time, with retries and a 30-second overall timeout, and reports a
 * single result to a RefreshCallback. start records the start time, arms TimeoutRunnable on
 * MainHandler and calls requestStatus. Failures retry while canRetry allows it. Success, final
 * failure, no network and the timeout all end in finish, which clears the running flag and retry
 * count and then hands the code to the callback before dropping it. getErrorCode is a separate
 * static check that maps account and network state to a negative code, or to 0.
 */
package cn.valnetia.gamemaster.ui.user;

import android.text.TextUtils;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.token.HttpCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.service.AccountApi;

import com.dalvolin.common.network2.NetworkInfoProvider;

/**
 * 带超时与重试的状态请求处理。
 */
public class TrialRefreshScheduler {

    private boolean running;
    private long lastRequestTime;
    private int retryCount;
    private RefreshCallback callback;
    private final Runnable timeoutRunnable = new TimeoutRunnable();

    public static TrialRefreshScheduler getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Checks run in priority order: -5 when the VIP is valid by expiry, -3 when account info
     * exists, -4 when the contract status is 3, and -2 when the provider reports no connection. A
     * null provider counts as connected and gives 0.
     */
    public static int getErrorCode(NetworkInfoProvider networkInfoProvider) {
        if (isServiceBlocked()) {
            return -5;
        } else if (hasAccountInfo()) {
            return -3;
        } else if (isTrialChannel()) {
            return -4;
        }
        return (networkInfoProvider != null && !networkInfoProvider.isConnected()) ? -2 : 0;
    }

    private static boolean isServiceBlocked() {
        return UserIdentifier.isVipValidByExpiry();
    }

    private static boolean hasAccountInfo() {
        UserProfile userProfile = AccountManager.getInstance().getUserSession();
        if (null == userProfile) {
            return false;
        }
        // With a third-party nickname, the result depends on token validity; otherwise any
        // non-empty third-party id counts.
        if (userProfile.hasThirdPartNickName()) {
            return AccountManager.isTokenValid();
        } else {
            return !TextUtils.isEmpty(userProfile.getQqId()) ||
                    !TextUtils.isEmpty(userProfile.getWeChatId()) ||
                    !TextUtils.isEmpty(userProfile.getHuaweiUid());
        }
    }

    private static boolean isTrialChannel() {
        return 3 == UserIdentifier.getContractStatus();
    }

    private TrialRefreshScheduler() {
    }

    public void start(RefreshCallback callback) {
        // A second start while a request is running is ignored, and its callback is never called.
        if (running) {
            return;
        }
        this.running = true;
        this.callback = callback;
        this.lastRequestTime = System.currentTimeMillis();
        // 启动超时处理
        MainHandler.getInstance().removeCallbacks(timeoutRunnable);
        MainHandler.getInstance().postDelayed(timeoutRunnable, 30 * 1000L);
        // 启动请求处理
        requestStatus();
    }

    private void requestStatus() {
        // Counted before sending, so the first request sets it to 1.
        ++retryCount;
        AccountApi.deregisterUser(new HttpCallback() {
            @Override
            protected void onSuccess(HttpResponse httpResponse) {
                // Any HTTP response ends the run and is passed on with its own status code.
                finish(httpResponse.code, true);
            }

            @Override
            protected void onFailure() {
                if (canRetry()) {
                    requestStatus();
                } else {
                    finish(-1, true);
                }
            }

            @Override
            public void onNetworkUnavailable() {
                finish(-2, true);
            }
        });
    }

    private void finish(int resultCode, boolean removeTimeout) {
        // The timeout passes false because its runnable has already fired.
        if (removeTimeout) {
            MainHandler.getInstance().removeCallbacks(timeoutRunnable);
        }
        running = false;
        retryCount = 0;
        //noinspection ConstantConditions
        if (callback != null) {
            callback.onResult(resultCode);
            // Cleared so that a later response or timeout after finishing does not call the same
            // callback again.
            callback = null;
        }
    }

    private boolean canRetry() {
        long time = System.currentTimeMillis() - lastRequestTime;
        // Allows at most five requests per run: after the fifth failure retryCount is 5 and the
        // run ends with -1. Negative elapsed time, from a clock set back, or 30 seconds passing
        // also stops retries.
        return time >= 0 && time < 30 * 1000L && retryCount < 5;
    }

    public interface RefreshCallback {
        /**
         * @param resultCode 服务器返回的状态码；<p/>
         *                   -1 - 请求失败或超时<p/>
         *                   -2 - 无网络<p/>
         */
        void onResult(int resultCode);
    }

    private static class SingletonHolder {
        /**
         * Created when SingletonHolder is first loaded, which happens on the first getInstance
         * call.
         */
        private static TrialRefreshScheduler instance = new TrialRefreshScheduler();
    }

    private class TimeoutRunnable implements Runnable {
        @Override
        public void run() {
            // Does nothing if the run has already finished or its callback has been cleared.
            if (running && callback != null) {
                finish(-1, false);
            }
        }
    }
}
