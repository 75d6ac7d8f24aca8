/*
 * Wraps PackageManager for three jobs: finding out whether a package is installed, reading the
 * label, icon and version from an APK file, and handing an APK file to the system installer.
 * installApk and parseApkInfo both call getPackageArchiveInfo and treat a null result as a file
 * that cannot be parsed. Launching goes through AppLauncher, and a failed launch falls back to a
 * toast; launchApp passes 0 so that the default message is used.
 */
package cn.valnetia.gamemaster.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AppItem;
import cn.valnetia.gamemaster.security.AppLauncher;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.io.File;

public class ApkUtil {

    /**
     * 使用 {@link PackageManager#getPackageInfo(String, int)} 获取信息，如果不存在，返回 null
     *
     * @param context Context
     * @param packageName 包名
     * @return 有安装返回 PackageInfo，没安装返回 null
     * @throws NullPointerException 参数中有 null
     */
    public static PackageInfo getPackageInfo2(@NonNull Context context, @NonNull String packageName) {
        // NameNotFoundException means the package is not installed, and it is turned into null so
        // that callers test for null instead of catching.
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean installApk(@NonNull Context context, @NonNull File apkFile) {
        // The suffix check is case-sensitive, so "game.APK" returns false without any toast; only
        // files that pass it are parsed.
        if (apkFile.getName().endsWith(".apk")) {
            PackageManager packageManager = context.getPackageManager();
            // Parsing the archive first means a broken or non-APK file is reported with a toast
            // here instead of being handed to the installer.
            PackageInfo info = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            if (info == null) {
                // 文件无法解析为 apk
                UiUtils.showContextToastRes(context, R.string.toast_apk_file_abnormal);
                return false;
            }
            Intent intent = new Intent();
            // NEW_TASK is needed because context may be an Application or Service rather than an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 安装APK
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String authority = context.getPackageName() + ".download";
                uri = FileProvider.getUriForFile(context, authority, apkFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apkFile);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
            // true only means the installer screen was requested; it says nothing about whether
            // the install goes through.
            return true;
        }
        return false;
    }

    /**
     * 从apk文件中解析出信息
     *
     * @param context Context
     * @param apkFile apk文件
     * @return {@link AppItem}对象，表示从文件apkFile解析的出的信息
     * @throws NullPointerException 参数中有 null
     */
    public static AppItem parseApkInfo(@NonNull Context context, @NonNull File apkFile) {
        String absolutePath = apkFile.getAbsolutePath();
        PackageManager pm = context.getPackageManager();
        // A null result means the file could not be parsed, and the method then returns null
        // instead of an AppItem.
        PackageInfo packageInfo = pm.getPackageArchiveInfo(absolutePath, PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            /**
             * 必须加这两句，不然下面icon获取是default icon而不是apk自带icon
             */
            appInfo.sourceDir = absolutePath;
            appInfo.publicSourceDir = absolutePath;

            String appName = appInfo.loadLabel(pm).toString();
            String packageName = appInfo.packageName;
            String apkVersionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            Drawable appIcon = appInfo.loadIcon(pm);
            return new AppItem(appName, packageName, apkVersionName, versionCode, appIcon);
        }
        return null;
    }

    /**
     * 根据包名启动App，如果App未安装或启动失败，则弹出提示语"启动游戏失败"
     *
     * @param context     context，用于启动 Activity
     * @param packageName 需要启动的App的包名
     * @throws NullPointerException 传入了null
     */
    public static void launchApp(@NonNull Context context, @NonNull String packageName) {
        // Passing 0 selects text_start_game_failed, because launchAppOrShowError treats any value
        // not above 0 as "no custom message".
        launchAppOrShowError(context, packageName, 0);
    }

    /**
     * 根据包名启动App。如果App未安装或启动失败，则弹出提示语指定的错误信息。
     *
     * @param context         context，用于启动 Activity
     * @param packageName     需要启动的App的包名
     * @param errorMessageRes 启动失败时，需要展示的弹出语的资源；不大于 0 时使用默认提示
     * @throws NullPointerException 传入了null
     */
    public static void launchAppOrShowError(@NonNull Context context, @NonNull String packageName,
                                      int errorMessageRes) {
        // Only a false result from AppLauncher leads to the toast below.
        if (AppLauncher.launchApp(context, packageName)) {
            return;
        }
        UiUtils.showToastRes(errorMessageRes > 0 ? errorMessageRes : R.string.text_start_game_failed);
    }
}
