/*
 * Parcelable wrapper that lets a GameAccState cross AIDL. Reading, writing, describeContents,
 * equals and hashCode all delegate to the wrapped object, so the wrapper adds no data of its own
 * to the parcel.
 */
package cn.valnetia.gamemaster.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.data.GameAccState;

public class VpnAccState implements Parcelable {

    @NonNull
    public GameAccState gameAccState;

    public static final Parcelable.Creator<VpnAccState> CREATOR = new Parcelable.Creator<VpnAccState>() {
        @Override
        public VpnAccState createFromParcel(Parcel parcel) {
            return new VpnAccState(parcel);
        }

        @Override
        public VpnAccState[] newArray(int i) {
            return new VpnAccState[i];
        }
    };

    public VpnAccState(Parcel parcel) {
        // Reading is left to GameAccState's parcel constructor, which must consume exactly what
        // its writeToParcel produces.
        this.gameAccState = new GameAccState(parcel);
     }

    public VpnAccState(@NonNull GameAccState gameAccState) {
        this.gameAccState = gameAccState;
    }

    @Override
    public int describeContents() {
        return this.gameAccState.describeContents();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        gameAccState.writeToParcel(parcel, i);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (!(other instanceof VpnAccState)) {
            return false;
        }
        // Equality and hashCode both follow gameAccState, so two wrappers of equal states behave
        // as one key in hash collections.
        return this.gameAccState.equals(((VpnAccState)other).gameAccState);
    }

    @Override
    public int hashCode() {
        return this.gameAccState.hashCode();
    }
}
