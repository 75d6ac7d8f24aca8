/*
 * Stores, per key, a comma-separated string of game ids in one JSON object file from StorageDirs.
 * readHistory scans the file for the key and leaves the result in the static historyValue.
 * getHistory splits that value into a list, and addHistory extends it and writes it back. Each
 * public call with a non-null key rereads the file first.
 */
package cn.valnetia.gamemaster.ui.autodownload;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.dalvolin.common.Utils;
import com.dalvolin.common.io.StorageDirs;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DownloadHistory {
    private List<String> games = new ArrayList<>();
    /**
     * Shared by all instances. readHistory resets it to null on every call, so it holds only the
     * latest read.
     */
    private static String historyValue = null;

    private static File getHistoryFile() {
        return StorageDirs.getFile("WifiAutoDownloadGameHistory.remember");
    }

    /**
     * A missing file or any read error is swallowed, leaving historyValue null or whatever was
     * read before the failure.
     */
    private void readHistory(@Nullable String key) {
        historyValue = null;
        if (key == null) return;
        JsonReader reader = null;
        try {
            reader = new JsonReader(new FileReader(getHistoryFile()));
            reader.beginObject();
            while (reader.hasNext()) {
                if (TextUtils.equals(reader.nextName(), key)) {
                    historyValue = reader.nextString();
                }
            }
            reader.endObject();
        } catch (Exception e) {
            // 忽略
        } finally {
            Utils.closeQuietly(reader);
        }
    }

    public List<String> getHistory(@Nullable String key) {
        if (key == null) {
            return null;
        }
        readHistory(key);
        if (TextUtils.isEmpty(historyValue)) return null;
        // Empty pieces are skipped, so "a,,b" yields a and b. Results go into the instance list
        // games, so calling twice on one instance repeats entries.
        String[] array = historyValue.split(",");
        for (int i = 0;i<array.length;i++) {
            if (TextUtils.isEmpty(array[i])) continue;
            games.add(array[i]);
        }
        return games;
    }

    public void addHistory(@NonNull String key, @NonNull String value) {
        readHistory(key);
        // Example: stored "a,b" plus value "c" gives "a,b,c"; with nothing stored the result is
        // just "c".
        historyValue = TextUtils.isEmpty(historyValue) ? value : String.format("%s,%s", historyValue, value);

        JsonWriter writer = null;
        try {
            // FileWriter truncates the file, so afterwards it holds only this one key.
            writer = new JsonWriter(new FileWriter(getHistoryFile()));
            writer.beginObject();
            writer.name(key).value(historyValue);
            writer.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(writer);
        }
    }
}
