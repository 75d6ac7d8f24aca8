/*
 * Keeps two insertion-ordered maps keyed by package name, one for running downloads and one for
 * queued ones, both guarded by the class lock. enqueue places a task, while cancel, markInstalling
 * and onJobEnded take one out of active. Each of these ends with startNext, which moves waiting
 * tasks into active in queue order until MAX_ACTIVE run, sets their status and starts their job.
 * prepareGames and syncGames bracket a rescan of the download folder, so tasks follow the reloaded
 * game objects and those objects show the right status.
 */
package cn.valnetia.gamemaster.addgame;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.ui.gamelist.GameListFactory;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 正在进行和排队等待的下载任务，按包名登记。
 * <p>
 * At most {@link #MAX_ACTIVE} downloads run at once; the others wait in the order they were
 * started and begin when a running one ends.
 */
public class ActiveDownloadRegistry {

    /** 同时进行的下载数 */
    static final int MAX_ACTIVE = 2;

    /**
     * enqueue refuses a package already present in either map.
     */
    private static final LinkedHashMap<String, ApkNameConfig> active = new LinkedHashMap<>();

    /**
     * Insertion order is start order, so the first task queued is the first that startNext
     * promotes.
     */
    private static final LinkedHashMap<String, ApkNameConfig> waiting = new LinkedHashMap<>();

    private ActiveDownloadRegistry() {
    }

    @Nullable
    public static synchronized ApkNameConfig getActive(String packageName) {
        return active.get(packageName);
    }

    @Nullable
    public static synchronized ApkNameConfig getWaiting(String packageName) {
        return waiting.get(packageName);
    }

    /**
     * @return 该包正在进行或等待的任务
     */
    @Nullable
    public static synchronized ApkNameConfig getEntry(String packageName) {
        // When both maps hold the package, the active task is returned.
        ApkNameConfig config = active.get(packageName);
        return config != null ? config : waiting.get(packageName);
    }

    @Nullable
    public static ApkNameConfig findByPackage(String packageName) {
        return getEntry(packageName);
    }

    /**
     * Keeps the task registered under the package. A task that is in neither list (it was removed
     * while its row still held it) is queued again.
     */
    public static void putEntry(@NonNull String packageName, @NonNull ApkNameConfig config) {
        synchronized (ActiveDownloadRegistry.class) {
            // Identity decides, not equality: the very same object already registered is a no-op,
            // while a different object for the package replaces the earlier map entry.
            if (active.get(packageName) == config || waiting.get(packageName) == config) {
                return;
            }
            // Ended tasks are never registered again, and a running task goes straight to active
            // without the MAX_ACTIVE check.
            if (config.isCancelled() || config.isFinished()) {
                return;
            }
            if (config.isRunning()) {
                active.put(packageName, config);
                return;
            }
            waiting.put(packageName, config);
        }
        // Runs after the lock is released and takes it again, so a newly waiting task starts if a
        // slot is free.
        startNext();
    }

    /**
     * Queues a new task, or starts it at once when fewer than MAX_ACTIVE run. The game's status
     * becomes DOWNLOADING/UPDATING or WAITTINGDOWNLOAD/WAITTINGUPDATE accordingly.
     *
     * @return false 该包已有任务
     */
    static boolean enqueue(@NonNull ApkNameConfig config) {
        String packageName = config.getPackageName();
        synchronized (ActiveDownloadRegistry.class) {
            // getEntry is synchronized on the same class lock, which is already held here; Java
            // monitors are reentrant, so the nested call proceeds.
            if (getEntry(packageName) != null) {
                return false;
            }
            DisplayGame game = config.getGame();
            // With MAX_ACTIVE 2, tasks A and B start at once and a third task C waits until one of
            // them ends.
            if (active.size() < MAX_ACTIVE) {
                active.put(packageName, config);
                game.setGameStatus(config.isUpdate() ? DisplayGame.GameStatus.UPDATING
                        : DisplayGame.GameStatus.DOWNLOADING);
                config.start(new DownloadingGameState.DownloadJob(config));
            } else {
                waiting.put(packageName, config);
                game.setGameStatus(config.isUpdate() ? DisplayGame.GameStatus.WAITTINGUPDATE
                        : DisplayGame.GameStatus.WAITTINGDOWNLOAD);
            }
        }
        return true;
    }

    /**
     * Drops the game's task from both lists without stopping it; see {@link #cancel}.
     */
    public static synchronized void remove(@NonNull DisplayGame game) {
        // Removal goes by package name, whatever object is mapped, and no waiting task is promoted
        // here.
        active.remove(game.getPackageName());
        waiting.remove(game.getPackageName());
    }

    /**
     * Stops a task. With keepPartial the downloaded part stays as .tmp and the game becomes
     * DOWNLOAD_PAUSE/UPDATE_PAUSE; otherwise its download directory is deleted and the game goes
     * back to DOWNLOAD/UPDATE. The next waiting task then starts.
     */
    public static void cancel(@NonNull ApkNameConfig config, boolean keepPartial) {
        synchronized (ActiveDownloadRegistry.class) {
            String packageName = config.getPackageName();
            // Only the same object is removed, so cancelling an old task leaves a newer one for
            // the package registered; config.cancel runs either way.
            if (active.get(packageName) == config) {
                active.remove(packageName);
            }
            if (waiting.get(packageName) == config) {
                waiting.remove(packageName);
            }
            config.cancel(keepPartial);
        }
        DisplayGame game = config.getGame();
        if (keepPartial) {
            game.setGameStatus(config.isUpdate() ? DisplayGame.GameStatus.UPDATE_PAUSE
                    : DisplayGame.GameStatus.DOWNLOAD_PAUSE);
        } else {
            game.setGameStatus(config.isUpdate() ? DisplayGame.GameStatus.UPDATE
                    : DisplayGame.GameStatus.DOWNLOAD);
            // A running worker deletes the directory itself once it has stopped writing.
            if (!config.isRunning()) {
                UiUtils.deleteRecursively(config.getDownloadDir());
            }
        }
        // The reported value is the ordinal of the new status, so reordering GameStatus changes
        // what is reported.
        DownloadErrorReporter.reportState(game.getPackageName(), game.getGameStatus().ordinal());
        // Called with false here and with true in startNext when a task begins.
        config.dispatch(false);
        startNext();
    }

    /**
     * 取消该包的任务并删除已下载的部分
     */
    public static void cancel(@NonNull String packageName) {
        // A package with no task is a no-op; an active task is chosen over a waiting one.
        ApkNameConfig config = getEntry(packageName);
        if (config != null) {
            cancel(config, false);
        }
    }

    /**
     * The package was handed to the installer, so it no longer counts as a download.
     */
    public static void markInstalling(@NonNull String packageName) {
        synchronized (ActiveDownloadRegistry.class) {
            // Only an active task is taken out and marked finished; a waiting task for the package
            // stays queued.
            ApkNameConfig config = active.remove(packageName);
            if (config != null) {
                config.setFinished();
            }
        }
        startNext();
    }

    /**
     * Deletes the .tmp files of every download directory of the package (both "download" and
     * "update", any version).
     */
    public static void cleanTempFiles(@NonNull String packageName) {
        // listFiles returns null when the directory is missing or cannot be read, which ends the
        // call.
        File[] dirs = AppSettings.getExternalDir().listFiles();
        if (dirs == null) {
            return;
        }
        // The prefix is the package name followed by ApkNameConfig.SEPARATOR, so a matching
        // directory name must continue with the separator right after the package name.
        String prefix = packageName + ApkNameConfig.SEPARATOR;
        for (File dir : dirs) {
            if (!dir.isDirectory() || !dir.getName().startsWith(prefix)) {
                continue;
            }
            File[] files = dir.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                // Only files ending in TEMP_SUFFIX are deleted; other files and the directories
                // stay, and a failed delete is ignored.
                if (file.getName().endsWith(ApkNameConfig.TEMP_SUFFIX)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * 刷新各游戏列表，在主线程执行
     */
    public static void notifyChanged(@Nullable Context context) {
        // Posted even when already on the main thread, so the refresh runs after the current
        // message.
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                GameListFactory.refreshAll();
            }
        });
    }

    /**
     * Called before the download folder is scanned: the list was loaded again, so each task
     * switches to the list's object for its package and goes on updating that one.
     */
    public static synchronized void prepareGames(@NonNull LinkedHashMap<String, DisplayGame> games) {
        // The class lock is already held here; a task whose package is missing from the new list
        // keeps its old game object.
        for (ApkNameConfig config : getAllEntriesLocked()) {
            DisplayGame game = games.get(config.getPackageName());
            if (game != null && game != config.getGame()) {
                config.setGame(game);
            }
        }
    }

    /**
     * Called after the scan: the listed games of running and waiting tasks get the matching
     * status back (a verifying game keeps its status).
     */
    public static synchronized void syncGames(@NonNull LinkedHashMap<String, DisplayGame> games) {
        for (Map.Entry<String, ApkNameConfig> entry : active.entrySet()) {
            DisplayGame game = games.get(entry.getKey());
            if (game == null) {
                continue;
            }
            DisplayGame.GameStatus status = game.getGameStatus();
            // Verifying statuses are kept; any other status of an active task, a pause included,
            // goes back to DOWNLOADING or UPDATING.
            if (status != DisplayGame.GameStatus.DOWNLOAD_VERIFYING
                    && status != DisplayGame.GameStatus.UPDATE_VERIFYING) {
                game.setGameStatus(entry.getValue().isUpdate() ? DisplayGame.GameStatus.UPDATING
                        : DisplayGame.GameStatus.DOWNLOADING);
            }
        }
        for (Map.Entry<String, ApkNameConfig> entry : waiting.entrySet()) {
            DisplayGame game = games.get(entry.getKey());
            if (game != null) {
                game.setGameStatus(entry.getValue().isUpdate() ? DisplayGame.GameStatus.WAITTINGUPDATE
                        : DisplayGame.GameStatus.WAITTINGDOWNLOAD);
            }
        }
    }

    /**
     * @return 所有任务，正在进行的在前
     */
    @NonNull
    public static synchronized List<ApkNameConfig> getAllEntries() {
        return getAllEntriesLocked();
    }

    @NonNull
    private static List<ApkNameConfig> getAllEntriesLocked() {
        // The list is a copy sized to both maps, so callers can walk it while the maps change.
        List<ApkNameConfig> result = new ArrayList<>(active.size() + waiting.size());
        result.addAll(active.values());
        result.addAll(waiting.values());
        return result;
    }

    /**
     * A game list went away: its rows (tags ending in "|listTag") are released from every task.
     */
    public static void unregister(@NonNull String listTag) {
        // For list tag "home" the suffix is "|home", so a tag "row3|home" is released and
        // "row3|homepage" is not.
        String suffix = "|" + listTag;
        // Walks a copy taken under the lock and releases the tags outside it.
        for (ApkNameConfig config : getAllEntries()) {
            for (String tag : DownloadTagRegistry.getTags(config.getPackageName())) {
                if (tag.endsWith(suffix)) {
                    config.release(tag);
                }
            }
        }
    }

    /**
     * The worker of a task has ended (finished, failed or stopped); the next waiting task starts.
     */
    static void onJobEnded(@NonNull ApkNameConfig config) {
        synchronized (ActiveDownloadRegistry.class) {
            String packageName = config.getPackageName();
            // Only the same object is removed, so a task registered for the package since then
            // keeps its slot.
            if (active.get(packageName) == config) {
                active.remove(packageName);
            }
        }
        startNext();
    }

    private static void startNext() {
        synchronized (ActiveDownloadRegistry.class) {
            // Entries are removed through the iterator because the loop changes waiting while
            // walking it; a direct map remove would throw ConcurrentModificationException.
            Iterator<Map.Entry<String, ApkNameConfig>> it = waiting.entrySet().iterator();
            // Stops as soon as MAX_ACTIVE tasks run or the queue is empty: with one active and two
            // waiting, only the first waiting task starts.
            while (active.size() < MAX_ACTIVE && it.hasNext()) {
                Map.Entry<String, ApkNameConfig> entry = it.next();
                it.remove();
                ApkNameConfig config = entry.getValue();
                active.put(entry.getKey(), config);
                config.getGame().setGameStatus(config.isUpdate() ? DisplayGame.GameStatus.UPDATING
                        : DisplayGame.GameStatus.DOWNLOADING);
                config.start(new DownloadingGameState.DownloadJob(config));
                DownloadErrorReporter.reportState(entry.getKey(), config.getGame().getGameStatus().ordinal());
                config.dispatch(true);
            }
        }
    }
}
