/*
 * Records one progress step of a task: a timestamp, acquired points, an accumulative value and a
 * map of string parameters. TaskBrief carries a list of these, so it is Parcelable to travel with
 * it, and it can also be parsed alone from JSON with deSerialize.
 */
package cn.valnetia.gamemaster.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class TaskProgressElem implements Parcelable{
    public final String timestamp;
    public final int acquiredPoints; //累积获得的积分值
    public final int accumulativeValue;
    /**
     * Whatever Map implementation is stored, a Parcel round trip returns it as a HashMap.
     */
    public final Map<String, String> paraList;

    public TaskProgressElem(String timestamp, int acquiredPoints, int accumulativeValue, Map<String, String> paraList) {
        this.timestamp = timestamp;
        this.acquiredPoints = acquiredPoints;
        this.accumulativeValue = accumulativeValue;
        this.paraList = paraList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order is string, int, int, map; the Parcel constructor reads the same sequence, so both
        // must change together.
        out.writeString(timestamp);
        out.writeInt(acquiredPoints);
        out.writeInt(accumulativeValue);
        out.writeMap(paraList);
    }

    protected TaskProgressElem(Parcel in) {
        this.timestamp = in.readString();
        this.acquiredPoints = in.readInt();
        this.accumulativeValue = in.readInt();
        // Keys and values are Strings, so HashMap's boot class loader can recreate them.
        this.paraList = in.readHashMap(HashMap.class.getClassLoader());
    }

    static public final Creator<TaskProgressElem> CREATOR = new Creator<TaskProgressElem>() {
        @Override
        public TaskProgressElem createFromParcel(Parcel in) {
            return new TaskProgressElem(in);
        }

        @Override
        public TaskProgressElem[] newArray(int size) {
            return new TaskProgressElem[size];
        }
    };

    /**
     * Returns null for null input or malformed JSON, printing the exception in the second case.
     */
    static public TaskProgressElem deSerialize(String taskProgressElemJsonStr) {
        TaskProgressElem taskProgressElem = null;
        if(taskProgressElemJsonStr != null) {
            try {
                Gson gson = new Gson();
                taskProgressElem = gson.fromJson(taskProgressElemJsonStr, TaskProgressElem.class);
            }catch(JsonSyntaxException jse) {
                jse.printStackTrace();
            }
        }
        return taskProgressElem;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public int getAcquiredPoints() {
        return acquiredPoints;
    }
}
