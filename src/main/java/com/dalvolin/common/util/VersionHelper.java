/*
 * Reads this app's version name and version code from its own PackageInfo, requested with flags 0.
 * Any lookup failure becomes "" or 0, so callers never see an exception.
 */
package com.dalvolin.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * 本应用的版本信息
 */
public class VersionHelper {

    @Nullable
    private static PackageInfo getPackageInfo(@NonNull Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    /**
     * 版本名；读不到时为 ""
     */
    @NonNull
    public static String getVersionName(@NonNull Context context) {
        PackageInfo info = getPackageInfo(context);
        return (info == null || info.versionName == null) ? "" : info.versionName;
    }

    /**
     * 版本号；读不到时为 0
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(@NonNull Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }
}
