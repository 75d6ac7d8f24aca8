/*
 * Keeps fixed package names. isIncluded reports whether a given name is one of the eleven
 * SYSTEM_PACKAGE_ constants, by an exact lookup in a set built once when the class loads. Some
 * constants in the other groups hold the same strings as SYSTEM_PACKAGE_ ones.
 */
package com.dalvolin.common.util;

import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 需要特别对待的应用包名
 */
public class PackageFilter {

    // Google 服务与商店：加速时放行，且计入已安装应用
    public static final String SYSTEM_PACKAGE_1 = "com.google.android.gms";
    public static final String SYSTEM_PACKAGE_2 = "com.google.android.gsf";
    public static final String SYSTEM_PACKAGE_3 = "com.android.vending";
    public static final String SYSTEM_PACKAGE_4 = "com.google.android.gsf.login";
    public static final String SYSTEM_PACKAGE_5 = "com.google.android.play.games";
    public static final String SYSTEM_PACKAGE_6 = "com.google.android.webview";
    public static final String SYSTEM_PACKAGE_7 = "com.android.webview";
    public static final String SYSTEM_PACKAGE_8 = "com.android.providers.downloads";
    public static final String SYSTEM_PACKAGE_9 = "com.google.android.syncadapters.contacts";
    public static final String SYSTEM_PACKAGE_10 = "com.google.android.partnersetup";
    public static final String SYSTEM_PACKAGE_11 = "com.google.android.backuptransport";

    // Google 服务框架的组成部分
    public static final String PACKAGE_1 = "com.google.android.gms";
    public static final String PACKAGE_2 = "com.google.android.gsf";
    public static final String PACKAGE_3 = "com.google.android.gsf.login";
    public static final String PACKAGE_4 = "com.android.vending";

    /** PACKAGE_3 只有名称含下列词之一时才算 */
    public static final String LABEL_KEYWORD_1 = "Google";
    public static final String LABEL_KEYWORD_2 = "google";
    public static final String LABEL_KEYWORD_3 = "谷歌";

    public static final String GOOGLE_PLAY_PACKAGE = "com.android.vending";

    /**
     * Only names listed here are ever included. A new SYSTEM_PACKAGE_ constant must also be added
     * to this list, or isIncluded will never match it.
     */
    private static final Set<String> SYSTEM_PACKAGES = new HashSet<>(Arrays.asList(
            SYSTEM_PACKAGE_1, SYSTEM_PACKAGE_2, SYSTEM_PACKAGE_3, SYSTEM_PACKAGE_4,
            SYSTEM_PACKAGE_5, SYSTEM_PACKAGE_6, SYSTEM_PACKAGE_7, SYSTEM_PACKAGE_8,
            SYSTEM_PACKAGE_9, SYSTEM_PACKAGE_10, SYSTEM_PACKAGE_11));

    /**
     * 系统应用中需要计入的包
     */
    public static boolean isIncluded(@Nullable String packageName) {
        // The match is exact and case-sensitive: "com.google.android.gms" matches, but a longer
        // name starting with it, or the same name in different case, does not. null gives false.
        return packageName != null && SYSTEM_PACKAGES.contains(packageName);
    }
}
