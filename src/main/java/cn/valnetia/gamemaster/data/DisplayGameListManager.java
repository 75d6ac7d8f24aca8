/*
 * Keeps the in-memory catalog of games shown in the game lists, keyed by package name. It works
 * out each game's download, install and add status from server data, files in the external
 * download directory, installed apps and the active download registry. Server responses arrive
 * through requestGameList or fetchPortalData and are filtered in addGames. refreshAll then scans
 * download records (when GameConfigLoader.shouldShowEntry allows), the download folder and
 * installed apps, in that order, because the installed-app merge reads file paths that the folder
 * scan records. A separate current game built from the Google installer config shadows any catalog
 * entry with the same package in findGame, and the download list file decides which games appear
 * in the my-games list.
 */
package cn.valnetia.gamemaster.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.addgame.ActiveDownloadRegistry;
import cn.valnetia.gamemaster.addgame.ApkNameConfig;
import cn.valnetia.gamemaster.addgame.DownloadRecord;
import cn.valnetia.gamemaster.addgame.DownloadDialogs;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.DownloadAccelGame;
import cn.valnetia.gamemaster.bean.PinyinSearchWords;
import cn.valnetia.gamemaster.bean.WebGame;
import cn.valnetia.gamemaster.config.GameConfigLoader;
import cn.valnetia.gamemaster.switchaccel.SwitchDialogManager;
import cn.valnetia.gamemaster.gamelist.GameItem;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.ui.gamelist.FragmentAllGameList;
import cn.valnetia.gamemaster.ui.gamelist.FragmentH5Game;
import cn.valnetia.gamemaster.ui.gamelist.FragmentMyGameList;
import cn.valnetia.gamemaster.ui.gamelist.GameListFactory;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvolin.common.Logger;
import com.dalvolin.common.SynchronizedSet;
import com.dalvolin.common.Utils;
import com.dalvolin.common.data.AccelGame;
import com.dalvolin.common.data.AppScanner;
import com.dalvolin.common.data.ConfigResponse;
import com.dalvolin.common.data.GameServerLocation;
import com.dalvolin.common.data.GoogleInstallerConfig;
import com.dalvolin.file.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 游戏列表管理类
 * 处理显示用的游戏列表，以及应用的安装、下载相关状态
 * */
public class DisplayGameListManager extends SynchronizedSet<SupportedGameManager.GameListListener> {

    private static final String TAG = "DisplayGameListManager";

    /** Google 安装器对应的游戏   */
    DisplayGame currentGame;

    /** 是否已启用游戏下载 */
    public static boolean isInitialized = false;

    /** 上次收到的服务端原始数据 */
    private static ConfigResponse lastNativeData;
    /**
     * Receives the outcome of requestGameList; it holds one slot, so each setCallback call
     * replaces the earlier receiver, and null means listener results are not forwarded.
     */
    private GameListCallback callback;
    /** 游戏列表请求状态 */
    private RequestState requestState = RequestState.NO_REQUEST;
    /** 请求 PortalData 时的错误码 */
    private int errorCode = -1;
    /** 游戏列表中是否不存在非限免的国外游戏 */
    private boolean allForeign = true;
    /** 上次使用的 Google 安装器配置 */
    private GoogleInstallerConfig lastConfig;

    /** 上次 isMyGameListChanged 时我的游戏的包名 */
    @NonNull
    private String lastMyGamePackages = "";

    /** 游戏列表请求的监听器 */
    private GameListLoader.GameListListener gameListLoader;

    /**
     * 跟踪 Portal数据请求的回调对象<p>
     * 当该对象为 null，表明没有请求Portal数据
     */
    @Nullable
    private List<GameListCallback> pendingCallbacks;

    /** 是否正在请求Portal数据  */
    private static boolean isFetchingPortal;

    /** 单例  */
    private static DisplayGameListManager instance;

    /** Key是包名，值是游戏  */
    @NonNull
    private LinkedHashMap<String, DisplayGame> gamesByPackage = new LinkedHashMap<>();

    /**
     * Packages whose apps were seen installed during the last scanInstalledApps pass;
     * resetStatuses uses this previous snapshot before the next pass replaces it.
     */
    @NonNull
    private final List<String> localPackages = new ArrayList<>(8);

    /** Key 是游戏包名，值是有效的APK文件路径该列表在扫描本地安装路径的时候更新  */
    @NonNull
    private final Map<String, String> downloadFilePaths = new HashMap<>(8);

    /** Key是游戏包名，值是临时文件路径该列表在扫描本地安装路径的时候更新 */
    @NonNull
    private final Map<String, String> tmpFilePaths = new HashMap<>(8);

    /**
     * 游戏列表请求状态
     * */
    public enum RequestState {
        /** 未执行数据请求 */
        NO_REQUEST,
        /** 正在数据请求 */
        REQUESTING,
        /** 返回成功信息 */
        SUCCESS,
        /** 网络错误信息 */
        NETWORK_ERROR,
        /** 服务端错误信息 */
        SERVICE_ERROR
    }

    /**
     * 请求 Portal 节点返回的数据的回调接口
     * 由 {@link #fetchPortalData(Context, GameListCallback)} 使用
     */
    public static class GameListCallback {

        /**
         * 当数据初始化完成后被调用
         */
        protected void onReady() {}

        /**
         * 当请求 Portal 发生服务错误时被调用
         * @param errorCode 错误码
         */
        protected void onCodeError(int errorCode) {}

        /**
         * 当Portal接口返回success时调用
         */
        protected void onLoaded(@NonNull DisplayGameListManager displayGameListManager) {}

        /**
         * Called by requestGameList's listener when the server answers with an error code, after
         * the manager has stored that code and rescanned downloaded files.
         */
        protected void onLoadedWithError(@NonNull DisplayGameListManager displayGameListManager, int errorCode) {}

        /**
         * 当请求 Portal 发生网络错误时被调用
         */
        protected void onNetworkFailed() {}
        /**
         * 结束一次 Portal 请求时调用
         */
        protected void onFinished() {}

        /**
         * Called by requestGameList's listener on a network failure, after downloaded files have
         * been rescanned, so the receiver can fall back to the catalog already held.
         */
        protected void onFallback(@NonNull DisplayGameListManager displayGameListManager) {}
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private DisplayGameListManager() {}

    /**
     * Creates the manager lazily on the first call, and again on the first call after reset() has
     * dropped the previous one.
     */
    @NonNull
    public static DisplayGameListManager getInstance() {
        if (instance == null) {
            instance = new DisplayGameListManager();
        }
        return instance;
    }

    /**
     * 更新游戏列表状态
     */
    public void refresh(Context context) {

        // A null context means nothing can be scanned, so the call does nothing and leaves
        // isInitialized untouched.
        if (context == null) {
            return;
        }

        // First call after the download channel reports enabled: the flag is set before the
        // rebuild, so needsDownload and isDownloadable already treat HTTP download URLs as
        // downloadable while statuses are recomputed.
        if (!isInitialized && GameServiceClient.isDownloadChannelEnabled(TAG, AppInfoUtil.getChannelName(context))) {
            isInitialized = true;
            // The result is ignored here because every status is reset and rescanned right after,
            // whether or not the current game was rebuilt.
            needsRefresh(context);
            refreshAllStatus(context);
            return;
        }

        // Once initialized, a full status refresh happens only when the installer config changed
        // or no current game exists yet and one could be built.
        if (isInitialized && needsRefresh(context)) {
            refreshAllStatus(context);
        }
    }

    /**
     *  检查 Installer 配置更新，检查游戏状态更新，并根据该更新设置当前下载游戏状态
     * @param context Context
     * @return 为 true 表示游戏状态有发生更新，为 false 表示无更新
     */
    public boolean needsRefresh(@NonNull Context context) {
        // Loads the installer config before reading it, so the comparison below uses the latest
        // stored values.
        InstallerManager installerManager = InstallerManager.getInstance();
        installerManager.loadConfig();
        GoogleInstallerConfig installerConfig = installerManager.getConfig();
        // The current game is kept when one exists and either no baseline config was recorded or
        // the config equals the baseline; with no current game, a rebuild is always attempted.
        if (currentGame != null && (lastConfig == null || lastConfig.equals(installerConfig))) {
            return false;
        }
        return tryBuildCurrentGame(context);
    }

    /**
     * 根据 Google 安装器配置构建当前游戏
     * @return 构建成功返回 true
     */
    private boolean tryBuildCurrentGame(@NonNull Context context) {
        InstallerManager installerManager = InstallerManager.getInstance();
        // With the installer disabled, nothing is rebuilt and any existing current game stays as
        // it was.
        if (!installerManager.isEnabled(context)) {
            return false;
        }
        GoogleInstallerConfig installerConfig = installerManager.getConfig();
        String downloadUrl = installerConfig.getDownloadUrl();
        // Download details come straight from the installer config; the size argument is 0L and
        // the file name is taken from the URL by DownloadDialogs.extractFileName.
        DownloadAccelGame downloadAccelGame = new DownloadAccelGame(downloadUrl,
                installerConfig.getVersionCode(), installerConfig.getVersionName(), 0L,
                installerConfig.getMd5(), DownloadDialogs.extractFileName(downloadUrl));
        // 保留原有游戏的状态
        DisplayGame oldGame = currentGame;
        // A rebuilt current game keeps the old one's status, so an installer download in progress
        // is not shown as fresh; the first build starts at DOWNLOAD.
        DisplayGame.GameStatus status = oldGame != null ? oldGame.getGameStatus() : DisplayGame.GameStatus.DOWNLOAD;
        currentGame = new DisplayGame(installerConfig.getAppLabel(), installerConfig.getAppLabelCn(),
                installerConfig.getAppLabelEn(), installerConfig.getPackageName(),
                installerConfig.getAppIconUrl(), 1, downloadAccelGame, null, null);
        currentGame.setGameStatus(status);
        // Records the value returned by GoogleInstallerConfig.copyOf as the baseline that
        // needsRefresh compares the next config against.
        lastConfig = GoogleInstallerConfig.copyOf(installerConfig);
        return true;
    }

    /**
     * 请求游戏列表数据
     */
    public void requestGameList(@NonNull final Context context) {
        Log.d("DalvolinGame", "start request game list");
        // Marks the request as running before the load starts, so getRequestState reports
        // REQUESTING until one of the listener methods overwrites it.
        requestState = RequestState.REQUESTING;
        // Recomputed on every request, so the flag can turn false again if the channel is no
        // longer enabled.
        isInitialized = GameServiceClient.isDownloadChannelEnabled(TAG, AppInfoUtil.getChannelName(context));
        // The listener is built once and reused by later requests and by notifyCallback; it keeps
        // the context passed to the first requestGameList call.
        if (gameListLoader == null) {
            gameListLoader = new GameListLoader.GameListListener() {
                @Override
                public void onSuccess(@NonNull ConfigResponse configResponse) {
                    Log.i("DalvolinGame", "onDisplayGameListDownload");
                    requestState = RequestState.SUCCESS;
                    // Compares object identity: a new response object is stored and parsed, while
                    // receiving the same object again clears the stored reference instead of
                    // parsing it a second time.
                    if (lastNativeData != configResponse) {
                        lastNativeData = configResponse;
                        // The parsed list replaces the catalog only when it is non-empty; addGames
                        // keeps the previous catalog otherwise.
                        addGames(GameListLoader.parseGames(configResponse, 15000));
                    } else {// 数据没有更新，也就无需解析
                        lastNativeData = null;
                    }
                    // The callback is reached only after refreshAll has rescanned files and
                    // installed apps, so onLoaded sees up-to-date statuses.
                    if (callback != null && instance != null) {
                        refreshAll(context);
                        callback.onLoaded(instance);
                    }
                    // Listeners of GameListManager are notified in all three outcomes, even when
                    // no callback is set.
                    GameListManager.getInstance().notifyListeners();
                }
                @Override
                public void onFailure() {
                    Log.d("DalvolinGame", "onNetworkError");
                    requestState = RequestState.NETWORK_ERROR;
                    // On failure the catalog is not replaced; passing true makes refreshDownloads
                    // reapply download-record statuses and rescan the folder and installed apps.
                    refreshDownloads(context, true);
                    if (callback != null && instance != null) {
                        callback.onFallback(instance);
                    }
                    GameListManager.getInstance().notifyListeners();
                }
                @Override
                public void onError(int code) {
                    Log.d("DalvolinGame", "onServiceError");
                    requestState = RequestState.SERVICE_ERROR;
                    errorCode = code;
                    refreshDownloads(context, true);
                    if (callback != null && instance != null) {
                        callback.onLoadedWithError(instance, code);
                    }
                    GameListManager.getInstance().notifyListeners();
                }
            };
        }
        // Starts the load with false as the second argument, whereas fetchPortalData passes true;
        // results come back through the shared listener above.
        GameListLoader.loadGames(context, false, gameListLoader);
    }

    /**
     * Reflects the last getGames call and stays true until getGames has run at least once.
     */
    public boolean isAllForeign() {
        return allForeign;
    }

    /**
     * Only one callback is held; a later call replaces the earlier one.
     */
    public void setCallback(GameListCallback callback) {
        this.callback = callback;
    }

    public RequestState getRequestState() {
        return requestState;
    }

    /**
     * Replays the last stored outcome through the same listener, which runs refreshes, the
     * callback and GameListManager notification again; nothing happens before the first
     * requestGameList or while the state is NO_REQUEST or REQUESTING.
     */
    public void notifyCallback() {
        if (null != gameListLoader) {
            switch (requestState) {
                case SUCCESS:
                    gameListLoader.onSuccess(lastNativeData);
                    break;
                case NETWORK_ERROR:
                    gameListLoader.onFailure();
                    break;
                case SERVICE_ERROR:
                    gameListLoader.onError(errorCode);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Picks which visibility flag counts by UiUtils.isFeatureTwoOn(): the oversea flag when it is
     * on, the domestic flag otherwise.
     */
    static boolean isVisible(@NonNull DisplayGame displayGame) {
        return UiUtils.isFeatureTwoOn() ?
                displayGame.isOverseaVisible() : displayGame.isDomesticVisible();
    }

    /**
     * 请求 Portal 节点数据
     * @param context Context
     * @param callback 回调对象。当请求接受到 Portal 数据时，会调用其 {@link GameListCallback#onReady()}() 方法
     */
    public void fetchPortalData(@Nullable final Context context, @NonNull GameListCallback callback) {
        Log.d("DalvolinGame", "getPortalDataFromNet");
        // Without a context the callback is not queued; it receives onFinished at once and no load
        // starts.
        if (context == null) {
            callback.onFinished();
            return;
        }
        // The queue is created lazily and set back to null by reset(), which is why the listener
        // methods check it for null.
        if (pendingCallbacks == null) {
            pendingCallbacks = new ArrayList<>(2);
        }
        // Every caller is queued, including those arriving while a load is already running.
        pendingCallbacks.add(callback);
        // The static flag lets a single portal load run at a time; later callers only join the
        // queue and are answered when that load ends.
        if (!isFetchingPortal) {
            isFetchingPortal = true;
            GameListLoader.loadGames(context, true, new GameListLoader.GameListListener() {
                @Override
                public void onSuccess(@NonNull ConfigResponse configResponse) {
                    Log.d("DalvolinGame", "getPortalDataFromNet onDisplayGameListDownload");
                    // An empty or missing queue means reset() ran during the load, so the response
                    // is dropped without touching the catalog.
                    if (pendingCallbacks == null || pendingCallbacks.isEmpty()) {
                        return;
                    }
                    // Only the first queued callback receives onReady; the others are released
                    // with onFinished in finishPending.
                    GameListCallback listener = pendingCallbacks.get(0);
                    // Parsing and the rescan run while holding the GameListLoader class lock, so
                    // other code synchronizing on that class does not overlap with the catalog
                    // rebuild.
                    synchronized (GameListLoader.class) {
                        addGames(GameListLoader.parseGames(configResponse, 15000));
                        refreshAll(context);
                    }
                    if (listener != null) {
                        listener.onReady();
                    }
                    GameListManager.getInstance().notifyListeners();
                    // Runs after onReady and the listener notification, so the queue is emptied
                    // only once the first caller has handled the data.
                    finishPending();
                }

                private void finishPending() {
                    // Starts at index 1 because the first callback was already answered with
                    // onReady and does not also receive onFinished.
                    for (int i = 1; i < pendingCallbacks.size(); ++i) {
                        GameListCallback listener = pendingCallbacks.get(i);
                        listener.onFinished();
                    }
                    // Clearing the flag and the queue together lets the next fetchPortalData start
                    // a fresh load.
                    isFetchingPortal = false;
                    pendingCallbacks.clear();
                    // Fragment 2 is cast to FragmentMyGameList; the all-games list is told whether
                    // the my-games list has an update waiting, and both fragments must exist for
                    // this check.
                    FragmentAllGameList allGameListFragment = GameListFactory.getAllGameList();
                    FragmentMyGameList myGameListFragment = (FragmentMyGameList) GameListFactory.getFragment(2);
                    if (allGameListFragment != null && myGameListFragment != null) {
                        allGameListFragment.checkGameListUpdate(myGameListFragment.hasPendingUpdate());
                    }
                }

                @Override
                public void onFailure() {
                    // On failure every queued callback, the first one included, receives
                    // onNetworkFailed and none receives onReady or onFinished.
                    if (pendingCallbacks != null && !pendingCallbacks.isEmpty()) {
                        for (GameListCallback listener : pendingCallbacks) {
                            if (listener != null) {
                                listener.onNetworkFailed();
                            }
                        }
                        isFetchingPortal = false;
                        pendingCallbacks.clear();
                    }
                    // The rescan and listener notification run even when the queue was already
                    // empty.
                    refreshDownloads(context, true);
                    GameListManager.getInstance().notifyListeners();
                }

                @Override
                public void onError(int code) {
                    // Mirrors onFailure, except that each queued callback receives the server
                    // error code through onCodeError.
                    if (pendingCallbacks != null && !pendingCallbacks.isEmpty()) {
                        for (GameListCallback listener : pendingCallbacks) {
                            if (listener != null) {
                                listener.onCodeError(code);
                            }
                        }
                        isFetchingPortal = false;
                        pendingCallbacks.clear();
                    }
                    refreshDownloads(context, true);
                    GameListManager.getInstance().notifyListeners();
                }
            });
        }
    }

    /**
     * 从服务端返回的数据进行赋值，在该列表当中找到符合条件的游戏,并且保存
     */
    private void addGames(@Nullable List<DisplayGame> newGames) {
        // A null or empty server list keeps the current catalog rather than wiping it.
        if (newGames == null || newGames.isEmpty()) {
            // 数据为空时保留原有数据
            return;
        }
        // Read once per call, so every game in this batch is filtered under the same setting.
        boolean isLimited = GameConfigLoader.isEnabled(AppMain.getContext());
        // The map is cleared only after the empty check, so a non-empty server list fully replaces
        // the catalog, including entries added earlier by setItem or download records.
        gamesByPackage.clear();
        for (DisplayGame each : newGames) {
            // Games not visible for the current mode are dropped before any status work.
            if (!isVisible(each)) {
                continue;
            }
            // 受限时只保留有 Web 下载地址的游戏
            if (isLimited && !isWebDownload(each)) {
                continue;
            }
            // Sets ADD or DOWNLOAD from needsDownload before insertion; a game already in UNZIPING
            // keeps that status.
            resetStatus(each);
            each.setPortalGame(true);
            String pkgName = each.getPackageName();
            // Entries without a package name are dropped; with duplicate package names the later
            // game replaces the earlier one while keeping the position of the first insertion.
            if (!TextUtils.isEmpty(pkgName)) {
                gamesByPackage.put(pkgName, each);
            }
        }
    }

    /**
     * 遍历磁盘上的Game下载目录，获取下载的游戏文件，并分析出相应游戏的状态
     * @param context Context
     */
    private void refreshDownloads(Context context, boolean updateStatus) {
        // When GameConfigLoader.shouldShowEntry is false, neither the records nor the folders are
        // scanned.
        if (GameConfigLoader.shouldShowEntry(context)) {
            scanDownloadRecords(updateStatus, null, true);
            if (updateStatus) {
                // With updateStatus false only download records are read, since refreshAll runs
                // the folder and installed-app scans itself right after.
                scanDownloadDirs(context);
            }
        }
    }

    /**
     * 更新当前状态
     * @param context Context
     * */
    public void refreshAll(@NonNull Context context) {
        // Scans use the application context, so the activity context of the caller is not held by
        // later work.
        Context applicationContext = context.getApplicationContext();
        refreshDownloads(applicationContext, false);
        scanDownloadDirs(applicationContext);
        // CacheCleanTask.startClean runs after each full refresh.
        CacheCleanTask.startClean();
    }

    /**
     * 查找所有游戏（根据是否是国外游戏）
     *
     * @param isForeign isForeign
     */
    public List<DisplayGame> getGames(boolean isForeign) {
        // When GameConfigLoader reports enabled, no catalog games are returned, matching addGames
        // which then keeps only web-download games.
        if (GameConfigLoader.isEnabled(AppMain.getContext())) {
            return new ArrayList<>();
        }
        // The capacity of 300 matches the cap applied below.
        List<DisplayGame> displayGameList = new ArrayList<>(300);
        synchronized (gamesByPackage) {
            boolean allForeignGames = true;
            int count = 0;
            for (DisplayGame each : gamesByPackage.values()) {
                // allForeign is computed over the whole catalog, not just the games of the
                // requested kind: it turns false once any foreign game is not free-time-limited.
                if (!each.isFreeTimeLimit() && each.isForeign()) {
                    allForeignGames = false;
                }
                if (each.isForeign() != isForeign) {
                    continue;
                }
                count++;
                // count is raised before the check, so at most 299 games are returned; with 350
                // matches, games 1 to 299 in map order are kept.
                if (count < 300) {
                    displayGameList.add(each);
                }
            }
            // Stored under the same lock, so isAllForeign matches the catalog seen by this call.
            allForeign = allForeignGames;
        }
        return displayGameList;
    }

    /**
     * 扫描下载到磁盘上的包和本地安装的包
     */
    private void scanDownloadDirs(Context context) {
        // The folder scan must come first, because scanInstalledApps, through rebuildGame, reads
        // downloadFilePaths and tmpFilePaths that the folder scan fills.
        scanDownloadFolder(context, AppSettings.getExternalDir().getPath());
        scanInstalledApps(context);
    }

    /**
     * 获取用户安装的应用
     * @param context Context
     * @return 用户安装的应用
     */
    @NonNull
    private static List<ApplicationInfo> getUserApps(@NonNull Context context) {
        List<ApplicationInfo> list = new ArrayList<>();
        // Serialized on the class lock, so concurrent callers query the package manager one at a
        // time.
        synchronized (DisplayGameListManager.class) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return list;
            }
            List<ApplicationInfo> apps;
            // A RuntimeException from the package manager is treated like an empty result, so the
            // caller just sees no user apps.
            try {
                apps = packageManager.getInstalledApplications(0);
            } catch (RuntimeException e) {
                apps = null;
            }
            if (apps == null || apps.isEmpty()) {
                return list;
            }
            String myPackageName = context.getPackageName();
            for (ApplicationInfo each : apps) {
                // Keeps apps whose uid passes Utils.isInRange, that lack FLAG_SYSTEM and that are
                // not this app itself.
                boolean isUserApp = Utils.isInRange(each.uid)
                        && (each.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                        && !Utils.safeEquals(myPackageName, each.packageName);
                if (isUserApp) {
                    list.add(each);
                }
            }
        }
        return list;
    }

    /**
     * 查询本地安装的游戏的信息
     */
    private void scanInstalledApps(final Context context) {
        // Statuses of packages found installed last time are reset first, so an app uninstalled
        // since then, which the loop below no longer reaches, loses its installed status.
        resetStatuses();
        List<ApplicationInfo> userApps = getUserApps(context);
        if (userApps.isEmpty()) return;

        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) return;
        List<String> installedPackages = new ArrayList<>();

        for (ApplicationInfo appInfo : userApps) {
            // 找到包名
            String packageName = appInfo.packageName;
            // Apps with an empty label are skipped entirely and are not even recorded as
            // installed.
            String appLabel = appInfo.loadLabel(packageManager).toString();
            if (TextUtils.isEmpty(appLabel)) continue;
            // Recorded as installed even when the package is not in the catalog, so localPackages
            // holds every labelled user app.
            installedPackages.add(packageName);
            DisplayGame displayGame = findGame(packageName);
            if (displayGame == null) continue;
            // The snapshot built here carries the installed version and an INSTALLED or ADDED
            // status; rebuildGame merges it into the catalog entry rather than replacing the
            // entry.
            DisplayGame gameInstalled = buildInstalledGame(packageManager, appInfo, packageName, appLabel);
            if (gameInstalled == null) {
                continue;
            }
            rebuildGame(displayGame, gameInstalled);

            // Runs after the merge, since it only acts on an ADDED status that rebuildGame may
            // have just set.
            fixAddedStatus(packageName, displayGame);
        }
        // markInstalled can add more packages to installedPackages, so localPackages is replaced
        // only after it returns.
        markInstalled(context, installedPackages);
        localPackages.clear();
        localPackages.addAll(installedPackages);
    }

    /**
     * Walks the games known to SwitchDialogManager: a catalog game with an acceleration record
     * becomes ADDED or INSTALLED and counts as installed, while one without a record is taken out
     * of the catalog.
     */
    private void markInstalled(Context context, List<String> validPackages) {
        SwitchDialogManager switchDialogManager = SwitchDialogManager.getInstance(context);
        List<AppScanner.CustomAppInfo> gameList = switchDialogManager.getGames();
        for (AppScanner.CustomAppInfo eachApp : gameList) {
            String packageName = eachApp.getPackageName();
            DisplayGame displayGame = findGame(packageName);
            if (displayGame == null) continue;
            // The status depends on whether SupportedGameManager also knows the package: ADDED
            // when it does, INSTALLED when it does not.
            if (hasAccelRecord(packageName, displayGame.getAppLabel())) {
                SupportedGameManager gameManager = SupportedGameManager.getInstance();
                if (gameManager.findGame(packageName) != null) {
                    displayGame.setGameStatus(DisplayGame.GameStatus.ADDED);
                } else {
                    displayGame.setGameStatus(DisplayGame.GameStatus.INSTALLED);
                }
                // A package already listed by scanInstalledApps is appended again, so
                // localPackages can hold duplicates.
                validPackages.add(packageName);
                continue;
            }
            // Removes the catalog entry only; if the package is that of the current game,
            // currentGame is left in place.
            gamesByPackage.remove(packageName);
        }
    }

    /**
     * @return {@code true} 表示有游戏加速记录；{@code false} 表示无游戏加速记录
     */
    private static boolean hasAccelRecord(@Nullable String packageName, @Nullable String appLabel) {
        // False when the list is missing or empty, without a lookup; otherwise the game is
        // searched by both package name and label.
        AccelGameList accelGameList = AccelGameList.getInstance();
        return accelGameList != null && accelGameList.size() > 0
                && accelGameList.findGame(packageName, appLabel) != null;
    }

    /**
     * Returns null without a package manager, package name or label; otherwise a snapshot of the
     * installed app whose status is INSTALLED, or ADDED when SupportedGameManager knows the
     * package.
     */
    DisplayGame buildInstalledGame(PackageManager packageManager, ApplicationInfo appInfo,
            String packageName, String appLabel) {
        if (packageManager == null
                || TextUtils.isEmpty(packageName)
                || TextUtils.isEmpty(appLabel)) {
            return null;
        }
        // 对本地游戏进行少量的包装，完善相应的字段
        int versionCode = -1;
        String versionName = null;
        // If the package cannot be found, versionCode stays -1 and versionName stays null, so any
        // catalog version of 0 or more counts as newer in rebuildGame.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The download details carry only the installed version; URL, MD5 and file name are empty
        // strings.
        DownloadAccelGame downloadAccelGame =
                new DownloadAccelGame("", versionCode, versionName, 0L, "", "");

        DisplayGame displayGame = new DisplayGame(
                appLabel, null, null, packageName, null,
                -1, downloadAccelGame, null, null
        );
        // The portal flag is reset to false and set again only when an acceleration record exists
        // for the package and label.
        displayGame.setPortalGame(false);
        if (hasAccelRecord(packageName, appLabel)) {
            displayGame.setPortalGame(true);
        }
        try {
            // An OutOfMemoryError while loading the icon is caught, leaving the snapshot without
            // an icon rather than failing the scan.
            Drawable icon = appInfo.loadIcon(packageManager);
            if (icon != null) {
                displayGame.setGameIconDrawable(icon);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // 设置游戏状态
        displayGame.setGameStatus(DisplayGame.GameStatus.INSTALLED);
        // ADDED overrides the INSTALLED status set just before when SupportedGameManager has the
        // package.
        SupportedGameManager gameManager = SupportedGameManager.getInstance();
        if (gameManager.findGame(packageName) != null) {
            Logger.logInfo(TAG,
                    String.format("displayGameListManager setGameStatus add, displayGame = %s",
                            displayGame.getGameName()));
            displayGame.setGameStatus(DisplayGame.GameStatus.ADDED);
        }
        return displayGame;
    }

    /**
     * 根据本地安装的游戏信息，重新设置已有游戏的图标和状态
     * */
    void rebuildGame(@NonNull DisplayGame displayGame,
            @NonNull DisplayGame newGame) {
        // A snapshot without a package name leaves the catalog entry untouched, icon included.
        String packageName = newGame.getPackageName();
        if (TextUtils.isEmpty(packageName)) {
            Logger.logInfo(TAG, "rebuildDisplayGame packageName isEmpty");
            return;
        }
        // The icon is copied even when the snapshot has none, so a null icon replaces the catalog
        // icon.
        displayGame.setGameIconDrawable(newGame.getGameIconDrawable());

        // Catalog version from the server data, 0 when the entry has no download details;
        // newVerCode stays -1 if the snapshot has none.
        int cacheVerCode = getVersionCode(displayGame);
        int newVerCode = -1;

        //获取本地安装游戏的版本号
        DownloadAccelGame newDownloadGame = newGame.getDownloadAccelGame();
        if (newDownloadGame != null) {
            newVerCode = newDownloadGame.getVersionCode();
        }
        // Only downloadable games weigh file and version state; for the others the installed
        // snapshot's status is taken as it is.
        if (needsDownload(displayGame)) {

            String downloadFilePath = downloadFilePaths.get(packageName);
            //存在已下载的安装包
            if (!TextUtils.isEmpty(downloadFilePath)) {
                Logger.logInfo(TAG, String.format("newGame = %s downloadFilePath = %s",
                        newGame.getGameName(), downloadFilePaths.get(packageName)));
                // Needs a downloadFilePaths entry, which the check above guarantees. Example:
                // installed 10, file 12, catalog 12 gives neither of the first two cases, so
                // INSTALL; installed 12, file 10, catalog 11 takes the snapshot's status;
                // installed 12, file 10, catalog 15 gives UPDATE.
                int downloadGameVersionCode = readVersionFromDir(packageName);
                //已安装的版本不低于下载包和列表中的版本
                if (newVerCode >= downloadGameVersionCode && newVerCode >= cacheVerCode) {
                    Logger.logInfo(TAG, String.format("newGame = %s set gameStatus = %s",
                            newGame.getGameName(), newGame.getGameStatus()));
                    displayGame.setGameStatus(newGame.getGameStatus());
                    //更新
                } else if (cacheVerCode > newVerCode && cacheVerCode > downloadGameVersionCode) {
                    Logger.logInfo(TAG, String.format("newGame = %s  setGameStatusForUpdate "
                            + "UPDATE", newGame.getGameName()));
                    // The catalog version beats both the installed app and the downloaded file, so
                    // an update is offered, shown as UPDATING or WAITTINGUPDATE if the download
                    // registry already has the package.
                    setUpdateStatus(displayGame, newGame, DisplayGame.GameStatus.UPDATE);
                } else {
                    // Otherwise the downloaded file is at least as new as what is installed, so
                    // INSTALL is shown, except while the game is being unzipped.
                    if (DisplayGame.GameStatus.UNZIPING != displayGame.getGameStatus()) {
                        Logger.logInfo(TAG, String.format("newGame = %s setGameStatus INSTALL",
                                displayGame.getGameName()));
                        displayGame.setGameStatus(DisplayGame.GameStatus.INSTALL);
                    }
                }
                //存在临时文件
            } else if (!TextUtils.isEmpty(tmpFilePaths.get(packageName))) {
                Logger.logInfo(TAG, String.format("has tmp  file setGameStatus Update_Pause "
                        + "displayGame = %s", displayGame.getGameName()));
                // A temporary file with no finished package means an update was paused, unless the
                // registry shows it active or waiting.
                setUpdateStatus(displayGame, newGame,
                        DisplayGame.GameStatus.UPDATE_PAUSE);
            } //可下载
            else if (displayGame.getDownloadAccelGame() != null) {

                // Example: catalog 15, installed 12 gives UPDATE; catalog 12, installed 12 keeps
                // the snapshot's INSTALLED or ADDED status.
                if (cacheVerCode > newVerCode) {
                    Logger.logInfo(TAG, String.format("setGameStatusForUpdate UPDATE "
                            + "displayGame = %s", displayGame.getGameName()));
                    setUpdateStatus(displayGame, newGame, DisplayGame.GameStatus.UPDATE);
                } else {
                    Logger.logInfo(TAG, String.format("setGameStatus = %s displayGame = %s",
                            newGame.getGameStatus(), newGame.getGameName()));
                    displayGame.setGameStatus(newGame.getGameStatus());
                }
            }
        } else {
            // Games that cannot be downloaded mirror the installed state.
            displayGame.setGameStatus(newGame.getGameStatus());
        }
    }

    /**
     * 比较本地游戏与线上游戏的版本，修复游戏状态
     */
    void fixAddedStatus(String packageName, DisplayGame gameFound) {
        // Only ADDED games can change here; a nonzero acceleration duration below the server count
        // from the game-list manager demotes the game to INSTALLED.
        if (DisplayGame.GameStatus.ADDED == gameFound.getGameStatus()) {
            SupportedGameManager gameManager = SupportedGameManager.getInstance();
            int duration = gameManager.getAccelDuration(packageName);
            if (duration != 0 && duration < cn.valnetia.gamemaster.gamelist.GameListManager.getInstance().getServerCount(packageName)) {
                gameFound.setGameStatus(DisplayGame.GameStatus.INSTALLED);
            }
        }
    }

    /**
     * Works on the previous scan's packages, before localPackages is replaced.
     */
    private void resetStatuses() {
        for (String pkg : localPackages) {
            // Packages with a downloaded file are skipped, because the folder scan has already set
            // their status.
            if (null != pkg && downloadFilePaths.get(pkg) == null) {

                DisplayGame displayGame = findGame(pkg);
                if (displayGame == null) {
                    continue;
                }
                // Same rule as resetStatus: DOWNLOAD when the game can be downloaded, ADD
                // otherwise.
                if (needsDownload(displayGame)) {
                    displayGame.setGameStatus(DisplayGame.GameStatus.DOWNLOAD);
                } else {
                    displayGame.setGameStatus(DisplayGame.GameStatus.ADD);
                }
            }
        }
    }

    /**
     * The registry takes precedence over the requested status: an active entry gives UPDATING, a
     * waiting one WAITTINGUPDATE, and only with neither is the requested status used.
     */
    void setUpdateStatus(DisplayGame displayGame,
                         DisplayGame newGame,
                         DisplayGame.GameStatus status) {
        String packageName = newGame.getPackageName();

        DisplayGame.GameStatus newStatus;
        if (ActiveDownloadRegistry.getActive(packageName) != null) {
            newStatus = DisplayGame.GameStatus.UPDATING;
        } else if (ActiveDownloadRegistry.getWaiting(packageName) != null) {
            newStatus = DisplayGame.GameStatus.WAITTINGUPDATE;
        } else {
            newStatus = status;
        }

        displayGame.setGameStatus(newStatus);
        Logger.logInfo(TAG, String.format("setGameStatusForUpdate paramsStatus = %s "
                + "resultStatus = %s", status, newStatus));
    }

    /**
     * Rebuilds downloadFilePaths and tmpFilePaths from the directory layout and sets the status of
     * each game that has files, before the installed-app merge reads those maps.
     */
    private void scanDownloadFolder(Context context, String downloadFolder) {
        // 列出所有下载到本地但是没有安装的游戏，然后显示出来
        File downloadFile = new File(downloadFolder);

        // listFiles returns null when the folder is missing or unreadable; that is handled after
        // the maps are reset, so stale paths are still cleared.
        File[] listFiles = downloadFile.listFiles();
        //先重置之前记录了下载文件的游戏状态
        for (String key : downloadFilePaths.keySet()) {
            // Games that had a file recorded last time go back to their base status, since the
            // file may be gone now.
            DisplayGame displayGame = findGame(key);
            if (displayGame == null) continue;
            // A game being unzipped keeps its status through the rescan.
            if (DisplayGame.GameStatus.UNZIPING == displayGame.getGameStatus()) continue;
            if (needsDownload(displayGame)) {
                displayGame.setGameStatus(DisplayGame.GameStatus.DOWNLOAD);
            } else {
                displayGame.setGameStatus(DisplayGame.GameStatus.ADD);
            }
        }
        // Both maps start empty and are filled again only from files found in this pass.
        downloadFilePaths.clear();
        tmpFilePaths.clear();

        // The registry is prepared with the catalog before any file is matched, so the getActive
        // calls in applyDownloadStatus can see it.
        ActiveDownloadRegistry.prepareGames(gamesByPackage);

        // An empty or missing folder returns here, so syncGames below is skipped in that case.
        if (listFiles == null || listFiles.length == 0) return;

        //查找各下载目录中的安装包和临时文件
        for (File dirInDownloadDir : listFiles) {
            // Only files inside subdirectories count; loose files in the download folder are
            // ignored.
            if (dirInDownloadDir.isDirectory()) {
                File[] apkFiles = dirInDownloadDir.listFiles();
                if (apkFiles == null) continue;
                for (File apkFileInDir : apkFiles) {
                    String absolutePath = apkFileInDir.getAbsolutePath();
                    String pathName = apkFileInDir.getName();
                    // Package files (.apk, .apks, .xapk) and temporary .tmp files are considered;
                    // anything else in the directory is ignored.
                    if (pathName.endsWith(".apk")
                            || pathName.endsWith(".apks")
                            || pathName.endsWith(".xapk")
                            || pathName.endsWith(".tmp")) {
                        // The directory name supplies the package name, the type and the version
                        // code used for matching.
                        DownloadDirInfo downloadDirInfo = parseDownloadDirName(dirInDownloadDir.getName());
                        String packageName = downloadDirInfo.packageName;
                        String type = downloadDirInfo.type;
                        int versionCode = downloadDirInfo.versionCode;
                        DisplayGame gameFound = findGame(packageName);
                        // When the name yields no catalog game, a plain .apk is opened to read its
                        // real package name and version; .apks, .xapk and .tmp files get no such
                        // fallback.
                        if (gameFound == null) {
                            if (pathName.endsWith(".apk")) {
                                PackageManager pm = context.getPackageManager();
                                // getPackageArchiveInfo returns null for an unreadable archive,
                                // and the file is then ignored.
                                PackageInfo packageInfo = pm.getPackageArchiveInfo(absolutePath,
                                        PackageManager.GET_ACTIVITIES);
                                if (packageInfo != null && packageInfo.applicationInfo != null) {
                                    packageName = packageInfo.applicationInfo.packageName;
                                    versionCode = packageInfo.versionCode;
                                    gameFound = findGame(packageName);
                                }
                            }
                        }
                        // includeFile is true, so the paths found here are recorded in the two
                        // maps.
                        if (gameFound != null) {
                            applyDownloadStatus(
                                    gameFound,
                                    packageName,
                                    type,
                                    pathName,
                                    absolutePath,
                                    versionCode,
                                    needsDownload(gameFound),
                                    true
                            );
                        }
                    }
                }
            }
        }

        // Hands the updated catalog back to the registry only when downloads are enabled or the
        // entry is shown.
        if (isInitialized || GameConfigLoader.shouldShowEntry(context)) {
            ActiveDownloadRegistry.syncGames(gamesByPackage);
        }
    }

    /**
     * Sets a status from one file in priority order: an active registry download, then a .tmp
     * file, then a finished package file. includeFile decides whether the path is recorded.
     */
    private void applyDownloadStatus(@NonNull DisplayGame displayGame,
                                     String packageName, String type,
                                     String pathName,
                                     String absolutePath,
                                     int versionCode,
                                     boolean needsDownload,
                                     boolean includeFile) {
        // The registry lookup uses the package name passed in, which may differ from the one
        // stored in displayGame.
        ApkNameConfig active = ActiveDownloadRegistry.getActive(packageName);
        // False while the game is being verified; the two in-progress branches are then skipped,
        // though a finished package can still set INSTALL.
        final boolean paramsStatus = DisplayGame.GameStatus.UPDATE_VERIFYING
                != displayGame.getGameStatus()
                && DisplayGame.GameStatus.DOWNLOAD_VERIFYING != displayGame.getGameStatus();

        // 正在下载
        if (active != null && paramsStatus && needsDownload) {
            // The type comes from the directory name; only the exact value "update" selects the
            // update variants.
            if ("update".equals(type)) {
                displayGame.setGameStatus(DisplayGame.GameStatus.UPDATING);
            } else {
                displayGame.setGameStatus(DisplayGame.GameStatus.DOWNLOADING);
            }
            //游戏下载暂停
        } else if (pathName.endsWith(".tmp") && paramsStatus && needsDownload) {
            if ("update".equals(type)) {
                displayGame.setGameStatus(DisplayGame.GameStatus.UPDATE_PAUSE);
            } else {
                displayGame.setGameStatus(DisplayGame.GameStatus.DOWNLOAD_PAUSE);
            }
            // Calls coming from scanDownloadRecords pass false so their record scan leaves the
            // file maps untouched.
            if (includeFile) {
                tmpFilePaths.put(packageName, absolutePath);
            }
            //游戏下载完成显示安装
        } else if (pathName.endsWith(".apk")
                || pathName.endsWith(".apks")
                || pathName.endsWith(".xapk")) {
            //下载包版本低于列表中的版本时需重新下载
            if (versionCode < getVersionCode(displayGame) && needsDownload) {
                // Example: directory version 100 with catalog version 105 makes the file stale, so
                // DOWNLOAD is shown and its path is not recorded.
                displayGame.setGameStatus(DisplayGame.GameStatus.DOWNLOAD);
            } else {
                //解压中不修改状态
                if (DisplayGame.GameStatus.UNZIPING != displayGame.getGameStatus()) {
                    // A game being unzipped keeps UNZIPING even though its package file exists.
                    displayGame.setGameStatus(DisplayGame.GameStatus.INSTALL);
                }
                if (includeFile) {
                    // Only package files that are not stale are recorded, so readVersionFromDir
                    // and getDownloadPath see usable files alone.
                    downloadFilePaths.put(packageName, absolutePath);
                }
            }
        }
    }

    /**
     * Splits a directory name of the form package_type_version. Example: "com.a.b_update_120"
     * gives package "com.a.b", type "update", version 120, and "com.a.b_120" gives version 120,
     * type "download" and package "" because the second split finds no separator.
     */
    @NonNull
    static DownloadDirInfo parseDownloadDirName(String dirName) {
        String type = "download";
        String packageName = "";
        int versionCode = 0;
        try {
            int separacIndex = dirName.lastIndexOf("_");
            // A name without "_" keeps version 0, and the substring below then raises the caught
            // IndexOutOfBoundsException, leaving the package name empty.
            if (separacIndex > 0) {
                versionCode = Integer.parseInt(dirName.substring(separacIndex + 1));
            }
            // Drops the version part; what remains holds the package name and the type.
            dirName = dirName.substring(0, separacIndex);
            separacIndex = dirName.lastIndexOf("_");
            if (separacIndex > 0) {
                type = dirName.substring(separacIndex + 1);
            }
            // Everything before the last remaining "_" is the package name, so package names that
            // contain underscores stay whole.
            packageName = dirName.substring(0, separacIndex);
        } catch (NumberFormatException e) {
            // A version part that is not a number stops the parse early, leaving the package name
            // empty and version 0.
            Log.e(TAG, "Parse version code error! " + e.getMessage());
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "Process download dir info error! " + e.getMessage());
        }
        return new DownloadDirInfo(packageName, type, versionCode);
    }

    /**
     * Reads the version from the name of the folder holding the recorded package file:
     * "com.a.b_download_57" gives 57. A name that does not parse, or a file without a parent,
     * gives 0.
     */
    private int readVersionFromDir(String packageName) {
        String apkFilePath = downloadFilePaths.get(packageName);
        File versionFile = new File(apkFilePath);
        File parentFile = versionFile.getParentFile();
        if (parentFile == null) {
            return 0;
        }
        String name = parentFile.getName();
        int temp = 0;
        try {
            // With no "_" in the name, lastIndexOf returns -1 and the whole name is parsed.
            temp = Integer.parseInt(name.substring(name.lastIndexOf("_") + 1));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * 0 when the game has no download details, which makes any file or installed version count as
     * equal or newer.
     */
    int getVersionCode(DisplayGame displayGame) {
        DownloadAccelGame downloadAccelGame = displayGame.getDownloadAccelGame();
        int versionCode = 0;
        if (downloadAccelGame != null) {
            versionCode = downloadAccelGame.getVersionCode();
        }
        return versionCode;
    }

    /**
     * 获取之前下载的游戏文件路径
     * <p>
     * 每次调用本方法时都会刷新游戏状态
     *
     * @param context Context
     * @param game    展示用的游戏
     * @return 游戏文件路径
     */
    public String getDownloadPath(Context context, DisplayGame game) {
        // Rescans the whole folder first, so statuses of all games with files are reset and set
        // again as a side effect; null is returned when no valid package file is found.
        scanDownloadFolder(context, AppSettings.getExternalDir().getPath());
        return downloadFilePaths.get(game.getPackageName());
    }

    /**
     * True for the current installer game, for games whose download details came from the web,
     * and, once downloads are initialized, for games with an HTTP download URL.
     */
    public static boolean needsDownload(@NonNull DisplayGame displayGame) {
        // Calls getInstance, so using this static helper creates the singleton if none exists.
        boolean isCurGame = getInstance().isCurrentGame(displayGame);
        if (isCurGame) return true;
        DownloadAccelGame downloadAccelGame = displayGame.getDownloadAccelGame();
        if (downloadAccelGame != null && downloadAccelGame.isFromWeb()) return true;
        if (isInitialized && isWebDownload(displayGame)) return true;
        return false;
    }

    /**
     * Like needsDownload but without the current-game case: web-sourced details are enough,
     * otherwise downloads must be initialized and the URL must be HTTP.
     */
    public static boolean isDownloadable(@NonNull DisplayGame displayGame) {
        DownloadAccelGame downloadAccelGame = displayGame.getDownloadAccelGame();
        if (downloadAccelGame != null && downloadAccelGame.isFromWeb()) {
            /* 如果该游戏从微官网的游戏列表中获取，则确定为可下载。 */
            return true;
        }

        return isInitialized && hasWebDownloadUrl(displayGame);
    }

    /**
     * 该游戏的下载地址是否为 HTTP 地址
     *
     * @param game 需要判断的 DisplayGame
     * @return 是则返回 true；反之，返回 false。
     */
    public static boolean isWebDownload(@NonNull DisplayGame game) {
        // False when the game has no download details; the URL check is done by UiUtils.isHttpUrl.
        DownloadAccelGame accelGame = game.getDownloadAccelGame();
        return accelGame != null && UiUtils.isHttpUrl(accelGame.getDownloadUrl());
    }

    /**
     * 该游戏是否有下载 URL
     *
     * @param game 需要判断的 DisplayGame
     * @return 如果 game 有 URL，返回 true；反之，返回 false。
     */
    public static boolean hasWebDownloadUrl(@NonNull DisplayGame game) {
        // Applies the same check as isWebDownload.
        DownloadAccelGame accelGame = game.getDownloadAccelGame();
        return accelGame != null && UiUtils.isHttpUrl(accelGame.getDownloadUrl());
    }

    /**
     * Matches by package name, so a separate object for the installer's package also counts as the
     * current game; game must have a non-null package name.
     */
    public boolean isCurrentGame(@NonNull DisplayGame game) {
        if (currentGame == null) {
            return false;
        }
        return game.getPackageName().equals(currentGame.getPackageName());
    }

    /**
     * UNZIPING is left as it is; otherwise the status returns to DOWNLOAD or ADD depending on
     * needsDownload.
     */
    private static void resetStatus(DisplayGame each) {
        if (each.getGameStatus() == DisplayGame.GameStatus.UNZIPING) {
            return;
        }
        if (!needsDownload(each)) {
            each.setGameStatus(DisplayGame.GameStatus.ADD);
        } else {
            each.setGameStatus(DisplayGame.GameStatus.DOWNLOAD);
        }
    }

    /**
     * Resets every status first and then rescans, so states whose files or apps have disappeared
     * do not carry over.
     */
    private void refreshAllStatus(Context context) {
        synchronized (gamesByPackage) {
            for (Map.Entry<String, DisplayGame> entry : gamesByPackage.entrySet()) {
                resetStatus(entry.getValue());
            }
        }
        // The current game lives outside the map, so it is reset on its own.
        if (currentGame != null) {
            resetStatus(currentGame);
        }
        // refreshAll sets the statuses again from records, files and installed apps.
        refreshAll(context);

        /* 即时通知 */
        GameListFactory.notifyGameListChanged();
    }

    /**
     * 解压游戏 zip 文件，并返回其中的 APK 文件
     *
     * @param file 游戏 zip 文件
     */
    @Nullable
    public static File cleanAndFindApk(File file) throws IOException {
        // Extracts into the zip's own folder, so the search below looks at the whole folder, and
        // an .apk already present there can be returned.
        String zipFolerPath = file.getParent() + File.separator;
        // An IOException from unzipping reaches the caller before the zip is deleted.
        FileUtils.unzip(file.getPath(), zipFolerPath);
        //删除zip文件
        file.delete();
        // Passes the Android/obb path under the zip's folder to FileUtils.copyObbFiles.
        FileUtils.copyObbFiles(file.getParent() + "/Android/obb");
        // Returns null when the folder turns out to be empty or unreadable.
        File[] allFiles = new File(zipFolerPath).listFiles();
        if (allFiles == null || allFiles.length == 0) {
            return null;
        }
        for (File eachItem : allFiles) {
            // The first .apk in listing order is returned; File.listFiles gives no guaranteed
            // order, so with several APKs the choice is not fixed.
            if (eachItem.getName().endsWith(".apk")) {
                return eachItem;
            }
        }
        return null;
    }

    /**
     * @return 所有游戏列表，包括下载列表中的游戏和已添加的游戏
     */
    @NonNull
    public List<DisplayGame> getDisplayGames() {
        // Download-list games come first, then games supported by SupportedGameManager that are
        // not on the download list.
        List<DisplayGame> gamesOfLibList = new ArrayList<>();
        List<DisplayGame> gamesOfInstalledList = new ArrayList<>();
        List<DisplayGame> installedGames = getInstalledGames();
        // The server items are read once, before the loop.
        List<GameServerItem> serverItems = SupportedGameManager.getInstance().getGames();

        // 记录需要从下载列表中移除的包名
        LinkedHashSet<String> packageToRemove = new LinkedHashSet<>(8);
        // Built from the download list file before any line is appended below.
        LinkedHashMap<String, DisplayGame> gamesOfDownloadList = getGameMap();
        for (GameServerItem item : serverItems) {
            // The server id is used as the package key to find the catalog game.
            DisplayGame game = findGame(item.getServerId());
            DisplayGame displayGame = buildDisplayGame(game, item);
            String packageName = displayGame.getPackageName();
            // While the download list is empty, a supported game that is mid-download, paused or
            // waiting is added to the download list file rather than to the library part.
            if (installedGames.isEmpty() && isInProgress(displayGame)) {
                packageToRemove.add(packageName);
            }
            // Games already on the download list, or about to be added to it, are left out of the
            // library part so no game appears twice.
            if (gamesOfDownloadList.get(packageName) == null && !packageToRemove.contains(packageName)) {
                gamesOfLibList.add(displayGame);
            }
        }

        if (!packageToRemove.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String pkg : packageToRemove) {
                sb.append(pkg).append("\r\n");
            }
            // Package names are written as one block, each followed by "\r\n".
            DownloadListFile.appendLine(sb.toString());
            // Read again after the append, so the newly listed games appear in the download
            // section of this result.
            installedGames = getInstalledGames();
        }

        // 合并到一起
        gamesOfInstalledList.addAll(installedGames);
        // Download section first, then library games, each in the order built above.
        gamesOfInstalledList.addAll(gamesOfLibList);
        return gamesOfInstalledList;
    }

    /**
     * @return 游戏列表里所有需要更新的游戏包名
     */
    @NonNull
    public static List<String> getUpdatePackages(@NonNull List<DisplayGame> displayGameList) {
        // Only the exact UPDATE status counts; UPDATING, UPDATE_PAUSE and WAITTINGUPDATE are not
        // included.
        List<String> hasUpdatePackageList = new ArrayList<>();
        for (DisplayGame displayGame : displayGameList) {
            if (DisplayGame.GameStatus.UPDATE == displayGame.getGameStatus()) {
                hasUpdatePackageList.add(displayGame.getPackageName());
            }
        }
        return hasUpdatePackageList;
    }

    /**
     * Returns a new object in both branches, so the catalog entry's status is not changed by the
     * mapping done here.
     */
    private DisplayGame buildDisplayGame(DisplayGame game, @NonNull GameServerItem item) {
        GameServerLocation serverLocation = item.getLocation();
        DisplayGame displayGame;
        // A supported game missing from the catalog is built from the server item alone and shown
        // as ADDED.
        if (game == null) {
            displayGame = new DisplayGame(
                    item.getDefaultName(), item.getDisplayName(), item.getAlias(),
                    item.getServerId(), item.getTitle(),
                    -1, null, null, null
            );
            displayGame.setPortalGame(true);
            displayGame.setGameIconDrawable(item.getIcon());
            displayGame.setGameStatus(DisplayGame.GameStatus.ADDED);
            displayGame.setGameServerLocation(serverLocation);
        } else {
            // 复制已有游戏的信息
            displayGame = new DisplayGame(
                    game.getAppLabel(), game.getAppLabelCn(), game.getAppLabelEn(),
                    game.getPackageName(), game.getAppIconUrl(),
                    game.getBitFlag(), game.getDownloadAccelGame(),
                    game.getPinyinSearchWords(), game.getUniqueId()
            );
            // Copies the portal flag, icon and retry runnable that the constructor does not take.
            displayGame.setPortalGame(game.isPortalGame());
            displayGame.setGameIconDrawable(game.getGameIconDrawable());
            displayGame.setRetryDownloadRunnable(game.getRetryDownloadRunnable());
            displayGame.setGameServerLocation(serverLocation);
            // Items come from the supported-games list, so an installed game appears as ADDED here
            // while other statuses pass through unchanged.
            if (DisplayGame.GameStatus.INSTALLED == game.getGameStatus()) {
                displayGame.setGameStatus(DisplayGame.GameStatus.ADDED);
            } else {
                displayGame.setGameStatus(game.getGameStatus());
            }
        }
        // Description and display name are always taken from the server item, overriding catalog
        // values.
        displayGame.setGameDescription(item.getSummary());
        displayGame.setGameName(item.getResolvedName());
        return displayGame;
    }

    public DisplayGame getCurrentGame() {
        return currentGame;
    }

    /**
     * Checks the current installer game first, then the catalog under its lock.
     */
    @Nullable
    public DisplayGame findGame(String packageName) {
        // packageName must not be null while a current game exists, since isCurrentPackage calls
        // equals on it.
        if (isCurrentPackage(packageName)) {
            return currentGame;
        }
        synchronized (gamesByPackage) {
            return gamesByPackage.get(packageName);
        }
    }

    /**
     * True for downloading, updating, paused and waiting states, including the WAITTINGDOWNLOAD
     * case.
     */
    private boolean isInProgress(@Nullable DisplayGame displayGame) {
        if (displayGame == null) return false;
        DisplayGame.GameStatus status = displayGame.getGameStatus();
        return status == DisplayGame.GameStatus.UPDATING
                || status == DisplayGame.GameStatus.DOWNLOADING
                || status == DisplayGame.GameStatus.UPDATE_PAUSE
                || status == DisplayGame.GameStatus.DOWNLOAD_PAUSE
                || status == DisplayGame.GameStatus.WAITTINGUPDATE
                || status == DisplayGame.GameStatus.WAITTINGDOWNLOAD;
    }

    /**
     * Maps download-list lines to known games in file order; lines without a game are skipped here
     * but stay in the file.
     */
    @NonNull
    private LinkedHashMap<String, DisplayGame> getGameMap() {
        LinkedHashMap<String, DisplayGame> result = new LinkedHashMap<>();
        List<String> packageList = DownloadListFile.readAll();
        for (String eachPackage : packageList) {
            DisplayGame displayGame = findGame(eachPackage);
            if (displayGame != null) {
                result.put(eachPackage, displayGame);
            }
        }
        return result;
    }

    /**
     * 下载列表中的游戏
     *
     * @return 返回下载列表中仍需显示的游戏
     */
    @NonNull
    public List<DisplayGame> getInstalledGames() {
        // Despite its name, returns the download-list games that still need showing and removes
        // from the download list file the lines whose games do not.
        List<DisplayGame> downloadedGames = new ArrayList<>();
        List<String> downloadedLines = DownloadListFile.readAll();
        synchronized (gamesByPackage) {
            for (String iDownloadLine : downloadedLines) {
                // With an empty catalog the loop stops at once, so no lines are removed before the
                // catalog has been loaded.
                if (isEmpty2()) {
                    break;
                }
                DisplayGame iDownloadGame = gamesByPackage.get(iDownloadLine);
                // The current installer game stands in for a line only while it is busy; an idle
                // current game lets the line be removed.
                if (iDownloadGame == null
                        && isCurrentPackage(iDownloadLine)
                        && isCurrentBusy()) {
                    iDownloadGame = currentGame;
                }
                if (iDownloadGame != null) {
                    DisplayGame.GameStatus status = iDownloadGame.getGameStatus();
                    // Kept unless ADDED; an ADD status is kept only for a game that can still be
                    // downloaded. Example: ADD with no download URL is dropped, and INSTALLED is
                    // kept.
                    if ((needsDownload(iDownloadGame) || status != DisplayGame.GameStatus.ADD)
                            && status != DisplayGame.GameStatus.ADDED) {
                        downloadedGames.add(iDownloadGame);
                        continue;
                    }
                }
                // Reached for unknown packages and for games that no longer qualify, so reading
                // the list also prunes the file.
                DownloadListFile.removeLine(iDownloadLine);
            }
        }
        return downloadedGames;
    }

    /**
     * Inserts or replaces a catalog entry without taking the map lock.
     */
    public void setItem(String packageName, DisplayGame displayGame) {
        gamesByPackage.put(packageName, displayGame);
    }

    /**
     * 即时通知刷新数据
     */
    void notifyGameListChanged() {
        // Only the H5 fragment is told; it reloads its web page when it exists.
        FragmentH5Game h5Game = GameListFactory.getH5GameFragment();
        if (h5Game != null) {
            h5Game.reloadWeb();
        }
    }

    /**
     * 将已安装的游戏和已下载的游戏转成JSON格式
     *
     * @return JSON 文本
     */
    @NonNull
    public String toJson2(Context context) {
        // Starts from the installed supported games, each with status INSTALLED.
        Map<String, WebGame> webGameMap = getLocalWebGames(context);
        // 处理已下载的游戏
        scanDownloadRecords(true, webGameMap, false);
        // 处理下载中的游戏
        List<ApkNameConfig> allActiveGames = ActiveDownloadRegistry.getAllEntries();
        // Entries in the download registry are written last, so their state replaces any installed
        // or downloaded entry for the same package.
        for (ApkNameConfig name : allActiveGames) {
            DisplayGame game = name.getGame();
            DownloadAccelGame downloadGame = game.getDownloadAccelGame();

            WebGame info = new WebGame(game.getPackageName(), game.getAppLabel(),
                    game.getBitFlag(),
                    downloadGame == null ? 0 : downloadGame.getVersionCode(),
                    game.getGameStatus().ordinal());
            // The status is sent as the enum ordinal, so reordering DisplayGame.GameStatus changes
            // the numbers in the JSON.
            webGameMap.put(game.getPackageName(), info);
        }
        // 转换
        List<WebGame> list = new ArrayList<>();
        for (Map.Entry<String, WebGame> entry : webGameMap.entrySet()) {
            list.add(entry.getValue());
        }
        // Gson serializes the collected values with the TypeToken given here.
        Gson gson = new Gson();
        return gson.toJson(list, new TypeToken<Set<WebGame>>() {
        }.getType());
    }

    /**
     * 从下载目录中的下载记录获取下载过的游戏信息
     *
     * @param filterStatus 是否需要根据下载文件设置游戏状态
     * @param webGameMap   包括游戏包名、游戏名、游戏标志位、版本号和状态码的字典集合，可为 null
     * @param updateGames  是否需要将 gamesByPackage 作更新
     */
    private synchronized void scanDownloadRecords(boolean filterStatus, @Nullable Map<String, WebGame> webGameMap, boolean updateGames) {
        // Synchronized on the manager, so record scans from refreshDownloads and toJson2 do not
        // overlap with each other.
        File downloadFile = AppSettings.getExternalDir();
        File[] listFiles = downloadFile.listFiles();
        if (listFiles == null || listFiles.length == 0) {
            return;
        }

        for (File dirInDownloadDir : listFiles) {
            if (dirInDownloadDir.isDirectory()) {
                // Empty or unreadable subdirectories are skipped.
                File[] apkFiles = dirInDownloadDir.listFiles();
                if (apkFiles == null || apkFiles.length == 0) {
                    continue;
                }

                for (File apkFileInDir : apkFiles) {
                    String pathName = apkFileInDir.getName();
                    if (pathName.endsWith(".apk")
                            || pathName.endsWith(".apks")
                            || pathName.endsWith(".xapk")
                            || pathName.endsWith(".tmp")) {

                        // 分析游戏信息
                        DisplayGame game = readDownloadRecord(dirInDownloadDir);
                        // A folder without a readable record.info is abandoned after its first
                        // package file.
                        if (game == null) break;
                        // Status and version come from the folder name, not from the record.
                        DownloadDirInfo downloadDirInfo = parseDownloadDirName(dirInDownloadDir.getName());

                        // 设置游戏状态，已有的网页下载游戏除外
                        if (filterStatus && !isWebDownloaded(game.getPackageName())) {
                            // needsDownload is passed as true and includeFile as false: statuses
                            // are set from the files, but the file maps stay as the folder scan
                            // left them.
                            applyDownloadStatus(game,
                                    downloadDirInfo.packageName,
                                    downloadDirInfo.type,
                                    pathName,
                                    apkFileInDir.getAbsolutePath(),
                                    downloadDirInfo.versionCode,
                                    true, false);
                        }

                        // 保留版本号较高的记录
                        if (webGameMap != null) {
                            WebGame info = new WebGame(game.getPackageName(),
                                    game.getAppLabel(),
                                    game.getBitFlag(),
                                    downloadDirInfo.versionCode,
                                    game.getGameStatus().ordinal());
                            WebGame origin = webGameMap.get(info.packageName);
                            // Only a higher version replaces an entry already in the map, so an
                            // installed version beats an equal or older download.
                            if (origin == null || origin.verCode < info.verCode) {
                                webGameMap.put(info.packageName, info);
                            }
                        }

                        // A game not in the catalog is inserted, and its folder is left after this
                        // first file.
                        if (updateGames) {
                            DisplayGame origin = gamesByPackage.get(game.getPackageName());
                            if (origin == null) {
                                gamesByPackage.put(game.getPackageName(), game);
                                break;
                            }
                            DownloadAccelGame accelGame = origin.getDownloadAccelGame();
                            // 不替换网页下载的游戏
                            if (accelGame == null || !accelGame.isFromWeb()) {
                                // A catalog entry whose download details came from the web is not
                                // replaced by the record.
                                gamesByPackage.put(game.getPackageName(), game);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 从保存的文件中读取网页游戏下载记录
     * <p>
     * 即游戏下载文件夹中的 record.info 文件
     *
     * @param dirInDownloadDir 下载游戏的文件夹
     * @return 如果该文件夹中含有 record.info 文件，返回该文件反序列化得到的 DisplayGame；反之，返回 null。
     */
    @Nullable
    private DisplayGame readDownloadRecord(@NonNull File dirInDownloadDir) {
        // Returns the game built from record.info in the folder, or null when the folder has no
        // such file or its JSON cannot be parsed.
        if (!dirInDownloadDir.isDirectory()) return null;
        File[] files = dirInDownloadDir.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        for (File file : files) {
            if ("record.info".equals(file.getName())) {
                try {
                    Gson json = new Gson();
                    // Gson parse failures are RuntimeExceptions, so they are caught below and the
                    // scan moves on to the next file.
                    DownloadRecord record = json.fromJson(readFileText(file), DownloadRecord.class);
                    return createFromRecord(record);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Create DownloadRecord form json fail " + e.getMessage());
                }
            }
        }
        return null;
    }

    @Nullable
    private DisplayGame createFromRecord(DownloadRecord record) {
        if (record == null) return null;
        // An existing web-download entry for the package is reused, so its live status is not
        // replaced by the saved one.
        if (isWebDownloaded(record.packageName)) {
            // 如果列表中存在以 packageName 为键的网页下载游戏，就不需要重新创建该游戏。
            return gamesByPackage.get(record.packageName);
        }
        // The record's flags pass through stripFlags before the game is built.
        return DisplayGame.createGameForWebDownload(record.gameName, record.packageName, record.downloadUrl, record.iconUrl,
                record.versionCode, record.status, record.md5, record.fileName, stripFlags(record.flags));
    }

    /**
     * Clears the 0x100 and 0x200 bits and keeps the rest; for example 0x301 becomes 0x001.
     */
    private static int stripFlags(int flags) {
        // 清除 0x100 与 0x200 标志位
        flags &= ~0x100;
        flags &= ~0x200;
        return flags;
    }

    /**
     * True only when the catalog entry exists and its download details came from the web.
     */
    private boolean isWebDownloaded(String packageName) {
        DisplayGame game = gamesByPackage.get(packageName);
        return game != null
                && game.getDownloadAccelGame() != null
                && game.getDownloadAccelGame().isFromWeb();
    }

    /**
     * Returns the file text with line breaks removed; a missing file gives "", and after an
     * IOException the text read so far is returned.
     */
    @NonNull
    private static String readFileText(File file) {
        StringBuilder builder = new StringBuilder();
        if (file != null && file.exists()) {
            BufferedReader bufferedreader = null;
            try {
                String s;
                bufferedreader = new BufferedReader(new FileReader(file));//构造一个BufferedReader类来读取文件
                // Lines are joined without separators, which is harmless for the JSON records read
                // here.
                while ((s = bufferedreader.readLine()) != null) {//使用readLine方法，一次读一行
                    builder.append(s);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                Utils.closeQuietly(bufferedreader);
            }
        }
        return builder.toString();
    }

    /**
     * Without a context, game items or package manager an empty map is returned.
     */
    private static Map<String, WebGame> getLocalWebGames(@Nullable Context context) {
        Map<String, WebGame> webGameMap = new HashMap<>();
        if (context == null) {
            return webGameMap;
        }
        cn.valnetia.gamemaster.gamelist.GameListManager manager = cn.valnetia.gamemaster.gamelist.GameListManager.getInstance();
        GameItem[] gameItems = manager.getGames();
        if (gameItems.length == 0) {
            return webGameMap;
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return webGameMap;
        }
        for (GameItem gameItem : gameItems) {
            String pn = gameItem.getPackageName();
            AccelGame accelGame = gameItem.getAccelGame();
            int versionCode = 0;
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(pn, 0);
                // A package that is not installed keeps version 0 but is still included.
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Create local game for web fail! " + e.getMessage());
            }
            // Every entry is marked INSTALLED by ordinal, using the game item's label and flags.
            WebGame info = new WebGame(pn, accelGame.appLabel, accelGame.flags, versionCode, DisplayGame.GameStatus.INSTALLED.ordinal());
            webGameMap.put(pn, info);
        }
        return webGameMap;
    }

    /**
     * @return 各游戏的包名，顺序不变
     */
    @NonNull
    public static List<String> getPackageNames(@NonNull List<DisplayGame> games) {
        // Null entries in games would make this loop throw.
        List<String> packageNames = new ArrayList<>(games.size());
        for (DisplayGame game : games) {
            packageNames.add(game.getPackageName());
        }
        return packageNames;
    }

    /**
     * 我的游戏列表（下载列表中的游戏）自上次调用以来是否有变化。The first call compares against an
     * empty list.
     */
    public boolean isMyGameListChanged() {
        // Reading the download list through getInstalledGames also prunes the file. Example: with
        // an empty list, the first call compares "" with "" and returns false.
        String current = TextUtils.join(",", getPackageNames(getInstalledGames()));
        boolean changed = !current.equals(lastMyGamePackages);
        lastMyGamePackages = current;
        return changed;
    }

    /**
     * 是否可以取消：Google 安装器的当前游戏正在下载、安装或解压中
     */
    public boolean isCancelable(@NonNull DisplayGame game) {
        // Cancelling is offered only for the current installer game while it is busy.
        return isCurrentGame(game) && isCurrentBusy();
    }

    /**
     * Counts active and waiting downloads and updates only; paused, installing and unzipping
     * states do not count.
     */
    public boolean isCurrentDownloading() {
        return currentGame != null && (
                DisplayGame.GameStatus.DOWNLOADING.equals(currentGame.getGameStatus())
                        || DisplayGame.GameStatus.WAITTINGDOWNLOAD.equals(currentGame.getGameStatus())
                        || DisplayGame.GameStatus.UPDATING.equals(currentGame.getGameStatus())
                        || DisplayGame.GameStatus.WAITTINGUPDATE.equals(currentGame.getGameStatus())
        );
    }

    /**
     * packageName must not be null when a current game exists.
     */
    public boolean isCurrentPackage(@NonNull String packageName) {
        return currentGame != null && packageName.equals(currentGame.getPackageName());
    }

    /**
     * Wider than isCurrentDownloading: paused, INSTALL and UNZIPING also count as busy.
     */
    public boolean isCurrentBusy() {
        return currentGame != null && (
                DisplayGame.GameStatus.DOWNLOADING.equals(currentGame.getGameStatus())      // 下载中
                        || DisplayGame.GameStatus.DOWNLOAD_PAUSE.equals(currentGame.getGameStatus())
                        || DisplayGame.GameStatus.WAITTINGDOWNLOAD.equals(currentGame.getGameStatus())
                        || DisplayGame.GameStatus.UPDATING.equals(currentGame.getGameStatus())  // 更新中
                        || DisplayGame.GameStatus.UPDATE_PAUSE.equals(currentGame.getGameStatus())
                        || DisplayGame.GameStatus.WAITTINGUPDATE.equals(currentGame.getGameStatus())
                        || DisplayGame.GameStatus.INSTALL.equals(currentGame.getGameStatus())   // 安装中
                        || DisplayGame.GameStatus.UNZIPING.equals(currentGame.getGameStatus())
        );
    }

    /**
     * Counts both ADDED and INSTALLED as installed, and checks the current game before the
     * catalog.
     */
    boolean isInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        DisplayGame displayGame = findGame(packageName);
        if (displayGame == null) {
            return false;
        }
        DisplayGame.GameStatus gameStatus = displayGame.getGameStatus();
        return DisplayGame.GameStatus.ADDED.equals(gameStatus) || DisplayGame.GameStatus.INSTALLED.equals(gameStatus);
    }

    /**
     * Reads the download list without pruning it and stops at the first game waiting to install.
     */
    public boolean hasInstallPending() {
        List<String> downloadedLines = DownloadListFile.readAll();
        for (String iDownloadLine : downloadedLines) {
            DisplayGame iDownloadGame = findGame(iDownloadLine);
            if (iDownloadGame != null
                    && DisplayGame.GameStatus.INSTALL.equals(iDownloadGame.getGameStatus())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the catalog size under its lock.
     */
    public boolean isEmpty2() {
        synchronized (gamesByPackage) {
            return gamesByPackage.isEmpty();
        }
    }

    /**
     * 根据用户输入搜索游戏
     *
     * @param keyword 查询关键字
     * @return 所有能匹配到该关键字的游戏列表
     */
    @NonNull
    public List<DisplayGame> searchGames(String keyword) {
        // keyword must not be null. Labels match when they contain the keyword anywhere, while
        // pinyin words must start with it.
        List<DisplayGame> gameList = new ArrayList<>(8);
        // Lowercased once, so every comparison below is case-insensitive.
        keyword = keyword.toLowerCase();
        synchronized (gamesByPackage) {
            for (DisplayGame displayGame : gamesByPackage.values()) {
                String labelCN = displayGame.getAppLabelCn();
                String labelEN = displayGame.getAppLabelEn();
                // getAppLabel must not return null here, whereas the Chinese and English labels
                // may be empty.
                boolean match = displayGame.getAppLabel().toLowerCase().contains(keyword)
                        || (!TextUtils.isEmpty(labelCN)
                        && labelCN.toLowerCase().contains(keyword))
                        || (!TextUtils.isEmpty(labelEN)
                        && labelEN.toLowerCase().contains(keyword))
                        || matchesPinyin(displayGame, keyword);
                if (match) {
                    gameList.add(displayGame);
                }
            }
        }
        return gameList;
    }

    /**
     * True when some catalog game has this id, can be downloaded and is not ADDED or INSTALLED.
     */
    public boolean hasDownloadableUniqueId(@NonNull String uniqueId) {
        synchronized (gamesByPackage) {
            for (DisplayGame game : gamesByPackage.values()) {
                if (TextUtils.equals(uniqueId, game.getUniqueId())
                        && DisplayGameListManager.isDownloadable(game)
                        && !isInstalled(game.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first match in map order, or null.
     */
    public DisplayGame findByUniqueId(@NonNull String uniqueId) {
        synchronized (gamesByPackage) {
            for (DisplayGame game : gamesByPackage.values()) {
                if (TextUtils.equals(uniqueId, game.getUniqueId())) {
                    return game;
                }
            }
        }
        return null;
    }

    /**
     * Tries hot search words, then full pinyin, then short pinyin, stopping at the first list with
     * a word that starts with the keyword.
     */
    static boolean matchesPinyin(DisplayGame game, String keyword) {
        final PinyinSearchWords words = game.getPinyinSearchWords();
        if (words == null) {
            return false;
        }
        // 1. 热搜词
        if (anyStartsWith(keyword, words.getHotSearch())) {
            return true;
        }
        // 2. 全拼
        if (anyStartsWith(keyword, words.getFullPinyin())) {
            return true;
        }
        // 3. 简拼
        return anyStartsWith(keyword, words.getShortPinyin());
    }

    /**
     * An empty keyword or a missing or empty list never matches.
     */
    private static boolean anyStartsWith(String keyword, List<String> target) {
        if (TextUtils.isEmpty(keyword) || target == null || target.isEmpty()) {
            return false;
        }
        for (String each : target) {
            if (each.startsWith(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the old instance's collections as well, so code still holding that reference sees an
     * empty catalog.
     */
    public void reset() {
        synchronized (gamesByPackage) {
            gamesByPackage.clear();
        }
        localPackages.clear();
        downloadFilePaths.clear();
        // Dropping the singleton makes the next getInstance build a fresh manager. Static fields
        // such as isInitialized keep their values; isFetchingPortal is cleared with the queue.
        instance = null;
        lastNativeData = null;
        if (pendingCallbacks != null) {
            pendingCallbacks.clear();
            pendingCallbacks = null;
        }
        isFetchingPortal = false;
    }

    /**
     * True for any update state, including the plain UPDATE offer, and for INSTALL and UNZIPING;
     * unknown packages give false.
     */
    public boolean isUpdating(@NonNull String packageName) {
        DisplayGame displayGame = findGame(packageName);
        if (displayGame == null) {
            return false;
        }
        DisplayGame.GameStatus gameStatus = displayGame.getGameStatus();
        return isUpdateStatus(gameStatus) || isInstallStatus(gameStatus);
    }

    /**
     * The update family: UPDATING, UPDATE_PAUSE, WAITTINGUPDATE and UPDATE.
     */
    public static boolean isUpdateStatus(DisplayGame.GameStatus gameStatus) {
        return DisplayGame.GameStatus.UPDATING == gameStatus
                || DisplayGame.GameStatus.UPDATE_PAUSE == gameStatus
                || DisplayGame.GameStatus.WAITTINGUPDATE == gameStatus
                || DisplayGame.GameStatus.UPDATE == gameStatus;
    }

    /**
     * Installing states: INSTALL and UNZIPING.
     */
    public static boolean isInstallStatus(DisplayGame.GameStatus gameStatus) {
        return DisplayGame.GameStatus.INSTALL == gameStatus
                || DisplayGame.GameStatus.UNZIPING == gameStatus;
    }

    /**
     * Holds what parseDownloadDirName reads from a folder name; packageName is "" and type is
     * "download" when the name cannot be split.
     */
    static class DownloadDirInfo {

        @NonNull
        final String packageName;
        @NonNull
        final String type;
        final int versionCode;

        DownloadDirInfo(@NonNull String packageName, @NonNull String type, int versionCode) {
            this.packageName = packageName;
            this.type = type;
            this.versionCode = versionCode;
        }
    }
}
