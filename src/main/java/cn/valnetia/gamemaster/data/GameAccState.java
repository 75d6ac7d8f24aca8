/*
 * Holds one game's acceleration state, keyed by package name and optional server name, and can be
 * passed between components as a Parcelable. Equality and hash use only those two keys. This means
 * isAccel and accelEndTime can change while the object sits in a hash set or map.
 */
package cn.valnetia.gamemaster.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvolin.common.Utils;

public class GameAccState implements Parcelable {

    /** 游戏包名 */
    @NonNull
    public final String packageName;

    /** 游戏服务器信息 */
    @Nullable
    public final String serverName;

    /** 游戏是否正在加速 */
    public boolean isAccel;

    /** 游戏加速结束时间 */
    public long accelEndTime;

    public GameAccState(@NonNull String packageName, @Nullable String serverName, boolean isAccel) {
        this.packageName = packageName;
        this.serverName = serverName;
        this.isAccel = isAccel;
        // Zero until a caller sets an end time.
        this.accelEndTime = 0;
    }

    @SuppressWarnings("CopyConstructorMissesField")
    public GameAccState(Parcel in) {
        // Reads fields in the same order writeToParcel writes them: package, server, flag as int,
        // end time. Changing one order without the other breaks unparceling.
        this.packageName = in.readString();
        this.serverName = in.readString();
        this.isAccel = in.readInt() != 0;
        this.accelEndTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.packageName);
        dest.writeString(this.serverName);
        // The boolean is stored as 1 or 0; any non-zero int reads back as true.
        dest.writeInt(isAccel ? 1 : 0);
        dest.writeLong(this.accelEndTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GameAccState> CREATOR = new Parcelable.Creator<GameAccState>() {

        @Override
        public GameAccState createFromParcel(Parcel source) {
            return new GameAccState(source);
        }

        @Override
        public GameAccState[] newArray(int size) {
            return new GameAccState[size];
        }

    };

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof GameAccState)) {
            return false;
        }
        GameAccState that = (GameAccState) o;
        // serverName may be null on either side, so it goes through the null-tolerant compare.
        return this.packageName.equals(that.packageName) && Utils.safeEquals(this.serverName, that.serverName);
    }

    @Override
    public int hashCode() {
        int h = 17;
        // Mixes the same two fields that equals checks, with a null server counting as 0, so equal
        // objects get equal hashes.
        h = h * 31 + this.packageName.hashCode();
        return h * 31 + (this.serverName == null ? 0 : this.serverName.hashCode());
    }

    public boolean isAccel() {
        return isAccel;
    }

    public long getAccelEndTime() {
        return accelEndTime;
    }

}
