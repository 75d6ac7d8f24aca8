/*
 * Pauses a game's download and cancels any pending automatic retry, keeping the partial file for a
 * later resume. When the registry holds a task for the package, ActiveDownloadRegistry.cancel with
 * keepPartial true stops it. When there is none, the paused status is set and reported here.
 * Either way the download notification is removed and the registry's listeners are told.
 */
package cn.valnetia.gamemaster.addgame;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.popup.DownloadNotifier;

/**
 * 暂停下载（列表的暂停按钮、网页的 pauseDownloadForWeb）。
 * <p>
 * The running or waiting task is stopped and the downloaded part is kept as .tmp, so "continue"
 * (a new {@link DownloadingGameState}) resumes from where it stopped. The game becomes
 * DOWNLOAD_PAUSE or UPDATE_PAUSE.
 */
public class ResumeGameState extends BaseInstallHandler {

    @Override
    public void addGame(@NonNull Context context, @NonNull DisplayGame game) {
        // A pending automatic retry would undo the pause.
        Runnable retry = game.getRetryDownloadRunnable();
        if (retry != null) {
            MainHandler.getInstance().removeCallbacks(retry);
            game.setRetryDownloadRunnable(null);
        }
        ApkNameConfig config = ActiveDownloadRegistry.getEntry(game.getPackageName());
        if (config != null) {
            // The task's own game object is left to the cancel call; a different object for the
            // same package, e.g. after the list reloaded, is set to paused here.
            if (config.getGame() != game) {
                game.setGameStatus(DisplayGameListManager.isUpdateStatus(game.getGameStatus())
                        ? DisplayGame.GameStatus.UPDATE_PAUSE : DisplayGame.GameStatus.DOWNLOAD_PAUSE);
            }
            ActiveDownloadRegistry.cancel(config, true);
        } else {
            // The update form is kept: an update status becomes UPDATE_PAUSE, anything else
            // DOWNLOAD_PAUSE.
            game.setGameStatus(DisplayGameListManager.isUpdateStatus(game.getGameStatus())
                    ? DisplayGame.GameStatus.UPDATE_PAUSE : DisplayGame.GameStatus.DOWNLOAD_PAUSE);
            DownloadErrorReporter.reportState(game.getPackageName(), game.getGameStatus().ordinal());
        }
        DownloadNotifier.getInstance().cancelDownloadNotification(game);
        ActiveDownloadRegistry.notifyChanged(context);
    }

    @Override
    public void onDestroy() {
        // nothing is held between calls
    }
}
