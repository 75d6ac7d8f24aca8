/*
 * Cancels a game's download when addGame is called. It reports a cancelled update and removes the
 * game from the active download registry. Then it either cancels the running task or, when no task
 * is registered for the package, deletes leftover temp files and the versioned temp directory. It
 * also drops any queued retry and the download list entry, and notifies listeners last so they see
 * the final state.
 */
package cn.valnetia.gamemaster.addgame;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.DownloadAccelGame;
import cn.valnetia.gamemaster.data.DownloadListFile;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.io.File;

/**
 * The handler of cancel download app
 */
public class DownloadCancelHandler extends BaseInstallHandler {

    @Override
    public void onDestroy() {
        // nop.
    }

    @Override
    public void addGame(@NonNull Context context, @NonNull DisplayGame displayGame) {
        reportUpdateResult("failed(cancel)", context, displayGame);
        String packageName = displayGame.getPackageName();
        // Looked up before the game is removed from the registry, so the running task can still be
        // cancelled afterwards.
        ApkNameConfig apkPackage = ActiveDownloadRegistry.findByPackage(packageName);
        ActiveDownloadRegistry.remove(displayGame);
        if (apkPackage != null) {
            ActiveDownloadRegistry.cancel(apkPackage, false);
        } else {
            ActiveDownloadRegistry.cleanTempFiles(packageName); // 清理临时文件
            String type = displayGame.getGameStatus() == DisplayGame.GameStatus.UPDATE ? "update" : "download";
            DownloadAccelGame downloadAccelGame = displayGame.getDownloadAccelGame();
            if (downloadAccelGame != null) {
                // The directory name joins package, type and version code; for example, an UPDATE
                // of "com.a.b" at version 42 gives "com.a.b_update_42".
                File tempDir = new File(AppSettings.getExternalDir(),
                        packageName + "_" + type + "_" + downloadAccelGame.getVersionCode());
                if (tempDir.exists()) {
                    UiUtils.deleteRecursively(tempDir);
                }
            }
        }
        Runnable runnable = displayGame.getRetryDownloadRunnable();
        if (runnable != null) {
            // Stops a scheduled retry from restarting the download that was just cancelled.
            MainHandler.getInstance().removeCallbacks(runnable);
        }
        DownloadListFile.removeLine(displayGame.getPackageName());
        ActiveDownloadRegistry.notifyChanged(context);
    }
}
