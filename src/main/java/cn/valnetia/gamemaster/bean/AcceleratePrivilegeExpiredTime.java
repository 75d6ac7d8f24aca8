/*
 * Immutable Parcelable holding one expiry time, pcInternational, with value equality so two
 * instances compare by that long alone.
 */
package cn.valnetia.gamemaster.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 各加速特权的到期时间（tokenInfo.scopes），目前只有 pcInternational
 */
public class AcceleratePrivilegeExpiredTime implements Parcelable {
    private final long pcInternational;

    public AcceleratePrivilegeExpiredTime(long pcInternational) {
        this.pcInternational = pcInternational;
    }

    /**
     * Reads the single long that writeToParcel writes; if fields are added, reads must follow the
     * same order as the writes.
     */
    protected AcceleratePrivilegeExpiredTime(Parcel in) {
        this.pcInternational = in.readLong();
    }

    public long getPcInternational() {
        return pcInternational;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(pcInternational);
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<AcceleratePrivilegeExpiredTime> CREATOR = new Creator<AcceleratePrivilegeExpiredTime>() {
        @Override
        public AcceleratePrivilegeExpiredTime createFromParcel(Parcel in) {
            return new AcceleratePrivilegeExpiredTime(in);
        }

        @Override
        public AcceleratePrivilegeExpiredTime[] newArray(int size) {
            return new AcceleratePrivilegeExpiredTime[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AcceleratePrivilegeExpiredTime)) {
            return false;
        }
        return pcInternational == ((AcceleratePrivilegeExpiredTime) obj).pcInternational;
    }

    @Override
    public int hashCode() {
        // Same fold as Long.hashCode: the high 32 bits XORed into the low ones, consistent with
        // equals comparing only pcInternational.
        return (int) (pcInternational ^ (pcInternational >>> 32));
    }
}
