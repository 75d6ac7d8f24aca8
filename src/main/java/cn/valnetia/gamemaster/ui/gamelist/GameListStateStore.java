/*
 * Keeps one first-visible position per list class name in a static map. put and get are
 * synchronized on the class, so any thread may call them.
 */
package cn.valnetia.gamemaster.ui.gamelist;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * 各游戏列表上次显示的第一个位置，按列表类名保存，进程内有效。
 */
class GameListStateStore {

    private static final Map<String, Integer> positions = new HashMap<>();

    private GameListStateStore() {
    }

    static synchronized void put(@NonNull String key, int position) {
        positions.put(key, position);
    }

    /**
     * @return 保存的位置；没有保存过时返回 0
     */
    static synchronized int get(@NonNull String key) {
        Integer position = positions.get(key);
        // An unknown key gives 0 instead of unboxing null.
        return position == null ? 0 : position;
    }
}
