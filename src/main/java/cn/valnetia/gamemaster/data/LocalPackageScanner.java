/*
 * Scans local storage for installable packages and game download folders, and lists them as
 * PendingDeleteInfo entries. startScan cancels any previous scan and runs a ScanTask on the shared
 * executor. In the background the task walks the public Downloads directory, skipping the app's
 * external directory. It then reads that external directory, where folders named like game
 * downloads each become one entry matched against the display-game list. Last it marks entries
 * whose installed version matches. On the main thread, success makes the found list the scanner's
 * results and cancellation clears the results. Listeners get the current path and the running
 * count as progress.
 */
package cn.valnetia.gamemaster.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.DownloadAccelGame;
import cn.valnetia.gamemaster.addgame.ApkNameConfig;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.app.ApkUtil;

import com.dalvolin.common.task.TaskExecutors;
import com.dalvolin.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 本地应用软件扫描器
 */

public class LocalPackageScanner {


    /**
     * Created in the static initializer, so getInstance never returns null.
     */
    private static LocalPackageScanner instance;

    private static String APK_EXTENSION = ".apk";
    private static String XAPK_EXTENSION = ".xapk";
    /**
     * Name used both for the folder parseXapk extracts into and for leftover folders that
     * scanDirectory deletes.
     */
    private static String XAPK_TEMP_DIR_NAME = "xapk_unzip_temp_dir";

    /**
     * Replaced by the task's list on success and emptied on cancel.
     */
    private List<PendingDeleteInfo> results;
    private ScanTask scanTask;

    static {
        instance = new LocalPackageScanner();
    }

    public static LocalPackageScanner getInstance() {
        return instance;
    }

    public static File getDownloadDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    private LocalPackageScanner() {
        results = new ArrayList<>();
    }

    public List<PendingDeleteInfo> getResults() {
        return results;
    }

    public void setResults(List<PendingDeleteInfo> results) {
        this.results = results;
    }

    public void clearResults() {
        results.clear();
    }

    /**
     * The earlier task is cancelled before the new one starts; its onCancelled then clears the
     * shared results.
     */
    public void startScan(@NonNull Context context,
                          ScanTask.ScanListener listener) {
        cancelScan();
        scanTask = new ScanTask(context, listener);
        scanTask.executeOnExecutor(TaskExecutors.getExecutor());
    }

    public void cancelScan() {
        if (scanTask != null) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute once
            // doInBackground returns, and the background code stops at its next isCancelled check.
            scanTask.cancel(true);
        }
    }

    public static class ScanTask extends AsyncTask<Void, String, Void> {

        public interface ScanListener {

            void onProgress(@NonNull String scanPath, int result_count);

            void onSuccess();

            void onCancelled2();

        }

        /**
         * Weak reference to the application context; parseApk and checkInstalledVersions return
         * early once it is cleared.
         */
        private WeakReference<Context> contextRef;

        private ScanListener listener;

        /**
         * Filled on the background thread and handed to the singleton only on success.
         */
        private List<PendingDeleteInfo> found = new ArrayList<>();

        public ScanTask(@NonNull Context context, ScanListener listener) {
            // Holding the application context keeps the task from pinning an Activity.
            this.contextRef = new WeakReference<>(context.getApplicationContext());
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            scanAll(params);
            return null;
        }

        protected Void scanAll(Void... params) {
            File downloadDir = LocalPackageScanner.getDownloadDir();
            File updateGameDownloadDir = AppSettings.getExternalDir();
            // The external directory is excluded here because scanGameFolders reads it with folder
            // rules; if it sits under Downloads, this also keeps it from being scanned twice.
            scanDirectory(downloadDir, updateGameDownloadDir.getAbsolutePath());
            scanGameFolders(updateGameDownloadDir);
            // Runs last so it checks every entry from both passes.
            checkInstalledVersions();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            notifyProgress(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            notifySuccess(result);
        }

        @Override
        protected void onCancelled(Void result) {
            notifyCancelled(result);
        }

        protected void notifyProgress(String... values) {
            if (listener != null) {
                // Runs on the main thread; values[0] is the path passed to publishProgress, and
                // the count is the number of entries found so far.
                listener.onProgress(values[0], found.size());
            }
        }

        protected void notifySuccess(Void result) {
            // The task's own list becomes the singleton's results.
            LocalPackageScanner.getInstance().setResults(found);
            if (listener != null) {
                listener.onSuccess();
            }
        }

        protected void notifyCancelled(Void result) {
            LocalPackageScanner.getInstance().clearResults();
            if (listener != null) {
                listener.onCancelled2();
            }
        }

        /**
         * 遍历本地下载目录
         *
         * @param dir                      要遍历的路径
         * @param excludeUpdateGameFolders 排除网游的下载目录
         */
        private void scanDirectory(File dir, @Nullable String excludeUpdateGameFolders) {
            // Cancellation is checked at each recursion step, so a cancelled scan stops before its
            // next directory.
            if (isCancelled()) {
                return;
            }

            if (dir == null || !dir.exists()) {
                return;
            }

            // Exact absolute-path match; everything below the excluded directory is reached only
            // through it, so the whole subtree is skipped.
            if (!TextUtils.isEmpty(excludeUpdateGameFolders) && dir.getAbsolutePath().equals(
                    excludeUpdateGameFolders)) {
                return;
            }

            // 删除残留的xapk解压临时目录
            if (dir.isDirectory() && dir.getName().equals(XAPK_TEMP_DIR_NAME)) {
                FileUtils.delete(dir);
                return;
            }

            // 如果是文件，直接添加记录
            if (dir.isFile()) {
                // Lets a file passed in as the root still be recorded.
                addFileEntry(dir);
                return;
            }

            // 已遍历到最内层
            File[] subFiles = dir.listFiles();
            // listFiles gives null when the path cannot be listed.
            if (subFiles == null || subFiles.length == 0) {
                return;
            }

            for (File f : subFiles) {
                // 通知当前正在扫描的路径
                publishProgress(f.getAbsolutePath());
                if (f.isFile()) {
                    addFileEntry(f);
                } else if (f.isDirectory()) {
                    scanDirectory(f, excludeUpdateGameFolders);
                }
            }
        }

        /**
         * Only the top-level children are classified; nested folders are never tested as game
         * folders.
         */
        private void scanGameFolders(@NonNull File destDir) {
            if (isCancelled()) {
                return;
            }

            if (!destDir.exists()) {
                return;
            }

            if (!destDir.isDirectory()) {
                return;
            }

            File[] subFiles = destDir.listFiles();
            if (subFiles == null || subFiles.length == 0) {
                return;
            }

            for (File f : subFiles) {
                // 通知当前正在扫描的路径
                publishProgress(f.getAbsolutePath());
                if (isGameFolder(f)) {
                    // A matching game folder becomes one entry and its contents are not walked.
                    addFolderEntry(f);
                } else {
                    // Other children are walked as ordinary content with no exclusion.
                    scanDirectory(f, null);
                }
            }
        }

        /**
         * Builds one entry for a game download folder by combining the first .apk found inside
         * with what the folder name says about the game.
         */
        private void addFolderEntry(@NonNull File folder) {
            PendingDeleteInfo item = null;
            File[] children = folder.listFiles();
            for (File file : children) {
                if (file.isFile() &&
                        file.getName().endsWith(APK_EXTENSION)) {
                    // Only the first .apk child is parsed; later ones are ignored.
                    item = parseApk(file);
                    break;
                }
            }

            // The separator is treated as a regular expression. For a name of the form pkg
            // SEPARATOR download SEPARATOR 120, parts[0] is the package and parts[2] is 120; a
            // non-numeric parts[2] gives 0, and createEntry then returns null.
            String[] parts = folder.getName().split(ApkNameConfig.SEPARATOR);
            String packageName = parts[0];
            int versionCode = UiUtils.parseIntOr(parts[2], 0);

            PendingDeleteInfo pendingDeleteInfo = createEntry(folder, packageName, versionCode);
            // With no parsable APK, the folder's status-based entry is used alone, and it may be
            // null.
            if (item == null) {
                item = pendingDeleteInfo;
            } else {
                // The APK supplies name, package, version and icon, but path and size cover the
                // whole folder and the type is APK; the icon URL and notify flag come from
                // createEntry when it produced an entry.
                if (pendingDeleteInfo != null) {
                    item = new PendingDeleteInfo(
                            item.getAppName(),
                            item.getPackageName(),
                            folder.getAbsolutePath(),
                            item.getVersionName(),
                            item.getVersionCode(),
                            FileUtils.getTotalSize(folder),
                            PendingDeleteInfo.FileType.APK,
                            item.getIconDrawable(),
                            pendingDeleteInfo.getIconUrl(),
                            pendingDeleteInfo.isNeedNotifyDownloadGameList()
                    );
                } else {
                    item = new PendingDeleteInfo(
                            item.getAppName(),
                            item.getPackageName(),
                            folder.getAbsolutePath(),
                            item.getVersionName(),
                            item.getVersionCode(),
                            FileUtils.getTotalSize(folder),
                            PendingDeleteInfo.FileType.APK,
                            item.getIconDrawable(),
                            null,
                            false
                    );
                }
            }

            if (item != null) {
                found.add(item);
            }
        }

        /**
         * Classifies a download by its package and version against DisplayGameListManager. Null is
         * returned for an empty package, a version of 0 or less, or a game still downloading or
         * waiting.
         */
        private PendingDeleteInfo createEntry(File file, String packageName, int versionCode) {
            PendingDeleteInfo item = null;
            if (!TextUtils.isEmpty(packageName) && versionCode > 0) {

                DisplayGame game = DisplayGameListManager.getInstance().findGame(packageName);
                // 游戏列表里找不到游戏，设置为未下载完成
                if (game == null) {
                    return new PendingDeleteInfo(
                            null,
                            packageName,
                            file.getAbsolutePath(),
                            null,
                            versionCode,
                            FileUtils.getTotalSize(file),
                            PendingDeleteInfo.FileType.DOWNLOAD_INCOMPLETE,
                            null,
                            null,
                            false
                    );
                }

                // 无法匹配版本号
                DownloadAccelGame downloadAccelGame = game.getDownloadAccelGame();
                // For example, a folder version 120 against a listed download version 121 gives an
                // incomplete download with the game's label and icon.
                if (downloadAccelGame == null ||
                        downloadAccelGame.getVersionCode() != versionCode) {
                    return new PendingDeleteInfo(
                            game.getAppLabel(),
                            packageName,
                            file.getAbsolutePath(),
                            null,
                            versionCode,
                            FileUtils.getTotalSize(file),
                            PendingDeleteInfo.FileType.DOWNLOAD_INCOMPLETE,
                            game.getGameIconDrawable(),
                            game.getAppIconUrl(),
                            false
                    );
                }

                DisplayGame.GameStatus gameStatus = game.getGameStatus();
                // These states mean a download is in progress or queued, so the folder is left out
                // and item stays null.
                if (gameStatus == DisplayGame.GameStatus.UPDATING ||
                        gameStatus == DisplayGame.GameStatus.DOWNLOADING ||
                        gameStatus == DisplayGame.GameStatus.WAITTINGUPDATE ||
                        gameStatus == DisplayGame.GameStatus.WAITTINGDOWNLOAD) {
                    // 正在下载或等待下载，不记录
                } else if (gameStatus == DisplayGame.GameStatus.ADDED ||
                        gameStatus == DisplayGame.GameStatus.INSTALL ||
                        gameStatus == DisplayGame.GameStatus.INSTALLED) {
                    // Added or installed games are typed OTHER and flagged for a download-list
                    // notification.
                    return new PendingDeleteInfo(
                            game.getAppLabel(),
                            packageName,
                            file.getAbsolutePath(),
                            downloadAccelGame.getVersionName(),
                            versionCode,
                            FileUtils.getTotalSize(file),
                            PendingDeleteInfo.FileType.OTHER,
                            game.getGameIconDrawable(),
                            game.getAppIconUrl(),
                            true
                    );
                } else {
                    // Any other status is treated as an incomplete download, still flagged for
                    // notification.
                    return new PendingDeleteInfo(
                            game.getAppLabel(),
                            packageName,
                            file.getAbsolutePath(),
                            downloadAccelGame.getVersionName(),
                            versionCode,
                            FileUtils.getTotalSize(file),
                            PendingDeleteInfo.FileType.DOWNLOAD_INCOMPLETE,
                            game.getGameIconDrawable(),
                            game.getAppIconUrl(),
                            true
                    );
                }
            }
            return item;
        }

        static boolean isGameFolder(@NonNull File file) {
            if (file.exists() && file.isDirectory()) {
                String name = file.getName();
                // matches needs the whole name to fit: non-space text, separator, "download" or
                // "update", separator, digits.
                return name.matches("(\\S+)" + ApkNameConfig.SEPARATOR +
                        "(download|update)" + ApkNameConfig.SEPARATOR + "(\\d+)");
            }
            return false;
        }

        private void addFileEntry(File file) {
            if (isCancelled()) {
                return;
            }

            if (file == null || !file.exists() || !file.isFile()) {
                return;
            }

            PendingDeleteInfo item = null;
            String name = file.getName();
            // The suffix match is case-sensitive; files with other endings are skipped without an
            // entry.
            if (name.endsWith(APK_EXTENSION)) {
                item = parseApk(file);
            } else if (name.endsWith(XAPK_EXTENSION)) {
                item = parseXapk(file);
            }
            if (item != null) {
                found.add(item);
            }
        }

        private PendingDeleteInfo parseApk(@NonNull File file) {
            if (isCancelled()) {
                return null;
            }
            Context context = contextRef.get();
            if (context == null) {
                return null;
            }
            // A null result from parsing gives no entry; the size recorded is the package file's
            // own length.
            AppItem appItem = ApkUtil.parseApkInfo(context, file);
            if (appItem != null) {
                return new PendingDeleteInfo(
                        appItem.title,
                        appItem.packageName,
                        file.getAbsolutePath(),
                        appItem.versionName,
                        appItem.versionCode,
                        file.length(),
                        PendingDeleteInfo.FileType.APK,
                        appItem.icon,
                        null,
                        false
                );
            } else {
                return null;
            }
        }

        /**
         * 分析xapk文件
         */
        private PendingDeleteInfo parseXapk(@NonNull File file) {
            if (isCancelled()) {
                return null;
            }

            String parentDir = file.getParent();
            // The extraction folder sits beside the xapk; any existing one is deleted first so
            // stale files cannot be picked up.
            File tempDir = new File(parentDir, XAPK_TEMP_DIR_NAME);
            if (tempDir.exists()) {
                FileUtils.delete(tempDir);
            }
            // If the folder cannot be created, the xapk is skipped.
            if (!tempDir.mkdir()) {
                return null;
            }

            String tempDirPath = tempDir.getPath() + File.separator;
            try {
                String apkName = FileUtils.extractMatchingEntry(
                        file.getPath(), tempDirPath, APK_EXTENSION);
                // An empty returned name means nothing usable was extracted.
                if (!TextUtils.isEmpty(apkName)) {
                    File apkFile = new File(tempDirPath + apkName);
                    // 解压目录会被删除，显示xapk的文件大小，而不是解压目录大小
                    if (apkFile.exists() && apkFile.isFile()) {
                        PendingDeleteInfo apkItem = parseApk(apkFile);
                        if (apkItem != null) {
                            // Path and length are the xapk's own, because the extracted APK is
                            // deleted below.
                            return new PendingDeleteInfo(
                                    apkItem.getAppName(),
                                    apkItem.getPackageName(),
                                    file.getAbsolutePath(),
                                    apkItem.getVersionName(),
                                    apkItem.getVersionCode(),
                                    file.length(),
                                    PendingDeleteInfo.FileType.XAPK,
                                    apkItem.getIconDrawable(),
                                    null,
                                    false
                            );
                        }
                    }
                }
            } catch (IOException e) {
                return null;
            } finally {
                // Runs on every exit path, the early returns and IOException included, so no
                // extraction folder is left behind.
                FileUtils.delete(tempDir);
            }
            return null;
        }

        /**
         * Marks entries as installed when the installed package has the same version code.
         */
        private void checkInstalledVersions() {
            Context context = contextRef.get();
            if (context == null || isCancelled() || found.isEmpty()) {
                return;
            }

            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return;
            }

            for (PendingDeleteInfo item : found) {
                // Incomplete downloads are skipped, so their installed flag is never set here.
                if(item.getType() == PendingDeleteInfo.FileType.DOWNLOAD_INCOMPLETE) {
                    // 如果是未下载完成的游戏，不需要去检查
                    continue;
                }

                try {
                    PackageInfo packageInfo = pm.getPackageInfo(item.getPackageName(), 0);
                    int installedVersionCode = packageInfo.versionCode;
                    // For example, entry version 57 with installed 57 is marked installed; with
                    // installed 58 it is left unchanged.
                    if (installedVersionCode == item.getVersionCode()) {
                        item.setInstalled(true);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // 未安装，忽略
                }
            }
        }
    }


}
