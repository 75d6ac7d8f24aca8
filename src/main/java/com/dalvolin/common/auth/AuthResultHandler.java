/*
 * Turns auth callbacks into status notifications. Both success and error go through notifyResult,
 * which first passes the response to the context, then to the per-request listener held by
 * AuthStatusNotifier, and finally to the context's global listener. Errors arrive with a null
 * response, and their HTTP code is mapped to a result code.
 */
package com.dalvolin.common.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvolin.common.data.ServerUrl;
import com.dalvolin.common.intf.AuthResultListener;

/**
 * 授权结果处理器
 */
public class AuthResultHandler implements AuthCallback {

    /**
     * Supplied by the owner; it receives each response, or null on error, and may supply a
     * listener.
     */
    public interface AuthResultContext {
        void handleResponse(@Nullable JWTTokenResp resp);
        @Nullable
        AuthResultListener getListener();
    }

    @NonNull
    private final AuthResultContext checker;

    private final ServerUrl endpoint;
    private final AuthStatusNotifier notifier;

    public AuthResultHandler(
            @NonNull AuthResultContext context,
            ServerUrl endpoint,
            AuthStatusNotifier notifier) {
        this.checker = context;
        this.endpoint = endpoint;
        this.notifier = notifier;
    }

    private void notifyResult(int reqId, int result, @Nullable JWTTokenResp resp) {
        int userStatus;
        String accelExpiredTime;
        // On error, status 0 and an empty expiry time are reported.
        if (null == resp) {
            userStatus = 0;
            accelExpiredTime = "";
        } else {
            userStatus = resp.userStatus;
            accelExpiredTime = resp.accelExpiredTime;
        }
        // The context sees the response before any listener is notified.
        this.checker.handleResponse(resp);
        this.notifier.dispatchStatus(reqId, result, userStatus, accelExpiredTime);
        notifyListener(userStatus, accelExpiredTime);
    }

    @Override
    public void onResponse(int reqId, @NonNull JWTTokenResp resp) {
        // Result code 0 marks success.
        notifyResult(reqId, 0, resp);
    }

    @Override
    public void onError(int reqId, int httpResponseCode) {
        notifyResult(reqId, mapErrorCode(httpResponseCode), null);
    }

    private void notifyListener(int userStatus, String accelExpiredTime) {
        // The listener is fetched on each call, so a listener removed or replaced on the context
        // takes effect immediately.
        AuthResultListener l = this.checker.getListener();
        if (l != null) {
            l.onStatus(userStatus, accelExpiredTime);
        }
    }

    // 将HTTP响应码或内部错误码映射为结果码
    static int mapErrorCode(int httpResponseCode) {
        // For example, 401 maps to 1009 and -2 maps to 1006, while -3 and every other code map to
        // 1008.
        switch (httpResponseCode) {
        case 401:
            return 1009;
        case -2:
            return 1006;
        case -3:
            return 1008;
        default:
            return 1008;
        }
    }

}
