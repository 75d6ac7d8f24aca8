/*
 * Lists the apps on the device as AppInfo records and keeps an optional shared cached copy. Each
 * record notes whether the app requests a permission whose name starts with a fixed SDK prefix.
 * scanApps does the PackageManager work. getApps and getInstalledApps return the cache when it
 * exists and otherwise rescan without storing, while refreshAppsAsync rescans on a background
 * executor and replaces the cache. getKnownAppNames reads through getInstalledApps and matches
 * package names against a fixed set.
 */
package com.dalvolin.common.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvolin.common.Utils;
import com.dalvolin.common.task.TaskExecutors;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppScanner {

    /**
     * Entry built from explicit values rather than PackageManager data: it hands an empty
     * ApplicationInfo to the parent and overrides every getter that would read it, so package
     * name, uid and icon come from its own fields, and isSdk reports true despite the false flag
     * passed up.
     */
    public static class CustomAppInfo extends AppInfo {

        private final String packageName;
        private final int uid;
        @Nullable
        private final Drawable icon;

        public CustomAppInfo(@NonNull String packageName, @NonNull String label, int uid, @Nullable Drawable icon) {
            super(new ApplicationInfo(), label, false);
            this.packageName = packageName;
            this.uid = uid;
            this.icon = icon;
        }

        @Override
        public int getUid() {
            return this.uid;
        }

        @Override
        @Nullable
        public Drawable getIcon(@NonNull Context context) {
            return this.icon;
        }

        @Override
        public String getPackageName() {
            return this.packageName;
        }

        @Override
        public boolean isSdk() {
            return true;
        }
    }

    /**
     * Wraps one ApplicationInfo with a label and SDK flag computed once at scan time; package name
     * and uid are read from the wrapped object on each call, and the icon is loaded only when
     * asked for.
     */
    public static class AppInfo {
        private final ApplicationInfo applicationInfo;
        private final String label;
        private final boolean hasSdk;

        public AppInfo(ApplicationInfo applicationInfo, String label, boolean hasSdk) {
            this.applicationInfo = applicationInfo;
            this.label = label;
            this.hasSdk = hasSdk;
        }

        public String getPackageName() {
            return applicationInfo.packageName;
        }

        public int getUid() {
            return applicationInfo.uid;
        }

        public String getLabel() {
            return this.label;
        }

        @Nullable
        public Drawable getIcon(@NonNull Context context) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return null;
            }
            // Any RuntimeException while loading the icon becomes a null return, so callers deal
            // with a single failure case.
            try {
                return applicationInfo.loadIcon(packageManager);
            } catch (RuntimeException e) {
                return null;
            }
        }

        public boolean isSdk() {
            return hasSdk;
        }
    }

    /**
     * Package names matched exactly by getKnownAppNames; filled once by the static block below and
     * not changed elsewhere in this class.
     */
    private static Set<String> knownPackages = new HashSet<>();

    static {
        knownPackages.add("com.njh.biubiu");
        knownPackages.add("com.tencent.cmocmna");
        knownPackages.add("com.tencent.xriver");
        knownPackages.add("com.netease.uu");
        knownPackages.add("com.qeeyou.app.accelerator");
        knownPackages.add("com.htjsq.jiasuhe");
    }

    /**
     * Last list stored by a caching scan, held as a CopyOnWriteArrayList so other threads can
     * iterate it while it is shared; null until the first caching scan, and replaced whole rather
     * than edited.
     */
    @Nullable
    private static List<AppInfo> cachedApps;

    @Nullable
    public static List<AppInfo> getInstalledApps(Context context) {
        return getApps(context, true);
    }

    @Nullable
    public static List<AppInfo> getApps(Context context, boolean cached) {
        final List<AppInfo> list = AppScanner.cachedApps;
        if (list != null && cached) {
            return list;
        }
        return scanApps(context, false, false);
    }

    @Nullable
    public static List<AppInfo> scanApps(Context context, boolean installedOnly, boolean cache) {
        final String packageName = context.getPackageName();
        final PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return null;
        }
        List<ApplicationInfo> applications = null;
        try {
            // Flags 0 asks only for basic ApplicationInfo; a RuntimeException from the system call
            // makes the whole scan return null.
            applications = packageManager.getInstalledApplications(0);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        // An empty list is reported as null, the same as a failure, so callers cannot tell no apps
        // from an error.
        if (applications.isEmpty()) {
            return null;
        }
        final List<AppInfo> result = new ArrayList<>(applications.size());
        for (ApplicationInfo app : applications) {
            // With installedOnly false, only apps whose uid passes Utils.isInRange and that lack
            // FLAG_SYSTEM are kept; with installedOnly true every application passes this test.
            if (installedOnly ? true : (Utils.isInRange(app.uid) && ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0))) {
                // The calling app's own package is left out in both modes.
                if (!Utils.safeEquals(packageName, app.packageName)) {
                    String label = app.loadLabel(packageManager).toString();
                    // hasSdkPermission makes a second PackageManager query for each kept app, so
                    // scan cost grows with the number of apps.
                    AppInfo item = new AppInfo(app, label, hasSdkPermission(packageManager, app.packageName));
                    result.add(item);
                }
            }
        }
        // The cache gets its own copy, so later changes the caller makes to the returned ArrayList
        // do not reach the shared list.
        if (cache) {
            List<AppInfo> list = new CopyOnWriteArrayList<>();
            list.addAll(result);
            AppScanner.cachedApps = list;
        }
        return result;
    }

    /**
     * Length of the SDK permission prefix, computed once and used to skip shorter names before the
     * prefix test.
     */
    private static final int minPermissionLength = "com.dalvolin.permission.USE_SDK".length();

    /**
     * 判断是否有 SDK 权限
     *
     * @param packageManager PackageManager
     * @param packageName    要查询的包名
     * @return true - 有 SDK 权限； false - 无 SDK 权限
     */
    public static boolean hasSdkPermission(PackageManager packageManager, String packageName) {
        PackageInfo info;
        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled; an unknown package
            // counts as having no SDK permission.
            info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (info == null) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        String[] permissions = info.requestedPermissions;
        if (permissions == null) {
            return false;
        }
        for (String p : permissions) {
            if (p == null) {
                continue;
            }
            // Matching is by prefix, so a requested permission equal to the SDK name or extending
            // it counts, and the first match returns true at once.
            if (p.length() >= minPermissionLength) {
                if (p.startsWith("com.dalvolin.permission.USE_SDK")) {
                    return true;
                }
            }
        }
        return false;
    }

    @NonNull
    public static List<String> getKnownAppNames(@NonNull Context context) {
        List<String> result = new ArrayList<>();
        List<AppInfo> installedApps = AppScanner.getInstalledApps(context);
        if (installedApps == null) {
            return result;
        }
        for (AppInfo info : installedApps) {
            if (knownPackages.contains(info.getPackageName())) {
                result.add(info.getLabel());
            }
        }
        return result;
    }

    /**
     * 异步扫描已安装应用列表并更新缓存。
     */
    public static void refreshAppsAsync(@NonNull final Context context) {
        // The scan runs on TaskExecutors and replaces cachedApps when it completes; a failed or
        // empty scan returns before caching, so the previous cache stays in place.
        TaskExecutors.execute(new Runnable() {
            @Override
            public void run() {
                AppScanner.scanApps(context, false, true);
            }
        });
    }
}
