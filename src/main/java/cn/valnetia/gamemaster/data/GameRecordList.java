/*
 * Keeps the list of games the user has added, each with an optional server location, a last
 * acceleration time and a soft-removed flag. On construction it first tries a JSON file of package
 * names. If that gives records, they are written at once to the given storage in a versioned
 * Parcel format; otherwise the list is loaded from that storage. addRecord, removeRecord and
 * updateAccelTime change records only in memory, and callers must call save to persist them.
 * Removal only sets a flag, so removed entries stay in the list and in iteration.
 */
package cn.valnetia.gamemaster.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import com.dalvolin.common.Utils;
import com.dalvolin.common.json.JsonHelper;
import com.dalvolin.common.data.GameServerLocation;
import com.dalvolin.common.io.GrowableBuffer;
import com.dalvolin.common.io.StorageEntries;
import com.dalvolin.common.io.StorageEntry;
import com.dalvolin.file.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 保存游戏记录的相关类。
 */
class GameRecordList implements Iterable<GameRecordList.Record> {

    /**
     * Kept in insertion order; indexes returned by indexOf and taken by getRecord refer to
     * positions in this list.
     */
    private final List<Record> records = new ArrayList<Record>(16);

    @NonNull
    private final StorageEntry storage;

    GameRecordList(@NonNull StorageEntry storage) {
        this.storage = storage;

        // The JSON reader deletes that file whether or not it parses, so this import happens at
        // most once per file.
        if (!RecordJsonReader.load(StorageEntries.fromFile(FileUtils.getDataFile("custom.add.game")), records)) {
            try {
                // A missing or corrupt store may leave the list empty, or holding only the records
                // read before the error.
                RecordFileStore.load(storage, records);
            } catch (IOException e) {
                // Do nothing
            }
        } else {
            // The imported records are written straight away so they survive now that the JSON
            // file is gone.
            save();
        }
    }

    void save() {
        try {
            // Errors are only printed; the in-memory list keeps its contents.
            RecordFileStore.save(storage, records);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 在历史记录中查找给定包名的一个对应的 Record。如果找到，返回其下标；如果不存在，返回-1
     * @param packageName 包名
     * @param serverInfo 游戏服务器信息
     * @return 如果找到，返回其下标；如果不存在，返回-1
     */
    int indexOf(@NonNull String packageName, @Nullable GameServerLocation serverInfo) {
        return findIndex(records, packageName, serverInfo);
    }

    private static int findIndex(@NonNull List<Record> list, @NonNull String packageName, @Nullable GameServerLocation serverInfo) {
        for (int i = 0, size = list.size(); i < size; ++i) {
            // A match needs the same package and an equal server location, with two nulls counting
            // as equal. A record for the same package with a different server does not match.
            if (packageName.equals(list.get(i).packageName) && Utils.safeEquals(list.get(i).gameServerLocation, serverInfo)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 添加一条游戏记录
     * @param packageName 游戏包名
     * @param serverInfo 游戏服务器信息
     * @return 成功添加，返回true；已经存在，返回false
     */
    boolean addRecord(@NonNull String packageName, @Nullable GameServerLocation serverInfo) {
        int i = findIndex(records, packageName, serverInfo);
        if (i >= 0) {
            // Re-adding a soft-removed game revives the existing record instead of adding a
            // duplicate, and still returns false.
            records.get(i).setHasRemove(false);
            return false;
        } else {
            records.add(new Record(packageName, serverInfo, 0, false));
            return true;
        }
    }

    /**
     * 移除一条游戏记录
     * @param packageName 游戏包名
     * @param serverInfo 游戏服务器信息
     * @return 成功移除，返回true；不存在，返回false
     */
    boolean removeRecord(String packageName, GameServerLocation serverInfo) {
        int i = findIndex(records, packageName, serverInfo);
        if (i >= 0) {
            // The record stays in the list with its flag set, and iteration still returns it.
            records.get(i).setHasRemove(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 更新一条记录的加速时间
     * @param packageName 游戏包名
     * @param serverInfo 游戏服务器信息
     * @param timeInMillis 加速时间
     * @return 如果不用保存返回false，否则返回true
     */
    boolean updateAccelTime(@NonNull String packageName, @Nullable GameServerLocation serverInfo, long timeInMillis) {
        int i = findIndex(records, packageName, serverInfo);
        if (i < 0) {
            return false;
        }
        Record record = records.get(i);
        // Returns false when the time is unchanged so the caller can skip a save.
        if (record.lastAccelTime == timeInMillis) {
            return false;
        }
        // Apart from the flag, records cannot be changed, so a new record replaces the old one at
        // the same index. This also clears the removed flag. The server location comes from the
        // argument, which findIndex has already matched as equal.
        record = new Record(record.packageName, serverInfo, timeInMillis, false);
        records.set(i, record);
        return true;
    }

    @Override
    @NonNull
    public Iterator<Record> iterator() {
        return this.records.iterator();
    }

    @NonNull
    public Record getRecord(int index) {
        // Throws IndexOutOfBoundsException for an index outside the list, including the -1 that
        // indexOf returns for no match.
        return records.get(index);
    }

    final static class Record implements Parcelable {

        /** 游戏包名 */
        @NonNull
        public final String packageName;

        /** 游戏服务器地址 */
        @Nullable
        public final GameServerLocation gameServerLocation;

        /** 游戏最后一次加速时间 */
        public final long lastAccelTime;

        /**
         * Boxed; hashCode and writeToParcel unbox it, so callers must keep it non-null or those
         * calls throw.
         */
        public Boolean hasRemove;

        Record(@NonNull String packageName, @Nullable GameServerLocation gameServerLocation, long lastAccelTime, boolean hasRemove) {
            this.packageName = packageName;
            this.gameServerLocation = gameServerLocation;
            this.lastAccelTime = lastAccelTime;
            this.hasRemove = hasRemove;
        }

        @SuppressWarnings("CopyConstructorMissesField")
        Record(Parcel in) {
            // Field order matches writeToParcel, and RecordFileStore stores records in exactly
            // this layout, so changing it changes the file format.
            this.packageName = in.readString();
            this.gameServerLocation = in.readParcelable(GameServerLocation.class.getClassLoader());
            this.lastAccelTime = in.readLong();
            this.hasRemove = in.readInt() == 1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public void setHasRemove(Boolean hasRemove) {
            this.hasRemove = hasRemove;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.packageName);
            dest.writeParcelable(this.gameServerLocation, 0);
            dest.writeLong(this.lastAccelTime);
            // Written as 1 or 0; only 1 reads back as true.
            dest.writeInt(this.hasRemove ? 1 : 0);
        }

        static final Parcelable.Creator<Record> CREATOR = new Parcelable.Creator<Record>() {

            @Override
            public Record createFromParcel(Parcel source) {
                return new Record(source);
            }

            @Override
            public Record[] newArray(int size) {
                return new Record[size];
            }
        };

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o == null) {
                return false;
            }

            // Unlike findIndex, which matches on package and server only, equality here also needs
            // the same time and the same removed flag.
            if (o instanceof Record) {
                Record that = (Record) o;
                //noinspection SimplifiableIfStatement
                if (this.lastAccelTime != that.lastAccelTime) {
                    return false;
                }
                return Utils.safeEquals(this.packageName, that.packageName)
                        && this.hasRemove == (that.hasRemove)
                        && Utils.safeEquals(this.gameServerLocation, that.gameServerLocation);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit time into an int by mixing its high and low halves with the server,
            // package and flag hashes.
            int v = (int)(this.lastAccelTime >> 32);
            v += this.gameServerLocation == null ? 0 : this.gameServerLocation.hashCode();
            v ^= (int)this.lastAccelTime;
            v ^= this.packageName.hashCode();
            //noinspection UnnecessaryBoxing
            v ^= this.hasRemove.hashCode();
            return v;
        }

    }

    /**
     * Stores the whole list as one marshalled Parcel: a version int of 0, the record count, then
     * each record in its parcel layout.
     */
    private static class RecordFileStore {

        /**
         * Reads the whole entry into memory in 1024-byte chunks until readFrom returns 0 or less.
         * It then parses the data as a marshalled Parcel: int version, int count, then count
         * records. A version other than 0 is rejected. A negative count
         * gives an empty list. Records with empty package names are dropped, and runtime errors
         * during parsing become IOException.
         */
        static void load(@NonNull StorageEntry storageEntry, @NonNull List<Record> list) throws IOException {
            InputStream input = null;
            GrowableBuffer buffer = new GrowableBuffer(2048);
            try {
                input = storageEntry.openInput();
                int n;
                do {
                    n = buffer.readFrom(input, 1024);
                } while (n > 0);
            } finally {
                Utils.closeQuietly(input);
            }
            Parcel parcel = Parcel.obtain();
            try {
                parcel.unmarshall(buffer.getBuffer(), 0, buffer.getLength());
                parcel.setDataPosition(0);
                int version = parcel.readInt();
                int count = parcel.readInt();
                if (version != 0) {
                    throwInvalidData();
                }
                // Cleared only after the version check passes, so a bad version leaves the
                // caller's list untouched.
                list.clear();
                while (count-- > 0) {
                    Record record = Record.CREATOR.createFromParcel(parcel);
                    if (!TextUtils.isEmpty(record.packageName)) {
                        list.add(record);
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                throwInvalidData();
            } finally {
                // Recycled in finally so the pooled parcel is returned even when parsing throws.
                parcel.recycle();
            }
        }

        private static void throwInvalidData() throws IOException {
            throw new IOException("Invalid marshall data");
        }

        static void save(@NonNull StorageEntry storageEntry, @NonNull List<Record> list) throws IOException {
            Parcel parcel = Parcel.obtain();
            OutputStream output = null;
            try {
                parcel.writeInt(0); // Version
                parcel.writeInt(list.size());
                for (Record record : list) {
                    record.writeToParcel(parcel, 0);
                }
                // Output is opened only after every record is in the parcel, so an error while
                // building the parcel leaves the stored data unopened.
                output = storageEntry.openOutput();
                output.write(parcel.marshall());
            } finally {
                Utils.closeQuietly(output);
                parcel.recycle();
            }
        }

    }

    /**
     * Imports package names from a JSON object whose gameInfoList array holds objects. Only each
     * object's packageName is used, and it becomes a record with no server, time 0 and not
     * removed.
     */
    static class RecordJsonReader {

        static boolean load(StorageEntry fileUtils, List<Record> list) {
            // Returns false when there is no file, so the constructor falls back to the Parcel
            // store.
            if (!fileUtils.exists() || !fileUtils.isFile()) {
                Log.d("DalvolinData", "Game Records, no history file found");
                return false;
            }
            boolean result = false;
            try {
                result = readJson(fileUtils, list);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Once the file exists it is deleted in every outcome, including parse failures,
                // so a bad file is not tried again.
                fileUtils.delete();
            }
            return result;
        }

        private static boolean readJson(StorageEntry fileUtils, List<Record> list) throws IOException {
            JsonReader reader = new JsonReader(new InputStreamReader(fileUtils.openInput()));
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    if ("gameInfoList".equals(reader.nextName())) {
                        readRecords(reader, list);
                        // Returns as soon as the array is read, without checking the closing
                        // brace. Success means at least one package name was found.
                        return !list.isEmpty();
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } finally {
                Utils.closeQuietly(reader);
            }
            return false;
        }

        private static void readRecords(JsonReader reader, List<Record> list) throws IOException {
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if ("packageName".equals(name)) {
                        String packageName = JsonHelper.readString(reader);
                        addPackageName(list, packageName);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            }
            reader.endArray();
        }

        private static void addPackageName(List<Record> list, String packageName) {
            // Skips null or empty names and names already added, so duplicate array entries give a
            // single record.
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            for (Record r : list) {
                if (r.packageName.equals(packageName)) {
                    return;
                }
            }
            list.add(new Record(packageName, null, 0, false));
        }

    }

}
