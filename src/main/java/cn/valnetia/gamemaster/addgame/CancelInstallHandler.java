/*
 * Cancels a game's download or install. It first reports the update result "failed(cancel)", which
 * counts only for updating games, and then tears down the game's download state.
 */
package cn.valnetia.gamemaster.addgame;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.data.DownloadListFile;

/**
 * 取消安装
 *
 */
public class CancelInstallHandler extends BaseInstallHandler {
    @Override
    public void addGame(@NonNull Context context, @NonNull DisplayGame game) {
        reportUpdateResult("failed(cancel)", context, game);

        String packageName = game.getPackageName();
        // The steps run in this order: cancel the active download for the package, drop the game's
        // registry entry, delete its temporary files, and finally remove the package's line from
        // the download list file.
        ActiveDownloadRegistry.cancel(packageName);
        ActiveDownloadRegistry.remove(game);
        ActiveDownloadRegistry.cleanTempFiles(packageName);
        DownloadListFile.removeLine(game.getPackageName());
    }

    @Override
    public void onDestroy() {
        // do nothing
    }
}
