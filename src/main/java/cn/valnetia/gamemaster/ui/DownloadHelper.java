/*
 * Entry point for updating the app. It first checks that the activity is alive and the version
 * info has an http url. It then builds an AlertDialog around a DownloadProgress view and starts
 * the download. The progress callbacks dismiss the dialog on finish, error, denied permission or
 * abort, and cancelling the dialog cancels the download.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.DownloadProgress;

import com.dalvolin.versions.upgrade.UpgradeInfo;

/**
 * 下载并安装本应用的新版本。
 * <p>
 * A dialog holds a {@link DownloadProgress}, which downloads the package, checks its MD5 and
 * starts the install; the dialog closes when the download ends or is aborted.
 */
public class DownloadHelper {

    private DownloadHelper() {
    }

    /**
     * @param activity    当前页面
     * @param channelName 渠道名
     * @param from        入口：1 游戏列表
     * @param info        要下载的版本，来自版本查询；null 表示没有可下载的版本
     * @param forceUpdate 强制更新时对话框不能取消
     * @param showError   没有可下载的版本时是否提示
     */
    public static void download(@NonNull Activity activity, @Nullable String channelName, int from,
                                @Nullable UpgradeInfo info, boolean forceUpdate, boolean showError) {
        // A finishing or gone activity cannot show a dialog, so nothing happens.
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        // Missing info, or a url that UiUtils does not accept as http, ends here; the toast
        // appears only when showError is set.
        if (info == null || !UiUtils.isHttpUrl(info.url)) {
            if (showError) {
                UiUtils.showToastRes(R.string.upgrade_fail_dialog_content_update);
            }
            return;
        }
        final DownloadProgress progress = new DownloadProgress(activity);
        // With forceUpdate, the back key and outside taps cannot close the dialog, so only the
        // progress callbacks do.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.upgrade_waiting)
                .setView(progress)
                .setCancelable(!forceUpdate)
                .create();
        progress.setCallback(new DownloadProgress.Callback() {
            @Override
            public void onDownloadStart() {
            }

            @Override
            public void onDownloadFinished(boolean success) {
                // Dismissed whether or not the download succeeded.
                dialog.dismiss();
            }

            @Override
            public void onBeforeError() {
                dialog.dismiss();
            }

            @Override
            public void onPermissionDenied() {
                dialog.dismiss();
            }

            @Override
            public void onAbort() {
                dialog.dismiss();
            }

            // A retry leaves the dialog open.
            @Override
            public void onRetry() {
            }
        }, activity);
        dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(android.content.DialogInterface di) {
                // Reached only for a cancelable dialog, that is, when forceUpdate is false.
                progress.cancelDownload();
            }
        });
        dialog.show();
        // The dialog is shown first, so progress is visible as soon as the download starts.
        progress.startDownload(info);
    }
}
