/*
 * Holds the task-centre state in one store shared by the whole process. replaceAll turns the
 * server's TaskBrief list into TaskCenterEntry objects, publishes them as an unmodifiable list in
 * a volatile field, copies them into the user TimedCache and notifies listeners. Readers query
 * that list by category or by type. Each TaskCenterEntry decides its own group, sort position,
 * visibility and completion from its brief and progress. Static helpers build progress request
 * bodies and save the last game name.
 */
package cn.valnetia.gamemaster.ui.user;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.TaskBrief;
import cn.valnetia.gamemaster.bean.TaskProgressElem;
import cn.valnetia.gamemaster.data.TimedCache;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务中心的任务数据：服务器下发的任务列表（TaskBrief）转换成 TaskCenterEntry 后保存在这里，
 * 并写入 TimedCache.getUserCache()，任务中心和免费会员中心都从这里读取。
 */
public class LoginHelper2 {

    /**
     * A separate preferences file that only holds the last game name.
     */
    private static final String PREFS_NAME = "task_center";
    private static final String KEY_LAST_GAME_NAME = "last_game_name";

    /**
     * 任务类型，与服务器下发的 taskType 数值一一对应
     */
    public enum TaskType {
        /**
         * The numbers are matched against the server's taskType; changing one stops that task from
         * matching, and fromCode then hides it.
         */
        signIn(1),
        watchAdvertisement(2),
        accel(3),
        registerOrBind(4),
        share(5),
        shareWeekReport(6),
        startGameInside(7),
        addAppointGame(8),
        downloadAndInstallGame(9),
        newUserTask(10);

        public final int code;

        TaskType(int code) {
            this.code = code;
        }

        /**
         * Returns null for a code this client does not know; such tasks are hidden.
         */
        @Nullable
        public static TaskType fromCode(int code) {
            // Linear scan over the constants; code 9 gives downloadAndInstallGame, code 11 gives
            // null.
            for (TaskType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * 任务分类：videoReward 是看视频换优惠券（会员时长）的任务，在免费会员中心展示
     */
    public enum TaskCategory {
        videoReward
    }

    public interface TaskUpdateListener {
        void onTaskUpdated();
    }

    /**
     * 任务中心列表中的一项：一个任务，或者（brief 为 null 时）一个分组标题
     */
    public static final class TaskCenterEntry implements Comparable<TaskCenterEntry> {

        /**
         * 任务频率，name 是分组标题的字符串资源
         */
        public enum Frequency {
            everyDay(R.string.task_frequency_every_day),
            everyWeek(R.string.task_frequency_every_week),
            other(R.string.task_frequency_other);

            /**
             * A string resource id, not text; the view layer resolves it for the group title.
             */
            public final int name;

            Frequency(int name) {
                this.name = name;
            }
        }

        /** 任务；分组标题为 null */
        public final TaskBrief brief;
        /** 任务类型；分组标题和未知类型为 null */
        public final TaskType type;
        @NonNull
        public final Frequency frequency;
        /** 是否为分组中的最后一项（不显示分隔线） */
        public boolean lastInGroup;

        /**
         * Start as the brief's values and may be replaced by updateProgress, which never lowers
         * completedTimes.
         */
        private List<TaskProgressElem> progressList;
        private int completedTimes;

        /**
         * 分组标题
         */
        public TaskCenterEntry(@NonNull Frequency frequency) {
            this.brief = null;
            this.type = null;
            this.frequency = frequency;
        }

        TaskCenterEntry(@NonNull TaskBrief brief) {
            this.brief = brief;
            // null for a task type code this client lacks, which makes the entry hidden.
            this.type = TaskType.fromCode(brief.taskType);
            this.frequency = frequencyOf(brief);
            this.progressList = brief.taskProgress;
            this.completedTimes = brief.completedTimes;
        }

        /**
         * A period of one day is daily, one week weekly; anything else, or none, is "other".
         */
        @NonNull
        private static Frequency frequencyOf(@NonNull TaskBrief brief) {
            // Only an interval of exactly 1 qualifies, so a period of two days falls to other.
            if (brief.period == null || brief.period.interval != 1 || brief.period.intervalUnit == null) {
                return Frequency.other;
            }
            // Lowercased with Locale.US so matching does not change with the device language;
            // "Days" and "DAY" match the daily group, "daily" does not.
            String unit = brief.period.intervalUnit.toLowerCase(Locale.US);
            if (unit.startsWith("day")) {
                return Frequency.everyDay;
            }
            if (unit.startsWith("week")) {
                return Frequency.everyWeek;
            }
            return Frequency.other;
        }

        public List<TaskProgressElem> getProgressList() {
            return progressList;
        }

        /**
         * Takes the progress the server reports for this task; each element is one completion.
         * Returns false, changing nothing, when there is no progress.
         */
        public boolean updateProgress(@Nullable List<TaskProgressElem> progress) {
            // Title entries and empty reports are ignored, so an empty list never resets progress
            // to zero completions.
            if (brief == null || progress == null || progress.isEmpty()) {
                return false;
            }
            this.progressList = progress;
            // max keeps a higher existing count; with completedTimes 3 and two elements it stays
            // 3, with five elements it becomes 5.
            this.completedTimes = Math.max(completedTimes, progress.size());
            return true;
        }

        /**
         * 任务还可以继续完成
         */
        public boolean isIncomplete() {
            // With allTimes 3, completedTimes 2 is incomplete, and 3 or more is not; title entries
            // are never incomplete.
            return brief != null && completedTimes < brief.allTimes;
        }

        /**
         * 一次性任务做完后不再显示；每日、每周任务做完后仍显示为已完成
         */
        public boolean isFinished() {
            // Only tasks in the other group can finish; daily and weekly tasks stay listed once
            // done.
            return brief != null && frequency == Frequency.other && !isIncomplete();
        }

        /**
         * 不显示在任务中心：本版本不认识的任务类型，以及在免费会员中心展示的看视频任务。
         * 分组标题也算隐藏：每次生成列表时都会按任务重新生成，旧的标题不能留在列表中。
         */
        public boolean isHidden() {
            // brief is checked first, so isCategory is never reached for a title entry.
            return brief == null || type == null || isCategory(TaskCategory.videoReward);
        }

        boolean isCategory(@NonNull TaskCategory category) {
            switch (category) {
                case videoReward:
                    // A watch-advertisement task counts as videoReward only when its client
                    // parameters carry a non-empty key_couponId; without one it stays in the task
                    // centre.
                    return type == TaskType.watchAdvertisement && brief.appClientParas != null
                            && !TextUtils.isEmpty(brief.appClientParas.get("key_couponId"));
                default:
                    return false;
            }
        }

        /**
         * Groups by frequency (daily, weekly, other); each group starts with its title, then the
         * tasks by taskNum. Equal entries keep their order in a stable sort.
         */
        @Override
        public int compareTo(@NonNull TaskCenterEntry o) {
            // The constant order everyDay, everyWeek, other sets the group order, so reordering
            // the constants reorders the list.
            int result = frequency.ordinal() - o.frequency.ordinal();
            if (result != 0) {
                return result;
            }
            if (brief == null || o.brief == null) {
                // A title scores 0 and a task 1, so the title sorts first in its group; two titles
                // compare equal.
                return (brief == null ? 0 : 1) - (o.brief == null ? 0 : 1);
            }
            // Compared explicitly rather than by subtraction, which could overflow for far-apart
            // values.
            return brief.taskNum < o.brief.taskNum ? -1 : (brief.taskNum == o.brief.taskNum ? 0 : 1);
        }
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, without explicit
     * locking.
     */
    private static final class Holder {
        private static final LoginHelper2 INSTANCE = new LoginHelper2();
    }

    public static LoginHelper2 getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Copy-on-write so replaceAll can iterate while listeners add or remove themselves, even from
     * inside onTaskUpdated.
     */
    private final List<TaskUpdateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Replaced whole, never changed in place; volatile makes a new list visible to other threads,
     * and code still iterating the old list is unaffected.
     */
    private volatile List<TaskCenterEntry> entries = Collections.emptyList();
    private TaskCenterEntry pendingTask;

    private LoginHelper2() {
    }

    public void setListener(TaskUpdateListener listener) {
        // Null and an already registered listener are ignored, so each listener is notified once
        // per update.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(TaskUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Replaces the stored tasks with a new server list (null clears them), fills the task-centre
     * cache and tells the listeners.
     */
    public void replaceAll(@Nullable List<TaskBrief> taskBriefs) {
        List<TaskCenterEntry> newEntries = new ArrayList<>();
        if (taskBriefs != null) {
            for (TaskBrief brief : taskBriefs) {
                if (brief != null) {
                    // Null briefs are skipped; entries keep the server's order, unsorted and with
                    // no group titles.
                    newEntries.add(new TaskCenterEntry(brief));
                }
            }
        }
        // Published before the cache and listeners run, so a listener that reads the store sees
        // the new list.
        entries = Collections.unmodifiableList(newEntries);
        // The cache receives newEntries, the same list that backs the unmodifiable view.
        TimedCache.getUserCache().replaceAll(newEntries);
        // Listeners run synchronously on the thread that called replaceAll.
        for (TaskUpdateListener listener : listeners) {
            listener.onTaskUpdated();
        }
    }

    @NonNull
    public List<TaskCenterEntry> getEntriesByCategory(@NonNull TaskCategory category) {
        // Builds a new list on each call, so the caller may change it freely.
        List<TaskCenterEntry> result = new ArrayList<>();
        for (TaskCenterEntry entry : entries) {
            if (entry.isCategory(category)) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * 新手任务；列表中没有时为 null
     */
    @Nullable
    public TaskCenterEntry getTaskCenterEntry() {
        return findEntry(TaskType.newUserTask);
    }

    /**
     * 列表中第一个该类型的任务；没有时为 null
     */
    @Nullable
    public TaskCenterEntry findEntry(@NonNull TaskType type) {
        // Server order decides which entry is returned when several share a type.
        for (TaskCenterEntry entry : entries) {
            if (entry.type == type) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 记录用户正在进行的任务；null 表示没有
     */
    public void setPendingTask(@Nullable TaskCenterEntry entry) {
        this.pendingTask = entry;
    }

    /**
     * Fetches the task list from the server into this store; the listener hears when it is in.
     */
    public void loadTasks(@Nullable ActivityTaskCenter.TaskLoader.OnTasksLoadedListener listener) {
        ActivityTaskCenter.TaskLoader loader = new ActivityTaskCenter.TaskLoader();
        // The listener goes straight to the loader; null is allowed, as requestLogin passes.
        loader.setListener(listener);
        loader.onIoError();
    }

    /**
     * 上报任务进度时的请求体：{"accumulativeValue": value}
     */
    @NonNull
    public static byte[] encodeRequestBody(String value) {
        // A null value removes the key, so the body becomes {}.
        JSONObject json = new JSONObject();
        try {
            json.put("accumulativeValue", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Encoded as UTF-8 explicitly, so non-ASCII values produce the same bytes on every device.
        return json.toString().getBytes(Charset.forName("UTF-8"));
    }

    /**
     * 保存最后加速的游戏名称
     */
    public static void saveLastGameName(String gameName) {
        Context context = AppMain.getContext();
        // Does nothing while the application context is unavailable.
        if (context == null) {
            return;
        }
        // apply writes asynchronously; a null gameName removes the stored name.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_LAST_GAME_NAME, gameName).apply();
    }

    /**
     * Reloads the logged-in user's task list (e.g. before the week-report share task), when
     * refresh is set.
     */
    public static void requestLogin(boolean refresh) {
        // With refresh false nothing happens; with true, loadTasks is called with no load
        // listener.
        if (refresh) {
            getInstance().loadTasks(null);
        }
    }
}
