/*
 * Keeps the accelerated-game list that GameServiceClient returns for "DalvolinGame", held as a
 * process-wide instance that init creates once, and passes the same list to an AccelGameStore that
 * answers the two lookup methods. reload and update both refetch the list and hand it to the
 * store, so lookups and iteration agree. update also makes the game list manager and
 * SupportedGameManager recompute and notify, unless disableUpdate is set. A null list is treated
 * as empty by isEmpty, size and iteration.
 */
package cn.valnetia.gamemaster.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.gamelist.GameListManager;
import cn.valnetia.gamemaster.security.GameServiceClient;

import com.dalvolin.common.data.AccelGame;
import com.dalvolin.common.data.AccelGameStore;
import com.dalvolin.common.io.StorageDirs;
import com.dalvolin.common.io.StorageEntries;

import java.util.Iterator;
import java.util.List;

/**
 * accel-games列表的封装
 */
public class AccelGameList implements Iterable<AccelGame> {

    /**
     * When true, update returns at once: nothing is refetched and no other manager is refreshed or
     * notified.
     */
    public static boolean disableUpdate;

    /**
     * Set only by init; getInstance returns null until init has run once.
     */
    private static AccelGameList instance;

    /**
     * May be null; every reader here checks for null before use.
     */
    @Nullable
    private List<AccelGame> games;

    @NonNull
    private final AccelGameStore gameStore;

    @NonNull
    public static AccelGameList init(Context applicationContext) {
        // Only the first call builds the list; later calls return the same instance and ignore
        // their context.
        if (instance == null) {
            instance = new AccelGameList(new AccelGameSourceImpl(applicationContext));
        }
        return instance;
    }

    public static AccelGameList getInstance() {
        return instance;
    }

    AccelGameList(@NonNull AccelGameStore.AccelGameSource gameSource) {
        // Fetched with false, the same flag update uses; only reload passes true.
        this.games = GameServiceClient.getAccelGames("DalvolinGame", false);
        this.gameStore = new AccelGameStore(gameSource, games);
    }

    public boolean isEmpty() {
        return games == null || games.isEmpty();
    }

    /**
     * 重新读取游戏列表并更新
     */
    public void reload() {
        this.games = GameServiceClient.getAccelGames("DalvolinGame",true);
        // The store must get the new list too, or getGame and findGame would keep answering from
        // the old one.
        gameStore.setGames(games);
    }

    public void update() {
        // 如果禁止更新
        if (disableUpdate) {
            return;
        }

        // Steps run in order: store refresh, supported-game update in GameListManager,
        // SupportedGameManager reload from the stored "main-new-games" entries with the current
        // accel switch, then the change notification last.
        this.games = GameServiceClient.getAccelGames("DalvolinGame",false);
        gameStore.setGames(games);

        Context applicationContext = AppMain.getContext();
        GameListManager.getInstance().updateSupportGames(applicationContext);
        SupportedGameManager.getInstance().reload(applicationContext,
                StorageEntries.fromFile(StorageDirs.getFile("main-new-games")),
                ConfigManager.getInstance().isSwitchAccel(),
                true);
        SupportedGameManager.getInstance().notifyGamesChanged(applicationContext);
    }

    /**
     * 查找指定的游戏
     */
    @Nullable
    public AccelGame getGame(String companyId,String packageName){
        return gameStore.findGame(companyId,packageName);
    }

    /**
     * 按包名查找，找不到时按应用名查找
     */
    @Nullable
    public AccelGame findGame(String packageName, String appLabel) {
        return gameStore.find(packageName, appLabel);
    }

    @NonNull
    @Override
    public Iterator<AccelGame> iterator() {
        // Iterating a null list yields nothing instead of throwing.
        return games == null ? new EmptyIterator() : games.iterator();
    }

    public int size() {
        return games != null ? games.size() : 0;
    }

    /**
     * Raw Iterator whose hasNext is false from the start; next goes through nextGame and returns
     * null, and remove throws.
     */
    private static class EmptyIterator implements Iterator {

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public AccelGame next() {
            return nextGame();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        public AccelGame nextGame() {
            return null;
        }
    }

}
