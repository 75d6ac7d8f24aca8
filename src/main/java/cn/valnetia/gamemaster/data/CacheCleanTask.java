/*
 * Deletes per-game cache folders under the app's external directory on a background thread, and
 * only when the config flag checked in startClean is set. startClean queues a task on one shared
 * thread. doInBackground asks findCacheDirs for folders whose name, before the first underscore,
 * names an installed game, then deletes each of them.
 */
package cn.valnetia.gamemaster.data;

import android.os.AsyncTask;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.AppSettings;
import com.dalvolin.file.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 缓存清理，仅在 ConfigManager.getInstance().hasCommonFlagBit52() 返回 true 时执行
 */
public class CacheCleanTask extends AsyncTask<Void, Void, Void> {

    /**
     * All tasks share this one thread, so a second startClean waits for the running clean to
     * finish instead of running alongside it.
     */
    private final static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Private, so tasks are created only through startClean, after the flag check.
     */
    private CacheCleanTask() {
        // Do nothing
    }

    public static void startClean() {
        if (ConfigManager.getInstance().hasCommonFlagBit52()) {
            new CacheCleanTask().executeOnExecutor(executor);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Void doInBackground(Void... params) {
        // A null list means the base path is not a directory or could not be listed; nothing is
        // deleted then.
        List<CacheDir> dirs = findCacheDirs();
        if (dirs != null) {
            for (CacheDir dir : dirs) {
                dir.delete();
            }
        }
        return null;
    }

    @Nullable
    private static List<CacheDir> findCacheDirs() {
        File cacheBase = AppSettings.getExternalDir();
        if (cacheBase.isDirectory()) {
            File[] files = cacheBase.listFiles();
            if (files == null) {
                return null;
            }
            List<CacheDir> result = new ArrayList<>();
            for (File f : files) {
                if (f.isDirectory()) {
                    String name = f.getName();
                    // The prefix must be non-empty: a leading underscore gives indexOf 0 and the
                    // folder is skipped. For a folder named "com.game_data" the prefix is
                    // "com.game".
                    if (name.indexOf("_") > 0 && name.indexOf("_") < name.length()) {
                        String separatedName = name.substring(0, name.indexOf("_"));
                        String path = f.getAbsolutePath();
                        // Only folders whose prefix matches an installed game are collected; all
                        // others are left in place.
                        if (DisplayGameListManager.getInstance().isInstalled(separatedName)) {
                            result.add(new CacheDir(separatedName, path, true));
                        }
                    }
                }
            }
            return result;
        }
        return null;
    }

    public static class CacheDir {

        String name;
        String path;
        boolean valid;

        CacheDir(String name, String path, boolean valid) {
            this.name = name;
            this.path = path;
            this.valid = valid;
        }

        void delete() {
            File f = new File(path);
            // Checks again at deletion time because the folder may have gone between listing and
            // this call.
            if (f.exists() && f.isDirectory()) {
                FileUtils.delete(f);
            }
        }
    }
}
