/*
 * Starts a package download for a game and carries it through to installing. addGame checks the
 * package, drops a pending retry, records the package in the download list file, builds an
 * ApkNameConfig and enqueues it. DownloadJob then does the work on the task's thread and ends in
 * one of three paths: verifyAndInstall on success, onStopped after a pause or cancel, or onFailed
 * on an error. Status changes go to the game object, to DownloadErrorReporter and to the rows
 * through dispatch, and UI work is posted to the main thread. The retry count passes from one
 * attempt to the next through the private constructor.
 */
package cn.valnetia.gamemaster.addgame;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.DownloadAccelGame;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.data.DownloadListFile;
import cn.valnetia.gamemaster.gamelist.MiscHelper;
import cn.valnetia.gamemaster.popup.DownloadNotifier;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.Utils;
import com.dalvolin.file.FileUtils;
import com.dalvolin.common.network2.HttpClient;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * 下载游戏安装包。
 * <p>
 * The game is put on the download list (downloadlist.info) and a task is queued in
 * {@link ActiveDownloadRegistry}. The task writes record.info into its directory, fetches the
 * package over HTTP into a .tmp file (continuing a paused .tmp with a Range request), checks the
 * MD5 given by the game list, renames the file and hands the game to {@link InstallManager}.
 * A network error pauses the download, keeping the .tmp, and retries it a few times.
 */
public class DownloadingGameState extends BaseInstallHandler {

    /** 网络出错后的自动重试次数 */
    private static final int MAX_RETRIES = 3;

    /**
     * Delay before a scheduled retry starts a new download.
     */
    private static final long RETRY_DELAY_MS = 5000L;

    /** 两次进度通知的最小间隔 */
    private static final long PROGRESS_INTERVAL_MS = 500L;

    /**
     * Number of automatic retries that led to this start; 0 from the public constructor.
     */
    private final int attempt;

    public DownloadingGameState() {
        this(0);
    }

    private DownloadingGameState(int attempt) {
        this.attempt = attempt;
    }

    @Override
    public void addGame(@NonNull Context context, @NonNull DisplayGame game) {
        String packageName = game.getPackageName();
        DownloadAccelGame pkg = game.getDownloadAccelGame();
        // Without a package, or with a URL that UiUtils.isHttpUrl rejects, there is nothing to
        // fetch, and this is reported as ERROR_NO_GAME.
        if (pkg == null || !UiUtils.isHttpUrl(pkg.getDownloadUrl())) {
            DownloadErrorReporter.reportError(packageName, DownloadErrorReporter.ERROR_NO_GAME);
            return;
        }
        // 已有对应的下载
        if (ActiveDownloadRegistry.getEntry(packageName) != null) {
            return;
        }
        // A retry still pending is replaced by this start.
        Runnable retry = game.getRetryDownloadRunnable();
        if (retry != null) {
            MainHandler.getInstance().removeCallbacks(retry);
            game.setRetryDownloadRunnable(null);
        }
        // Appended only when not already found, so starting the same download again does not
        // repeat the line.
        if (!DownloadListFile.readAll().contains(packageName)) {
            DownloadListFile.appendLine(packageName + "\r\n");
        }
        // Update or fresh download is decided from the status before the task starts; it fixes
        // both the directory and the statuses the job sets later.
        boolean isUpdate = DisplayGameListManager.isUpdateStatus(game.getGameStatus());
        ApkNameConfig config = new ApkNameConfig(context, game, pkg, isUpdate);
        config.setRetryAttempt(attempt);
        // On false the config is dropped and nothing is reported, though the list file entry
        // stays.
        if (!ActiveDownloadRegistry.enqueue(config)) {
            return;
        }
        DownloadErrorReporter.reportState(packageName, game.getGameStatus().ordinal());
        // resume registers this package's rows and tells them the task is running.
        config.resume();
        ActiveDownloadRegistry.notifyChanged(context);
    }

    @Override
    public void onDestroy() {
        // nothing is held between calls
    }

    /**
     * The work of one task, run on its own thread.
     */
    static class DownloadJob implements Runnable {

        @NonNull
        private final ApkNameConfig config;

        DownloadJob(@NonNull ApkNameConfig config) {
            this.config = config;
        }

        @Override
        public void run() {
            File dir = config.getDownloadDir();
            File tmpFile = config.getTempFile();
            try {
                // The directory may already exist from a paused download.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                // The record is rewritten on every start, so it always matches the package now
                // being fetched.
                writeRecord(dir);
                int code = fetch(tmpFile);
                // Cancellation is checked before the code because fetch returns 0 when it was
                // stopped midway.
                if (config.isCancelled()) {
                    onStopped(dir);
                    return;
                }
                if (code != 0) {
                    // An HTTP error status is not retried; the .tmp is left as it was, since fetch
                    // never opened it.
                    onFailed(code, false);
                    return;
                }
                verifyAndInstall(tmpFile);
            } catch (IOException e) {
                // An IOException during a pause is just the stop; otherwise it counts as a network
                // or disk error that may be retried.
                if (config.isCancelled()) {
                    onStopped(dir);
                } else {
                    onFailed(DownloadErrorReporter.ERROR_NETWORK, true);
                }
            } finally {
                // Runs on every path, including stop and failure, so the registry always learns
                // the job is over.
                ActiveDownloadRegistry.onJobEnded(config);
            }
        }

        private void writeRecord(@NonNull File dir) {
            DownloadRecord record = DownloadRecord.of(config.getGame(), config.getPackage(), config.isUpdate());
            FileUtils.writeString(new File(dir, "record.info"), new Gson().toJson(record));
        }

        /**
         * Downloads into the .tmp file, continuing from its end when it exists.
         *
         * @return 0 when the whole file is there (or the task was stopped), otherwise the HTTP
         * status of the failed request
         */
        private int fetch(@NonNull File tmpFile) throws IOException {
            // A partial file from a paused run sets the resume offset; e.g. 3 MB on disk asks for
            // bytes=3145728-.
            long offset = tmpFile.isFile() ? tmpFile.length() : 0L;
            URL url = new URL(config.getPackage().getDownloadUrl());
            HttpClient client = new HttpClient(15000, 15000);
            HttpURLConnection conn = client.openConnection(url, HttpClient.HttpMethod.GET, null);
            try {
                if (offset > 0) {
                    conn.setRequestProperty("Range", "bytes=" + offset + "-");
                }
                int responseCode = HttpClient.getResponseCode(conn);
                // 416 to a range request is taken to mean the .tmp is already complete; the MD5
                // check that follows catches it if that is wrong.
                if (responseCode == 416 && offset > 0) {
                    // The .tmp already holds the whole file.
                    return 0;
                }
                // Appending needs a 206 to a range request; a 200 means the whole file is coming,
                // so the offset resets and the .tmp is overwritten from the start.
                boolean append = responseCode == HttpURLConnection.HTTP_PARTIAL && offset > 0;
                if (responseCode != HttpURLConnection.HTTP_OK && !append) {
                    return responseCode;
                }
                if (!append) {
                    offset = 0;
                }
                long contentLength = conn.getContentLength();
                // Used only in the error message; e.g. offset 3 MB plus Content-Length 7 MB gives
                // 10 MB, and without a length the package's listed size is used.
                long total = contentLength >= 0 ? offset + contentLength : config.getPackage().getApkSize();
                long downloaded = offset;
                InputStream input = conn.getInputStream();
                OutputStream output = new FileOutputStream(tmpFile, append);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    // Starting at 0 makes the first chunk send a progress update at once.
                    long lastNotify = 0;
                    int read;
                    // The cancel flag is checked between reads, so a pause stops the loop after
                    // the current buffer.
                    while (!config.isCancelled() && (read = input.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                        downloaded += read;
                        long now = System.currentTimeMillis();
                        if (now - lastNotify >= PROGRESS_INTERVAL_MS) {
                            lastNotify = now;
                            // Rows hear of progress at most every 500 ms; the byte counts
                            // themselves are not passed on.
                            config.dispatch(true);
                        }
                    }
                } finally {
                    Utils.closeQuietly(output);
                    Utils.closeQuietly(input);
                }
                // A body cut short without a cancel becomes an IOException, so it is treated as a
                // network error and retried from the kept .tmp.
                if (!config.isCancelled() && contentLength >= 0 && downloaded < offset + contentLength) {
                    throw new IOException("Connection closed at " + downloaded + " of " + total);
                }
                return 0;
            } finally {
                conn.disconnect();
            }
        }

        private void verifyAndInstall(@NonNull File tmpFile) throws IOException {
            final DisplayGame game = config.getGame();
            final String packageName = game.getPackageName();
            // The verifying status is reported before hashing, which reads the whole file.
            game.setGameStatus(config.isUpdate() ? DisplayGame.GameStatus.UPDATE_VERIFYING
                    : DisplayGame.GameStatus.DOWNLOAD_VERIFYING);
            DownloadErrorReporter.reportState(packageName, game.getGameStatus().ordinal());
            config.dispatch(true);

            String expected = config.getPackage().getMd5();
            // An empty expected MD5 skips the check; otherwise case and the surrounding spaces of
            // the configured value are ignored.
            boolean verified = TextUtils.isEmpty(expected) || expected.trim().equalsIgnoreCase(md5Of(tmpFile));
            // A pause during hashing wins over the hash result.
            if (config.isCancelled()) {
                onStopped(config.getDownloadDir());
                return;
            }
            // Verifying is over either way; the update result reports need the running status.
            game.setGameStatus(config.isUpdate() ? DisplayGame.GameStatus.UPDATING
                    : DisplayGame.GameStatus.DOWNLOADING);
            if (!verified) {
                // A corrupt file is not kept: the next start downloads it again from zero.
                tmpFile.delete();
                onFailed(DownloadErrorReporter.ERROR_MD5_MISMATCH, false);
                return;
            }
            File target = config.getTargetFile();
            // An older finished file with the same name is removed first, since File.renameTo may
            // fail onto an existing file.
            if (target.exists()) {
                target.delete();
            }
            if (!tmpFile.renameTo(target)) {
                throw new IOException("Cannot rename " + tmpFile);
            }
            // Finished is set before dispatch(false), so any later resume also reports the task as
            // done.
            config.setFinished();
            config.dispatch(false);
            final Context context = config.getContext();
            // Notification, install hand-over and registry change are posted to the main thread.
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    DownloadNotifier.getInstance().cancelDownloadNotification(game);
                    handOverToInstall(context, game, config.getTargetFile());
                    ActiveDownloadRegistry.notifyChanged(context);
                }
            });
        }

        /**
         * Stopped by pause or cancel; the registry has already set the status. Without
         * keepPartial the directory goes.
         */
        private void onStopped(@NonNull File dir) {
            if (!config.isKeepPartial()) {
                UiUtils.deleteRecursively(dir);
            }
        }

        /**
         * @param code     上报的错误码
         * @param canRetry true 时保留临时文件、置为暂停并稍后自动重试
         */
        private void onFailed(final int code, boolean canRetry) {
            final DisplayGame game = config.getGame();
            final String packageName = game.getPackageName();
            final Context context = config.getContext();
            // Marked finished first, so any resume from now on tells rows the task has ended.
            config.setFinished();
            reportUpdateResult(code == DownloadErrorReporter.ERROR_MD5_MISMATCH ? "failed(md5)" : "failed(" + code + ")",
                    context, game);
            if (canRetry) {
                game.setGameStatus(config.isUpdate() ? DisplayGame.GameStatus.UPDATE_PAUSE
                        : DisplayGame.GameStatus.DOWNLOAD_PAUSE);
            } else {
                game.setGameStatus(config.isUpdate() ? DisplayGame.GameStatus.UPDATE
                        : DisplayGame.GameStatus.DOWNLOAD);
            }
            DownloadErrorReporter.reportError(packageName, code);
            config.dispatch(false);
            // retryAttempt counts retries already made. With MAX_RETRIES 3, attempts 0, 1 and 2
            // schedule another and attempt 3 does not, so a download gets at most three automatic
            // retries.
            final boolean retry = canRetry && config.getRetryAttempt() < MAX_RETRIES;
            final int nextAttempt = config.getRetryAttempt() + 1;
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    DownloadNotifier.getInstance().cancelDownloadNotification(game);
                    // The failure stays visible as a notification and a snackbar until the user
                    // looks at "my games".
                    ConfigManager.getInstance().setHasDownloadFailedNotification(true);
                    MiscHelper.showDownloadFailed(context, game);
                    if (code == DownloadErrorReporter.ERROR_MD5_MISMATCH) {
                        UiUtils.showToastRes(R.string.upgrade_fail_dialog_content_verify);
                    } else {
                        UiUtils.showToast(String.format(Locale.getDefault(),
                                UiUtils.getStringRes(null, R.string.toast_message_net_error_download_single),
                                DownloadDialogs.getDisplayName(context, game), code));
                    }
                    if (retry) {
                        scheduleRetry(context, game, nextAttempt);
                    }
                    ActiveDownloadRegistry.notifyChanged(context);
                }
            });
        }

        /**
         * reportUpdateResult of the base class, which needs no instance state.
         */
        private void reportUpdateResult(@NonNull String result, @NonNull Context context, @NonNull DisplayGame game) {
            // A fresh instance only to reach the inherited method.
            new DownloadingGameState().reportUpdateResult(result, context, game);
        }
    }

    private static void scheduleRetry(@NonNull final Context context, @NonNull final DisplayGame game, final int attempt) {
        Runnable retry = new Runnable() {
            @Override
            public void run() {
                // Only the runnable still stored on the game runs; a pause or a new start clears
                // or replaces it, and this one then does nothing.
                if (game.getRetryDownloadRunnable() != this) {
                    return;
                }
                game.setRetryDownloadRunnable(null);
                DisplayGame.GameStatus status = game.getGameStatus();
                // Only a download still paused by the error is restarted.
                if (status == DisplayGame.GameStatus.DOWNLOAD_PAUSE || status == DisplayGame.GameStatus.UPDATE_PAUSE) {
                    // Passes the incremented attempt so the retry limit carries over to the new
                    // task.
                    game.setGameState(new DownloadingGameState(attempt), context);
                }
            }
        };
        game.setRetryDownloadRunnable(retry);
        MainHandler.getInstance().postDelayed(retry, RETRY_DELAY_MS);
    }

    /**
     * 把下载好的安装包交给安装流程。Without a visible activity the game only becomes INSTALL and
     * the user installs it from the list.
     */
    static void handOverToInstall(@NonNull Context context, @NonNull DisplayGame game, @NonNull File file) {
        Activity activity = ActivityBase.getCurrentActivity();
        if (activity != null && !UiUtils.isActivityGone(activity)) {
            InstallManager installer = new InstallManager(activity);
            installer.setApkFile(file);
            game.setGameState(installer, context);
        } else {
            new DownloadingGameState().reportUpdateResult("succeed", context, game);
            game.setGameStatus(DisplayGame.GameStatus.INSTALL);
            // Without an activity the game is left at INSTALL and reported, so the list and the
            // web listener show it as ready to install.
            ActiveDownloadRegistry.markInstalling(game.getPackageName());
            DownloadErrorReporter.reportStatus(game.getPackageName(), game.getGameStatus().ordinal());
        }
    }

    /**
     * @return 文件内容的 MD5，小写十六进制
     */
    @NonNull
    static String md5Of(@NonNull File file) throws IOException {
        MessageDigest digest;
        try {
            // MD5 is a required MessageDigest algorithm in Java; the checked exception is only
            // wrapped to fit the IOException signature.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        InputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        } finally {
            Utils.closeQuietly(input);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // b & 0xff turns the signed byte into 0–255 so %02x gives two digits, e.g. -1 becomes
            // ff.
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
