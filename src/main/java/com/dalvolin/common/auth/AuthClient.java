/*
 * Builds the order endpoint URL and sends the order request. AuthClient keeps one static instance
 * created by init, and every static method reads it, so init must run first or they throw
 * NullPointerException. The base URL is computed once from the server endpoint and the http flag,
 * then rebuilt only when setUseHttp changes that flag. requestOrder adds a version and platform to
 * this base, attaches a Bearer header and posts the JSON order body through HttpRequests.
 */
package com.dalvolin.common.auth;

import android.text.TextUtils;

import com.dalvolin.common.data.HostConfig;
import com.dalvolin.common.data.ServerUrl;
import com.dalvolin.common.json.JsonHelper;
import com.dalvolin.common.network2.HttpRequests;
import com.dalvolin.common.network2.HttpResponseHandler;
import com.dalvolin.common.network2.RequestProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 授权客户端
 * <p>
 * 构造接口地址并发送下单请求
 * </p>
 */
class AuthClient {

    /**
     * Shared singleton; replaced wholesale on every init call.
     */
    private static AuthClient instance = null;

    private final ServerUrl endpoint;
    private final String platform;
    private String baseUrl;
    private boolean useHttp;

    static void init(ServerUrl endpoint, String platform) {
        instance = new AuthClient(endpoint, platform);
    }

    static String versionedBase(int version) {
        return instance.baseUrl + "v" + version + "/";
    }

    private AuthClient(ServerUrl endpoint, String platform) {
        this.endpoint = endpoint;
        // An empty or null platform falls back to "android", so the platform path segment is never
        // blank.
        this.platform = TextUtils.isEmpty(platform) ? "android" : platform;
        buildBaseUrl();
    }

    /**
     * Rebuilding only on an actual change keeps the cached baseUrl in step with the flag.
     */
    public static void setUseHttp(boolean useHttp) {
        if (instance.useHttp != useHttp) {
            instance.useHttp = useHttp;
            instance.buildBaseUrl();
        }
    }

    private static List<RequestProperty> buildAuthHeader(String authValue) {
        List<RequestProperty> result = new ArrayList<>(1);
        result.add(new RequestProperty("Authorization", "Bearer " + authValue));
        return result;
    }

    public static void requestOrder(
            String productId, int num, String accessToken, HttpResponseHandler handler) {
        // The URL has the form base/v1/platform/orders.
        final String url = versionedBase(1) + instance.platform + "/orders";
        final List<RequestProperty> properties = buildAuthHeader(accessToken);
        final byte[] bodyContent;
        try {
            bodyContent = JsonHelper.toJsonBytes(new OrderRequestBody(productId, num));
            HttpRequests.post(properties, handler, url, bodyContent);
        } catch (IOException e) {
            return;
        }
    }

    /**
     * A forced http flag overrides the endpoint scheme; with no endpoint, the scheme is https and
     * the host comes from HostConfig for region HR.
     */
    private void buildBaseUrl() {
        StringBuilder sb = new StringBuilder(512);
        String scheme;
        if (this.useHttp) {
            scheme = "http";
        } else {
            scheme = this.endpoint == null ? "https" : this.endpoint.scheme;
        }
        sb.append(scheme).append("://");
        if (this.endpoint == null) {
            sb.append(HostConfig.getHost(HostConfig.Region.HR));
        } else {
            sb.append(endpoint.host);
            // A port of zero or less is left out, so the scheme's default port applies.
            if (endpoint.port > 0) {
                sb.append(':').append(endpoint.port);
            }
        }
        sb.append("/api/");
        this.baseUrl = sb.toString();
    }

}
