/*
 * A layout widget that downloads an upgrade package, shows its size progress and speed, checks the
 * file's MD5 and then hands it to the installer. The host must call setCallback first, because
 * startDownload uses that Activity to request storage permissions. Once they are granted,
 * startDownload starts a DownloadTask that holds the view only through a weak reference. The task
 * streams the response into a file in the public Downloads directory while feeding a digest. It
 * posts progress codes that onProgressUpdate turns into view updates, and in onPostExecute it
 * either installs the file or shows a retry dialog. Both cancelDownload and the finishing task may
 * clear the shared downloadTask field.
 */
package cn.valnetia.gamemaster.ui.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.app.ApkUtil;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.permission.PermissionManager;
import cn.valnetia.gamemaster.permission.PermissionRequest;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.Logger;
import com.dalvolin.common.Utils;
import com.dalvolin.common.codec.HexUtils;
import com.dalvolin.common.network2.HttpClient;
import com.dalvolin.versions.upgrade.UpgradeInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 下载更新版本的控件
 */
public class DownloadProgress extends ConstraintLayout {

    /**
     * 回调接口
     */
    public interface Callback {

        /**
         * 开始下载时回调
         */
        void onDownloadStart();

        /**
         * 下载完成时回调
         * @param success 是否成功
         */
        void onDownloadFinished(boolean success);

        /**
         * 显示错误提示框之前回调
         */
        void onBeforeError();

        /**
         * 权限被拒绝的回调
         */
        void onPermissionDenied();

        /**
         * 点击取消下载按钮时回调
         */
        void onAbort();

        /**
         * 点击错误提示框的重试按钮时回调
         */
        void onRetry();

    }

    /**
     * Set only by setCallback. startDownload passes it to the permission manager, so it must be
     * set before a download starts. showFailDialog falls back to a toast when it is null or
     * finishing.
     */
    private Activity activity;

    private ProgressBar progressBar;
    private TextView progressText;
    private TextView speedText;
    private ImageView abortButton;
    /**
     * The running task, or null. cancelDownload clears it. The task also clears it when it
     * finishes or is cancelled, but only while it is still the task stored here.
     */
    private DownloadTask downloadTask;
    /**
     * May be null; every call site checks it before use.
     */
    private Callback callback;

    public DownloadProgress(@NonNull Context context) {
        this(context, null);
    }

    public DownloadProgress(@NonNull Context context,
                            @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Both constructors reach this line, because the one-argument constructor delegates here,
        // so the child views always exist before any other method runs.
        initViews();
    }

    /**
     * 设置对应的Activity和回调接口
     *
     * @param callback 回调接口
     * @param activity 对应的Activity
     */
    public void setCallback(@Nullable Callback callback,
                            @NonNull Activity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    /**
     * 开始下载
     *
     * @param info  更新版本的信息
     */
    public void startDownload(@NonNull final UpgradeInfo info) {

        // Both storage permissions are requested because the package is written to the public
        // external Downloads directory.
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        PermissionManager pm = PermissionManager.getInstance();

        pm.requestPermissions(activity, permissions, new PermissionRequest() {
            @Override
            public void onAllGranted() {
                if (callback != null) {
                    callback.onDownloadStart();
                }
                // A weak reference lets the view be collected while the background thread still
                // runs; every task callback checks for that case before touching the view.
                downloadTask = new DownloadTask(new WeakReference<>(DownloadProgress.this), info);
                downloadTask.execute();
            }

            @Override
            public void onDenied(String permission) {
                if (callback != null) {
                    callback.onPermissionDenied();
                }
                // After the callback is told, the permission manager's settings dialog is shown
                // for the same Activity.
                PermissionManager.showSettingsDialog(activity, false);
            }
        });
    }

    /**
     * 更新下载进度
     */
    private void updateProgress(int currentBytes, int totalBytes) {
        // Clamps the count so the text and the bar never pass 100%. This can happen when the total
        // is UpgradeInfo.size instead of a response header value and more bytes arrive.
        if (currentBytes > totalBytes) {
            currentBytes = totalBytes;
        }
        // Bytes are divided by 1048576 (2^20) to show megabytes, e.g. 5242880 of 10485760 bytes
        // reads "5.00MB/10.00MB".
        String progress = String.format("%3.2fMB/%3.2fMB",
                currentBytes / 1048576f,
                totalBytes / 1048576f);
        progressText.setText(progress);
        int progressInt = 0;
        if (totalBytes > 0) {
            // The multiplication is done in long, since e.g. 30,000,000 * 100 would overflow an
            // int. For example, 5242880 * 100 / 10485760 gives 50. A total of 0 leaves the bar at
            // 0 and avoids dividing by zero.
            progressInt = (int) (currentBytes * 100L / totalBytes);
        }
        progressBar.setProgress(progressInt);
    }

    private void setTextSpeed(float speedKBps) {
        speedText.setText(String.format("%3.2fKB/s", speedKBps));
    }

    /**
     * 显示错误提示框
     */
    private void showFailDialog(@StringRes int title, @StringRes int content) {
        // Clicking abort first runs onAbortClick: it cancels any running task and fires onAbort.
        // So on the error path the callback sees onBeforeError, then onAbort, then possibly
        // onRetry.
        abortButton.performClick();
        // Without a usable Activity only the content string is toasted, so no retry button is
        // offered.
        if (activity == null || activity.isFinishing()) {
            UiUtils.showToastRes(content);
            return;
        }

        final BaseDialog dialog = new BaseDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(content);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // Retry does not restart anything by itself. The host's onRetry has to call startDownload
        // again.
        dialog.setPositiveButton(R.string.upgrade_fail_dialog_button_retry, (dialog1, which) -> {
            onRetryClick(dialog, dialog1, which);
        });
        dialog.setNegativeButton(R.string.cancel, (dialog1, which) -> {
            onCancelClick(dialog, dialog1, which);
        });
        dialog.show();
    }

    private void onRetryClick(BaseDialog dialog, DialogInterface dialog1, int which) {
        if (callback != null) {
            callback.onRetry();
        }
        dialog.dismiss();
    }

    private static void onCancelClick(BaseDialog dialog, DialogInterface dialog1, int which) {
        dialog.dismiss();
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot set to true the layout's views become children of this view, and
        // contentView is this view itself.
        View contentView = inflater.inflate(R.layout.layout_download_progress, this, true);

        speedText = (TextView) contentView.findViewById(R.id.text_speed);
        progressText = (TextView) contentView.findViewById(R.id.text_progress);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progress_download);
        abortButton = (ImageView) contentView.findViewById(R.id.button_abort_download);
        abortButton.setOnClickListener((View v) -> onAbortClick(v));

        resetProgress();
    }

    private void onAbortClick(View v) {
        cancelDownload();
        if (callback != null) {
            callback.onAbort();
        }
    }

    /**
     * 取消下载
     */
    public void cancelDownload() {
        // cancel(true) interrupts the worker thread, and the read loop also checks isCancelled
        // between chunks. Clearing the field makes repeated calls no-ops and makes the task's own
        // clearTaskReference skip.
        if (downloadTask != null) {
            if (!downloadTask.isCancelled()) {
                downloadTask.cancel(true);
            }
            downloadTask = null;
        }
    }

    /**
     * Resets to the idle display: speed "0.00KB/s", size "0.00MB/0.00MB" and an empty bar.
     */
    private void resetProgress() {
        setTextSpeed(0f);
        updateProgress(0, 0);
    }

    /**
     * 下载文件的异步任务
     */
    private static class DownloadTask extends AsyncTask<Void, Integer, Integer> {

        private static final String TAG = "DalvolinUpgrade";

        /**
         * Results returned by doInBackground and handled in onPostExecute. Any other value falls
         * to the default case and is ignored.
         */
        private static final int RESULT_OK = 0;
        private static final int RESULT_MD5_BAD = 4;
        private static final int RESULT_EXCEPTION = 5;

        /**
         * Each code is the first element of a publishProgress array. Only
         * PROGRESS_DOWNLOAD_PROGRESS carries three more values: bytes read, content length and
         * elapsed milliseconds.
         */
        private static final int PROGRESS_DOWNLOAD_START = 1;
        private static final int PROGRESS_DOWNLOAD_PROGRESS = 2;
        private static final int PROGRESS_VERIFY_MD5 = 3;

        private UpgradeInfo callbackInfo;
        private WeakReference<DownloadProgress> ownerRef;

        private File apkFile;
        /**
         * Null when the expected MD5 is missing or malformed. The data is then not hashed and
         * verification is skipped.
         */
        private MessageDigest digest;

        DownloadTask(@NonNull WeakReference<DownloadProgress> ownerRef,
                     @NonNull UpgradeInfo info) {
            this.callbackInfo = info;
            this.ownerRef = ownerRef;
        }

        private MessageDigest createDigest() {
            // A check is enabled only when the expected hash is exactly 32 characters long.
            // Otherwise null is returned, and any completed download counts as RESULT_OK.
            if (callbackInfo.md5 == null || callbackInfo.md5.length() != 32) {
                return null;
            }
            try {
                return MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                /** ignore*/
            }
            return null;
        }

        private File createApkFile() {
            File dir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists() || !dir.isDirectory()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            // The file name depends only on name, version code and MD5, so downloading the same
            // version again writes to the same file, and FileOutputStream truncates it first.
            String name = String.format("xunyou_gamemaster_%s_vc%d_%s.apk",
                    callbackInfo.name,
                    callbackInfo.versionCode,
                    callbackInfo.md5);
            return new File(dir, name);
        }

        @Override
        protected Integer doInBackground(Void... unused) {
            if (Logger.isDebugLoggable(TAG)) {
                Log.d(TAG, "Download start: " + callbackInfo.url);
            }
            try {
                // The digest is created before downloading so that downloadFile can update it
                // chunk by chunk as the bytes are written.
                digest = createDigest();
                publishProgress(PROGRESS_DOWNLOAD_START);
                downloadFile();
                if (digest != null) {
                    publishProgress(PROGRESS_VERIFY_MD5);
                    // digest() completes the hash over every byte written. The hex string is
                    // compared to the expected value ignoring case.
                    byte[] digestResult = digest.digest();
                    String downloadMD5 = HexUtils.toHexString(digestResult, false);
                    if (!downloadMD5.equalsIgnoreCase(callbackInfo.md5)) {
                        return RESULT_MD5_BAD;
                    }
                }
                return RESULT_OK;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                return RESULT_EXCEPTION;
            }
        }

        @Override
        protected void onCancelled() {
            clearTaskReference();
        }

        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
                case RESULT_MD5_BAD:
                    Log.w(TAG, "MD5 is not equals");
                    showError(R.string.upgrade_fail_dialog_title_verify,
                            R.string.upgrade_fail_dialog_content_verify);
                    break;
                case RESULT_OK:
                    installUpdate();
                    break;
                case RESULT_EXCEPTION:
                    showError(R.string.upgrade_fail_dialog_title_exception,
                            R.string.upgrade_fail_dialog_content_exception);
                    break;
                default:
                    break;
            }
            // Runs after the result handling above. success reflects only the download result, not
            // whether installUpdate could start the installer.
            if (ownerRef.get() != null && ownerRef.get().callback != null) {
                ownerRef.get().callback.onDownloadFinished(result == RESULT_OK);
            }

            clearTaskReference();
        }

        private void clearTaskReference() {
            // The identity check stops a finishing older task from clearing the reference to a
            // newer task that startDownload has since started.
            if (ownerRef.get() != null && this == ownerRef.get().downloadTask) {
                ownerRef.get().downloadTask = null;
            }
        }

        private long now() {
            return SystemClock.elapsedRealtime();
        }

        private void downloadFile() throws IOException {
            URL url = new URL(callbackInfo.url);
            HttpClient client = new HttpClient(15000, 15000);
            HttpURLConnection conn = client.openConnection(url, HttpClient.HttpMethod.GET, null);
            try {
                int responseCode = HttpClient.getResponseCode(conn);
                // Only 2xx responses are saved. Any other status throws, which doInBackground
                // turns into RESULT_EXCEPTION.
                if (responseCode >= 200 && responseCode < 300) {
                    this.apkFile = createApkFile();
                    OutputStream output = new FileOutputStream(this.apkFile);
                    try {
                        // When the header is missing this is -1, and onProgressUpdate then uses
                        // UpgradeInfo.size as the total.
                        int contentLength = conn.getContentLength();
                        InputStream input = conn.getInputStream();
                        try {
                            byte[] buffer = new byte[16 * 1024];
                            int totalRead = 0;
                            // The start time is marked only once, so the reported speed is an
                            // average over the whole download, not a current rate.
                            long markTime = now();
                            // Checked before each chunk so that cancelling stops promptly.
                            // Whatever was already written stays in the file.
                            while (!isCancelled()) {
                                int read = input.read(buffer);
                                // read returns -1 at the end of the stream, which ends the loop
                                // normally.
                                if (read <= 0) {
                                    break;
                                }
                                totalRead += read;
                                output.write(buffer, 0, read);
                                if (digest != null) {
                                    digest.update(buffer, 0, read);
                                }
                                // The last value is the time in milliseconds since markTime,
                                // narrowed to int for the Integer varargs.
                                publishProgress(PROGRESS_DOWNLOAD_PROGRESS, totalRead, contentLength,
                                        (int) (now() - markTime));
                            }
                        } finally {
                            // The nested finally blocks close the input, then the output, then
                            // disconnect, in reverse order of opening, even when an exception is
                            // thrown.
                            Utils.closeQuietly(input);
                        }
                    } finally {
                        Utils.closeQuietly(output);
                    }
                } else {
                    throw new IOException("Response code unknown");
                }
            } finally {
                conn.disconnect();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread. Updates are dropped once the view has been collected.
            if (ownerRef.get() == null) {
                return;
            }
            switch (values[0]) {
                case PROGRESS_DOWNLOAD_START:
                    ownerRef.get().speedText.setText(R.string.upgrade_waiting);
                    break;
                case PROGRESS_DOWNLOAD_PROGRESS: {
                    int totalRead = values[1];
                    // A non-positive header length, e.g. -1, falls back to the size given in
                    // UpgradeInfo.
                    int contentLength = values[2] <= 0 ? callbackInfo.size : values[2];
                    int timeSpan = values[3];
                    ownerRef.get().updateProgress(totalRead, contentLength);
                    float speed;
                    if (totalRead <= 0 || timeSpan <= 0) {
                        speed = 0f;
                    } else {
                        // Average KB/s: for example 2,048,000 bytes over 4000 ms gives 2000 KB / 4
                        // s = 500 KB/s.
                        speed = (totalRead / 1024f) / (timeSpan * 0.001f);    // Byte2KB, ms2s
                    }
                    ownerRef.get().setTextSpeed(speed);
                    break;
                }
                case PROGRESS_VERIFY_MD5:
                    // The size text is hidden for the verification step, and nothing in this class
                    // makes it visible again.
                    ownerRef.get().progressText.setVisibility(View.GONE);
                    ownerRef.get().speedText.setText(R.string.upgrade_check);
                    break;
                default:
                    break;
            }
        }

        /**
         * Does nothing when the view is gone. Otherwise it calls onBeforeError before
         * showFailDialog, which in turn triggers the abort path.
         */
        private void showError(int title, int content) {
            if (ownerRef.get() == null) {
                return;
            }
            if (ownerRef.get().callback != null) {
                ownerRef.get().callback.onBeforeError();
            }
            ownerRef.get().showFailDialog(title, content);
        }

        private void installUpdate() {
            try {
                // Passes the application context and the downloaded file. On true the app exits
                // right away. On false, or on a runtime exception (toasted by its class name), the
                // update-failure dialog is shown instead.
                if (ApkUtil.installApk(AppMain.getContext(), this.apkFile)) {
                    AppMain.exit();
                    return;
                }
            } catch (RuntimeException e) {
                UiUtils.showToast(e.getClass().getSimpleName());
                e.printStackTrace();
            }
            showError(R.string.upgrade_fail_dialog_title_update,
                    R.string.upgrade_fail_dialog_content_update);
        }

    }

}
