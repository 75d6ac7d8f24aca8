/*
 * Holds a token's expiry details (an expiry time string, a current time and an optional nested
 * AcceleratePrivilegeExpiredTime) that arrive as JSON and are passed between Android components as
 * a Parcelable. deserialize builds instances from JSON through Gson, and the private Parcel
 * constructor rebuilds them from a Parcel that writeToParcel filled. Every field is final and only
 * readable through getters, so an instance never changes after it is built.
 */
package cn.valnetia.gamemaster.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class DalvolinTokenInfo implements Parcelable{
    @Nullable
    final private String accelExpiredTime;
    final private long currentTime;
    @Nullable
    final private AcceleratePrivilegeExpiredTime scopes;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes in the order string, long, parcelable; the Parcel constructor reads in exactly
        // this order, so reordering either side shifts every later value.
        out.writeString(accelExpiredTime);
        out.writeLong(currentTime);
        out.writeParcelable(scopes, flags);
    }

    public static final Creator<DalvolinTokenInfo> CREATOR = new Creator<DalvolinTokenInfo>() {
        @Override
        public DalvolinTokenInfo createFromParcel(Parcel in) {
            return new DalvolinTokenInfo(in);
        }

        @Override
        public DalvolinTokenInfo[] newArray(int size) {
            return new DalvolinTokenInfo[size];
        }
    };

    /**
     * Gson creates the object without calling the Parcel constructor and sets the final fields
     * from matching JSON keys; absent keys leave null or 0. Malformed JSON is caught, printed and
     * turned into a null return, so callers must check for null.
     */
    public static DalvolinTokenInfo deserialize(@NonNull String tokenInfoInJson) {
        Gson gson = new Gson();
        DalvolinTokenInfo dalvolinTokenInfo = null;
        try {
            dalvolinTokenInfo = gson.fromJson(tokenInfoInJson, DalvolinTokenInfo.class);
        }catch (JsonSyntaxException jse) {
            jse.printStackTrace();
        }
        return dalvolinTokenInfo;
    }

    private DalvolinTokenInfo(Parcel parcel) {
        this.accelExpiredTime = parcel.readString();
        this.currentTime = parcel.readLong();
        // The nested class loader is needed to recreate the AcceleratePrivilegeExpiredTime written
        // by writeParcelable.
        this.scopes = parcel.readParcelable(AcceleratePrivilegeExpiredTime.class.getClassLoader());
    }

    @Nullable
    public AcceleratePrivilegeExpiredTime getScopes() {
        return scopes;
    }

    public long getPcInternational(){
        // Falls back to 0 when no scopes object was received.
        return (scopes == null) ? 0 : scopes.getPcInternational();
    }

    public long getCurrentTime(){
        return currentTime;
    }

    @Nullable
    public String getVIPExpiredTime() {
        return accelExpiredTime;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DalvolinTokenInfo)) {
            return false;
        }
        DalvolinTokenInfo other = (DalvolinTokenInfo) obj;

        // A null accelExpiredTime and an empty one count as equal, because both pass
        // TextUtils.isEmpty; scopes equality is handed to AcceleratePrivilegeExpiredTime.equals
        // once both sides are non-null.
        return this.currentTime == other.currentTime
                && (TextUtils.isEmpty(this.accelExpiredTime) && TextUtils.isEmpty(other.accelExpiredTime)
                ||!TextUtils.isEmpty(this.accelExpiredTime) && this.accelExpiredTime.equals(other.accelExpiredTime))
                && (this.scopes == null && other.scopes == null || this.scopes != null && this.scopes.equals(other.scopes));
    }
}
