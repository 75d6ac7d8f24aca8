/*
 * Reads the channel name from manifest metadata once and keeps it in a static field for the rest
 * of the process. getChannelId returns the same string as getChannelName, so anything keyed on
 * either sees one value.
 */
package com.dalvolin.common.channel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * 渠道信息：读取 AndroidManifest 中 application 的 meta-data "CHANNEL"，没有时为默认渠道。
 */
public class ChannelHelper {

    /** 默认渠道 */
    public static final String DEFAULT_CHANNEL = "guge";

    /**
     * Null until the first lookup; two threads racing there each read the metadata and store the
     * same result, so the outcome does not change.
     */
    private static volatile String channel;

    /**
     * 渠道名
     */
    @NonNull
    public static String getChannelName(@NonNull Context context) {
        String result = channel;
        if (result == null) {
            result = readMetaData(context, "CHANNEL");
            if (TextUtils.isEmpty(result)) {
                result = DEFAULT_CHANNEL;
            }
            // The default is cached as well, so a missing entry is not looked up again.
            channel = result;
        }
        return result;
    }

    /**
     * 渠道 Id（用作 Portal 的 guid），与渠道名相同
     */
    @NonNull
    public static String getChannelId(@NonNull Context context) {
        return getChannelName(context);
    }

    private static String readMetaData(@NonNull Context context, @NonNull String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return null;
            }
            // Bundle.get plus toString also covers values the manifest stored as numbers, e.g. a
            // CHANNEL of 123 becomes "123".
            Object value = metaData.get(key);
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            // Any failure, including a RuntimeException from the package manager, yields null and
            // therefore the default channel.
            return null;
        }
    }
}
