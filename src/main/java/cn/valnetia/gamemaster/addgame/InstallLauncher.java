package cn.valnetia.gamemaster.addgame;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.ui.adapter.gamelist.GameViewHolder;
import cn.valnetia.gamemaster.ui.gamelist.GameListFactory;

/**
 * Entry points that either start an install or, while unzipping, send the user to the game list.
 */
public class InstallLauncher {

    /**
     * 是否正在解压或者安装
     *
     * @param game the game to check.
     * @return true if the game is installing or unzipping.
     */
    public static boolean isInstallingOrUnzipping(DisplayGame game) {
        // A null game counts as neither installing nor unzipping.
        return game != null && (DisplayGame.GameStatus.INSTALL.equals(game.getGameStatus()) ||
                DisplayGame.GameStatus.UNZIPING.equals(game.getGameStatus()));
    }

    /**
     * 执行安装，或在解压中时打开游戏列表
     *
     * @param activity this activity.
     * @param game     the game to install.
     * @param silent   whether to skip the unzip progress dialog.
     */
    public static void launchInstall(Activity activity, DisplayGame game, boolean silent) {
        launchInstall(activity, game, null, silent);
    }

    /**
     * 执行安装，或在解压中时打开游戏列表
     *
     * @param activity this activity.
     * @param game     the game to install.
     * @param listener game view holder.
     * @param silent   whether to skip the unzip progress dialog.
     */
    public static void launchInstall(Activity activity, DisplayGame game, GameViewHolder listener, boolean silent) {
        launch(activity, game, listener, silent, false);
    }

    /**
     * 执行安装，或在解压中时打开游戏列表
     *
     * @param activity this activity.
     * @param game     the game to install.
     * @param listener game view holder.
     * @param silent   whether to skip the unzip progress dialog.
     * @param fromH5   whether this installation is triggered by H5Game.
     */
    public static void launch(Activity activity, DisplayGame game, GameViewHolder listener, boolean silent, boolean fromH5) {
        // Null input and any status other than INSTALL or UNZIPING do nothing.
        if (activity == null || game == null) {
            return;
        }
        // The game's status must not be null, since equals is called on it.
        if (game.getGameStatus().equals(DisplayGame.GameStatus.INSTALL)) {
            startInstall(activity, game, listener, silent);
        } else if (game.getGameStatus().equals(DisplayGame.GameStatus.UNZIPING)) {
            if (fromH5) {
                // H5-triggered launches open the game list with the H5 extra; others refresh the
                // list through DownloadDialogs.
                GameListFactory.openGameList(activity, "extra_from_h5_fragment");
            } else {
                DownloadDialogs.refreshGameList(activity);
            }
        }
    }

    /**
     * 开始安装
     *
     * @param activity this activity.
     * @param game     the game to install.
     * @param listener game view holder.
     * @param silent   whether to skip the unzip progress dialog.
     */
    public static void startInstall(@NonNull Activity activity,
                                    @NonNull DisplayGame game,
                                    GameViewHolder listener,
                                    boolean silent) {
        // Each call creates a new manager, which also replaces the shared static activity
        // reference used by OBB dialogs.
        InstallManager installer = new InstallManager(activity);
        // silent is passed straight through and becomes ObbCopyTask's silent flag.
        installer.setShowDialog(silent);
        if (listener != null) {
            installer.setListener(listener);
        }
        game.setGameState(installer, activity.getApplicationContext());
    }
}
