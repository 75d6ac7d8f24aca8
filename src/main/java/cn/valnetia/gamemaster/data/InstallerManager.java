/*
 * Decides whether an installer app described by the sundry configuration can be offered, is
 * already installed, or has a usable APK in the app's external directory. A single eagerly created
 * instance holds the config, which stays null until loadConfig runs; until then isEnabled,
 * getInstallLabel and findLocalApk return false or null. containsGoogleServices is a separate
 * static scan of installed applications for a fixed set of packages.
 */
package cn.valnetia.gamemaster.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.app.ApkUtil;
import cn.valnetia.gamemaster.permission.PermissionManager;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.data.GoogleInstallerConfig;
import com.dalvolin.common.util.PackageFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InstallerManager {

    public enum InstallState {
        INSTALLED,
        APK_EXIST,
        NEED_DOWNLOAD,
        UNKNOWN
    }

    private static InstallerManager instance = new InstallerManager();

    private GoogleInstallerConfig config;
    private InstallState installState = InstallState.UNKNOWN;

    private InstallerManager() {
    }

    public static InstallerManager getInstance() {
        return instance;
    }

    public void loadConfig() {
        config = SundryConfig.getInstaller();
    }

    public GoogleInstallerConfig getConfig() {
        return config;
    }

    /**
     * Enabled requires a loaded config, the PortalSundryDownload channel being allowed for this
     * app's channel, and a download URL that UiUtils accepts as an HTTP URL.
     */
    public boolean isEnabled(@NonNull Context context) {
        return config != null && isDownloadEnabled(context) && UiUtils.isHttpUrl(config.getDownloadUrl());
    }

    public String getInstallLabel(@NonNull Context context) {
        if (isEnabled(context)) {
            if (UiUtils.isChineseLocale(context)) {
                return config.getChineseLabel();
            } else {
                return config.getEnglishLabel();
            }
        }
        return null;
    }

    public boolean isInstalled(@NonNull Context context) {
        // With no config loaded the state is UNKNOWN, so this returns false.
        InstallState installState = getInstallState(context, config);
        return InstallState.INSTALLED == installState;
    }

    static InstallState getInstallState(@NonNull Context context, GoogleInstallerConfig config) {
        if (config == null) {
            return InstallState.UNKNOWN;
        }
        PackageInfo info = ApkUtil.getPackageInfo2(context, config.getPackageName());
        // An installed copy counts only when its versionCode reaches the configured one: with
        // config version 20, an installed 19 gives NEED_DOWNLOAD, while 20 or 21 gives INSTALLED.
        return info != null && info.versionCode >= config.getVersionCode() ? InstallState.INSTALLED : InstallState.NEED_DOWNLOAD;
    }

    public static boolean containsGoogleServices(@NonNull Context context) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return false;
        }
        List<String> packageList = new ArrayList<String>();
        packageList.add(PackageFilter.PACKAGE_1);
        packageList.add(PackageFilter.PACKAGE_2);
        packageList.add(PackageFilter.PACKAGE_3);
        packageList.add(PackageFilter.PACKAGE_4);
        List<ApplicationInfo> applicationList;
        try {
            applicationList = pm.getInstalledApplications(0);
        } catch (RuntimeException e) {
            applicationList = null;
        }
        // A failed or empty query of installed applications is treated as no match.
        if (applicationList == null || applicationList.isEmpty()) {
            return false;
        }
        for (ApplicationInfo app : applicationList) {
            // Only applications whose package is still in the list are examined; matched entries
            // are removed, so the method returns true only once every listed package has been
            // found.
            int index = packageList.indexOf(app.packageName);
            if (index < 0) {
                continue;
            }
            boolean filter;
            if (PackageFilter.PACKAGE_3.equals(app.packageName)) { // this package only counts when its label contains one of the keywords
                String label = app.loadLabel(pm).toString();
                filter = label.contains(PackageFilter.LABEL_KEYWORD_1);
                if (!filter) {
                    filter = label.contains(PackageFilter.LABEL_KEYWORD_2);
                }
                if (!filter) {
                    filter = label.contains(PackageFilter.LABEL_KEYWORD_3);
                }
            } else {
                filter = true;
            }
            if (filter) {
                packageList.remove(index);
                if (packageList.isEmpty()) {
                    // all listed packages found
                    return true;
                }
            }
        }
        return false;
    }

    public File findLocalApk(@NonNull Context context) {
        // isEnabled has to be checked before the loop, because it guarantees config is non-null
        // when its package name and version are read below.
        if (!PermissionManager.hasStoragePermission(context) || !isEnabled(context)) {
            return null;
        }
        File dir = AppSettings.getExternalDir();
        if (!dir.exists() || !dir.isDirectory()) {
            return null;
        }
        File[] apkList = dir.listFiles();
        if (apkList == null || apkList.length == 0) {
            return null;
        }
        // Returns the first .apk file whose parsed package matches the config and whose
        // versionCode is at least the configured one; listFiles promises no order, so with several
        // matches any of them may be chosen.
        for (File apk : apkList) {
            if (!apk.isFile() || !apk.getName().endsWith(".apk")) {
                continue;
            }
            AppItem item = ApkUtil.parseApkInfo(context, apk);
            if (item != null && config.getPackageName().equals(item.packageName) && config.getVersionCode() <= item.versionCode) {
                return apk;
            }
        }
        return null;
    }

    /**
     * Returns null when no config has been loaded.
     */
    public String getInstallerSize() {
        return config != null ? config.getSize() : null;
    }

    private boolean isDownloadEnabled(@NonNull Context context) {
        return GameServiceClient.isDownloadChannelEnabled("PortalSundryDownload", AppInfoUtil.getChannel(context));
    }
}
