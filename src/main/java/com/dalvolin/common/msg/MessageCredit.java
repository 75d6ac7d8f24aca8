/*
 * Carries a start, length, type and optional id as an immutable value. It can cross process
 * boundaries as a Parcelable, be written as a JSON object, and serve as a hash key, since equals
 * and hashCode use the same four fields. The protected constructor must read the Parcel in the
 * same order that writeToParcel writes it: long, int, int, string.
 */
package com.dalvolin.common.msg;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.JsonWriter;

import com.dalvolin.common.JsonWritable;
import com.dalvolin.common.Utils;
import com.dalvolin.common.data.Defines;
import com.dalvolin.common.utils.StringUtils;

import java.io.IOException;

/**
 * 数据量信息
 */
public class MessageCredit implements Parcelable, JsonWritable {

    /**
     * 开始
     */
    public final long start;

    /**
     * 长度
     */
    public final int length;

    /**
     * 类型
     */
    public final int type;

    /**
     * ID，可为空
     */
    @Nullable
    public final String id;

    public MessageCredit(long start, int length, int type, @Nullable String id) {
        this.start = start;
        this.length = length;
        this.type = type;
        this.id = id;
    }

    /** 写入JSON */
    @Override
    public void writeJson(JsonWriter p) throws IOException {
        p.beginObject();
        p.name("start").value(this.start);
        p.name("length").value(this.length);
        p.name("type").value(this.type);
        // A null id leaves out the id key instead of writing a JSON null.
        if (this.id != null) {
            p.name("id").value(this.id);
        }
        p.endObject();
    }

    /** 比较两个对象相等 */
    @Override
    public boolean equals(Object value) {
        if (value == null) {
            return false;
        }
        if (value == this) {
            return true;
        }
        if (!(value instanceof MessageCredit)) {
            return false;
        }
        MessageCredit credit = (MessageCredit) value;
        return this.length == credit.length
                && this.type == credit.type
                && this.start == credit.start
                && Utils.safeEquals(this.id, credit.id);
    }

    /** @return 返回hash值 */
    @Override
    public int hashCode() {
        // Length fills the low bits and type is shifted up by 24 before the OR: length 5 and type
        // 2 give 0x02000005, and a length at or above 2^24 overlaps the type bits.
        int result = this.length | (this.type << 24);
        // Folds the 64-bit start into 32 bits by XOR of its halves: start 0x100000003 gives 3 ^ 1
        // = 2.
        result ^= (int) this.start ^ (int) (this.start >> 32);
        if (this.id != null) {
            result ^= this.id.hashCode();
        }
        return result;
    }

    /** @return 返回调试信息 */
    @Override
    public String toString() {
        return String.format(Defines.LOCALE, "[%d-%d, t=%d, id=%s]",
                this.start, this.length, this.type, StringUtils.toDisplayString(this.id));
    }

    protected MessageCredit(Parcel in) {
        this.start = in.readLong();
        this.length = in.readInt();
        this.type = in.readInt();
        // readString gives back the null that writeToParcel stored, so a missing id survives the
        // round trip.
        this.id = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.start);
        dest.writeInt(this.length);
        dest.writeInt(this.type);
        dest.writeString(this.id);
    }

    /**
     * Parcelable requires this public static CREATOR field; the framework uses it to rebuild
     * single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<MessageCredit> CREATOR = new Parcelable.Creator<MessageCredit>() {
        @Override
        public MessageCredit createFromParcel(Parcel source) {
            return new MessageCredit(source);
        }

        @Override
        public MessageCredit[] newArray(int size) {
            return new MessageCredit[size];
        }
    };
}
