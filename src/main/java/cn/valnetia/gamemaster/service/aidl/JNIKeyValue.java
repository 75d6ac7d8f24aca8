/*
 * Parcelable pair of two ints for AIDL, read and written in key-then-value order.
 */
package cn.valnetia.gamemaster.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class JNIKeyValue implements Parcelable {

    /**
     * Boxed, but only ever assigned from readInt, so both are non-null when writeToParcel unboxes
     * them.
     */
    private Integer key;
    private Integer value;

    private JNIKeyValue(Parcel in) {
        key = in.readInt();
        value = in.readInt();
    }

    public static final Parcelable.Creator<JNIKeyValue> CREATOR = new Parcelable.Creator<JNIKeyValue>() {
        @Override
        public JNIKeyValue createFromParcel(Parcel parcel) {
            return new JNIKeyValue(parcel);
        }

        @Override
        public JNIKeyValue[] newArray(int i) {
            return new JNIKeyValue[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order matches the constructor: key first, then value.
        parcel.writeInt(key);
        parcel.writeInt(value);
    }

}
