/*
 * Tracks per-user progress flags for a new-user task flow and stores them as a JSON array in the
 * data file "new_user_task_info". Callers get an entry through findOrCreateTaskInfo, which loads
 * the shared static taskInfos list from disk while it is empty and appends a new entry for an
 * unknown user. Each setter or mark method on an entry returns false when the value is unchanged;
 * otherwise it updates the field and calls saveTasks, which rewrites the whole list. Task states
 * are stored by enum ordinal, so the order of the NewUserTaskState constants is part of the file
 * format.
 */
package cn.valnetia.gamemaster.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.dalvolin.common.Logger;
import com.dalvolin.common.Utils;
import com.dalvolin.common.Utils;
import com.dalvolin.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class NewUserTaskStore {
    /**
     * Set from each non-null context passed to findOrCreateTaskInfo; the application context is
     * stored rather than the context passed in.
     */
    private static Context appContext;

    /** 新用户任务完成状态 */
    public enum NewUserTaskState {
        /** 未知状态 */
        NEW_USER_TASK_STATE_UNKNOWN,

        /** 未完的任务 */
        NEW_USER_TASK_STATE_INCOMPLETE,

        /** 完成的任务 */
        NEW_USER_TASK_STATE_COMPLETED;

        /**
         * Maps a stored ordinal back to a constant, with UNKNOWN for values out of range: 1 gives
         * INCOMPLETE, while 7 or -1 give UNKNOWN.
         */
        public static NewUserTaskState fromOrdinal(int ordinal) {
            for (NewUserTaskState e : values()) {
                if (e.ordinal() == ordinal) {
                    return e;
                }
            }
            return NEW_USER_TASK_STATE_UNKNOWN;
        }
    }

    /**
     * One user's record, kept in taskInfos; any change made through a setter writes out the whole
     * list, not just this entry.
     */
    public static class NewUserTaskInfo {
        private String userId;
        private NewUserTaskState state = NewUserTaskState.NEW_USER_TASK_STATE_UNKNOWN;
        /** 是否已开始加速 */
        private boolean startAccel;
        /** 加速时间是否足够 */
        private boolean accelTimeEnough;
        /** 是否已停止加速 */
        private boolean stopAccel;
        /** 最后一次自动提醒的日期 */
        private int lastAutoRemindDay = 0;
        /** 是否已完成自动提醒 */
        private boolean autoRemindFinished;

        /**
         * Used only by findOrCreateTaskInfo; userId stays null and state stays UNKNOWN until
         * setUserId is called.
         */
        private NewUserTaskInfo() {
            super();
        }

        /**
         * Used by loadTasks to rebuild entries from the file; it assigns the fields directly and
         * does not save.
         */
        public NewUserTaskInfo(String userId,
                               NewUserTaskState state,
                               boolean startAccel,
                               boolean accelTimeEnough,
                               boolean stopAccel,
                               int lastAutoRemindDay,
                               boolean autoRemindFinished) {
            this.userId = userId;
            this.state = state;
            this.startAccel = startAccel;
            this.accelTimeEnough = accelTimeEnough;
            this.stopAccel = stopAccel;
            this.lastAutoRemindDay = lastAutoRemindDay;
            this.autoRemindFinished = autoRemindFinished;
        }

        public String getUserId() {
            return this.userId;
        }

        public boolean setUserId(String userId) {
            // The equality check tolerates null, so setting the same id, or null on a null id,
            // returns false and writes nothing.
            if (Utils.safeEquals(userId, this.userId)) {
                return false;
            }
            this.userId = userId;
            saveTasks();
            return true;
        }

        public boolean setState(NewUserTaskState state) {
            if (this.state.equals(state)) {
                return false;
            }
            this.state = state;
            saveTasks();
            return true;
        }

        public NewUserTaskState getState() {
            return this.state;
        }

        public boolean isStartAccel() {
            return this.startAccel;
        }

        /**
         * The mark methods only ever set a flag to true and nothing in this class clears one; a
         * second call returns false without writing.
         */
        public boolean markStartAccel() {
            if (this.startAccel) {
                return false;
            }
            this.startAccel = true;
            saveTasks();
            return true;
        }

        public boolean isAccelTimeEnough() {
            return this.accelTimeEnough;
        }

        public boolean markAccelTimeEnough() {
            if (this.accelTimeEnough) {
                return false;
            }
            this.accelTimeEnough = true;
            saveTasks();
            return true;
        }

        public boolean isStopAccel() {
            return this.stopAccel;
        }

        public boolean markStopAccel() {
            if (this.stopAccel) {
                return false;
            }
            this.stopAccel = true;
            saveTasks();
            return true;
        }

        public int getLastAutoRemindDay() {
            return this.lastAutoRemindDay;
        }

        public boolean isAutoRemindFinished() {
            return this.autoRemindFinished;
        }

        /**
         * Compares all seven fields, using null-tolerant equality for userId.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (o == this) {
                return true;
            }
            if (!(o instanceof NewUserTaskInfo)) {
                return false;
            }
            NewUserTaskInfo that = (NewUserTaskInfo) o;
            if (that.startAccel != this.startAccel) {
                return false;
            }
            if (that.accelTimeEnough != this.accelTimeEnough) {
                return false;
            }
            if (that.stopAccel != this.stopAccel) {
                return false;
            }
            if (that.autoRemindFinished != this.autoRemindFinished) {
                return false;
            }
            if (that.lastAutoRemindDay != this.lastAutoRemindDay) {
                return false;
            }
            if (!that.state.equals(this.state)) {
                return false;
            }
            if (!Utils.safeEquals(that.userId, this.userId)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Shared in-memory copy of the file, in load order; saveTasks writes the entries back in this
     * same order.
     */
    static final List<NewUserTaskInfo> taskInfos = new ArrayList<>();

    static void loadTasks() {
        // Clearing first means a reload replaces the entries in memory instead of adding to them;
        // if the file cannot be read, the list stays empty.
        taskInfos.clear();
        File file = FileUtils.getDataFile("new_user_task_info");
        byte[] bytes = FileUtils.readBytes(file);
        if (bytes == null) {
            Logger.logInfo("DalvolinUser", "Load new task info : null");
            return;
        }
        JsonReader r = new JsonReader(new StringReader(new String(bytes)));
        try {
            r.beginArray();
            while (r.hasNext()) {
                // Defaults for keys missing from an object, so an entry without a key loads as
                // false, 0 or UNKNOWN.
                String userId = null;
                NewUserTaskState state = NewUserTaskState.NEW_USER_TASK_STATE_UNKNOWN;
                boolean startAccel = false;
                boolean accelTimeEnough = false;
                boolean stopAccel = false;
                int lastAutoRemindDay = 0;
                boolean autoRemindFinished = false;
                r.beginObject();
                while (r.hasNext()) {
                    String name = r.nextName();
                    switch (name) {
                        case "user_id" :
                            userId = r.nextString();
                            break;

                        case "task_state" :
                            // The ordinal is read back through fromOrdinal, matching saveTasks,
                            // which writes getState().ordinal().
                            state = NewUserTaskState.fromOrdinal(r.nextInt());
                            break;

                        case "start_accel" :
                            startAccel = r.nextBoolean();
                            break;

                        case "accel_time_enough" :
                            accelTimeEnough = r.nextBoolean();
                            break;

                        case "stop_accel" :
                            stopAccel = r.nextBoolean();
                            break;

                        case "last_auto_remind_day" :
                            lastAutoRemindDay = r.nextInt();
                            break;

                        case "auto_remind_finished" :
                            autoRemindFinished = r.nextBoolean();
                            break;
                    }
                }
                r.endObject();

                NewUserTaskInfo taskInfo = new NewUserTaskInfo(userId,
                        state,
                        startAccel,
                        accelTimeEnough,
                        stopAccel,
                        lastAutoRemindDay,autoRemindFinished);
                taskInfos.add(taskInfo);
            }
            r.endArray();
        } catch (IOException ex) {
            // A read error stops parsing, and the entries added before it stay in taskInfos.
            ex.printStackTrace();
        } finally {
            Utils.closeQuietly(r);
        }

    }

    static void saveTasks() {
        // An empty list is not written, so the file keeps its earlier content rather than becoming
        // an empty array.
        if (taskInfos.isEmpty()) {
            Logger.logInfo("DalvolinUser", "NewUserTaskInfos save , data is empty");
            return;
        }
        // The initial capacity allows 512 characters per entry; the buffer grows if more are
        // needed.
        StringWriter sw = new StringWriter(taskInfos.size() * 512);
        JsonWriter w = new JsonWriter(sw);
        try {
            w.beginArray();
            for (NewUserTaskInfo taskInfo : taskInfos) {
                w.beginObject();
                // These keys must stay the same as the names matched in loadTasks, or those fields
                // load as defaults.
                w.name("user_id").value(taskInfo.userId);
                w.name("task_state").value(taskInfo.getState().ordinal());
                w.name("start_accel").value(taskInfo.isStartAccel());
                w.name("accel_time_enough").value(taskInfo.isAccelTimeEnough());
                w.name("stop_accel").value(taskInfo.isStopAccel());
                w.name("last_auto_remind_day").value(taskInfo.getLastAutoRemindDay());
                w.name("auto_remind_finished").value(taskInfo.isAutoRemindFinished());
                w.endObject();
            }
            w.endArray();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            Utils.closeQuietly(w);
        }

        File file = FileUtils.getDataFile("new_user_task_info");
        // getBytes uses the platform default charset, the same one new String(bytes) uses in
        // loadTasks.
        FileUtils.writeBytes(file, sw.toString().getBytes());
    }

    public static NewUserTaskInfo findOrCreateTaskInfo(
            Context context, String userId) {
        // The context is captured before the userId check, so even a call that returns null
        // updates appContext.
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        // Null or empty ids return null without loading or creating anything.
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        // While the list is empty it is reloaded from disk on every call, so a file with no
        // entries is read again until one exists.
        if (taskInfos.isEmpty()) {
            loadTasks();
        }
        for (NewUserTaskInfo taskInfo : taskInfos) {
            if (userId.equals(taskInfo.getUserId())) {
                return taskInfo;
            }
        }
        // The entry is added to the list before setUserId, so the save that setUserId triggers
        // already includes it; the id differs from the initial null, so that save always runs.
        NewUserTaskInfo taskInfo = new NewUserTaskInfo();
        taskInfos.add(taskInfo);
        taskInfo.setUserId(userId);
        return taskInfo;
    }

}
