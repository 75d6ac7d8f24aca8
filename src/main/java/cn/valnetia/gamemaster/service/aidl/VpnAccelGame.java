/*
 * Parcelable wrapper that carries an AccelGame across AIDL, delegating parcel reading, writing and
 * describeContents to the wrapped object. The field is final and set once, from a given AccelGame
 * or from a parcel.
 */
package cn.valnetia.gamemaster.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.dalvolin.common.data.AccelGame;

public class VpnAccelGame implements Parcelable {

    @NonNull
    public final AccelGame accelGame;

    public static final Parcelable.Creator<VpnAccelGame> CREATOR = new Parcelable.Creator<VpnAccelGame>() {
        @Override
        public VpnAccelGame createFromParcel(Parcel parcel) {
            return new VpnAccelGame(parcel);
        }

        @Override
        public VpnAccelGame[] newArray(int i) {
            return new VpnAccelGame[i];
        }
    };

    public VpnAccelGame(@NonNull AccelGame accelGame) {
        this.accelGame = accelGame;
    }

    /**
     * Used by CREATOR; AccelGame's own parcel constructor must read what its writeToParcel writes.
     */
    protected VpnAccelGame(Parcel parcel) {
        this.accelGame = new AccelGame(parcel);
    }

    @Override
    public int describeContents() {
        return this.accelGame.describeContents();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Nothing extra is written, so the parcel holds exactly the AccelGame's data.
        this.accelGame.writeToParcel(parcel, i);
    }
}
