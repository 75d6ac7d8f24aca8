/*
 * Gives install handlers a shared helper that sends an update-result statistics event for a game.
 * Subclasses implement AddGameListener and call the helper with their own result string.
 */
package cn.valnetia.gamemaster.addgame;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.constants.StatReporter;

import java.util.HashMap;
import java.util.Map;

abstract class BaseInstallHandler implements AddGameListener {
    /**
     * 上报更新结果
     *
     * @param result 结果
     */
    void reportUpdateResult(@NonNull String result, @NonNull Context context, @NonNull DisplayGame game) {
        Map<String, String> map = new HashMap<>();
        String gameName = game.getAppLabel();
        DisplayGame.GameStatus status = game.getGameStatus();
        // Only games in UPDATING or UPDATE status send the event, so callers can call this for any
        // game without checking its status first.
        if (DisplayGame.GameStatus.UPDATING.equals(status) || DisplayGame.GameStatus.UPDATE.equals(status)) {
            map.put("update_game", gameName);
            map.put("update_result", result);
            StatReporter.reportEventWithMap(context, StatReporter.StatEvent.GAME_EDITGAME_UPDATE, map);
        }
    }
}
