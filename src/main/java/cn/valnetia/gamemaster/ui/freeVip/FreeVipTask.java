/*
 * Holds one video-reward task as the task list and adapter see it: its identifiers, reward hours,
 * check point, total and completed counts, and whether it is a spring-festival task. Instances are
 * built by the manager from task-center data, sorted through compareTo, and read-only once built
 * except for fields no method changes.
 */
package cn.valnetia.gamemaster.ui.freeVip;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * Raw Comparable, so compareTo accepts any Object and throws ClassCastException when given
 * something other than a FreeVipTask.
 */
public class FreeVipTask implements Comparable {
    @NonNull
    private final String taskId;
    @NonNull
    private String couponId;
    private int taskNum;
    private final int hours;
    private final int allTimes;
    private final int completedTimes;
    private final int checkPoint;
    private int status;
    private String springFestivalFlag;
    private String activityUrl;

    @Override
    public int compareTo(@NonNull Object obj) {
        FreeVipTask task = (FreeVipTask) obj;
        return compareByTaskNum(task);
    }

    public FreeVipTask(@NonNull String taskId, @NonNull String couponId, int taskNum, int hours, int allTimes,
                       int completedTimes, int checkPoint, @Nullable String springFestivalFlag,
                       @Nullable String activityUrl) {
        this.taskId = taskId;
        this.couponId = couponId;
        this.hours = hours;
        this.allTimes = allTimes;
        this.completedTimes = completedTimes;
        this.taskNum = taskNum;
        this.checkPoint = checkPoint;
        this.status = 0;
        this.springFestivalFlag = springFestivalFlag;
        this.activityUrl = activityUrl;
    }

    @NonNull
    public String getTaskId() {
        return taskId;
    }

    public int getTaskNum() {
        return taskNum;
    }

    public int getHours() {
        return hours;
    }

    public int getAllTimes() {
        return allTimes;
    }

    public int getCompletedTimes() {
        return completedTimes;
    }

    /**
     * Count still allowed, for example allTimes 5 and completedTimes 3 give 2; nothing here clamps
     * a negative result.
     */
    public int getRemainingTimes() {
        return allTimes - completedTimes;
    }

    public int getCheckPoint() {
        return checkPoint;
    }

    /**
     * Only the exact string "true" counts; null, "TRUE" or any other value gives false.
     */
    public boolean isSpringFestival(){
        return TextUtils.equals("true", springFestivalFlag);
    }

    /**
     * Orders tasks ascending by taskNum, for example 2 against 5 gives -3, so this task sorts
     * first.
     */
    public int compareByTaskNum(@NonNull FreeVipTask other) {
        return taskNum - other.taskNum;
    }
}
