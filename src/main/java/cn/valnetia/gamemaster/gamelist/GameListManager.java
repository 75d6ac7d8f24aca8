/*
 * Keeps a process-wide singleton registry of installed apps that match the accelerator game
 * catalog, held in the inner GameMap and indexed by package name, UID and label key.
 * updateSupportGames rebuilds the registry: it clears it, scans the installed apps, keeps those
 * the catalog matches, then adds the games listed by SwitchDialogManager, and makes a one-time
 * statistics report guarded by a config flag bit. launchGameWithFlags reloads the catalog, adds
 * the launched game to the map when absent and asks SupportedGameManager to update its record.
 * removeGame drops a package from both. All lookups read the same map.
 */
package cn.valnetia.gamemaster.gamelist;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.switchaccel.SwitchDialogManager;
import cn.valnetia.gamemaster.data.AccelGameList;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.SupportedGameManager;
import cn.valnetia.gamemaster.location.LocationProcessor;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.data.AccelGame;
import com.dalvolin.common.data.AccelPackages;
import com.dalvolin.common.data.AppScanner;
import com.dalvolin.common.data.GameServerLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GameListManager {

    private final GameMap gameMap = new GameMap();

    @NonNull
    public static GameListManager getInstance() { return INSTANCE; }

    public void updateSupportGames(Context context) {
        // The map is cleared before the checks, so an empty catalog or an empty scan leaves the
        // registry empty rather than stale.
        this.gameMap.clear();
        AccelGameList accelGameList = AccelGameList.getInstance();
        if (accelGameList == null || accelGameList.isEmpty()) {
            Log.e("DalvolinGame", "updateSupportGames error, accelGameList empty");
            return;
        }
        List<AppScanner.AppInfo> installedAppList = AppScanner.getApps(context, false);
        if (installedAppList == null || installedAppList.isEmpty()) {
            Log.e("DalvolinGame", "updateSupportGames error, installedAppList empty");
            return;
        }
        for (AppScanner.AppInfo appInfo : installedAppList) {
            GameItem gameItem = createGameItem(appInfo);
            if (gameItem != null) {
                gameMap.putGame(gameItem);
            }
        }
        // The reported count covers only scanned apps, taken before the SwitchDialogManager games
        // are added.
        StatReporter.reportEventWithLabel(context, StatReporter.StatEvent.PROCESS_START_INSTALLED_GAME_COUNT, String.valueOf(gameMap.size()));
        // Added after the scan; putGame replaces any entry with the same package name.
        addInstalledGames(context, gameMap);
        // The flag is set only after reporting, so the full report runs once until that config bit
        // is cleared.
        if (!ConfigManager.getInstance().hasCommonFlagBit41()) {
            reportInstalledGames(context, installedAppList, gameMap);
            ConfigManager.getInstance().setCommonFlagBit41();
        }
    }

    void addInstalledGames(@NonNull Context context, GameMap gameMap) {
        for (AppScanner.CustomAppInfo customAppInfo : SwitchDialogManager.getInstance(context).getGames()) {
            GameItem gameItem = createGameItem(customAppInfo);
            if (gameItem != null) {
                gameMap.putGame(gameItem);
            }
        }
    }

    /**
     * Returns null when the catalog is not loaded or has no game for this package name and label.
     */
    public GameItem createGameItem(@NonNull AppScanner.AppInfo appInfo) {
        AccelGameList accelGameList = AccelGameList.getInstance();
        if (accelGameList == null) {
            return null;
        }
        AccelGame accelGame = accelGameList.findGame(appInfo.getPackageName(), appInfo.getLabel());
        if (accelGame == null) {
            return null;
        }
        return new GameItem(appInfo, accelGame);
    }

    public void reportInstalledGames(Context context, @Nullable List<AppScanner.AppInfo> installedAppList,@Nullable GameMap gameMap) {
        // No reporting at all while feature two is on.
        if(UiUtils.isFeatureTwoOn()){
            return;
        }
        // 安装的全部应用详情
        if(installedAppList != null){
            for (AppScanner.AppInfo appInfo : installedAppList) {
                StatReporter.reportEventWithLabel(context, StatReporter.StatEvent.OTHERS_INSTALLED_APP, appInfo.getLabel());
            }
        }
        // 命中的游戏应用
        if(gameMap != null){
            for (GameItem gameItem : gameMap) {
                StatReporter.reportEventWithLabel(context, StatReporter.StatEvent.OTHERS_INSTALLED_APP_GAME, gameItem.getAppKey());
            }
        }
    }

    /**
     * 判断一个包是否为: "已经支持网游加速，且允许使用网维IP库" 的游戏
     */
    public static boolean isAccelPackage(String packageName) {
        // Both the IP-info permission and a non-empty name are required before the linear scan of
        // IP_LIB_PACKAGES.
        if (!LocationProcessor.isIpInfoAllowed()) {
            return false;
        }
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        for (String id : AccelPackages.IP_LIB_PACKAGES) {
            if (id.equals(packageName)) return true;
        }
        return false;
    }

    /**
     * @see #launchGameWithFlags(Context, AppScanner.AppInfo, boolean, boolean)
     */
    public void launchGame(@NonNull Context context, @NonNull AppScanner.AppInfo appInfo) {
        // Because insertGameRecord is true, the record update in launchGameWithFlags always runs
        // on this path.
        launchGameWithFlags(context, appInfo, isAccelPackage(appInfo.getPackageName()), true);
    }

    /**
     * 更新一个游戏的记录
     *
     * @param gameAppInfo      游戏 AppInfo 对象
     * @param isAccelGame      是否 "已经支持网游加速，且允许使用网维IP库" 的游戏
     * @param insertGameRecord 是否插入游戏记录
     */
    public void launchGameWithFlags(@NonNull Context context, @NonNull AppScanner.AppInfo gameAppInfo,
                                    boolean isAccelGame, boolean insertGameRecord) {
        AccelGameList accelGameList = AccelGameList.getInstance();
        if (accelGameList == null) {
            return;
        }
        // Reloaded before the lookup so a launch sees the current catalog.
        accelGameList.reload();
        String packageName = gameAppInfo.getPackageName();
        String label = gameAppInfo.getLabel();
        AccelGame accelGame = accelGameList.findGame(packageName, label);
        if (accelGame == null) {
            return;
        }
        // 启动的游戏如果没有进入 gameMap 就放进去
        GameItem gameItem = gameMap.getByPackage(packageName);
        if (gameItem == null) {
            gameItem = new GameItem(gameAppInfo, accelGame);
            gameMap.putGame(gameItem);
        }

        // The update is skipped only when all three hold: isAccelGame is true, insertGameRecord is
        // false and the package is already recorded; e.g. (true, false, recorded) skips, (true,
        // false, not recorded) updates.
        if (!isAccelGame || insertGameRecord || !SupportedGameManager.getInstance().isRecorded(packageName)) {
            SupportedGameManager.getInstance().updateGameState(context, gameItem);
        }
    }

    public void removeGame(@NonNull Context context, @NonNull String packageName) {
        // Removes the package from the registry and from SupportedGameManager's records.
        gameMap.removeByPackage(packageName);
        SupportedGameManager.getInstance().removeGamesByName(context, packageName);
    }

    @NonNull
    public GameItem[] getGames() {
        // Items come out in ascending UID order; if two packages share a UID, only the later one
        // is kept by id, so the array can be shorter than getInstalledCount().
        return gameMap.toArray();
    }

    @Nullable
    public GameItem getGameByPackage(@NonNull String packageName) {
        return gameMap.getByPackage(packageName);
    }

    @Nullable
    public GameItem getGameById(int appId) {
        return gameMap.getById(appId);
    }

    @Nullable
    public GameItem getRandomGame() {
        return gameMap.getRandomGame();
    }

    public int getServerCount(@NonNull String packageName) {
        GameItem item = getGameByPackage(packageName);
        if (item != null) {
            List<GameServerLocation> list = item.getServerLocations();
            if (list != null) {
                return list.size();
            }
        }
        return 0;
    }

    public int getInstalledCount() {
        return gameMap == null ? 0 : gameMap.size();
    }


    public List<GameItem> getGamesByLabel(String label) {
        // A null or empty label gives null, while a label with no match gives an empty list.
        if (gameMap == null || TextUtils.isEmpty(label)) {
            return null;
        }
        return gameMap.getByLabel(label);
    }

    /**
     * Non-static inner class holding three indexes over the same items; gamesByPackage is the
     * primary one that size and iteration use.
     */
    public class GameMap implements Iterable<GameItem> {
        private final SparseArray<GameItem> gamesById = new SparseArray<>(16);
        private final HashMap<String, GameItem> gamesByPackage = new HashMap<>(16);
        private final HashMap<String, GameItem> gamesByKey = new HashMap<>(16);

        @NonNull
        @Override
        public Iterator<GameItem> iterator() {
            // HashMap iteration order is unspecified, so callers get no stable order.
            return this.gamesByPackage.values().iterator();
        }

        @NonNull
        GameItem[] toArray() {
            int size = this.gamesById.size();
            GameItem[] result = new GameItem[size];
            for (int i = 0; i < size; ++i) {
                result[i] = this.gamesById.valueAt(i);
            }
            return result;
        }

        void removeByPackage(String packageName) {
            // Removal is keyed by package, and then the removed item's UID and key entries are
            // dropped too.
            GameItem gameItem = this.gamesByPackage.remove(packageName);
            if (gameItem != null) {
                this.gamesById.remove(gameItem.getAppId());
                this.gamesByKey.remove(gameItem.getAppKey());
            }
        }

        @Nullable
        GameItem getByPackage(@NonNull String packageName) {
            return this.gamesByPackage.get(packageName);
        }

        @Nullable
        GameItem getById(int appId) {
            return this.gamesById.get(appId);
        }

        /**
         * Matches the catalog display label, not the scanned key, and leaves out entries whose
         * AccelGame is hidden.
         */
        List<GameItem> getByLabel(@NonNull String label) {
            List<GameItem> result = new ArrayList<>(1);
            for (Map.Entry<String, GameItem> entry : this.gamesByPackage.entrySet()) {
                GameItem item = entry.getValue();
                if (label.equals(item.getAppLabel())) {
                    if (!item.getAccelGame().isHidden())
                        result.add(item);
                }
            }
            return result;
        }

        void putGame(GameItem gameItem) {
            // When a package is replaced, the old item's UID and key entries are removed first;
            // e.g. a reinstall changing the UID from 10049 to 10050 leaves no entry under 10049.
            GameItem exists = this.gamesByPackage.put(gameItem.getPackageName(), gameItem);
            if (exists != null) {
                this.gamesById.remove(exists.getAppId());
                this.gamesByKey.remove(exists.getAppKey());
            }
            this.gamesById.put(gameItem.getAppId(), gameItem);
            this.gamesByKey.put(gameItem.getAppKey(), gameItem);
        }

        int size() {
            return this.gamesByPackage.size();
        }

        void clear() {
            this.gamesByPackage.clear();
            this.gamesById.clear();
            this.gamesByKey.clear();
        }

        @Nullable
        GameItem getRandomGame() {
            int size = this.gamesById.size();
            if (size == 0) {
                return null;
            }
            // Math.random is in [0, 1), so the index is 0..size-1; with size 3, 0.99 gives 2.97,
            // which casts to 2.
            int randomIndex = (int) (Math.random() * size);
            return this.gamesById.valueAt(randomIndex);
        }
    }


    /**
     * Created eagerly at class load; the private constructor keeps this the only instance.
     */
    private final static GameListManager INSTANCE = new GameListManager();

    private GameListManager() {
    }

}
