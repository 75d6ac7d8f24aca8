/*
 * Describes one task as public final fields: identity and state, type, period and check interval
 * as TimeInterval objects, check points, reward points, client parameters, activity data,
 * completion counts and a list of TaskProgressElem progress entries. Instances come from Gson
 * through the package-private deSerialize or from a Parcel through CREATOR. writeToParcel and the
 * protected Parcel constructor must stay in the same order, which differs from the field
 * declaration order: taskProgress is written before completedTimes and allTimes.
 */
package cn.valnetia.gamemaster.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.List;

public class TaskBrief implements Parcelable{
    public final String taskId;
    public final int taskStat;
    public final int taskNum;
    public final String taskName;
    public final String taskDescription;
    public final int taskType;
    public final TimeInterval period;
    public final int checkType;
    public final int accumulativeUnit;
    public final HashMap<String, Integer> checkPoints;
    public final TimeInterval checkInterval;
    public final int points;
    public final HashMap<String, String> appClientParas;
    public final boolean isActivityTask;
    public final String activityTaskUrl;
    public final String followedTaskId;
    public final int completedTimes;
    public final int allTimes;
    public final List<TaskProgressElem> taskProgress;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(taskId);
        out.writeInt(taskStat);
        out.writeInt(taskNum);
        out.writeString(taskName);
        out.writeString(taskDescription);
        out.writeInt(taskType);
        out.writeParcelable(period, flags);
        out.writeInt(checkType);
        out.writeInt(accumulativeUnit);
        // writeMap writes each key and value with a type tag, so the String keys and Integer
        // values come back as the same types.
        out.writeMap(checkPoints);
        out.writeParcelable(checkInterval, flags);
        out.writeInt(points);
        out.writeMap(appClientParas);
        // The boolean travels as a one-element array, which the constructor unpacks.
        out.writeBooleanArray(new boolean[]{isActivityTask});
        out.writeString(activityTaskUrl);
        out.writeString(followedTaskId);
        out.writeList(taskProgress);
        out.writeInt(completedTimes);
        out.writeInt(allTimes);
    }

    protected TaskBrief(Parcel in) {
        this.taskId = in.readString();
        this.taskStat = in.readInt();
        this.taskNum = in.readInt();
        this.taskName = in.readString();
        this.taskDescription = in.readString();
        this.taskType = in.readInt();
        this.period = in.readParcelable(TimeInterval.class.getClassLoader());
        this.checkType = in.readInt();
        this.accumulativeUnit = in.readInt();
        // HashMap's boot class loader is enough because the map holds only String and Integer
        // values, which need no app class loader.
        checkPoints = in.readHashMap(HashMap.class.getClassLoader());
        this.checkInterval = in.readParcelable(TimeInterval.class.getClassLoader());
        this.points = in.readInt();
        appClientParas = in.readHashMap(HashMap.class.getClassLoader());
        // readBooleanArray requires an array of the length that was written, which is 1 here;
        // another size makes the read fail.
        boolean[] buf=new boolean[1];
        in.readBooleanArray(buf);
        this.isActivityTask=buf[0];
        this.activityTaskUrl=in.readString();
        this.followedTaskId=in.readString();
        // writeList stores each TaskProgressElem with its class name, so the element class loader
        // is needed to recreate them.
        this.taskProgress=in.readArrayList(TaskProgressElem.class.getClassLoader());
        this.completedTimes = in.readInt();
        this.allTimes = in.readInt();
    }

    static public final Creator<TaskBrief> CREATOR = new Creator<TaskBrief>() {
        @Override
        public TaskBrief createFromParcel(Parcel in) {
            return new TaskBrief(in);
        }

        @Override
        public TaskBrief[] newArray(int size) {
            return new TaskBrief[size];
        }
    };

    /**
     * Returns null for a null string or malformed JSON, printing the exception in the second case;
     * being package-private, it is reachable only from this package.
     */
    static TaskBrief deSerialize(String taskBriefJsonStr) {
        TaskBrief taskBrief = null;
        if(taskBriefJsonStr != null) {
            try {
                Gson gson = new Gson();
                taskBrief = gson.fromJson(taskBriefJsonStr, TaskBrief.class);
            }catch(JsonSyntaxException jse) {
                jse.printStackTrace();
            }
        }
        return taskBrief;
    }
}
