/*
 * Contract for what a game row does when its add action is tapped, plus a cleanup hook.
 */
package cn.valnetia.gamemaster.addgame;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.bean.DisplayGame;

public interface AddGameListener {

    void addGame(@NonNull Context context, @NonNull DisplayGame displayGame);

    void onDestroy();
}
