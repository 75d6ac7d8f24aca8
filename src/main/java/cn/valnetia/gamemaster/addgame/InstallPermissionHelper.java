/*
 * Checks the "install unknown apps" permission on API 30 and above, and on request shows a dialog
 * that leads to the matching system settings page. The SDK level and the top activity are captured
 * once, when the object is created. Every later call reads the activity through the weak
 * reference, so once it has been collected, the check reports no need and the dialog and settings
 * jump do nothing. requestInstallPermission posts the dialog to the main handler, and its positive
 * button opens settings.
 */
package cn.valnetia.gamemaster.addgame;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.constants.StatReporter.StatEvent;
import cn.valnetia.gamemaster.dialog.MessageDialog2;
import cn.valnetia.gamemaster.ui.ActivityBase;

import java.lang.ref.WeakReference;

/**
 * 安装权限辅助类
 * <p>
 * 负责检测 Android 11（API 30）及以上版本的安装权限（未知来源安装）。
 * 需要时引导用户跳转到系统设置开启"允许安装应用"权限。
 * </p>
 */
public class InstallPermissionHelper {
    /** 当前 Android 系统版本号 */
    protected int sdkVersion = Build.VERSION.SDK_INT;
    /** 弱引用 Activity，避免阻止 Activity 回收 */
    protected WeakReference<Activity> activityRef = new WeakReference<>(ActivityBase.getTopActivity());

    /**
     * 检查是否需要请求安装权限。
     * <p>
     * 仅在 Android 11+ 且未允许安装未知来源应用时返回 true。
     * </p>
     *
     * @return 是否需要但未获得安装权限
     */
    public boolean needsInstallPermission() {
        boolean hasIPRight;
        // Below API 30 no request is needed. For example, SDK 29 makes this return false.
        if (sdkVersion < Build.VERSION_CODES.R) {
            hasIPRight = true;
        } else {
            Activity activity = activityRef.get();
            // A collected activity counts as granted, so the method reports that no request is
            // needed.
            if (activity != null) {
                hasIPRight = canRequestInstall(activity);
            } else {
                hasIPRight = true;
            }
        }
        return !hasIPRight;
    }

    /**
     * 使用 API 26+ 的 PackageManager#canRequestPackageInstalls() 检查安装权限。
     *
     * @param activity Activity 上下文
     * @return 是否已允许安装未知来源应用
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    protected boolean canRequestInstall(Activity activity) {
        // The API 26 call is reached only from the API 30+ branch, and a null activity counts as
        // granted.
        if (activity == null){
            return true;
        }
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * 请求安装权限。
     * <p>
     * 通过主线程 Handler 投递任务显示权限弹窗。
     * </p>
     */
    public void requestInstallPermission(){
        // Even with zero delay, the dialog is shown from the main handler after the message
        // currently being handled.
        MainHandler.getInstance().postDelayedTask(new Runnable() {
            @Override
            public void run() {
                showPermissionDialog(0);
            }
        }, 0L);
    }

    /**
     * 显示安装权限提示弹窗，确认后跳转到系统设置。
     *
     * @param retryTime 当前未使用
     */
    private void showPermissionDialog(int retryTime) {
        final Activity activity = activityRef.get();
        if (activity == null){
            return;
        }
        if (activity != null) {
            final MessageDialog2 dlg = new MessageDialog2(activity);
            dlg.setTitle(R.string.dialog_install_Permission_title);
            dlg.setMessage(R.string.dialog_install_Permission_content);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Both buttons dismiss first. Positive opens settings and reports "continue",
                    // negative reports "cancel", and any other value only dismisses.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        openUnknownSourcesSettings();
                        StatReporter.reportEventWithLabel(activity, StatEvent.ANDROID_11_PERMISSION_POPUP, "continue");
                        return;
                    }
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        StatReporter.reportEventWithLabel(activity, StatEvent.ANDROID_11_PERMISSION_POPUP, "cancel");
                        return;
                    }
                }
            };
            dlg.setNegativeButton(R.string.cancel, listener);
            dlg.setPositiveButton(R.string.dialog_install_Permission_button_continue, listener);
            dlg.show();
        }
    }

    /**
     * 打开系统设置中的"允许安装未知来源应用"页面。
     * <p>
     * 仅在 Android 11+ 且 Activity 有效时执行跳转。
     * </p>
     */
    private void openUnknownSourcesSettings() {
        // Repeats the API 30 gate, so on older systems a positive click only reports.
        if (sdkVersion < Build.VERSION_CODES.R) {
            return;
        }
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        // The URI names a fixed package string, and the settings screen opens for that package.
        Uri uri = Uri.parse("package:cn.valnetia.gamemaster.g2");
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
        activity.startActivity(intent);
    }
}
