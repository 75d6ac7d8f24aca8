/*
 * Immutable bundle of the app's package name, version name, version code and channel. create reads
 * them once from the Context through VersionHelper and ChannelHelper.
 */
package com.dalvolin.common.util;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dalvolin.common.channel.ChannelHelper;

/**
 * 客户端信息：包名、版本与渠道
 */
public class ClientInfo {

    @NonNull
    public final String packageName;
    @NonNull
    public final String versionName;
    public final int versionCode;
    @NonNull
    public final String channel;

    public ClientInfo(@NonNull String packageName, @NonNull String versionName, int versionCode, @NonNull String channel) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.channel = channel;
    }

    @NonNull
    public static ClientInfo create(@NonNull Context context) {
        // An unreadable version comes back as "" and 0 rather than as an exception.
        return new ClientInfo(context.getPackageName(), VersionHelper.getVersionName(context),
                VersionHelper.getVersionCode(context), ChannelHelper.getChannelName(context));
    }

    /** 标识本客户端的字符串：包名/版本名 */
    @NonNull
    public String getAppKey() {
        // Package "pkg" with version "2.1.0" gives "pkg/2.1.0"; an empty version name gives
        // "pkg/".
        return packageName + "/" + versionName;
    }
}
