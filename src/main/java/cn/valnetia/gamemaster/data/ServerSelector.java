/*
 * Picks a default server at construction. It takes the supported games, keeps those with a known
 * start time, sorts them by that time and chooses the latest one's name and location. If nothing
 * qualifies, both stay null. setServerName can later replace the chosen name.
 */
package cn.valnetia.gamemaster.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvolin.common.data.GameServerLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 自动选择默认的节点
 */
public class ServerSelector {

    @Nullable
    private GameServerLocation location;

    @Nullable
    private String serverName;

    public ServerSelector() {
        loadBestServer();
    }

    /**
     * Leaves both fields null when the game list is null or empty, or when every entry is null or
     * has start time 0.
     */
    private void loadBestServer() {
        List<GameServerItem> list = SupportedGameManager.getInstance().getGames();
        if (list == null || list.isEmpty()) {
            return;
        }
        List<ServerCandidate> candidates = new ArrayList<>();
        for (GameServerItem info : list) {
            if (info == null || info.getStartTime() == 0) { // 未拉取到开服时间的游戏不参与对比
                continue;
            }
            ServerCandidate candidate = new ServerCandidate(
                    info.getServerId(),
                    info.getStartTime(),
                    info.getLocation()
            );
            candidates.add(candidate);
        }
        if (candidates.isEmpty()) {
            return;
        }
        // After sorting in ascending order the last element has the largest start time; with times
        // 100, 300 and 200, the item with 300 wins. The sort is stable, so on a tie the item later
        // in the list wins.
        Collections.sort(candidates);
        serverName = candidates.get(candidates.size() - 1).serverName;
        location = candidates.get(candidates.size() - 1).location;
    }

    @Nullable
    public String getServerName() {
        return serverName;
    }

    /**
     * Changes only the name; location keeps the automatically chosen value.
     */
    public void setServerName(@Nullable String serverName) {
        this.serverName = serverName;
    }

    @Nullable
    public GameServerLocation getLocation() {
        return location;
    }

    /**
     * Raw Comparable; compareTo casts its argument to ServerCandidate.
     */
    public static class ServerCandidate implements Comparable {

        private String serverName;

        private GameServerLocation location;

        private long time;

        public ServerCandidate(String serverName, long time, GameServerLocation location) {
            this.serverName = serverName;
            this.time = time;
            this.location = location;
        }

        /**
         * Orders by start time using the difference of the two times cast to int.
         */
        public int compareByTime(@NonNull ServerCandidate candidate) {
            return (int) (time - candidate.time);
        }

        @Override
        public int compareTo(@NonNull Object o) {
            return compareByTime((ServerCandidate) o);
        }
    }

}
