/*
 * Pairs an interval unit string with an int amount, used by TaskBrief for its period and check
 * interval. It can be built directly, parsed from JSON by deSerialize, or rebuilt from a Parcel;
 * both fields are public and final.
 */
package cn.valnetia.gamemaster.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class TimeInterval implements Parcelable{
    public final String intervalUnit;
    public final int interval;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor reads the unit string first and the int second, matching this
        // order.
        out.writeString(intervalUnit);
        out.writeInt(interval);
    }

    protected TimeInterval(Parcel in) {
        this.intervalUnit = in.readString();
        this.interval = in.readInt();
    }

    static public final Creator<TimeInterval> CREATOR = new Creator<TimeInterval>() {
        @Override
        public TimeInterval createFromParcel(Parcel in) {
            return new TimeInterval(in);
        }

        @Override
        public TimeInterval[] newArray(int size) {
            return new TimeInterval[size];
        }
    };

    public TimeInterval(String intervalUnit, int interval) {
        this.intervalUnit = intervalUnit;
        this.interval = interval;
    }

    /**
     * A null argument or malformed JSON yields null; the JsonSyntaxException is printed, not
     * rethrown.
     */
    static public TimeInterval deSerialize(String timeIntervalJsonStr) {
        TimeInterval timeInterval = null;
        if(timeIntervalJsonStr != null) {
            try {
                Gson gson = new Gson();
                timeInterval = gson.fromJson(timeIntervalJsonStr, TimeInterval.class);
            }catch(JsonSyntaxException jse) {
                jse.printStackTrace();
            }
        }
        return timeInterval;
    }
}
