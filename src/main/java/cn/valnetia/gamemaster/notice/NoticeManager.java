/*
 * Keeps the app's message list: a singleton Observable owns a NoticeList of MessageItem records
 * that is read from the "msg" data file on load and rewritten in full by FileSaver whenever the
 * list saves. Remote Notice records arrive through NoticeCache into updateNotices, which rebuilds
 * the type-7 items and carries read flags across by mid and tag. Local entries come from
 * addMessage, addNotice and addHtmlMessage, each taking the next id above maxId. List changes save
 * and then notify observers with the list as argument; removeType and setNotices do neither, so
 * callers follow them with a call that does. NoticeJson and NoticeKey map items to JSON, and
 * binarySearch keeps the messages ordered by id.
 */
package cn.valnetia.gamemaster.notice;

import android.content.Context;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.LongSparseArray;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ad.AdDataLoader;
import cn.valnetia.gamemaster.bean.Notice;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.dalvolin.common.Utils;
import com.dalvolin.file.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

/**
 * 消息管理器
 */
public class NoticeManager extends Observable {

    /**
     * Created eagerly; NoticeList.notifyChanged only reaches observers when the list it runs on is
     * this instance's items.
     */
    private static final NoticeManager instance = new NoticeManager();

    /**
     * The listener is a FileSaver, so every save() on this list rewrites the msg data file with
     * the whole list.
     */
    private final NoticeList items = new NoticeList(new FileSaver());

    /**
     * Set before any reading, so later load calls do nothing even when the files could not be
     * read.
     */
    private boolean loaded = false;

    public static NoticeManager getInstance() {
        return instance;
    }

    private NoticeManager() {
        // nop
    }

    /**
     * 从文件加载消息记录
     */
    @MainThread
    public void load(Context context) {
        if (!loaded) {
            loaded = true;
            // Saved messages must be in the list before providers add theirs, so that maxId and
            // the duplicate-id check in add see them.
            loadSaved();
            List<Integer> ids = readLocalIds();
            // The id file is rewritten only when a provider actually added a message; otherwise
            // both files stay as they were.
            if (collectFromProviders(context, items, ids)) {
                items.save();
                writeLocalIds(ids);
            }
        }
    }

    /**
     * 刷新消息
     *
     * @param context 上下文对象
     */
    public void refresh(@NonNull Context context) {
        fetchNotices(context, null);
    }

    /**
     * 获取消息列表
     *
     * @param context  上下文对象
     * @param callback 回调对象
     */
    public void fetchNotices(@NonNull Context context, @Nullable AdDataLoader.DataLoadCallback callback) {
        // The list returned here comes straight from NoticeCache, while onSuccess below feeds
        // whatever list it receives into updateNotices; needsUpdate then drops a result that
        // matches what is already held.
        final List<Notice> list = NoticeCache.fetchNotices(context, new NoticeCache.NoticeListener() {
            @Override
            public void onSuccess(@Nullable List<Notice> list) {
                NoticeManager.this.updateNotices(list);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
        // A null or empty cached list is not applied, because updateNotices would read it as "no
        // notices" and remove every type-7 item; only the listener path can clear them.
        if (list != null && !list.isEmpty()) {
            updateNotices(list);
        }
    }

    /**
     * 从提供者处获取消息
     *
     * @param context 上下文对象
     * @param items   待添加到的消息列表
     * @param localIds 本地记录的消息内容Id
     * @return 如果返回true, 表示有新消息分配到
     */
    private static boolean collectFromProviders(Context context, NoticeList items, List<Integer> localIds) {
        boolean result = false;
        List<Provider> providers = new ArrayList<>(3);
        for (Provider provider : providers) {
            int id = provider.getId();
            // A recorded provider id means its message was created before, so each provider yields
            // at most one message across runs.
            if (localIds.contains(id)) {
                continue;
            }
            MessageItem message = provider.create(context);
            // add returns false for a null item or an id already in the list; the id is recorded
            // only on success, so such a provider is asked again on the next load.
            if (items.add(message)) {
                result = true;
                localIds.add(id);
            }
        }
        return result;
    }

    /**
     * 读取已经处理（创建）过的消息ID列表
     *
     * @return 返回列表。如果一条创建都没有，返回空列表
     */
    private static List<Integer> readLocalIds() {
        List<Integer> result = new ArrayList<>(8);
        // Holds the processed provider ids as comma-separated text, written by writeLocalIds, e.g.
        // "3,5,".
        File file = FileUtils.getDataFile("msg_local");
        if (!file.exists()) {
            return result;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] data = new byte[1024];
            // Only the bytes of this single read, at most 1024, are parsed; an empty file gives -1
            // and an empty result.
            int len = in.read(data);
            if (len <= 0) {
                return result;
            }
            String idList = new String(data, 0, len);
            // split drops the trailing empty string, so "3,5," gives ["3","5"]; a piece such as ""
            // or "x" fails parsing and is skipped, and a repeated id is kept once.
            String[] texts = idList.split(",");
            if (texts.length == 0) {
                return result;
            }
            for (String text : texts) {
                try {
                    int id = Integer.parseInt(text);
                    if (result.indexOf(id) < 0) {
                        result.add(id);
                    }
                } catch (NumberFormatException ignored) {
                    // nop
                }
            }
        } catch (IOException err) {
            // A read error happens before any parsing, so the result returned is then empty.
            err.printStackTrace();
        } finally {
            Utils.closeQuietly(in);
        }

        return result;
    }

    /**
     * 保存已经处理（创建）的消息的ID列表
     *
     * @param localIds 要保存的列表
     */
    private static void writeLocalIds(List<Integer> localIds) {
        FileOutputStream out = null;
        try {
            // Opened with append false, so the file is replaced by the full list each time.
            out = new FileOutputStream(FileUtils.getDataFile("msg_local"), false);
            // Capacity guesses four characters per id; the builder grows if ids are longer.
            StringBuilder idList = new StringBuilder(localIds.size() << 2);
            for (Integer id : localIds) {
                // Every id is followed by a comma, e.g. [3, 5] becomes "3,5,", which readLocalIds
                // splits back without an empty entry.
                idList.append(id);
                idList.append(',');
            }
            byte[] data = idList.toString().getBytes();
            out.write(data);
        } catch (IOException err) {
            err.printStackTrace();
        } finally {
            Utils.closeQuietly(out);
        }
    }

    /**
     * 添加一条消息记录
     *
     * @param context 上下文对象
     * @param type 类型代码
     * @param title 标题
     * @param msg 内容（类型不为4时使用固定文本）
     * @param JumpUrl 附加信息（extra）
     */
    public void addMessage(@NonNull Context context, int type, String title, String msg, String JumpUrl) {
        // maxId is 0 for an empty list or one holding only negative ids, so the first local
        // message gets id 1.
        int index = items.maxId();
        MessageItem message;
        // Only type 4 keeps the caller's text; every other type shows the fixed string resource as
        // content.
        if (4 == type) {
            message = new MessageItem(index + 1, type, System.currentTimeMillis(), title, msg, JumpUrl, null, false);
        } else {
            message = new MessageItem(index + 1, type, System.currentTimeMillis(), title, context.getString(R.string.text_clip_to_watch), JumpUrl, null, false);
        }
        // Because the id is above every existing one, add inserts it, saves the file and notifies
        // observers.
        items.add(message);
    }

    /**
     * 将 Notice 列表生成 MessageItem 列表，并带上已读标记
     *
     * @param records Notice 列表
     * @param old     已经完成标记记录的 Map
     * @return 返回已经定义好的消息 List
     */
    private List<MessageItem> buildItems(@NonNull List<Notice> records, LongSparseArray<Boolean> old) {
        List<MessageItem> result = new ArrayList<>(records.size());
        // In updateNotices this runs after removeType(7), so numbering starts above the remaining
        // items; e.g. a type-2 item with id 1 and type-7 items 2 and 3 leave lastIndex 1, and
        // three records get ids 2, 3 and 4.
        int lastIndex = items.maxId();
        for (int i = 0, size = records.size(); i < size; i++) {
            Notice record = records.get(i);
            NoticeKey noticeKey = new NoticeKey(record.getMid(), record.getTag());
            boolean read = isMarkedRead(old, record.getMid());
            // Ids rise with the record index, time holds the record's tag, and content and extra
            // stay null; the key (mid, tag) is what needsUpdate and buildReadMap compare on the
            // next update.
            MessageItem item = new MessageItem(1 + i + lastIndex, 7, record.getTag(), record.getTitle(), null, null, noticeKey, read);
            result.add(item);
        }
        return result;
    }

    /**
     * 检查是否已经标记过已读
     *
     * @param old   已经标记过已读的消息 Map
     * @param index 待检查的ID
     * @return 如果已经标记过已读, 返回true.
     */
    private boolean isMarkedRead(LongSparseArray<Boolean> old, long index) {
        // A null map, which buildReadMap returns when there were no earlier notice items, or a mid
        // absent from the map both count as unread.
        if (old != null && old.size() > 0) {
            Boolean flag = old.get(index);
            return (flag == null) ? false : flag;
        }
        return false;
    }

    /**
     * The new records are stored first so that findNoticeFor, getVisible and hasPending use them
     * even when the items themselves do not change.
     */
    public void updateNotices(List<Notice> records) {
        //每次都使用新的 records 覆盖旧的
        items.setNotices(records);

        // getNoticeMessages walks the list from its end; since positive ids are stored highest
        // first, it returns type-7 items lowest id first, the same order buildItems created them
        // from the records, which the index-by-index check in needsUpdate relies on.
        List<MessageItem> messageList = items.getNoticeMessages();
        if (records == null || records.isEmpty()) {
            // Null or empty records remove all type-7 items, saving and notifying only if any
            // existed.
            items.removeNoticeMessages();
        } else {
            // 检查是否有更新
            if (!needsUpdate(records, messageList)) {
                return;
            }
            // 标记已读
            LongSparseArray<Boolean> proc = buildReadMap(records, messageList);
            // removeType neither saves nor notifies; addAll below does both once for the whole
            // rebuild.
            items.removeType(7);
            // 构建当前消息
            List<MessageItem> newItems = buildItems(records, proc);
            // 重置
            items.addAll(newItems);
        }
    }
    /**
     * 检查传入的 List[Record] 与已有的 List[MessageItem] 是否有不同
     *
     * @param records 新的资源
     * @param messageList 旧的资源
     * @return 如果不同则返回 true
     */
    private boolean needsUpdate(@NonNull List<Notice> records, List<MessageItem> messageList) {
        // With no existing notice items, any non-empty record list is applied.
        if (messageList == null || messageList.isEmpty()) {
            return true;
        }
        if (records.size() != messageList.size()) {
            return true;
        }
        for (int i = 0, size = records.size(); i < size; i++) {
            Notice newItem;
            try {
                newItem = records.get(i);
            } catch (ClassCastException err) {
                err.printStackTrace();
                continue;
            }
            NoticeKey key = messageList.get(i).noticeKey;
            if (key == null) {
                return true;
            }
            // Position i must match both mid and tag; e.g. a record with mid 10 and tag 2 against
            // a key (10, 1) forces a rebuild.
            if (newItem.getMid() != key.mid || newItem.getTag() != key.tag) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查通知当前是否处于上线时间段内
     */
    public static boolean isNoticeActive(Notice record) {
        if (record == null) {
            return false;
        }
        // 获取当前时间
        final long timeNow = System.currentTimeMillis();
        final long onlineTime = record.getOnlineTime();
        final long offlineTime = record.getOfflineTime();
        // Both bounds are inclusive, so a notice is active at exactly its online or offline time;
        // one with offline before online is never active.
        if (onlineTime <= timeNow && timeNow <= offlineTime) {
            return true;
        }
        return false;
    }

    /**
     * 将当前 List [MessageItem] 中的每一项与传入的 List [Record] 比较，得出已经标记为已读的项，重新标记在 map 中
     * <p>
     * Map 的 true 对应 Item 的标记，false 对应不标记
     *
     * @param records 新的资源
     * @param messageList 旧的资源
     * @return 返回标记集合
     */
    private LongSparseArray<Boolean> buildReadMap(@NonNull List<Notice> records, List<MessageItem> messageList) {

        // Returning null makes every rebuilt item start unread.
        if (messageList == null || messageList.isEmpty()) {
            return null;
        }
        LongSparseArray<Boolean> exist = new LongSparseArray<>(), result = new LongSparseArray<>();
        for (MessageItem item : messageList) {
            NoticeKey noticeKey = item.noticeKey;
            // 没有通知索引
            if (noticeKey == null) {
                continue;
            }
            // 过滤未读
            if (!item.read) {
                continue;
            }
            // Tag 发生变化的标记为 false，其余为 true
            Notice tempRecord = findNotice(records, noticeKey.mid);
            // A read item whose record now carries a different tag is reset to unread; e.g. key
            // (10, 1) read and record (10, 2) puts false for mid 10. A mid missing from the new
            // records keeps true, but buildItems never asks for it.
            if (tempRecord != null && tempRecord.getTag() != noticeKey.tag) {
                result.put(noticeKey.mid, false);
                continue;
            }
            result.put(noticeKey.mid, true);
        }
        return result;
    }

    /**
     * 根据 Mid 查找对应的 Record
     *
     * @param records 新的资源
     * @param midId Record 的唯一标记
     * @return 找到则返回该 Record, 否则返回 null
     */
    static Notice findNotice(@NonNull List<Notice> records, long midId) {
        // Returns the first record with that mid; the tag is not checked.
        for (Notice record : records) {
            if (midId == record.getMid()) {
                return record;
            }
        }
        return null;
    }

    public void addHtmlMessage(Context context, String assetsFileName, String title) {
        // 获得当前最大 Id
        int lastIndex = items.maxId();
        // 读文件
        byte[] data = readAsset(context, assetsFileName);
        if (data == null) {
            return;
        }
        // Decoded with the platform default charset.
        String htmlData = new String(data);

        // These two assets carry a format placeholder filled from the account's expiry text;
        // without that text no message is added.
        if (assetsFileName.equals("message_auto_buy_will_expire.html") || assetsFileName.equals("message_auto_buy.html")) {
            String expiredTime = UserIdentifier.getAccelExpiredTime();
            if (TextUtils.isEmpty(expiredTime)) {
                return;
            }
            // Only the part before the first space is used, e.g. "A B" inserts "A".
            htmlData = String.format(htmlData, expiredTime.split(" ")[0]);
        }

        // 文件为空
        if (TextUtils.isEmpty(htmlData)) {
            // A missing asset returns earlier through readAsset, and an empty file ends here, so
            // no empty type-2 message is stored.
            return;
        }
        // 实例化 MessageItem
        MessageItem item = new MessageItem(lastIndex + 1, 2, System.currentTimeMillis(), title, htmlData, null, null, false);
        // 发送到通知处理集合
        items.add(item);
    }

    /**
     * 读取 Asset 下文件
     *
     * @param context       上下文对象
     * @param assetFileName Asset 下文件名
     * @return 返回文件内容，读取失败返回 null
     */
    private static byte[] readAsset(Context context, String assetFileName) {
        byte[] data;
        try {
            // Any IOException becomes null, which makes addHtmlMessage add nothing.
            data = FileUtils.readAsset(context, assetFileName);
        } catch (IOException ignored) {
            return null;
        }
        return data;
    }
    /**
     * 从文件加载消息记录
     */
    private void loadSaved() {
        JsonReader reader = null;
        try {
            // A missing file throws FileNotFoundException, caught below as an IOException, leaving
            // the list empty.
            reader = new JsonReader(new FileReader(FileUtils.getDataFile("msg")));
            // Lenient parsing accepts JSON that strict mode would reject; anything still
            // unparseable is caught below.
            reader.setLenient(true);
            // readFrom writes the parsed items back to the file and notifies observers when it
            // found any.
            items.readFrom(reader);
        } catch (IOException ignored) {
        } catch (RuntimeException err) {
        } finally {
            Utils.closeQuietly(reader);
        }
    }

    /**
     * 查找类型为6的消息的 extra 字段
     *
     * @return 如果存在该类型的消息，返回其 extra 字段。否则返回null
     */
    public String findExtra() {
        // Iteration follows the stored order (negative ids first, then positive ids highest
        // first), so with several type-6 items the first in that order wins.
        for (MessageItem item : items) {
            if (6 == item.type) {
                return item.extra;
            }
        }
        return null;
    }

    /**
     * 获取消息队列
     * <p>
     * 注意：任何修改 items 都应该调用 items 的修改入口
     *
     * @return 返回消息队列
     */
    @NonNull
    public NoticeList getItems() {
        return items;
    }

    /**
     * 发送到通知（消息）队列
     *
     * @param msgTitle   消息标题
     * @param msgContent 消息内容
     * @param type       消息类型
     */
    public void addNotice(String msgTitle, String msgContent, int type) {
        // 实例化 MessageItem
        MessageItem item = new MessageItem(items.maxId() + 1, type, Calendar.getInstance().getTimeInMillis(), msgTitle, msgContent, null, null, false);
        // 发送到通知处理集合
        items.add(item);
    }

    /**
     * Serialises the whole list with NoticeJson on every save, replacing the previous file; an
     * IOException is only printed, and the writer is closed in every case.
     */
    private static class FileSaver implements NoticeList.Listener {
        @Override
        public void onChanged(NoticeList notices) {
            if (notices == null) {
                return;
            }
            JsonWriter writer = null;
            try {
                writer = new JsonWriter(new FileWriter(FileUtils.getDataFile("msg"), false));
                notices.writeTo(writer);
                writer.flush();
            } catch (IOException err) {
                err.printStackTrace();
            } finally {
                Utils.closeQuietly(writer);
            }
        }
    }

    /**
     * 消息内容提供者
     */
    private interface Provider {

        /**
         * 获取消息Id
         *
         * @return 返回一个整数id
         */
        int getId();

        /**
         * 消息内容构造方法。
         *
         * @return 返回消息内容信息。
         */
        @Nullable
        MessageItem create(@NonNull Context context);
    }

    /**
     * 消息内容的数据实体对象
     */
    public static class MessageItem {

        /**
         * Unique within a NoticeList and the key of its ordering; lookups, removal and markRead
         * all go through binarySearch on it.
         */
        public final int id;

        /**
         * Type 7 marks items built from remote Notice records; the other types come from the local
         * add methods.
         */
        public final int type;

        /**
         * Creation time in milliseconds for local items; for type-7 items it holds the Notice tag.
         */
        public final long time;

        public final String title;

        public final String content;

        /**
         * Persisted under the lowercase key "extra"; findExtra returns it for the first type-6
         * item.
         */
        public final String extra;

        /**
         * Set only on items built from Notice records; null for local messages.
         */
        public final NoticeKey noticeKey;

        /**
         * Only markReadFlag changes it, and only from false to true.
         */
        private boolean read;

        public MessageItem(int id, int type, long time, String title, String content, String extra, NoticeKey key, boolean read) {
            this.id = id;
            this.type = type;
            this.time = time;
            this.title = title;
            this.content = content;
            this.extra = extra;
            this.noticeKey = key;
            this.read = read;
        }

        public boolean isRead() {
            return read;
        }

        /**
         * Returns true only on the change from unread to read, so markRead saves and notifies once
         * per item.
         */
        private boolean markReadFlag() {
            if (this.read) {
                return false;
            }
            return (this.read = true);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (obj instanceof MessageItem) {
                MessageItem other = (MessageItem) obj;
                // Every field except extra takes part in the comparison.
                return this.id == other.id
                        && this.type == other.type
                        && this.time == other.time
                        && this.read == other.read
                        && Utils.safeEquals(this.title, other.title)
                        && Utils.safeEquals(this.content, other.content)
                        && Utils.safeEquals(this.noticeKey, other.noticeKey);
            }
            return false;
        }

    }

    /**
     * Identifies a remote notice by mid plus tag; a changed tag with the same mid is what resets
     * an item to unread in buildReadMap.
     */
    public static class NoticeKey {

        private final long mid;
        private final long tag;

        public NoticeKey(long mid, long tag) {
            this.mid = mid;
            this.tag = tag;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (obj instanceof NoticeKey) {
                NoticeKey other = (NoticeKey) obj;
                return this.mid == other.mid && this.tag == other.tag;
            }
            return false;
        }

        /**
         * A null key writes nothing, so NoticeJson.write only writes the "NoticeIndex" name when
         * the key is non-null.
         */
        public static void write(@NonNull JsonWriter writer, NoticeKey noticeKey) throws IOException {
            if (noticeKey == null) {
                return;
            }
            writer.beginObject();
            writer.name("Mid").value(noticeKey.mid);
            writer.name("Tag").value(noticeKey.tag);
            writer.endObject();
        }

        public static NoticeKey read(@NonNull JsonReader reader) throws IOException {
            reader.beginObject();
            long mid = 0;
            long tag = 0;
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("Mid".equals(name)) {
                    mid = reader.nextLong();
                } else if ("Tag".equals(name)) {
                    tag = reader.nextLong();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            // A missing or zero Mid yields null, so such an item loads without a key and
            // isVisibleTo hides it if it is type 7.
            if (mid != 0) {
                return new NoticeKey(mid, tag);
            }
            return null;
        }

    }

    /**
     * 消息队列的数据实体对象
     */
    public static class NoticeList implements Iterable<MessageItem> {

        /**
         * Null until updateNotices first runs, so until then findNoticeFor finds nothing and
         * type-7 items are neither visible nor pending.
         */
        private List<Notice> notices;

        /**
         * Kept in the order binarySearch expects: negative ids ascending by value, then positive
         * ids descending; e.g. inserting 1, 2, 3 gives [3, 2, 1], and inserting -9 then -10 gives
         * [-10, -9].
         */
        private final List<MessageItem> messages = new ArrayList<>(8);

        /**
         * May be null, in which case save does nothing.
         */
        private final Listener listener;

        NoticeList(Listener listener) {
            this.listener = listener;
        }

        /**
         * 设置远程消息对象数组
         *
         * @param notices 远程消息对象
         */
        public void setNotices(List<Notice> notices) {
            this.notices = notices;
        }

        /**
         * 从 json stream 中恢复消息队列
         *
         * @param reader 读取对象
         */
        void readFrom(JsonReader reader) {
            // Each parsed item is inserted in order. An item with a duplicate id is dropped, and
            // nothing is saved or notified until reading ends.
            messages.clear();
            try {
                reader.beginArray();
                while (reader.hasNext()) {
                    MessageItem item = NoticeJson.read(reader);
                    if (item != null) {
                        insertSorted(item);
                    }
                }
                reader.endArray();
            } catch (RuntimeException | IOException err) {
                err.printStackTrace();
            }
            // If parsing fails part-way, the items read so far are kept and also saved; an empty
            // result writes nothing.
            if (!messages.isEmpty()) {
                save();
                notifyChanged();
            }
        }

        /**
         * 通知订阅者队列内容发生了变化
         * <p>
         * 仅限在 {@link NoticeManager} 内部调用
         */
        private void notifyChanged() {
            NoticeManager manager = NoticeManager.getInstance();
            // Only the singleton's own list notifies; Observable requires setChanged before
            // notifyObservers delivers anything.
            if (manager == null || this != manager.items) {
                return;
            }
            manager.setChanged();
            manager.notifyObservers(this);
        }

        /**
         * 请求保存队列内容
         */
        public void save() {
            Listener listener = this.listener;
            if (listener == null) {
                return;
            }
            listener.onChanged(this);
        }

        /**
         * 尝试取得与消息对应通知
         *
         * @param messageItem 消息队列中的原始消息
         * @return 返回通知
         */
        @Nullable
        public Notice findNoticeFor(MessageItem messageItem) {
            // Only type-7 items with a key are looked up, matched by mid alone, so a record with a
            // changed tag is still found.
            if (messageItem == null || 7 != messageItem.type || messageItem.noticeKey == null) {
                return null;
            }
            if (notices != null && !notices.isEmpty()) {
                for (Notice one : notices) {
                    if (one.getMid() == messageItem.noticeKey.mid) {
                        return one;
                    }
                }
            }
            return null;
        }

        /**
         * 将消息插入到队列的正确位置
         *
         * @param messageItem 消息
         * @return 返回是否插入成功
         */
        private boolean insertSorted(MessageItem messageItem) {
            int index = binarySearch(messageItem.id);
            if (index >= 0) {
                return false;
            }
            // ~index turns the encoded miss back into the insertion point, e.g. -1 becomes 0.
            messages.add(~index, messageItem);
            return true;
        }

        /**
         * 添加一条消息
         * <p>
         * 注意：此函数会导致"队列内容发生变化"通知事件，以及硬盘保存
         *
         * @param messageItem 消息
         * @return 返回是否添加成功
         */
        boolean add(@Nullable MessageItem messageItem) {
            if (messageItem == null) {
                return false;
            }
            if (insertSorted(messageItem)) {
                save();
                notifyChanged();
                return true;
            }
            return false;
        }

        /**
         * 添加多条消息
         * <p>
         * 注意：此函数会导致1次"队列内容发生变化"通知事件，以及硬盘保存
         *
         * @param messageItems 待添加的消息数组
         */
        void addAll(List<MessageItem> messageItems) {
            // Items whose id already exists are skipped without error.
            if (messageItems != null) {
                for (MessageItem item : messageItems) {
                    insertSorted(item);
                }
            }
            // Saves and notifies even when nothing was inserted or the argument was null.
            save();
            notifyChanged();
        }

        @NonNull
        @Override
        public Iterator<MessageItem> iterator() {
            return messages.iterator();
        }

        /**
         * 将内容写到 json stream
         *
         * @param writer json writer
         */
        void writeTo(JsonWriter writer) {
            // An IOException is swallowed, which can leave the array unclosed in the output.
            try {
                writer.beginArray();
                for (MessageItem item : messages) {
                    NoticeJson.write(item, writer);
                }
                writer.endArray();
            } catch (IOException ignored) {
                // nop
            }
        }

        /**
         * 获取队列内最大的消息Id
         *
         * @return 返回整数Id
         */
        int maxId() {
            // Starts at 0, so an empty list or one with only negative ids returns 0.
            int result = 0;
            for (MessageItem item : messages) {
                if (result < item.id) {
                    result = item.id;
                }
            }
            return result;
        }

        /**
         * 得到当前可以显示的消息列表
         *
         * @return 返回列表
         */
        public List<MessageItem> getVisible() {
            // The user state is turned into text so it can be compared with the comma-separated
            // entries of visible_status.
            String userStatus = "" + AccountManager.getUserState();
            List<MessageItem> result = new ArrayList<>();
            for (MessageItem item : messages) {
                if (7 != item.type) {
                    continue;
                }
                Notice notice = findNoticeFor(item);
                if (!isNoticeActive(notice)) {
                    continue;
                }
                // 原始消息的 visible_status 字段包含当前用户状态时才可见
                if (!isVisibleTo(item, userStatus)) {
                    continue;
                }
                result.add(item);
            }
            return result;
        }

        /**
         * 得到当前的通知消息列表
         *
         * @return 返回当前通知列表
         */
        public List<MessageItem> getNoticeMessages() {

            List<MessageItem> result = new ArrayList<>();
            // Walking backwards over the stored order returns positive ids in ascending order.
            for (int i = messages.size() - 1; i >= 0; i--) {
                MessageItem item = messages.get(i);
                if (7 == item.type) {
                    result.add(item);
                }
            }
            return result;
        }

        /**
         * 遍历所有没有特定 Type 的实体添加到 List
         *
         * @param typeId 指定的 Type
         * @return 返回除类型名为 typeId 外已知的值
         */
        public List<MessageItem> withoutType(int typeId) {
            // Keeps the stored order; the returned list is new, but the items in it are shared.
            List<MessageItem> result = new ArrayList<>();
            for (MessageItem item : messages) {
                if (typeId != item.type) {
                    result.add(item);
                }
            }
            return result;
        }

        /**
         * 删除指定 Id 的消息
         *
         * @param id Id
         */
        public void removeById(int id) {
            // A miss returns without saving or notifying.
            int index = binarySearch(id);
            if (index < 0) {
                return;
            }
            messages.remove(index);
            save();
            notifyChanged();
        }

        /**
         * 移除指定类型的消息
         * <p>
         * 此函数不触发通知事件，也不保存
         *
         * @param type 消息类型, 等于此值的消息将被删除
         */
        public void removeType(int type) {
            // Removes in place through the iterator; the caller must save afterwards, as
            // updateNotices does through addAll.
            Iterator<MessageItem> iterator = messages.iterator();
            while (iterator.hasNext()) {
                MessageItem item = iterator.next();
                if (type == item.type) {
                    iterator.remove();
                }
            }
        }

        /**
         * 删除通知的消息
         * <p>
         * 当不包含通知的时候，并不触发保存事件
         */
        private void removeNoticeMessages() {
            boolean needToSave = false;
            Iterator<MessageItem> iterator = messages.iterator();
            while (iterator.hasNext()) {
                MessageItem item = iterator.next();
                if (7 == item.type) {
                    iterator.remove();
                    needToSave = true;
                }
            }
            if (needToSave) {
                save();
                notifyChanged();
            }
        }

        /**
         * 判断特定的消息条目是否可见
         * <p>
         * 消息的可见性如下:
         * 1. 非通知的一定是可见的
         * 2. 通知的需要验证消息内容的可见字段是否允许
         *
         * @param messageItem 消息条目
         * @param userState   用户当前状态
         * @return 如果可见，返回true. 否则返回false
         */
        private boolean isVisibleTo(MessageItem messageItem, String userState) {
            if (messageItem == null) {
                return false;
            }
            if (7 != messageItem.type) {
                return true;
            }
            Notice notice = findNoticeFor(messageItem);
            // A missing record, an empty allowed list or an empty user state all hide the item.
            if (notice == null
                    || TextUtils.isEmpty(notice.getVisibleStatus())
                    || TextUtils.isEmpty(userState)) {
                return false;
            }
            // E.g. visible_status "1, 3" and user state "3": the piece " 3" is trimmed and
            // matches; empty pieces from ",," are skipped.
            String[] aloowed = notice.getVisibleStatus().split(",");
            for (String one : aloowed) {
                if (TextUtils.isEmpty(one)) {
                    continue;
                }
                if (userState.equals(one.trim())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * 标记消息已读
         * <p>
         * 该方法会导致一次"内容状态变化"通知事件，以及硬盘保存
         *
         * @param index 消息Id
         */
        public void markRead(int index) {
            // Unknown ids are ignored; an item already read causes no save.
            MessageItem item = findById(index);
            if (item == null) {
                return;
            }
            if (item.markReadFlag()) {
                save();
                notifyChanged();
            }
        }

        /**
         * 查找指定消息
         *
         * @param id 消息Id
         * @return 如果找到，返回找到的实体对象。否则返回null。
         */
        public MessageItem findById(int id) {
            int index = binarySearch(id);
            if (index < 0) {
                return null;
            }
            return messages.get(index);
        }

        /**
         * 判断队列中是否有尚未读取的消息
         *
         * @return 返回是否包含未读消息
         */
        public boolean hasPending() {
            // 当前用户状态
            String userStatus = "" + AccountManager.getUserState();
            // An unread non-type-7 item counts at once; an unread type-7 item counts only if its
            // notice is active and visible to the current state.
            for (MessageItem item : messages) {
                if (item.read) {
                    continue;
                }
                if (7 == item.type) {
                    Notice notice = findNoticeFor(item);
                    if (isNoticeActive(notice) && isVisibleTo(item, userStatus)) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
            return false;
        }

        private int middle(int low, int high) {
            // The unsigned shift still yields the right midpoint when low + high overflows int.
            return (low + high) >>> 1;
        }

        /**
         * 按 Id 二分查找：负 Id 排在前面（按绝对值升序），其后为非负 Id（升序）
         *
         * @return 找到返回下标，否则返回 -(插入位置) - 1
         */
        int binarySearch(int key) {
            // -1 encodes insertion at index 0.
            if (messages.size() == 0) {
                return -1;
            }
            // lowerBound returns the index at the sign boundary, either the first non-negative id
            // or the last negative one; lowerId tells which.
            int lower = lowerBound();
            int lowerId = messages.get(lower).id;
            int low = 0, high = messages.size() - 1;
            // Positive keys search only after the negatives, also skipping an id 0 sitting at the
            // boundary.
            if (key > 0) {
                if (lowerId > 0) {
                    low = lower;
                } else {
                    low = lower + 1;
                }
            }
            // Negative keys search only the negative prefix.
            if (key < 0) {
                if (lowerId < 0) {
                    high = lower;
                } else {
                    high = lower - 1;
                }
            }
            int c = -1, tmp = lower, midId = lowerId;
            while (low <= high) {
                tmp = middle(low, high);
                midId = messages.get(tmp).id;
                // c > 0 means the key lies to the right: for a positive key midId is larger
                // (descending part), and after the sign flip for a negative key the key is larger
                // (ascending part).
                c = midId - key;
                if (key < 0) {
                    c = -c;
                }
                if (c > 0) {
                    low = tmp + 1;
                } else if (c == 0) {
                    return tmp;
                } else {
                    high = tmp - 1;
                }
            }
            // Returns -(insertion point) - 1: c < 0 means the key belongs at tmp, giving -tmp-1,
            // otherwise after it, giving -tmp-2. E.g. inserting 1 into [-11, -10, -9]: the loop
            // never runs, tmp is 2 with midId -9, so -4 is returned and ~(-4) is index 3.
            if (key < 0) {
                return -tmp - (c < 0 ? 1 : 2);
            } else {
                return -tmp - (midId > 0 && c < 0 ? 1 : 2);
            }
        }

        private int lowerBound() {
            // Returns the last index probed: when that probe was non-negative it is the first
            // non-negative index, otherwise the last negative one. E.g. [-10, -9, 3] probes -9
            // (low becomes 2), then 3 (high becomes 1), and returns 2.
            int mid = messages.size(), low = 0;
            int high = mid - 1;
            while (low <= high) {
                mid = middle(low, high);
                int midId = messages.get(mid).id;
                if (midId >= 0) {
                    high = mid - 1;
                } else {
                    low = mid + 1;
                }
            }
            return mid;
        }

        /**
         * save() passes the list to onChanged; FileSaver is the implementation this class
         * installs.
         */
        interface Listener {
            void onChanged(NoticeList noticeList);
        }

    }

    /**
     * Maps a MessageItem to one JSON object with keys Id, Type, Time, extra, Title, Content,
     * NoticeIndex and Read, matching what read() accepts.
     */
    static class NoticeJson {

        /**
         * 消息的写入方法
         *
         * @param writer   json writer
         * @param item 消息实体对象
         */
        static void write(MessageItem item, JsonWriter writer) {
            try {
                writer.beginObject();
                writer.name("Id").value(item.id);
                writer.name("Type").value(item.type);
                writer.name("Time").value(item.time);
                // Null strings, a null key and a false Read are omitted; read() restores them from
                // its defaults.
                if (item.extra != null) {
                    writer.name("extra").value(item.extra);
                }
                if (item.title != null) {
                    writer.name("Title").value(item.title);
                }
                if (item.content != null) {
                    writer.name("Content").value(item.content);
                }
                if (item.noticeKey != null) {
                    writer.name("NoticeIndex");
                    NoticeKey.write(writer, item.noticeKey);
                }
                if (item.read) {
                    writer.name("Read").value(item.read);
                }
                // An IOException is swallowed, which can leave a half-written object.
                writer.endObject();
            } catch (IOException ignored) {
                // nop
            }
        }

        /**
         * 消息的读取方法
         *
         * @param reader json reader
         * @return 读取到一个的消息
         */
        @Nullable
        public static MessageItem read(JsonReader reader) {
            // Defaults for absent keys: id and type 0 (later rejected), time 0, strings and key
            // null, unread.
            int id = 0, type = 0;
            boolean read = false;
            String title = null, content = null, extra = null;
            NoticeKey noticeKey = null;
            long time = 0;
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if ("Id".equals(name)) {
                        id = reader.nextInt();
                    } else if ("Type".equals(name)) {
                        type = reader.nextInt();
                    } else if ("Title".equals(name)) {
                        title = reader.nextString();
                    } else if ("Content".equals(name)) {
                        content = reader.nextString();
                    } else if ("Read".equals(name)) {
                        read = reader.nextBoolean();
                    } else if ("Time".equals(name)) {
                        time = reader.nextLong();
                    } else if ("extra".equals(name)) {
                        extra = reader.nextString();
                    } else if ("NoticeIndex".equals(name)) {
                        noticeKey = NoticeKey.read(reader);
                    } else {
                        // Unknown keys are skipped, so extra fields do not stop the item from
                        // loading.
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } catch (IOException | RuntimeException err) {
                // A malformed object yields null, which readFrom skips.
                err.printStackTrace();
                return null;
            }

            // 只接受 Id 大于0或不大于-9、且类型非0的记录
            if (id == 0 || type == 0 || (id > -9 && id <= 0)) {
                return null;
            }
            return new MessageItem(id, type, time, title, content, extra, noticeKey, read);
        }
    }

}
