/*
 * Holds the reply to a task-completion request. It carries a result code, an optional error text,
 * the points just gained and the new total, a timestamp string, and a per-task progress list. The
 * constructor sets all of these once, and getters expose them.
 */
package cn.valnetia.gamemaster.bean;

import android.support.annotation.Nullable;

import java.util.List;

public class AccomplishTasksResponse {

    private int resultCode;
    private String errorInfo;
    private int acquiredPoints;
    private int totalPoints;
    private String timeStamp;
    private List<TaskProgressElem> taskProgress;

    /**
     * Keeps the list reference exactly as passed in, so any change the caller makes to that list
     * shows through getTaskProgressList.
     */
    public AccomplishTasksResponse(int rCode, String err, int aPoints, int tPoints, String time, List<TaskProgressElem> tasks) {
        resultCode = rCode;
        errorInfo = err;
        acquiredPoints = aPoints;
        totalPoints = tPoints;
        timeStamp = time;
        taskProgress = tasks;
    }

    public int getResultCode() {
        return resultCode;
    }

    @Nullable
    public String getErrorInfo() {
        return errorInfo;
    }

    public int getAcquiredPoints() {
        return acquiredPoints;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    @Nullable
    public String getTimeStamp() {
        return timeStamp;
    }

    public List<TaskProgressElem> getTaskProgressList() {
        return taskProgress;
    }
}
