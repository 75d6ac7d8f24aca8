/*
 * Final step. It resolves the ids left by ForeignGameStep into games known to
 * DisplayGameListManager and starts a download for each. Each game is recorded in DownloadHistory
 * under the current user id. It then opens the mode tutorial for the first game and stops
 * PageNavigator; nextStep returns null.
 */
package cn.valnetia.gamemaster.ui.autodownload;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.addgame.DownloadDialogs;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.popup.PageNavigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadGamesStep extends AutoDownloadStep {

    @Override
    public void run(@NonNull Activity activity) {
        String userId = AccountManager.getInstance().getUserId();
        List<String> foreignGames = ForeignGameStep.getForeignGames();
        List<DisplayGame> realForeignGames = new ArrayList<>();
        // Ids with no matching game are dropped. If none match, the method returns before any
        // download, history write or navigation.
        for (String gameId :
                foreignGames) {
            DisplayGame game = DisplayGameListManager.getInstance().findByUniqueId(gameId);
            if (game != null) {
                realForeignGames.add(game);
            }
        }
        if (realForeignGames.isEmpty()) return;
        for (DisplayGame game :
                realForeignGames) {
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("download_game", game.getAppLabel());
            dataMap.put("useid", userId);
            StatReporter.reportEventWithMap(activity, StatReporter.StatEvent.AUTO_DOWNLOAD, dataMap);
            DownloadDialogs.startDownloadChecked(activity, game, true, false);

            DownloadHistory history = new DownloadHistory();
            // The history write is skipped for a game without a unique id, but by then its
            // download has started and its event has been reported.
            if (game.getUniqueId() == null) continue;
            history.addHistory(userId, game.getUniqueId());
        }
        // The early return above guarantees the list has at least one game here.
        DisplayGame game = realForeignGames.get(0);
        PageNavigator pageNavigator = PageNavigator.getInstance();
        pageNavigator.getMainRef().get().fragmentToModeTutorial(game);
        pageNavigator.stop();
    }

    @Override
    public AutoDownloadStep nextStep() {
        return null;
    }

    @Override
    public int getStepId() {
        return 7;
    }
}
