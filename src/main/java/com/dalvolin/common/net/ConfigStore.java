/*
 * Keeps string settings and per-game records for the acceleration service behind the instance
 * lock. Setters update the sorted in-memory map. When scope is SCOPE_PERSIST, they also rewrite
 * the whole store file from that map. Any other scope changes memory only, yet those values are
 * still written by the next persisted set, since save dumps every entry. Game records live only in
 * the games map and are never saved. The constructor loads the file once, so earlier saved values
 * are visible only if StorageDirs already had a directory at construction.
 */
package com.dalvolin.common.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.dalvolin.common.Utils;
import com.dalvolin.common.data.AppEntry;
import com.dalvolin.common.io.StorageDirs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 加速服务的键值存储与游戏记录。
 * <p>
 * Values live in memory. Those set with scope {@link #SCOPE_PERSIST} (0) are also written to
 * "{name}.store" under StorageDirs once StorageDirs has a directory, and read back on creation.
 */
public class ConfigStore {

    /** 配置的来源 */
    public enum Source {
        UI, SERVICE, SERVER
    }

    /** 写入后保存到文件 */
    public static final int SCOPE_PERSIST = 0;

    /** 一个游戏的记录 */
    private static class GameEntry {
        /**
         * Fields start as null, 0 or false; entry() creates a record on first use, so a game can
         * have only some fields filled.
         */
        String packageName;
        String gameName;
        String gameKey;
        String server;
        int port;
        int time;
        boolean spdy;
        boolean bound;
        boolean running;
    }

    @NonNull
    private final String name;
    /**
     * TreeMap keeps keys sorted, so the file lists them in key order and saving the same values
     * gives the same text.
     */
    private final Map<String, String> values = new TreeMap<>();
    /**
     * Keyed by gameId; these records are not part of the saved file.
     */
    private final Map<Integer, GameEntry> games = new HashMap<>();
    /**
     * Stays -1 until setMode runs; getMode reads only this field, not the key_accel_mode entry in
     * values.
     */
    private int mode = -1;
    private volatile boolean logging;

    public ConfigStore(@NonNull String name) {
        this.name = name;
        load();
    }

    // region 键值

    public synchronized void setString(int scope, @NonNull String key, @Nullable String value) {
        // A null value deletes the key, so getValue then returns null and the next save drops it
        // from the file.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        if (scope == SCOPE_PERSIST) {
            // save runs while this lock is held, so no other synchronized setter can change values
            // during the write.
            save();
        }
    }

    public void setInt(int scope, @NonNull String key, int value) {
        setString(scope, key, Integer.toString(value));
    }

    @Nullable
    public synchronized String getValue(@NonNull String key) {
        return values.get(key);
    }

    public String getString(@NonNull String key, String defValue) {
        String value = getValue(key);
        return value == null ? defValue : value;
    }

    /**
     * A missing or non-numeric value gives defValue.
     */
    public int getInt(@NonNull String key, int defValue) {
        // Surrounding spaces are trimmed first: " 12 " gives 12, while "12a" gives defValue.
        String value = getValue(key);
        if (value == null) {
            return defValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    /** 状态值（key_status），未设置时为 0 */
    public int getStatus() {
        return getInt("key_status", 0);
    }

    public synchronized void setMode(int mode) {
        this.mode = mode;
        // The mode is stored in values without a save; it reaches the file on the next persisted
        // set.
        values.put("key_accel_mode", Integer.toString(mode));
    }

    public synchronized int getMode() {
        return mode;
    }

    public void setLogging(boolean enabled) {
        this.logging = enabled;
    }

    // endregion

    // region 游戏

    @NonNull
    private GameEntry entry(int gameId) {
        // Creates and stores an empty record on first access; every caller holds the instance
        // lock, which the HashMap needs.
        GameEntry e = games.get(gameId);
        if (e == null) {
            e = new GameEntry();
            games.put(gameId, e);
        }
        return e;
    }

    public synchronized void bindGame(int gameId, @Nullable String packageName) {
        GameEntry e = entry(gameId);
        e.packageName = packageName;
        e.bound = true;
    }

    public synchronized boolean isBound(int gameId) {
        GameEntry e = games.get(gameId);
        return e != null && e.bound;
    }

    public synchronized boolean isRunning(int gameId) {
        GameEntry e = games.get(gameId);
        return e != null && e.running;
    }

    public synchronized void setGameConfig(int gameId, String gameName, String gameKey, String server, int port, boolean spdy) {
        GameEntry e = entry(gameId);
        e.gameName = gameName;
        e.gameKey = gameKey;
        e.server = server;
        e.port = port;
        e.spdy = spdy;
    }

    /**
     * 记录应用的加速设置：key "app_{uid}" 为 value，"app_{uid}_enabled" 为 1/0
     */
    public synchronized void setAppInfo(int scope, int uid, @Nullable AppEntry entry, @Nullable String value, boolean enabled) {
        // For uid 10023 the keys are app_10023, app_10023_package and app_10023_enabled; a null
        // entry leaves any earlier _package value untouched, and _enabled is always written.
        String key = "app_" + uid;
        if (entry != null) {
            values.put(key + "_package", entry.packageName);
        }
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        values.put(key + "_enabled", enabled ? "1" : "0");
        if (scope == SCOPE_PERSIST) {
            save();
        }
    }

    @Nullable
    public synchronized String getGameName(int gameId) {
        GameEntry e = games.get(gameId);
        return e == null ? null : e.gameName;
    }

    /**
     * 更新游戏的端口（游戏须已有记录）
     */
    public synchronized void updateEntry(int gameId, String packageName, String gameName, int port) {
        GameEntry e = games.get(gameId);
        // An unknown gameId is ignored here, whereas bindGame and addEntry create the record.
        if (e == null) {
            return;
        }
        e.packageName = packageName;
        e.gameName = gameName;
        e.port = port;
    }

    /**
     * 新增一个运行中的游戏记录
     */
    public synchronized void addEntry(int gameId, String gameName, String gameKey, int time) {
        GameEntry e = entry(gameId);
        e.gameName = gameName;
        e.gameKey = gameKey;
        e.time = time;
        e.running = true;
    }

    // endregion

    // region 文件

    @Nullable
    private File getFile() {
        // Null while StorageDirs has no directory, which makes both load and save do nothing.
        File dir = StorageDirs.getDir();
        return dir == null ? null : new File(dir, name + ".store");
    }

    private synchronized void load() {
        File file = getFile();
        if (file == null || !file.exists()) {
            return;
        }
        JsonReader reader = null;
        try {
            // Expects one flat object of name/value pairs, the shape that save writes.
            reader = new JsonReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            reader.beginObject();
            while (reader.hasNext()) {
                // nextString also accepts number tokens; a nested object or array throws, and
                // entries read before the error stay in values.
                values.put(reader.nextName(), reader.nextString());
            }
            reader.endObject();
        } catch (IOException | RuntimeException e) {
            // 文件损坏时从空开始
        } finally {
            Utils.closeQuietly(reader);
        }
    }

    private void save() {
        File file = getFile();
        if (file == null) {
            return;
        }
        JsonWriter writer = null;
        try {
            // FileOutputStream truncates the file, so each save replaces the previous content with
            // the full current map.
            writer = new JsonWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
            writer.beginObject();
            for (Map.Entry<String, String> e : values.entrySet()) {
                writer.name(e.getKey()).value(e.getValue());
            }
            writer.endObject();
        } catch (IOException | RuntimeException e) {
            // 保存失败时只保留内存中的值
        } finally {
            Utils.closeQuietly(writer);
        }
    }

    // endregion
}
