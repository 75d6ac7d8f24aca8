/*
 * Process-wide singleton that holds the games shown in the my-games list, together with a set of
 * GameListListener objects inherited from SynchronizedSet. setGames stores the list.
 * refreshGameList passes the games in an update status to DownloadDialogs and then refreshes the
 * installed-games fragment. notifyListeners calls onChanged on each listener in the snapshot.
 */
package cn.valnetia.gamemaster.data;

import android.app.Activity;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.addgame.DownloadDialogs;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.ui.gamelist.FragmentGameList;
import cn.valnetia.gamemaster.ui.gamelist.FragmentMyGameList;
import cn.valnetia.gamemaster.ui.gamelist.GameListFactory;

import com.dalvolin.common.SynchronizedSet;

import java.util.ArrayList;
import java.util.List;

/**
 * 已安装游戏列表
 */
public class GameListManager extends SynchronizedSet<GameListManager.GameListListener> {

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static GameListManager instance = new GameListManager();

    public static GameListManager getInstance() {
        return instance;
    }

    private List<DisplayGame> games;

    @Override
    public boolean isEmpty() {
        // Reports on the game list, not on the registered listeners; a null list counts as empty.
        return games == null ? true : games.isEmpty();
    }

    /**
     * 我的游戏列表显示的游戏（FragmentMyGameList 每次加载数据时设置）
     */
    public void setGames(@Nullable List<DisplayGame> games) {
        this.games = games;
    }

    /**
     * 有版本需要升级的游戏，弹下载升级对话框，并刷新已安装游戏列表
     */
    public void refreshGameList(Activity activity) {
        // The isEmpty check also guarantees that games is non-null before the loop below.
        if (isEmpty() || activity == null) return;
        List<DisplayGame> updateList = new ArrayList<>();
        List<DisplayGame> installList = new ArrayList<>();
        for (DisplayGame game : games) {
            DisplayGame.GameStatus status = game.getGameStatus();
            // Update status is tested first and the loop continues, so a game that matches both
            // checks lands only in updateList.
            if (DisplayGameListManager.isUpdateStatus(status)) {
                updateList.add(game);
                continue;
            }
            if (DisplayGameListManager.isInstallStatus(status)) {
                installList.add(game);
            }
        }
        DownloadDialogs.startDownloadList(activity, updateList, true, true);
        // startDownloadList is called even with an empty list; only in that case is the list
        // refreshed directly here.
        if (updateList.isEmpty()) {
            // 没有需要更新的游戏时直接刷新列表
            DownloadDialogs.refreshGameList(activity);
        }

        // 获取已安装游戏列表
        FragmentGameList fragmentGameList = GameListFactory.getFragment(2);
        if (fragmentGameList instanceof FragmentMyGameList) {
            // 刷新已安装游戏列表 UI
            ((FragmentMyGameList) fragmentGameList).refreshData();
        }

    }

    /**
     * 通知其它列表，数据已经变化
     */
    public void notifyListeners() {
        List<GameListListener> listeners = snapshot();
        // snapshot() may return null, in which case no listener is called.
        if (listeners == null) {
            return;
        }
        for (GameListListener listener : listeners) {
            listener.onChanged();
        }
    }

    private GameListManager() {
    }

    /**
     * 监听已安装游戏列表的 listener
     */
    public interface GameListListener {
        void onChanged();
    }
}
