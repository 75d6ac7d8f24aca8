/*
 * Keeps a persistent list of version records, each holding a channel, a version name and a version
 * code. The list is stored as JSON in a StorageEntry, as an object whose "list" array holds the
 * records. The constructor loads the list at once, and each add appends a record and rewrites the
 * whole store. A null storage makes loading and saving no-ops, so the list then lives only in
 * memory.
 */
package com.dalvolin.versions;

import android.annotation.SuppressLint;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.dalvolin.common.JsonWritable;
import com.dalvolin.common.Utils;
import com.dalvolin.common.json.JsonHelper;
import com.dalvolin.common.io.StorageEntry;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * 用来保存版本号信息的数据集合
 */
public class VersionStore implements JsonWritable, VersionChecker {

    /**
     * One stored record; equality compares all three fields, using Utils.safeEquals for the two
     * strings.
     */
    static class VersionEntry implements JsonWritable {

        private final String channel;
        private final int versionCode;
        private final String versionName;

        public VersionEntry(String channel, String versionName, int versionCode) {
            this.channel = channel;
            this.versionCode = versionCode;
            this.versionName = versionName;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (o == this) {
                return true;
            }
            if (!(o instanceof VersionEntry)) {
                return false;
            }
            VersionEntry that = (VersionEntry) o;
            return versionCode == that.versionCode && Utils.safeEquals(versionName, that.versionName) && Utils.safeEquals(channel, that.channel);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public String toString() {
            return String.format("[VC=%d, VN=%s, C=%s]",
                    versionCode,
                    versionName,
                    channel);
        }

        @Override
        public void writeJson(JsonWriter jsonWriter) throws IOException {
            jsonWriter.beginObject();
            JsonHelper.writeString(jsonWriter, "channel", channel);
            JsonHelper.writeString(jsonWriter, "version", versionName);
            jsonWriter.name("vercode").value(versionCode);
            jsonWriter.endObject();
        }

        /**
         * Reads one object; absent keys leave channel and version null and the code 0, and unknown
         * keys are skipped, so {"vercode":7} yields a record with only code 7.
         */
        public static VersionEntry readJson(JsonReader reader) throws IOException {
            String channel = null;
            String version = null;
            int vercode = 0;
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    if ("channel".equals(key)) {
                        channel = reader.nextString();
                    } else if ("version".equals(key)) {
                        version = reader.nextString();
                    } else if ("vercode".equals(key)) {
                        vercode = reader.nextInt();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } catch (RuntimeException e) {
                // Runtime parse errors, such as a non-numeric vercode, are rethrown as IOException
                // with the same message, so IOException is the method's only failure type.
                throw new IOException(e.getMessage());
            }
            return new VersionEntry(channel, version, vercode);
        }
    }

    private final StorageEntry storage;
    /**
     * Null until a "list" array has been read or add has been called; null and empty both mean no
     * versions are recorded.
     */
    private List<VersionEntry> entries;

    public VersionStore(StorageEntry storage) {
        this.storage = storage;
        load();
    }

    /**
     * Returns true only when a "list" key was read without error; a well-formed file without that
     * key leaves entries null.
     */
    private boolean load() {
        if (storage == null) {
            return false;
        }
        entries = null;
        JsonReader reader = null;
        try {
            reader = new JsonReader(new InputStreamReader(storage.openInput()));
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if ("list".equals(key)) {
                    // If "list" occurs more than once, each occurrence starts a fresh list, so
                    // only the last one is kept.
                    entries = new ArrayList<>(4);
                    reader.beginArray();
                    while (reader.hasNext()) {
                        final VersionEntry entry = VersionEntry.readJson(reader);
                        entries.add(entry);
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException | RuntimeException e) {
            // Any failure, even halfway through the array, drops the partly read records, so the
            // store starts empty.
            entries = null;
        } finally {
            Utils.closeQuietly(reader);
        }
        return entries != null;
    }

    /**
     * Duplicates are not checked: adding the same record twice stores two equal entries, and every
     * call rewrites the whole storage.
     */
    public void add(String channel, String versionName, int versionCode) {
        if (entries == null) {
            entries = new ArrayList<>(4);
        }
        entries.add(new VersionEntry(channel, versionName, versionCode));
        save();
    }

    private void save() {
        if (storage == null) {
            return;
        }
        // A null or empty list deletes the storage instead of writing an empty array; an empty
        // list can only come from a stored empty "list" array.
        if (entries == null || entries.isEmpty()) {
            storage.delete();
            return;
        }
        JsonWriter writer = null;
        try {
            writer = new JsonWriter(new OutputStreamWriter(storage.openOutput()));
            writeJson(writer);
        } catch (RuntimeException | IOException e) {
            // Ignore
        } finally {
            Utils.closeQuietly(writer);
        }
    }

    @Override
    public boolean containsVersionCode(int versionCode) {
        if (entries != null) {
            for (VersionEntry entry : entries) {
                if (entry.versionCode == versionCode) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void writeJson(JsonWriter jsonWriter) throws IOException {
        // Writes nothing at all when no list has been loaded or added.
        if (entries == null) {
            return;
        }
        jsonWriter.beginObject();
        jsonWriter.name("list");
        writeList(jsonWriter, entries);
        jsonWriter.endObject();
    }

    private static void writeList(JsonWriter jsonWriter, Iterable<VersionEntry> list) throws IOException {
        jsonWriter.beginArray();
        if (list != null) {
            for (VersionEntry entry : list) {
                entry.writeJson(jsonWriter);
            }
        }
        jsonWriter.endArray();
    }

}
