/*
 * Callback contract delivering, for each request id, either a parsed token response or an HTTP
 * error code.
 */
package com.dalvolin.common.auth;

import android.support.annotation.NonNull;

/**
 * 授权结果回调接口
 */
public interface AuthCallback {

    void onResponse(int reqId, @NonNull JWTTokenResp resp);

    void onError(int reqId, int httpResponseCode);

}
