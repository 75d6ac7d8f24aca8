/*
 * Shows a dialog that downloads a console APK to the public Downloads folder and hands it to the
 * installer, with progress, speed and an abort button. showDownloadConsole creates and shows it
 * and reports a popup statistic. The download button checks the network, asks for storage
 * permissions and, only on full grant, starts one DownloadTask on a shared executor. The task
 * streams the file on a worker thread and publishes updates that onProgressUpdate turns into text
 * and a percentage. Failures go through showFailureDialog, which clicks abort to reset the UI and
 * offers a retry that clicks the download button again.
 */
package cn.valnetia.gamemaster.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.app.ApkUtil;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.GameServerItem;
import cn.valnetia.gamemaster.permission.PermissionManager;
import cn.valnetia.gamemaster.permission.PermissionRequest;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.GabrielleViewFlipper;

import com.dalvolin.common.Logger;
import com.dalvolin.common.Utils;
import com.dalvolin.common.network2.HttpClient;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.task.TaskExecutors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class DownloadConsoleDialog extends BaseDialog {

    /**
     * 显示控制端下载对话框
     *
     * @param activity 上下文(Activity)
     * @param gameServerItem 加速的游戏的信息
     */
    public static void showDownloadConsole(Activity activity, @NonNull GameServerItem gameServerItem) {
        // Nothing is shown or reported when UiUtils judges the activity gone, since the dialog
        // needs a living activity window.
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        DownloadConsoleDialog downloadConsoleDialog = new DownloadConsoleDialog(activity, gameServerItem);
        downloadConsoleDialog.show();
        // 报统计
        reportPopupShown(activity.getApplicationContext(), gameServerItem);
    }

    private final GabrielleViewFlipper viewFlipper;
    private final View downloadButton;
    private final TextView progressText;
    private final TextView speedText;
    private final ImageView closeButton;
    private final ImageView abortButton;
    private final ProgressBar progressBar;
    /**
     * Holds the running task, or null when idle. startDownload refuses to start while it is set,
     * and abort, failure and task completion clear it.
     */
    private DownloadTask downloadTask;

    private DownloadConsoleDialog(Activity activity, @NonNull GameServerItem gameServerItem) {
        super(activity);
        setContentView(R.layout.dialog_download_console_app);
        // Neither back nor an outside touch closes it. The download ends only through the close
        // button (hidden while downloading), abort, or the task's own result.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        viewFlipper = findViewById(R.id.flipper);
        downloadButton = findViewById(R.id.button_download);
        downloadButton.setOnClickListener(v -> this.onDownloadClick(activity, gameServerItem, v));
        speedText = findViewById(R.id.text_speed);
        progressText = findViewById(R.id.text_progress);
        progressBar = findViewById(R.id.progress_download);

        closeButton = findViewById(R.id.button_close);
        closeButton.setOnClickListener(v -> this.onCloseClick(v));
        abortButton = findViewById(R.id.button_abort_download);
        abortButton.setOnClickListener(v -> this.onAbortClick(activity, v));
    }

    /**
     * 点击"控制端下载和安装"按钮
     */
    private void onDownloadClick(Activity activity, @NonNull GameServerItem gameServerItem, View v) {
        requestDownloadPermission(activity, gameServerItem);
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void onAbortClick(Activity activity, View v) {
        // Reading the field once into a local keeps the check and the cancel on the same task.
        DownloadTask task = downloadTask;
        if (task != null) {
            if (!task.isCancelled()) {
                // cancel(true) also interrupts the worker, and the read loop checks isCancelled.
                // AsyncTask then calls onCancelled instead of onPostExecute, so an aborted
                // download never installs or shows a failure dialog.
                task.cancel(true);
            }
            downloadTask = null;
            // Restores the close button and the first flipper page. The cancel statistic is
            // reported only when a task existed, so abort clicks on an idle dialog report nothing.
            resetDownloadViews();
            StatReporter.reportEvent(activity.getApplicationContext(), StatReporter.StatEvent.CONSOLE_USER_GUIDE_CANCEL_CLICK);
        }
    }

    private void requestDownloadPermission(Activity activity, @NonNull GameServerItem gameServerItem) {
        NetworkInfoProvider networkInfoProvider = NetworkInfoProvider.getInstance();
        // Connectivity is checked before the permission prompt, so the user is not asked when no
        // download could run. The failure dialog's retry comes back through here.
        if (!networkInfoProvider.isConnected()) {
            showFailureDialog(R.string.upgrade_fail_dialog_title_net_disconnect, R.string.upgrade_fail_dialog_content_net_disconnect);
            return;
        }

        PermissionManager permissionManager = PermissionManager.getInstance();
        permissionManager.requestPermissions(activity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new PermissionRequest() {
                    @Override
                    public void onAllGranted() {
                        // The task starts only when every requested permission is granted. A
                        // denial shows the settings dialog instead and leaves this dialog on its
                        // first page.
                        startDownload(activity);
                        reportGoClicked(activity.getApplicationContext(), gameServerItem);
                    }

                    @Override
                    public void onDenied(String permission) {
                        PermissionManager.showSettingsDialog(activity, false);
                    }
                });
    }

    private void startDownload(Context ctx) {
        // A second click while a task is running is ignored, so at most one download writes the
        // file at a time.
        if (downloadTask != null || ctx == null) {
            return;
        }
        // 重置进度显示
        updateProgress(0, 0);
        updateSpeed(0);

        DownloadTask task = new DownloadTask(ctx);
        task.executeOnExecutor(TaskExecutors.getExecutor());
        downloadTask = task;

        // 隐藏关闭按钮
        closeButton.setVisibility(View.INVISIBLE);
        // 显示下载中的UI
        viewFlipper.setDisplayedChild(1);
    }

    private void resetDownloadViews() {
        closeButton.setVisibility(View.VISIBLE);
        viewFlipper.setDisplayedChild(0);
    }

    /** Update UI for "total progress" */
    private void updateProgress(int downloaded, int total) {
        // Clamping keeps the percentage at or below 100 if more bytes arrive than announced. With
        // total 0 (length unknown) the text reads 0.00MB/0.00MB and the bar stays at 0.
        if (downloaded > total) {
            downloaded = total;
        }
        progressText.setText(String.format("%3.2fMB/%3.2fMB", downloaded / 1048576.0f, total / 1048576.0f));
        int percent;
        if (total > 0) {
            // The product is computed in long because downloaded*100 overflows int above about 21
            // MB. For example, 5,242,880 of 10,485,760 bytes gives 50 and the text 5.00MB/10.00MB.
            percent = (int) (downloaded * 100L / total);
        } else {
            percent = 0;
        }
        progressBar.setProgress(percent);
    }

    /** Update UI for "speed" */
    private void updateSpeed(final float kbPerSecond) {
        speedText.setText(String.format("%3.2fKB/s", kbPerSecond));
    }


    /**
     * Elapsed realtime does not jump when the wall clock is changed, so intervals measured from it
     * stay non-negative.
     */
    private static long currentElapsedTime() {
        return SystemClock.elapsedRealtime();
    }

    private static void reportPopupShown(@NonNull Context ctx, @NonNull GameServerItem gameServerItem) {
        HashMap<String, String> map = new HashMap<>(4);
        // Servers whose id equals this one fixed id are labelled eShop, and all others online.
        // reportGoClicked repeats the same rule for the click event.
        map.put("accelerate", TextUtils.equals("net.nintendo.eshop", gameServerItem.getServerId()) ? "eShop" : "online");
        StatReporter.reportEventWithMap(ctx, StatReporter.StatEvent.CONSOLE_USER_GUIDE_POPUP, map);
    }

    private static void reportGoClicked(@NonNull Context ctx, @NonNull GameServerItem gameServerItem) {
        HashMap<String, String> map = new HashMap<>(4);
        map.put("accelerate", TextUtils.equals("net.nintendo.eshop", gameServerItem.getServerId()) ? "eShop" : "online");
        StatReporter.reportEventWithMap(ctx, StatReporter.StatEvent.CONSOLE_USER_GUIDE_GO_CLICK, map);
    }

    /**
     * 下载任务
     */
    private class DownloadTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * The first value of each progress update picks how onProgressUpdate reads the rest.
         * STATE_DOWNLOADING also carries downloaded bytes, total bytes and elapsed milliseconds.
         */
        private static final int STATE_START = 1;
        private static final int STATE_DOWNLOADING = 2;
        private static final int STATE_CHECK = 3;

        /**
         * These codes are returned by doInBackground and switched on in onPostExecute.
         */
        private static final int RESULT_SUCCESS = 0;
        private static final int RESULT_CHECK_FAIL = 4;
        private static final int RESULT_EXCEPTION = 5;

        private final Context appContext;
        private File outputFile;

        DownloadTask(Context ctx) {
            // Only the application context is kept, so the task does not hold the activity while
            // it runs.
            appContext = ctx.getApplicationContext();
        }

        private File getDownloadFile() {
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The mkdirs result is ignored. If the folder cannot be made, opening the output
            // stream fails and the task ends with RESULT_EXCEPTION.
            if (!downloadDir.exists() || !downloadDir.isDirectory()) {
                downloadDir.mkdirs();
            }
            // The file name is fixed, and FileOutputStream truncates, so each download overwrites
            // the previous file.
            return new File(downloadDir, "jett_mobipopup.apk");
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            final String url = "https://cdn.example/apk/jett_mobipopup.apk";
            if (Logger.isDebugLoggable("DialogDownloadConsole")) {
                Log.d("DialogDownloadConsole", "Download start: " + url);
            }
            try {
                publishProgress(STATE_START);
                downloadToFile();
                return RESULT_SUCCESS;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
            return RESULT_EXCEPTION;
        }

        @Override
        protected void onCancelled() {
            // Runs on the main thread after a cancel. If abort has already cleared or replaced the
            // field, clearTaskReference leaves it alone.
            clearTaskReference();
        }

        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
                case RESULT_SUCCESS:
                    installDownloadedApk();
                    break;
                case RESULT_CHECK_FAIL:
                    Log.w("DialogDownloadConsole", "MD5 is not equals");
                    showFailureDialog(R.string.upgrade_fail_dialog_title_verify, R.string.upgrade_fail_dialog_content_verify);
                    break;
                case RESULT_EXCEPTION:
                    showFailureDialog(R.string.upgrade_fail_dialog_title_exception, R.string.upgrade_fail_dialog_content_exception);
                    break;
            }
            clearTaskReference();
        }

        private void clearTaskReference() {
            // The identity check ensures a finishing task never clears a newer task started after
            // it.
            if (this == downloadTask) {
                downloadTask = null;
            }
        }

        private void downloadToFile() throws IOException {
            URL realUrl = new URL("https://cdn.example/apk/jett_mobipopup.apk");
            HttpClient httpClient = new HttpClient(15000, 15000);
            HttpURLConnection connection = httpClient.openConnection(realUrl, HttpClient.HttpMethod.GET, null);
            try {
                int responseCode = HttpClient.getResponseCode(connection);
                // Any non-2xx status becomes an IOException, so no file is created for error
                // responses.
                if (responseCode < 200 || responseCode >= 300) {
                    throw new IOException("Response code unknown");
                }
                File outputFile = getDownloadFile();
                this.outputFile = outputFile;
                OutputStream fileOutput = new FileOutputStream(outputFile);
                try {
                    // Get total size
                    final int totalSize = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    try {
                        byte[] buffer = new byte[16 * 1024];
                        int oneTimeSize;
                        int downloadSize = 0;
                        long t0 = currentElapsedTime();
                        // isCancelled is checked before every read, so writing stops soon after
                        // abort. A read returning -1 at end of stream ends the loop. A partial
                        // file from a cancelled download stays on disk.
                        while (!isCancelled() && (oneTimeSize = in.read(buffer)) > 0) {
                            downloadSize += oneTimeSize;
                            fileOutput.write(buffer, 0, oneTimeSize);
                            long t = currentElapsedTime();
                            // t0 is taken once before the loop, so the speed shown is the average
                            // over the whole download, not the latest chunk.
                            publishProgress(STATE_DOWNLOADING, downloadSize, totalSize, (int)(t - t0));
                        }
                    } finally {
                        Utils.closeQuietly(in);
                    }
                } finally {
                    // The nested finally blocks close the input, then the file, then the
                    // connection, each even when an earlier step throws.
                    Utils.closeQuietly(fileOutput);
                }
            } finally {
                // The connection is disconnected even when the status check throws before any file
                // is opened.
                connection.disconnect();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            switch (values[0]) {
                case STATE_START:
                    speedText.setText(R.string.upgrade_waiting);
                    break;
                case STATE_DOWNLOADING:
                    int downloaded = values[1];
                    int totalDownloaded = values[2];
                    // An unknown length (-1) is treated as 0. updateProgress then clamps
                    // downloaded to 0 as well.
                    if (totalDownloaded <= 0) {
                        totalDownloaded = 0;
                    }
                    int time = values[3];
                    updateProgress(downloaded, totalDownloaded);
                    float speed = 0f;
                    if (downloaded > 0 && time > 0) {
                        // Dividing by 1024 gives KB and multiplying by 0.001 gives seconds. For
                        // example, 2,097,152 bytes after 1000 ms show 2048.00KB/s.
                        speed = downloaded / 1024f / (time * 0.001f);
                    }
                    updateSpeed(speed);
                    break;
                case STATE_CHECK:
                    progressText.setVisibility(View.GONE);
                    speedText.setText(R.string.upgrade_check);
                    break;
            }
        }

        private void installDownloadedApk() {
            try {
                StatReporter.reportEvent(appContext, StatReporter.StatEvent.CONSOLE_APP_DOWNLOAD_COMPLETED);
                // outputFile was set in downloadToFile on this same task, so it names the finished
                // file. A false return, or a RuntimeException (after a toast with its class name),
                // falls through to the failure dialog.
                boolean installed = ApkUtil.installApk(appContext, outputFile);
                if (installed) {
                    // After a successful hand-off the dialog goes back to its first page, with the
                    // close button visible again.
                    resetDownloadViews();
                    return;
                }
            } catch (RuntimeException e) {
                UiUtils.showToast(e.getClass().getSimpleName());
                e.printStackTrace();
            }
            showFailureDialog(R.string.dialog_download_console_app_fail_title, R.string.dialog_download_console_app_fail_content);
        }

    }

    private void showFailureDialog(@StringRes int titleRes, @StringRes int contentRes) {
        // 按下停止按钮, 清理下载并回到初始状态
        abortButton.performClick();
        // When the activity is missing or finishing, a toast replaces the retry dialog, because a
        // new dialog needs a living activity window.
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            UiUtils.showToastRes(contentRes);
        } else {
            BaseDialog dialog = new BaseDialog(getActivity());
            dialog.setTitle(titleRes);
            dialog.setMessage(contentRes);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            // One listener serves both buttons. Only the positive one retries, and either one
            // dismisses.
            RetryClickListener listener = new RetryClickListener();
            dialog.setPositiveButton(R.string.upgrade_fail_dialog_button_retry, listener);
            dialog.setNegativeButton(R.string.cancel, listener);
            dialog.show();
        }
    }

    private class RetryClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Retrying replays the download button, so it goes back through the network and
                // permission checks rather than starting a task directly.
                downloadButton.performClick();
            }
        }
    }

}
