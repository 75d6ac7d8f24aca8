/*
 * Static helpers that describe this build. The channel name and id come from ChannelHelper, the
 * market name prefers the installer package that PackageManager reports and falls back to the
 * channel, and getInfo joins package, version and channel into one line. getChannelName and
 * getPublishChannel both return the same value as getChannel.
 */
package cn.valnetia.gamemaster.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dalvolin.common.channel.ChannelHelper;

/**
 * 应用信息: the channel of this build (manifest meta-data "CHANNEL", see ChannelHelper), the
 * market that installed it and a one-line summary for the debug pages.
 */
public class AppInfoUtil {

    /** 默认渠道 */
    public static final String defaultChannel = ChannelHelper.DEFAULT_CHANNEL;

    @NonNull
    public static String getChannel(@NonNull Context context) {
        return ChannelHelper.getChannelName(context);
    }

    @NonNull
    public static String getChannelName(@NonNull Context context) {
        return getChannel(context);
    }

    /**
     * The channel id used as the portal guid.
     */
    @NonNull
    public static String getChannelId(@NonNull Context context) {
        return ChannelHelper.getChannelId(context);
    }

    /**
     * The channel the build was published under; one build is published under its own channel.
     */
    @NonNull
    public static String getPublishChannel(@NonNull Context context) {
        return getChannel(context);
    }

    /**
     * The package of the market that installed the app, or the channel when none is known.
     */
    @NonNull
    public static String getMarketName(@NonNull Context context) {
        try {
            // The installer is null or empty when none is recorded, which leads to the channel
            // fallback; a RuntimeException from the lookup does the same.
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if (!TextUtils.isEmpty(installer)) {
                return installer;
            }
        } catch (RuntimeException ignored) {
            // fall through to the channel
        }
        return getChannel(context);
    }

    /**
     * "package versionName (versionCode) channel".
     */
    @NonNull
    public static String getInfo(@NonNull Context context) {
        String versionName = "";
        // These defaults stay when the lookup fails, giving a line with an empty version name and
        // (0).
        long versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            // versionCode is the int field, widened into the long that %d formats.
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            // left empty
        }
        // For version name 2.1, code 21 and channel official this gives "<package> 2.1 (21)
        // official".
        return String.format("%s %s (%d) %s", context.getPackageName(), versionName, versionCode, getChannel(context));
    }
}
