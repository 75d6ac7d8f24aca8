/*
 * Works out the addresses of the backend services. getHost builds a host from the service's prefix
 * and the optional source region, getServerUrl wraps that host as an https address, and redirect
 * rewrites a URL. All three first check the system property through getOverride. The property is
 * read afresh on every call, so setting it at run time takes effect on the next call.
 */
package com.dalvolin.common.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * 各后台服务的地址。
 * <p>
 * The base address is a setting: when the system property {@link #SERVER_PROPERTY}
 * (scheme://host[:port]) is set, every server address handed out here and every URL that the
 * HTTP clients open through {@link #redirect(URL)} points at that server instead.
 */
public class HostConfig {

    /** System property holding the replacement server, e.g. "http://127.0.0.1:8080". */
    public static final String SERVER_PROPERTY = "gamemaster.server";

    public enum Region {
        /** 账户系统 */
        HR("api"),
        /** 支付 */
        VAULT("vault"),
        /** 事件上报 */
        DRONE("drone");

        /**
         * The first label of the host name for this service.
         */
        final String prefix;

        Region(String prefix) {
            this.prefix = prefix;
        }
    }

    /** 数据源(区域)，如 "sg"；空时使用国内地址 */
    private static volatile String source;

    public static void setSource(@Nullable String source) {
        HostConfig.source = source;
    }

    @Nullable
    public static String getSource() {
        return source;
    }

    /**
     * The replacement server from {@link #SERVER_PROPERTY}, or null when it is not set or cannot
     * be parsed.
     */
    @Nullable
    public static ServerUrl getOverride() {
        String value = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        return ServerUrl.parse(value);
    }

    @NonNull
    public static String getHost(@NonNull Region region) {
        ServerUrl override = getOverride();
        if (override != null) {
            return override.host;
        }
        // Read once into a local so a concurrent setSource cannot change the value between the
        // check and the concatenation. Example: VAULT with source "sg" gives
        // "vault-sg.gamemaster.example", and with a null or "" source it gives
        // "vault.gamemaster.example".
        String src = source;
        if (TextUtils.isEmpty(src)) {
            return region.prefix + ".gamemaster.example";
        }
        return region.prefix + "-" + src + ".gamemaster.example";
    }

    /**
     * 取得服务地址
     */
    @NonNull
    public static ServerUrl getServerUrl(@NonNull Region region) {
        ServerUrl override = getOverride();
        if (override != null) {
            return override;
        }
        return new ServerUrl("https", getHost(region), -1);
    }

    /**
     * Points the URL at the replacement server when one is set; otherwise returns it unchanged.
     * Path and query are kept.
     */
    @NonNull
    public static URL redirect(@NonNull URL url) throws MalformedURLException {
        ServerUrl override = getOverride();
        if (override == null) {
            return url;
        }
        // Replaces scheme, host and port; URL.getFile carries the path and query but not the
        // fragment, so any fragment is dropped.
        return new URL(override.scheme, override.host, override.port, url.getFile());
    }
}
