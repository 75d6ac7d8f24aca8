/*
 * Parcelable value carrying a uid, package name and app label across AIDL. The private constructor
 * reads the fields in the same order writeToParcel writes them, and equality compares all three.
 */
package cn.valnetia.gamemaster.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvolin.common.Utils;

/**
 * aidl 定制游戏条目
 */
public class CustomGame implements Parcelable {

    private final int uid;
    private final String packageName;
    private final String appLabel;

    /**
     * Private, so instances come only from CREATOR reading a parcel.
     */
    private CustomGame(Parcel in) {
        uid = in.readInt();
        packageName = in.readString();
        appLabel = in.readString();
    }

    public static final Creator<CustomGame> CREATOR = new Creator<CustomGame>() {
        @Override
        public CustomGame createFromParcel(Parcel parcel) {
            return new CustomGame(parcel);
        }

        @Override
        public CustomGame[] newArray(int i) {
            return new CustomGame[i];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Must stay in step with the constructor's read order: int, then the two strings.
        parcel.writeInt(uid);
        parcel.writeString(packageName);
        parcel.writeString(appLabel);
    }

    @Override
    public String toString() {
        // E.g. uid 10123 with package com.example.game and label Game prints [10123
        // com.example.game (Game)].
        return String.format("[%d %s (%s)]", uid, packageName, appLabel);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof CustomGame)) {
            return false;
        }
        CustomGame that = (CustomGame)obj;
        // Two entries are equal only when uid, package name and label all match.
        return this.uid == that.uid &&
                Utils.safeEquals(this.packageName, that.packageName) &&
                Utils.safeEquals(this.appLabel, that.appLabel);
    }

}
