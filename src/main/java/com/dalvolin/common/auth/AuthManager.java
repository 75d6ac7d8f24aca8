/*
 * Static facade that sets up AuthClient and forwards order requests to it. initialize must be
 * called before setDebug or requestOrder, because both rely on the client instance that initialize
 * creates.
 */
package com.dalvolin.common.auth;

import android.support.annotation.Nullable;

import com.dalvolin.common.data.ServerUrl;
import com.dalvolin.common.network2.HttpResponseHandler;
import com.dalvolin.common.io.StorageEntry;

/**
 * 授权管理
 */
public class AuthManager {

    @Nullable
    private static volatile byte[] cache = null;
    private static final ExtraData extras = new ExtraData();

    /**
     * The mqttServer argument is passed as AuthClient's platform, so it becomes the platform
     * segment of order URLs.
     */
    public static void initialize(ServerUrl authServer, String mqttServer, StorageEntry store) {
        AuthClient.init(authServer, mqttServer);
    }

    /**
     * Enabling debug switches the base URL to plain http.
     */
    public static void setDebug(boolean enable) {
        AuthClient.setUseHttp(enable);
    }

    /* 计费——下单 */

    public static void requestOrder(
            String productId, int num, String accessToken, HttpResponseHandler httpResponseHandler) {
        AuthClient.requestOrder(productId, num, accessToken, httpResponseHandler);
    }
}
