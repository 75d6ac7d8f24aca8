/*
 * Tracks how often the start, acceleration and H5 start tasks have been finished, using counts
 * kept in settings, and decides when each task may be shown. The singleton copies its limits and
 * on/off flag from GameConfigLoader once, in its constructor, so config applied afterwards does
 * not reach it. The constructor also compares the stored config version with 390 and zeroes the
 * counters when they differ. Each query builds a short-lived CounterBase subclass that reads and
 * writes one stored count.
 */
package cn.valnetia.gamemaster.config;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.data.PrefsStore;
import cn.valnetia.gamemaster.data.SettingsStore;

public class TaskProgress {
    private static TaskProgress sInstance;
    /**
     * True only when the official-download switch is on and the channel is not in the
     * "aboard_switch" list; while false, every counter check returns false.
     */
    private final boolean enabled;
    private final int startLimit;
    private final int accLimit;
    private final int h5Limit;

    public static TaskProgress getInstance() {
        if (sInstance == null) {
            synchronized (TaskProgress.class) {
                if (sInstance == null) {
                    sInstance = new TaskProgress();
                }
            }
        }
        return sInstance;
    }

    private TaskProgress() {
        boolean isEnableForApp = GameConfigLoader.isEnabledForApp();
        RemoteConfig.CountConfig countConfig = GameConfigLoader.getCountConfig();
        enabled = countConfig.isOfficialDownloadSwitch() && !isEnableForApp;
        startLimit = countConfig.getStartCount();
        accLimit = countConfig.getAccelCount();
        h5Limit = countConfig.getH5StartCount();

        checkVersion();
    }

    private void checkVersion() {
        Context context = AppMain.getContext();
        int configVersion = getConfigVersionCode(context);
        int currentVersion = 390;
        // The stored version defaults to -1, so when nothing has been stored yet it differs from
        // 390 and the reset runs.
        if (currentVersion != configVersion) {
            resetCounters(context);
        }
    }

    public static int getStartTaskFinishCount(@NonNull Context context) {
        return SettingsStore.readInt(context, "start_task_finish_count", 0);
    }

    public static void setStartTaskFinishCount(@NonNull Context context, int count) {
        SettingsStore.writeInt(context, "start_task_finish_count", count);
    }

    public static int getAccTaskFinishCount(@NonNull Context context) {
        return SettingsStore.readInt(context, "acc_task_finish_count", 0);
    }

    public static void setAccTaskFinishCount(@NonNull Context context, int count) {
        SettingsStore.writeInt(context, "acc_task_finish_count", count);
    }

    public static int getH5StartTaskFinishCount(@NonNull Context context) {
        return SettingsStore.readInt(context, "h5_start_task_finish_count", 0);
    }

    public static void setH5StartTaskFinishCount(@NonNull Context context, int count) {
        SettingsStore.writeInt(context, "h5_start_task_finish_count", count);
    }

    public static int getConfigVersionCode(Context context) {
        return SettingsStore.readInt(context, "config_current_version_code", -1);
    }

    /**
     * Writes zero to the three task counters and to an H5 search counter through a PrefsStore
     * named "settings", then records 390 as the config version code.
     */
    private static void resetCounters(Context context) {
        PrefsStore prefsStore = new PrefsStore(context, "settings");
        prefsStore.setValue2("start_task_finish_count", 0);
        prefsStore.setValue2("acc_task_finish_count", 0);
        prefsStore.setValue2("h5_start_task_finish_count", 0);
        prefsStore.setValue2("h5_search_task_finish_count", 0);
        prefsStore.setValue2("config_current_version_code", 390);
    }

    public boolean canShowStartTask(Context context) {
        return new StartCounter(enabled, startLimit).tryIncrement(context);
    }

    public boolean canShowAccTask(Context context) {
        return new AccCounter(enabled, accLimit).tryIncrement(context);
    }

    public boolean isTaskAvailable(Context context) {
        int start = new StartCounter(enabled, startLimit).getStatus(context);
        int acc = new AccCounter(enabled, accLimit).getStatus(context);
        // True only when neither count reads -1 and at least one of start or acceleration has
        // reached its limit. For example, start at 2 of 2 and acceleration at 1 of 3 give
        // CHECK_EQUAL and CHECK_LESS, so the result is true. When disabled, both are CHECK_BAD_ENV
        // and the result is false.
        return start != CounterBase.CHECK_ERROR && acc != CounterBase.CHECK_ERROR && (start == CounterBase.CHECK_EQUAL || acc == CounterBase.CHECK_EQUAL);
    }

    public boolean canShowH5Task(Context context) {
        return new H5StartCounter(enabled, h5Limit).tryIncrement(context);
    }

    private static class H5StartCounter extends CounterBase {

        protected H5StartCounter(boolean enabled, int maxCount) {
            super(enabled, maxCount);
        }

        @Override
        protected int readCount(Context context) {
            return TaskProgress.getH5StartTaskFinishCount(context);
        }

        @Override
        protected void writeCount(Context context, int count) {
            TaskProgress.setH5StartTaskFinishCount(context, count);
        }
    }

    private static class AccCounter extends CounterBase {

        protected AccCounter(boolean enabled, int maxCount) {
            super(enabled, maxCount);
        }

        @Override
        protected int readCount(Context context) {
            return TaskProgress.getAccTaskFinishCount(context);
        }

        @Override
        protected void writeCount(Context context, int count) {
            TaskProgress.setAccTaskFinishCount(context, count);
        }
    }

    private static class StartCounter extends CounterBase {

        protected StartCounter(boolean enabled, int maxCount) {
            super(enabled, maxCount);
        }

        @Override
        protected int readCount(Context context) {
            return TaskProgress.getStartTaskFinishCount(context);
        }

        @Override
        protected void writeCount(Context context, int count) {
            TaskProgress.setStartTaskFinishCount(context, count);
        }
    }

    /**
     * Template for one persisted counter: subclasses supply readCount and writeCount for their own
     * settings key, and this class applies the shared enabled flag and limit.
     */
    private static abstract class CounterBase {

        /**
         * Status codes from getStatus; a null context also returns 0, the same value as
         * CHECK_BAD_ENV.
         */
        static final int CHECK_ERROR = 3;
        static final int CHECK_EQUAL = 2;
        static final int CHECK_LESS = 1;
        static final int CHECK_BAD_ENV = 0;
        
        private final boolean enabled;
        private final int maxCount;

        protected abstract int readCount(Context context);

        protected abstract void writeCount(Context context, int count);

        protected CounterBase(boolean enabled, int maxCount) {
            this.enabled = enabled;
            this.maxCount = maxCount;
        }

        public boolean tryIncrement(Context context) {
            if (context == null) {
                return false;
            }

            if (!enabled) {
                return false;
            }

            int count = readCount(context);
            // A stored -1 counts as an error: nothing is written and the task is not shown.
            if (count == -1) {
                return false;
            }
            count++;
            // The stored value is capped at maxCount, so once the limit is reached every later
            // call returns true without the count growing. With maxCount 3, a stored 1 becomes 2
            // and returns false, a stored 2 becomes 3 and returns true, and a stored 3 stays 3 and
            // returns true. A maxCount of 0 or less returns true on the first call.
            if (count >= this.maxCount) {
                writeCount(context, this.maxCount);
                return true;
            } else {
                writeCount(context, count);
                return false;
            }
        }

        public int getStatus(Context context) {
            if (context == null) {
                return 0;
            }

            if (!enabled) {
                return CHECK_BAD_ENV;
            }

            int count = readCount(context);
            if (count == -1) {
                return CHECK_ERROR;
            }
            // Reads without changing the stored count, so it can be called any number of times.
            if (count >= this.maxCount) {
                return CHECK_EQUAL;
            } else {
                return CHECK_LESS;
            }
        }
    }
}
