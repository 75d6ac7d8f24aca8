/*
 * Keeps the video-reward task list and a persisted list of finished-task records that still have
 * to be reported to the server. ensureLoaded reads the records file once, and refresh drops
 * expired records, fetches tasks when none are held, uses up pending video-reward coupons and
 * re-sends every pending record. Task fetching rebuilds the list from LoginHelper2's videoReward
 * entries and then removes records whose task no longer exists. The singleton's tasks and records
 * are shared by all callers, and every public entry point stops early when canSync is false.
 */
package cn.valnetia.gamemaster.ui.freeVip;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.ad.AdManager;
import cn.valnetia.gamemaster.bean.AppCoupon;
import cn.valnetia.gamemaster.bean.AppCouponsResponse;
import cn.valnetia.gamemaster.bean.ExchangeRecord;
import cn.valnetia.gamemaster.bean.TaskBrief;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.token.HttpCallback;
import cn.valnetia.gamemaster.token.HttpResponse;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.ui.exchange.ActivityExchangeHistory;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.ActivityTaskCenter;
import cn.valnetia.gamemaster.ui.user.LoginHelper2;

import com.dalvolin.common.Utils;
import com.dalvolin.common.util.VersionHelper;
import com.dalvolin.file.FileUtils;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 管理免费VIP视频广告任务列表, 以及本地保存的未通知任务记录
 */
public class FreeVipTaskManager {

    /**
     * In-memory form of the records file, a JSON array of UnNotifyTaskRecord objects; changes are
     * written back to the file through saveToFile.
     */
    public static class UnNotifyRecordList implements Iterable<UnNotifyTaskRecord> {
        @NonNull
        private List<UnNotifyTaskRecord> records = new ArrayList<>(4);

        /**
         * Replaces the current contents; entries read returns null for are skipped, and a parse
         * error keeps the records read before it.
         */
        void load(JsonReader reader) {
            records.clear();
            try {
                reader.beginArray();
                while (reader.hasNext()) {
                    UnNotifyTaskRecord record = UnNotifyTaskRecord.read(reader);
                    if (record != null) {
                        records.add(record);
                    }
                }
                reader.endArray();
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
            }
            // Rewriting right after a successful or partial read leaves the file holding only the
            // records that parsed; an empty result leaves the file untouched.
            if (!records.isEmpty()) {
                saveToFile(this);
            }
        }

        /**
         * An IOException stops writing midway, so the output may be an unclosed array.
         */
        void writeTo(JsonWriter writer) {
            try {
                writer.beginArray();
                for (UnNotifyTaskRecord task : records) {
                    UnNotifyTaskRecord.write(task, writer);
                }
                writer.endArray();
            } catch (IOException e) {
                return;
            }
        }

        /**
         * Matches id against each record's task id and removes only the first match; a null or
         * empty id does nothing, and saveToFile false lets a caller batch several removals into
         * one write.
         */
        public void removeByCouponId(String id, boolean saveToFile) {
            if (TextUtils.isEmpty(id)) {
                return;
            }
            UnNotifyTaskRecord removed = null;
            Iterator<UnNotifyTaskRecord> it = records.iterator();
            while (it.hasNext()) {
                UnNotifyTaskRecord record = it.next();
                if (id.equals(record.taskId)) {
                    removed = record;
                    break;
                }
            }
            if (removed != null) {
                // Removal goes through the same iterator that found the record, which still points
                // at it after the break.
                it.remove();
                if (saveToFile) {
                    saveToFile(this);
                }
            }
        }

        @NonNull
        @Override
        public Iterator<UnNotifyTaskRecord> iterator() {
            return records.iterator();
        }

        void removeInvalid() {
            boolean needWrite = false;
            Iterator<UnNotifyTaskRecord> it = records.iterator();
            while (it.hasNext()) {
                UnNotifyTaskRecord record = it.next();
                // Drops records whose time AdManager.isWithinValidPeriod rejects; the file is
                // rewritten only when at least one was removed.
                if (!AdManager.isWithinValidPeriod(record.time)) {
                    it.remove();
                    needWrite = true;
                }
            }
            if (needWrite) {
                saveToFile(this);
            }
        }

        public boolean isEmpty() {
            return records.isEmpty();
        }

        public void save() {
            saveToFile(this);
        }

        /**
         * Opens the file with append false, so each save replaces the whole file with the current
         * list; a null list is ignored.
         */
        public static void saveToFile(UnNotifyRecordList records) {
            if (records == null) return;
            JsonWriter jw = null;
            try {
                jw = new JsonWriter(new FileWriter(FileUtils.getDataFile(UN_NOTIFY_RECORD_FILENAME), false));
                records.writeTo(jw);
                jw.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                Utils.closeQuietly(jw);
            }
        }
    }

    private static final String UN_NOTIFY_RECORD_FILENAME = "un_notify_free_vip_task";

    private static FreeVipTaskManager sInstance = new FreeVipTaskManager();

    public static FreeVipTaskManager getInstance() {
        return sInstance;
    }

    /**
     * Set once the file has been read, so later ensureLoaded calls skip the read.
     */
    private boolean loaded;
    @NonNull
    private List<FreeVipTask> tasks = new ArrayList<>(4);
    @NonNull
    private UnNotifyRecordList records = new UnNotifyRecordList();

    public void ensureLoaded() {
        // Returning before loaded is set means a later call loads once canSync becomes true.
        if (!canSync()) {
            return;
        }
        if (!loaded) {
            // loaded is set even when reading fails, so a missing or broken file is not read
            // again.
            readFromFile();
            cleanUpRecords();
            loaded = true;
        }
    }

    private boolean canSync() {
        // Work is allowed only while both UiUtils feature checks are off.
        return !(UiUtils.isFeatureTwoOn() || UiUtils.isFeatureOneOn());
    }

    private void readFromFile() {
        JsonReader jr = null;
        try {
            // A missing file throws FileNotFoundException, an IOException, which is ignored so the
            // in-memory records stay as they were; lenient mode accepts slightly malformed JSON.
            jr = new JsonReader(new FileReader(FileUtils.getDataFile(UN_NOTIFY_RECORD_FILENAME)));
            jr.setLenient(true);
            records.load(jr);
        } catch (IOException ignored) {
        } catch (RuntimeException ignored) {
        } finally {
            Utils.closeQuietly(jr);
        }
    }

    /**
     * Expired records are dropped first so the reporting step at the end does not send them.
     */
    public void refresh() {
        if (!canSync()) {
            return;
        }
        cleanUpRecords();
        fetchTasks();
        fetchCoupons();
        reportPendingRecords();
    }

    private void fetchTasks() {
        // Tasks are fetched only while the list is empty, so a refresh with tasks already held
        // makes no request.
        if (!tasks.isEmpty()) {
            return;
        }
        HttpCallback httpCallback = new HttpCallback() {
            @Override
            protected void onSuccess(HttpResponse response) {
                // Checked again because another response may have filled the list while this
                // request was pending.
                if (!tasks.isEmpty()) {
                    return;
                }
                if (isSuccessCode(response.code) && response.body != null) {
                    // The parsed briefs replace LoginHelper2's entries, and reloadTasks(true) then
                    // rebuilds the task list from them and prunes records.
                    LoginHelper2.getInstance().replaceAll(ActivityTaskCenter.parseTaskBriefs(response.body));
                    reloadTasks(true);
                }
            }
        };
        AccountApi.fetchTasks(httpCallback, VersionHelper.getVersionName(AppMain.getContext()));
    }

    private void reportPendingRecords() {
        // Reporting needs a logged-in account; records stay saved until a later refresh can send
        // them.
        if (!AccountManager.isLoggedIn()) {
            return;
        }
        for (UnNotifyTaskRecord record : records) {
            reportRecord(record);
        }
    }

    private void reportRecord(@NonNull final UnNotifyTaskRecord record) {
        // The request body is the record's detail number as text, for example detail 30 is sent as
        // "30", encoded by LoginHelper2.
        final byte[] data = LoginHelper2.encodeRequestBody("" + record.getDetail());
        HttpCallback httpCallback = new HttpCallback() {
            @Override
            protected void onSuccess(HttpResponse response) {
                // On success the record's coupon is used and the record is removed from the list
                // and the file.
                if (isSuccessCode(response.code)) {
                    removeRecord(record.getTaskId());
                    // 当前任务有对应的优惠券, 直接使用掉
                    AccountApi.useCoupon(record.getCouponId(), null);
                }
            }
        };
        // The record's task id selects which task the report is for.
        AccountApi.sendUserRequest(record.getTaskId(), data, httpCallback);
    }

    @NonNull
    UnNotifyRecordList getRecords() {
        return records;
    }

    /**
     * Linear search by task id; returns null when no task matches.
     */
    FreeVipTask findTask(@NonNull String taskId) {
        for (FreeVipTask task : tasks) {
            if (task.getTaskId().equals(taskId)) {
                return task;
            }
        }
        return null;
    }

    /**
     * The list is always cleared; with false it stays empty, so the next fetchTasks asks the
     * server again.
     */
    void reloadTasks(boolean needRemoveRecord) {
        tasks.clear();
        if (needRemoveRecord) {
            addTasks(tasks, LoginHelper2.getInstance().getEntriesByCategory(LoginHelper2.TaskCategory.videoReward));
            // Runs after the list is rebuilt so records are checked against the current tasks.
            pruneRecords();
        }
    }

    private void addTasks(@NonNull List<FreeVipTask> tasks, @NonNull List<LoginHelper2.TaskCenterEntry> items) {
        for (LoginHelper2.TaskCenterEntry item : items) {
            FreeVipTask task = createTask(item);
            if (task != null) {
                tasks.add(task);
            }
        }
        // reverseOrder turns compareTo's ascending taskNum order into descending, for example
        // taskNums 1, 3, 2 become 3, 2, 1.
        Collections.sort(tasks, Collections.<FreeVipTask>reverseOrder());
    }

    private void pruneRecords() {
        boolean needSave = false;
        // 遍历副本, 删除时不影响迭代
        Iterator<UnNotifyTaskRecord> it = new ArrayList<>(records.records).iterator();
        while (it.hasNext()) {
            UnNotifyTaskRecord record = it.next();
            // A record whose task id is not in the rebuilt list is removed; removals skip saving,
            // and the file is written once after the loop.
            FreeVipTask task = findTask(record.getTaskId());
            if (task == null) {
                needSave = true;
                records.removeByCouponId(record.getTaskId(), false);
            }
        }
        if (needSave) {
            records.save();
        }
    }

    public void cleanUpRecords() {
        records.removeInvalid();
    }

    /**
     * Returns null, and the entry is skipped, when the brief, its client params or check points
     * are missing, when the task or coupon id is empty, or when the hours or check point come out
     * as zero.
     */
    private FreeVipTask createTask(@NonNull LoginHelper2.TaskCenterEntry entry) {
        TaskBrief taskBrief = entry.brief;
        if (taskBrief == null) {
            return null;
        }
        HashMap<String, String> clientParas = taskBrief.appClientParas;
        if (clientParas == null) {
            return null;
        }
        HashMap<String, Integer> map = taskBrief.checkPoints;
        if (map == null || map.isEmpty()) {
            return null;
        }
        String taskId = taskBrief.taskId;
        int taskNum = taskBrief.taskNum;
        String couponId = clientParas.get("key_couponId");
        String isSpringFestival = clientParas.get("isSFActivityTask");
        // Index 0 holds the reward hours and index 1 the check point, both 0 when no key parses as
        // a number.
        int[] checkPoints = parseCheckPoints(taskBrief.checkPoints, isSpringFestival);
        int hours = checkPoints[0];
        int checkPoint = checkPoints[1];
        // Zero hours also covers short rewards, for example a non-spring value of 1800 divides
        // down to 0 hours and the task is dropped.
        if (TextUtils.isEmpty(taskId) || TextUtils.isEmpty(couponId) || hours == 0 || checkPoint == 0) {
            return null;
        }
        return new FreeVipTask(taskId, couponId, taskNum, hours, taskBrief.allTimes, taskBrief.completedTimes,
                checkPoint, isSpringFestival, taskBrief.activityTaskUrl);
    }

    @NonNull
    private int[] parseCheckPoints(HashMap<String, Integer> checkPoints, String isSpringFestival) {

        // Spring-festival values are used as they are; other values are divided by 3600, for
        // example 7200 gives 2 hours.
        boolean isSpring = TextUtils.equals("true", isSpringFestival);
        int[] result = {0, 0};
        // Takes the first entry whose key parses as an int, in HashMap order, which is unspecified
        // when there are several such keys.
        for (Map.Entry<String, Integer> entry : checkPoints.entrySet()) {
            String angleStr = entry.getKey();
            int hours = isSpring ? entry.getValue() : entry.getValue() / 60 / 60;
            int angle = -1;
            try {
                angle = Integer.parseInt(angleStr);
            } catch (NumberFormatException ignored) {
            }
            // A key of "-1" parses but is treated like an unparsable key, since -1 marks no value.
            if (angle != -1) {
                result[0] = hours;
                result[1] = angle;
                break;
            }
        }
        return result;
    }

    /**
     * Removes the matching record and rewrites the file immediately.
     */
    void removeRecord(String taskId) {
        records.removeByCouponId(taskId, true);
    }

    public static boolean isSuccessCode(int code) {
        // Both 200 and 202 count as success; any other code leaves the caller's state unchanged.
        return 200 == code || 202 == code;
    }

    /**
     * 获取用户的所有优惠券列表接口
     */
    void fetchCoupons() {
        if (!AccountManager.isLoggedIn()) {
            return;
        }
        HttpCallback httpCallback = new HttpCallback() {
            @Override
            protected void onSuccess(HttpResponse response) {
                if (isSuccessCode(response.code) && response.body != null) {
                    AppCouponsResponse couponsResponse = AppCouponsResponse.deSerialize(new String(response.body));
                    if (couponsResponse == null) {
                        return;
                    }
                    List<AppCoupon> coupons = null;
                    // The coupon list is used only when the result code is 0.
                    if (couponsResponse.getResultCode() == 0) {
                        coupons = couponsResponse.getCouponList();
                    }
                    if (coupons != null && !coupons.isEmpty()) {
                        List<String> couponIds = filterVideoRewardCouponIds(coupons);
                        // Without any video-reward coupons the exchange history is not requested.
                        if (couponIds.isEmpty()) {
                            return;
                        }
                        consumeExchangedCoupons(couponIds);
                    }
                }
            }
        };
        AccountApi.fetchCoupons(httpCallback, false);
    }

    @NonNull
    private static List<String> filterVideoRewardCouponIds(@NonNull List<AppCoupon> coupons) {
        List<String> couponIds = new ArrayList<>(4);
        for (AppCoupon coupon : coupons) {
            HashMap<String, String> clientParas = coupon.getAppClientParas();
            if (clientParas != null) {
                String couponType = clientParas.get("coupon_type");
                if ("video_reward_coupon".equals(couponType)) {
                    couponIds.add(coupon.getCouponId());
                }
            }
        }
        return couponIds;
    }

    /**
     * 查询兑换历史记录接口, 有的待使用的视频广告优惠券使用掉
     */
    private void consumeExchangedCoupons(@NonNull final List<String> couponIds) {
        HttpCallback httpCallback = new HttpCallback() {
            @Override
            protected void onSuccess(HttpResponse response) {
                if (isSuccessCode(response.code) && response.body != null) {
                    List<ExchangeRecord> recordList = ActivityExchangeHistory.parseRecords(response.body);
                    if (recordList == null || recordList.isEmpty()) {
                        return;
                    }
                    for (ExchangeRecord record : recordList) {
                        // Only history entries in COUPON_CREATE_STATUS whose coupon id came from
                        // the filtered list are used, each with a null callback so the result is
                        // ignored.
                        if (ExchangeRecord.COUPON_CREATE_STATUS == record.getCouponStatus()) {
                            if (couponIds.contains(record.getCouponId())) {
                                AccountApi.useCoupon(record.getCouponId(), null);
                            }
                        }
                    }
                }
            }
        };
        AccountApi.fetchCouponHistory(System.currentTimeMillis(), 200, httpCallback);
    }

    @NonNull
    List<FreeVipTask> getTasks() {
        return tasks;
    }

    /**
     * One finished task not yet reported: its task id, the coupon to use once reporting succeeds,
     * the detail value sent to the server, and a time checked by AdManager.isWithinValidPeriod.
     */
    public static class UnNotifyTaskRecord {

        /**
         * JSON field names in the records file; read and write must use the same keys.
         */
        static String KEY_TASK_ID = "key_task_id";
        static String KEY_DETAIL = "key_detail";
        static String KEY_COUPON_ID = "key_coupon_id";
        static String KEY_TIME = "key_time";

        @NonNull
        private final String taskId;
        @NonNull
        private final String couponId;
        private final int detail;
        private final long time;

        UnNotifyTaskRecord(@NonNull String taskId, @NonNull String couponId, int detail, long time) {
            this.taskId = taskId;
            this.couponId = couponId;
            this.detail = detail;
            this.time = time;
        }

        @NonNull
        public String getTaskId() {
            return taskId;
        }

        @NonNull
        public String getCouponId() {
            return couponId;
        }

        int getDetail() {
            return detail;
        }

        @Override
        public String toString() {
            return "UnNotifyTaskRecord{" +
                    "taskId='" + taskId + '\'' +
                    ", couponId='" + couponId + '\'' +
                    ", detail=" + detail +
                    ", time=" + time +
                    '}';
        }

        @Nullable
        public static UnNotifyTaskRecord read(JsonReader jr) {
            String taskId = null;
            String couponId = null;
            // -1 and 0 mark fields not found; a record is built only when all four were read.
            int detail = -1;
            long time = 0;
            try {
                jr.beginObject();
                while (jr.hasNext()) {
                    String key = jr.nextName();
                    if (KEY_TASK_ID.equals(key)) {
                        taskId = jr.nextString();
                    } else if (KEY_COUPON_ID.equals(key)) {
                        couponId = jr.nextString();
                    } else if (KEY_DETAIL.equals(key)) {
                        detail = jr.nextInt();
                    } else if (KEY_TIME.equals(key)) {
                        time = jr.nextLong();
                    } else {
                        // Unknown keys are skipped, so extra fields in the file do not break
                        // reading.
                        jr.skipValue();
                    }
                }
                jr.endObject();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                // Any parse error drops this record; load then carries on with the next entry.
                return null;
            }
            // For example an object without key_time keeps time 0 and gives null.
            return TextUtils.isEmpty(taskId) || TextUtils.isEmpty(couponId) || detail == -1 || time == 0 ? null : new UnNotifyTaskRecord(taskId, couponId, detail, time);
        }

        /**
         * Writes all four fields under the same keys read expects; an IOException is ignored,
         * which can leave the object incomplete.
         */
        static void write(UnNotifyTaskRecord task, JsonWriter jw) {
            try {
                jw.beginObject();
                jw.name(KEY_TASK_ID).value(task.taskId);
                jw.name(KEY_COUPON_ID).value(task.couponId);
                jw.name(KEY_DETAIL).value(task.detail);
                jw.name(KEY_TIME).value(task.time);
                jw.endObject();
            } catch (IOException e) {
            }
        }
    }
}
