/*
 * Keeps the in-memory list of games that can be accelerated. The list is built from
 * GameListManager's catalogue, the accelerating states reported by GameServiceClient, and a
 * persisted GameRecordList of added and removed games. reload must run before most mutators,
 * because it creates the record list they write to without null checks; it also restores each
 * game's last chosen server region from ConfigManager. Additions and removals refresh
 * DisplayGameListManager and notify the GameListListener objects held by the inherited
 * SynchronizedSet, and the record list is saved as it changes. Region choices live in a map that
 * is written back as a semicolon-separated string.
 */
package cn.valnetia.gamemaster.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.dalvolin.common.SynchronizedSet;
import com.dalvolin.common.Utils;
import com.dalvolin.common.data.AccelGame;
import com.dalvolin.common.data.GameServerLocation;
import com.dalvolin.common.io.StorageEntry;

import cn.valnetia.gamemaster.gamelist.GameItem;
import cn.valnetia.gamemaster.gamelist.GameListManager;
import cn.valnetia.gamemaster.security.ActivityHooks;
import cn.valnetia.gamemaster.security.GameServiceClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Listeners live in the inherited set, while isEmpty and iterator are overridden to report on
 * games instead.
 */
public class SupportedGameManager extends SynchronizedSet<SupportedGameManager.GameListListener> implements Iterable<GameServerItem> {

    private static final SupportedGameManager INSTANCE = new SupportedGameManager();

    /**
     * Null until the first reload; addGame, notifyGameRemoved, saveAccelTime and saveRecords use
     * it directly.
     */
    private GameRecordList gameRecordList;

    /**
     * 支持加速游戏的列表
     */
    @NonNull
    private final List<GameServerItem> games = new ArrayList<>(16);

    @Nullable
    private final List<GameServerItem> pendingGames = new ArrayList<>(16);

    /**
     * Maps a game id to its last chosen region code; updateLocation writes it under getServerId,
     * and selectLocation reads it by package name.
     */
    private Map<String, String> gameLocations = new HashMap<>();

    public interface GameListListener {
        /**
         * 支持加速游戏列表更新后被调用
         */
        void onUpdated();

        /**
         * 加速时间更新后被调用
         *
         * @param restTimeCount 调用 updateAccelTime 时传入的值
         */
        void onTimeTick(int restTimeCount);

        /**
         * 游戏被移除后被调用
         *
         * @param game 被移除的游戏
         */
        void onGameRemoved(@NonNull GameServerItem game);

        void onLocationChanged(@NonNull String packageName, @Nullable GameServerLocation location, boolean didAccelSuccess);
    }

    public static SupportedGameManager getInstance() {
        return INSTANCE;
    }

    private SupportedGameManager() {
    }


    /**
     * 重新加载加速游戏列表
     *
     * @param context   上下文对象
     * @param store     存储对象
     * @param instantly 未使用
     * @param force     是否强制加载加速游戏列表
     *                  如果为true，表示要重新加载
     *                  如果为false，若该方法之前已经被调用过了，则不会重新加载
     */
    public void reload(@NonNull Context context,
                       @NonNull StorageEntry store,
                       boolean instantly,
                       boolean force) {
        // Without force, only the first call does any work. Regions are loaded first because
        // selectLocation in addGame reads them. games is cleared so a forced reload does not
        // duplicate entries, and the record list is saved after addGame has added its records.
        if (this.gameRecordList == null || force) {
            loadLocations();
            this.gameRecordList = new GameRecordList(store);
            this.games.clear();
            loadGames(context);
            sortGames(games);
            this.gameRecordList.save();
        }
    }

    /**
     * Uses GameServerItem's natural ordering.
     */
    static void sortGames(@NonNull List<GameServerItem> gamesList) {
        Collections.sort(gamesList);
    }

    private void loadGames(Context context) {
        GameItem[] allGames = GameListManager.getInstance().getGames();
        // May be null or empty; addGame then skips the accelerating-state lookup.
        List<GameAccState> accelGameStates = GameServiceClient.getVpnAccelGameStates("DalvolinGame");

        for (GameItem item : allGames) {
            List<GameServerLocation> locations = item.getServerLocations();
            // Only the first region is passed, and it decides the location type; addGame then
            // replaces it with the region selectLocation picks.
            if (locations != null && !locations.isEmpty()) {
                addGame(context, item, accelGameStates, locations.get(0));
            } else {
                addGame(context, item, accelGameStates, null);
            }
        }
    }

    /**
     * 根据平台游戏条目生成 GameServerItem，并在需要时加入列表
     *
     * @param gameItem           平台游戏条目
     * @param accelGameStateList 正在加速的游戏状态列表，可以为null
     * @param gameLocation       游戏的第一个服务器区域，可以为null
     */
    private void addGame(Context context, GameItem gameItem,
                         List<GameAccState> accelGameStateList, GameServerLocation gameLocation) {

        GameServerItem gameServerItem = new GameServerItem(gameItem.getPackageName(),gameItem.getAppKey(),
                getLocationType(gameItem, gameLocation));

        // From here gameLocation is the region actually selected: the saved one if it matches,
        // else the first listed, or null when the game lists none.
        gameLocation = selectLocation(gameItem, gameServerItem);
        gameServerItem.setSortOrder(gameItem.getVersion());
        gameServerItem.setTitle(gameItem.getAppIconUrl());
        gameServerItem.setIcon(gameItem.getAppIcon(context));
        gameServerItem.bind(context, gameLocation, gameItem.getAppLabelCn(), gameItem.getAppLabelEn(), gameItem.getDescription(), gameItem.getKeywords() );
        gameServerItem.setWeight(gameItem.getIsAccel());
        gameServerItem.setRemark(gameItem.getTips());
        gameServerItem.setActive(gameItem.isInstalled());
        gameServerItem.setVisible(gameItem.isNew());
        gameServerItem.setRawTags(gameItem.getAdId());
        gameServerItem.setOnline(gameItem.isEnabledFlag());
        gameServerItem.setPriority(gameItem.getFlags());
        boolean restart = false;
        int accelGameStateIndex = -1;

        if (accelGameStateList != null && !accelGameStateList.isEmpty()) {
            // Looks for an entry equal to one built from the server id and the selected region
            // code; a found entry that is accelerating marks the item selected and testing.
            accelGameStateIndex = accelGameStateList.indexOf(
                    new GameAccState(gameServerItem.getServerId(), gameLocation == null ? null : gameLocation.getCode(), false));

            if (accelGameStateIndex >= 0 && accelGameStateList.get(accelGameStateIndex).isAccel()) {
                gameServerItem.setSelected(true, false);
                gameServerItem.setTesting(true);
            }
        }

        // restart means a record exists for this id and region and is not flagged hasRemove.
        int index = this.gameRecordList.indexOf(gameServerItem.getServerId(), gameServerItem.getLocation());
        if (index >= 0 && !this.gameRecordList.getRecord(index).hasRemove) {
            restart = true;
        }

        // The start time prefers a positive accelerating end time from the service, else the
        // record's lastAccelTime; with no live record it is not set here.
        if (restart && accelGameStateIndex >= 0 && accelGameStateList.get(accelGameStateIndex).getAccelEndTime() > 0) {
            gameServerItem.setStartTime(accelGameStateList.get(accelGameStateIndex).getAccelEndTime());
        } else if (restart) {
            gameServerItem.setStartTime(this.gameRecordList.getRecord(index).lastAccelTime);
        }

        // 没有记录的，可添加时才记录；有记录的，仅在未被移除时记录
        if ((index < 0 && isAddable(gameItem)) ||
                (index >= 0 && !this.gameRecordList.getRecord(index).hasRemove)) {
            // Reached, for example, by an uninstalled game with no record, which is then recorded;
            // an installed game with no record, or one whose record has hasRemove, is left out of
            // the list.
            this.gameRecordList.addRecord(gameItem.getPackageName(), gameServerItem.getLocation());
            games.add(gameServerItem);
        }
    }

    /**
     * Only games not reported as installed qualify for a first-time record.
     */
    private boolean isAddable(@NonNull GameItem gameItem) {
        return !gameItem.isInstalled();
    }

    /**
     * 游戏是否已经被移除
     *
     * @return 返回true表示此游戏以前被移除过
     */
    public boolean isRecorded(@NonNull String serverId) {
        return isRecordedIn(this.gameRecordList, serverId);
    }

    /**
     * 游戏是否已经被移除？
     *
     * @param gameRecordList 保存已被移除的游戏的列表
     * @param serverId       游戏标识
     * @return 返回true表示此游戏以前被移除过
     */
    static boolean isRecordedIn(GameRecordList gameRecordList, @NonNull String serverId) {
        if (gameRecordList == null)
            return false;
        // Looks up with no region; returns true only for a record flagged hasRemove, and false
        // before the first reload.
        int index = gameRecordList.indexOf(serverId, null);
        return (index >= 0) && (gameRecordList.getRecord(index).hasRemove);
    }

    public void updateLocation(@NonNull GameServerItem gameItem, @Nullable GameServerLocation location) {
        if (location != null) {
            // Each entry becomes ";id:code" and the leading semicolon is stripped, so {a:x, b:y}
            // is saved as "a:x;b:y"; HashMap iteration decides the entry order.
            gameLocations.put(gameItem.getServerId(), location.getCode());
            StringBuilder builder = new StringBuilder();
            for (String pkg : gameLocations.keySet()) {
                builder.append(String.format(";%s:%s", pkg, gameLocations.get(pkg)));
            }

            String mDateStr = builder.toString();
            mDateStr = mDateStr.replaceFirst(";", "");
            ConfigManager.getInstance().setLastSelectGameArea(mDateStr);
        }

        // The region is added as selected even when it is null; only the saved choice requires it
        // to be non-null.
        gameItem.addLocation(location, true);
    }

    /**
     * 获得当前正在加速的游戏个数
     *
     * @return 当前正在加速的游戏个数
     */
    public int getExtendableGames() {
        // Counts the same selected-and-valid games that getRunningGames returns and hasRunningGame
        // tests for.
        int count = 0;
        for (GameServerItem srv : games) {
            if (srv.isSelected() && srv.isValid()) {
                ++count;
            }
        }
        return count;
    }

    /**
     * 获得正在运行的游戏列表
     */
    @NonNull
    public List<GameServerItem> getRunningGames() {
        List<GameServerItem> list = new ArrayList<>();
        for (GameServerItem srv : games) {
            if (srv.isSelected() && srv.isValid()) {
                list.add(srv);
            }
        }
        return list;
    }

    /**
     * 获取游戏列表
     *
     * @return 游戏列表对象
     */
    @NonNull
    public List<GameServerItem> getGames() {
        // Returns a new ArrayList, so callers can reorder or trim it without touching the manager;
        // the items themselves are shared.
        return new ArrayList<>(games);
    }

    public boolean hasRunningGame() {
        for (GameServerItem game : games) {
            if (game.isSelected() && game.isValid()) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    public List<GameServerItem> getExtendableGamesList() {
        // Unlike getGames, this hands out the live list; changes made through it bypass sorting,
        // records and listeners.
        return this.games;
    }

    @NonNull
    public GameServerItem getGame(int index) {
        // Throws IndexOutOfBoundsException for a bad index; check with isValidIndex first.
        return this.games.get(index);
    }

    /**
     * 穷举 gameList，找到游戏对象
     */
    @Nullable
    public GameServerItem findGame(@NonNull String serverId) {
        // Returns the first item with the id, whatever its region.
        for (GameServerItem game : this.games) {
            if (game.getServerId().equals(serverId)) {
                return game;
            }
        }
        return null;
    }

    /**
     * 根据指定的ID和游戏服务器区域，找到对应的游戏
     *
     * @param serverId 游戏加速ID
     * @param location 指定的游戏服务器区域，可以为null
     * @return 返回找到的游戏；在没有找到的情况下，返回null
     */
    @Nullable
    public GameServerItem findGameAt(@NonNull String serverId, @Nullable GameServerLocation location) {
        // A null region means any region.
        if (location == null) {
            return findGame(serverId);
        }

        for (GameServerItem game : this.games) {
            String itemServerId = game.getServerId();
            GameServerLocation gameServerLocation = game.getLocation();
            if (itemServerId.equals(serverId) && Utils.safeEquals(location, gameServerLocation)) {
                return game;
            }
        }
        return null;
    }

    /**
     * @param location 游戏服务器区域，可以为null
     * @return 游戏在列表中的位置，找不到时返回-1
     */
    public int indexOfGame(@NonNull String serverId, @Nullable GameServerLocation location) {
        if (games.isEmpty()) {
            return -1;
        }
        // When nothing matches, indexOf(null) gives -1 unless the list holds a null.
        return games.indexOf(findGameAt(serverId, location));
    }


    public int getCount() {
        return games.size();
    }

    /**
     * 判断索引是否有效
     */
    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.games.size();
    }

    public int getAccelDuration(String packageName) {
        if (TextUtils.isEmpty(packageName)) return 0;
        for (GameServerItem item : this.games) {
            // Matches the package name against the server id; the duration is narrowed to int, and
            // 0 means empty name or no match.
            if (packageName.equals(item.getServerId())) return (int) item.getDuration();
        }
        return 0;
    }

    /**
     * @return 如果支持加速的游戏列表为空，则返回true，否则返回false
     */
    @Override
    public boolean isEmpty() {
        // Overrides the inherited set's isEmpty, so it reports on games, not on registered
        // listeners.
        return this.games.isEmpty();
    }

    LocationType getLocationType(@NonNull GameItem gameItem, GameServerLocation location) {
        if (location == null) {
            // With no region the enabled flag decides: true gives FOREIGN, false gives INLAND.
            // UNKNOWN is never returned.
            return gameItem.isEnabledFlag() ? LocationType.FOREIGN : LocationType.INLAND;
        }
        return location.isForeign() ? LocationType.FOREIGN : LocationType.INLAND;
    }


    public void updateGameState(Context context, @NonNull GameItem gameItem) {

        List<GameServerLocation> locations = gameItem.getServerLocations();
        if (locations != null && !locations.isEmpty()) {
            addNewGame(context, gameItem, getLocationType(gameItem, locations.get(0)));
        } else {
            addNewGame(context, gameItem, getLocationType(gameItem, null));
        }
    }

    void addNewGame(@NonNull Context context, @NonNull GameItem gameItem, @NonNull LocationType locationType) {
        // Any existing item whose server id equals this package name, in any region, stops the
        // add.
        if (findGameAt(gameItem.getPackageName(), null) != null) {
            return;
        }
        GameServerItem gameServerItem = new GameServerItem(gameItem.getPackageName(), gameItem.getAppKey(),locationType);

        GameServerLocation gameLocation = selectLocation(gameItem, gameServerItem);
        gameServerItem.setTitle(gameItem.getAppIconUrl());

        gameServerItem.markFinished();
        gameServerItem.bind(context, gameLocation, gameItem.getAppLabelCn(), gameItem.getAppLabelEn(), gameItem.getDescription(), gameItem.getKeywords());
        gameServerItem.setWeight(gameItem.getIsAccel());
        gameServerItem.setRemark(gameItem.getTips());
        gameServerItem.setIcon(gameItem.getAppIcon(context));
        gameServerItem.setActive(gameItem.isInstalled());
        gameServerItem.setVisible(gameItem.isNew());
        gameServerItem.setRawTags(gameItem.getAdId());
        gameServerItem.setOnline(gameItem.isEnabledFlag());
        gameServerItem.setPriority(gameItem.getFlags());
        // registerGame may still merge the item into an existing one or drop it.
        registerGame(context, gameServerItem);
    }

    @Nullable
    private GameServerLocation selectLocation(@NonNull GameItem gameItem, @NonNull GameServerItem gameServerItem) {
        List<GameServerLocation> srvLocationList = gameItem.getServerLocations();
        GameServerLocation gameLocation = null;
        // Defaults to the first region; a region whose code equals the saved choice is marked
        // selected and returned instead, and every region is added to the item.
        if (srvLocationList != null && !srvLocationList.isEmpty()) {
            gameLocation = srvLocationList.get(0);
            String selectLocation = "";
            if (gameLocations.containsKey(gameItem.getPackageName()))
                selectLocation = gameLocations.get(gameItem.getPackageName());
            for (GameServerLocation srvLocation : srvLocationList) {
                if (TextUtils.equals(selectLocation, srvLocation.getCode())) {
                    gameServerItem.addLocation(srvLocation, true);
                    gameLocation = srvLocation;
                } else {
                    gameServerItem.addLocation(srvLocation, false);
                }
            }
        }
        return gameLocation;
    }

    public boolean hasLocation(@NonNull String serverId) {
        // True once a region has been saved for the id, either loaded from config or set through
        // updateLocation.
        return gameLocations.containsKey(serverId);
    }


    /**
     * 将新游戏加入列表；若该游戏已在列表中，则只为其添加服务器区域
     *
     * @param serverItem 要加入的游戏条目
     */
    private void registerGame(@NonNull Context context, @NonNull GameServerItem serverItem) {
        final AccelGameList accelGameList = AccelGameList.getInstance();
        // With no AccelGameList entries the item is logged and dropped, and nothing is notified.
        if ((accelGameList != null) && !accelGameList.isEmpty()) {
            // 已经在列表中的只添加区域，不存在则添加到列表
            for (GameServerItem item : this.games) {
                // A second item for an existing id only contributes its region, unselected, and
                // triggers no notification.
                if (TextUtils.equals(item.getServerId(), serverItem.getServerId())) {
                    item.addLocation(serverItem.getLocation(), false);
                    return;
                }
            }

            final AccelGame accelGame = accelGameList.findGame(serverItem.getServerId(), serverItem.getDefaultName());
            if (accelGame != null)
                serverItem.setSortOrder(accelGame.getOrder());

            // The list is re-sorted after each insertion to keep sortGames order; the record is
            // written only if reload has already created the record list.
            this.games.add(serverItem);
            sortGames(this.games);
            if (this.gameRecordList != null) {
                this.gameRecordList.addRecord(serverItem.getServerId(), serverItem.getLocation());
                this.gameRecordList.save();
            }
            notifyGamesChanged(context);
            ActivityHooks.prepareContext(context);
        } else {
            Log.e("DalvolinGame", "updateSupportGames error, accelGameList empty");
        }
    }

    /**
     * 辅助函数：触发回调接口 onUpdated
     */
    public void notifyGamesChanged(Context context) {
        final List<GameListListener> listenerList = this.snapshot();
        // DisplayGameListManager is refreshed only when snapshot() returns a list.
        if (listenerList != null) {
            DisplayGameListManager.getInstance().refreshAll(context);
            DisplayGameListManager.getInstance().notifyGameListChanged();
            for (GameListListener listener : listenerList) {
                listener.onUpdated();
            }
        }
    }


    /**
     * 从内存中移除游戏项
     *
     * @param serverId 游戏标识
     * @param location 服务器区域
     */
    public void removeGame(@NonNull Context context, @NonNull String serverId, @Nullable GameServerLocation location) {
        if (location == null) {
            removeGamesByName(context, serverId);
            return;
        }
        // Walks from the end and removes only the first exact id-and-region match found there.
        for (int i = games.size() - 1; i >= 0; i--) {
            GameServerItem gameServerItem = games.get(i);
            if (serverId.equals(gameServerItem.getServerId()) && Utils.safeEquals(gameServerItem.getLocation(), location)) {
                games.remove(i);
                notifyGameRemoved(context, gameServerItem);
                break;
            }
        }
    }


    public void removeGamesByName(@NonNull Context context, @NonNull String serverId) {
        for (int i = 0; i < games.size(); i++) {
            GameServerItem gameServerItem = games.get(i);
            // Trace with [A@x, A(no region), A@y] when removing A: A@x is removed by the second
            // check and i steps back, then the region-less A is removed and the loop stops,
            // leaving A@y. Without a region-less entry, every A is removed.
            if (serverId.equals(gameServerItem.getServerId()) && gameServerItem.getLocation() == null) {
                games.remove(i);
                notifyGameRemoved(context, gameServerItem);
                break;
            }
            if (serverId.equals(gameServerItem.getServerId())) {
                games.remove(i);
                notifyGameRemoved(context, gameServerItem);
                // Steps back so the element shifted into slot i is not skipped.
                i--;
            }
        }
    }

    /**
     * 通知游戏被移除
     *
     * @param item 被移除的游戏
     */
    private void notifyGameRemoved(@NonNull Context context, @NonNull GameServerItem item) {
        final List<GameListListener> listenerList = this.snapshot();
        if (listenerList != null) {
            DisplayGameListManager.getInstance().refreshAll(context);
            DisplayGameListManager.getInstance().notifyGameListChanged();
            for (GameListListener listener : listenerList) {
                listener.onGameRemoved(item);
            }
        }
        ActivityHooks.prepareContext(context);
        // Record removal and its save follow the callbacks and require reload to have run.
        if (this.gameRecordList.removeRecord(item.getServerId(), item.getLocation())) {
            this.gameRecordList.save();
        }
    }

    /**
     * 更新正在加速的游戏的加速时间，并通知监听者
     *
     * @param restTimeCount 传给 onTimeTick 的值
     */
    public void updateAccelTime(int restTimeCount) {
        if (this.games.isEmpty()) return;
        long current = System.currentTimeMillis();
        boolean bNeedSave = false;

        // Each selected, valid game is deselected and given the current time as its start time.
        for (GameServerItem game : this.games) {
            if (game.isValid() && game.isSelected()) {
                game.setSelected(false, true);
                // saveAccelTime is evaluated first, so every game is updated even after bNeedSave
                // is already true; the records are saved at most once.
                if (this.saveAccelTime(game, current) || bNeedSave) {
                    bNeedSave = true;
                }
            }
        }
        if (bNeedSave) {
            saveRecords();
        }
        // onTimeTick reaches listeners whether or not anything was saved, but not when games is
        // empty, because of the early return.
        final List<GameListListener> listenerList = this.snapshot();
        if (listenerList != null) {
            for (GameListListener listener : listenerList) {
                listener.onTimeTick(restTimeCount);
            }
        }
    }

    public void notifyLocationChanged(String serverId, GameServerLocation location, boolean didAccelSuccess) {
        final List<GameListListener> listenerList = this.snapshot();
        if (listenerList != null) {
            for (GameListListener listener : listenerList) {
                listener.onLocationChanged(serverId, location, didAccelSuccess);
            }
        }
    }

    /**
     * 从游戏列表中找到最近的加速时间
     *
     * @return 返回最大的加速时间值
     */
    private long getLatestTime() {
        // Starts at 0, so an empty list or non-positive start times give 0.
        long max = 0;
        if (!this.games.isEmpty()) {
            for (GameServerItem game : this.games) {
                long val = game.getStartTime();
                if (val > max) {
                    max = val;
                }
            }
        }
        return max;
    }

    public boolean hasAccelTimeSince(long other) {
        // Example: with no games, hasAccelTimeSince(0) is true because 0 >= 0.
        return (getLatestTime() >= other);
    }

    public boolean saveAccelTime(@NonNull GameServerItem game, long endTime) {
        // Writes endTime as the item's start time, then returns the record list's result for the
        // same id and region.
        game.setStartTime(endTime);
        return this.gameRecordList.updateAccelTime(game.getServerId(), game.getLocation(), endTime);
    }

    public void saveRecords() {
        this.gameRecordList.save();
    }

    @Override
    @NonNull
    public Iterator<GameServerItem> iterator() {
        // Returns the live ArrayList iterator, which fails fast if games changes during the loop.
        return this.games.iterator();
    }

    public void loadLocations() {
        String rawStr = ConfigManager.getInstance().getLastSelectGameArea();
        // Parses "a:x;b:y"; pieces without exactly one colon are ignored. Entries are merged into
        // the map, which is never cleared, so earlier choices survive a forced reload.
        String[] locations = rawStr.split(";");
        for (String location : locations) {
            String[] values = location.split(":");
            if (values.length == 2) {
                gameLocations.put(values[0], values[1]);
            }
        }
    }

    public static boolean isOnlyRunning(GameServerItem gameServerItem) {
        // The count covers all games, so the check passes for any valid item while exactly one
        // game is selected and valid.
        return gameServerItem != null && gameServerItem.isValid() && SupportedGameManager.getInstance().getExtendableGames() == 1;
    }
}
