package cn.valnetia.gamemaster.addgame;

import android.support.annotation.NonNull;

/**
 * Keeps the download callbacks in step with a game list's rows.
 * <p>
 * Called when a list gets new data and when it goes away: the row tags of that list are dropped,
 * so a row bound to another game no longer hears the downloads of the game it showed before.
 * Rows bound again register their tags anew.
 */
public class GameListTracker {

    private GameListTracker() {
    }

    public static void track(@NonNull String listTag) {
        DownloadTagRegistry.removeListTags(listTag);
    }
}
