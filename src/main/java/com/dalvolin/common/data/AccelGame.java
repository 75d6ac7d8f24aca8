/*
 * Describes one game from the accel list and carries it between components as a Parcelable. The
 * Parcel constructor and writeToParcel must read and write the same fields in the same order. The
 * flag getters all test bits of the single flags int through hasFlag. So the visibility and mode
 * checks depend on that field alone.
 */
package com.dalvolin.common.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * 支持加速的游戏（加速列表中的一项）。
 * <p>
 * Fields are public and non-final so that lists can be read with Gson; the parcel layout is the
 * field order below.
 */
public class AccelGame implements Parcelable {

    /** 上线（可加速） */
    public static final int FLAG_ONLINE = 0x01;
    /** 假条目：列表中显示但不加速 */
    public static final int FLAG_FAKE = 0x02;
    /** 不在列表中显示 */
    public static final int FLAG_HIDDEN = 0x04;
    /** 新游戏 */
    public static final int FLAG_NEW = 0x08;
    /** 国际服（海外服务器） */
    public static final int FLAG_GLOBAL = 0x10;
    /** 以包名（而非应用标识）识别游戏 */
    public static final int FLAG_USE_PACKAGE_NAME = 0x20;

    /** H5 页面中“加速列表”游戏的类型值 */
    public static final int TYPE_ACCEL_LIST = 1;

    @Nullable
    public List<String> packageNames;
    /**
     * Starts as "" and the Parcel constructor maps a null label back to "", so it is null only if
     * a caller or parser assigns null.
     */
    @NonNull
    public String appLabel = "";
    @Nullable
    public String appLabelCn;
    @Nullable
    public String appLabelEn;
    @Nullable
    public String appIconUrl;
    @Nullable
    public String description;
    @Nullable
    public String keywords;
    @Nullable
    public List<GameServerLocation> serverLocations;
    /** 加速方式，0 为不加速 */
    public int isAccel;
    @Nullable
    public String tips;
    @Nullable
    public String adId;
    public int flags;
    public int version;
    public int order;

    public AccelGame() {
    }

    public AccelGame(@Nullable List<String> packageNames, @NonNull String appLabel, int flags, int version) {
        this.packageNames = packageNames;
        this.appLabel = appLabel;
        this.flags = flags;
        this.version = version;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field means
     * changing both, or every later field is read from the wrong position.
     */
    public AccelGame(@NonNull Parcel in) {
        // createStringArrayList returns null for a list written as null, so a null packageNames
        // stays null across the parcel.
        this.packageNames = in.createStringArrayList();
        String label = in.readString();
        this.appLabel = label == null ? "" : label;
        this.appLabelCn = in.readString();
        this.appLabelEn = in.readString();
        this.appIconUrl = in.readString();
        this.description = in.readString();
        this.keywords = in.readString();
        // The same holds for serverLocations: a null list written by writeTypedList comes back
        // null.
        this.serverLocations = in.createTypedArrayList(GameServerLocation.CREATOR);
        this.isAccel = in.readInt();
        this.tips = in.readString();
        this.adId = in.readString();
        this.flags = in.readInt();
        this.version = in.readInt();
        this.order = in.readInt();
    }

    /**
     * Android finds this field to rebuild instances; it delegates to the Parcel constructor,
     * keeping reader and writer paired.
     */
    public static final Creator<AccelGame> CREATOR = new Creator<AccelGame>() {
        @Override
        public AccelGame createFromParcel(Parcel in) {
            return new AccelGame(in);
        }

        @Override
        public AccelGame[] newArray(int size) {
            return new AccelGame[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeStringList(packageNames);
        dest.writeString(appLabel);
        dest.writeString(appLabelCn);
        dest.writeString(appLabelEn);
        dest.writeString(appIconUrl);
        dest.writeString(description);
        dest.writeString(keywords);
        dest.writeTypedList(serverLocations);
        dest.writeInt(isAccel);
        dest.writeString(tips);
        dest.writeString(adId);
        dest.writeInt(flags);
        dest.writeInt(version);
        dest.writeInt(order);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 第一个包名；没有时为 ""
     */
    @NonNull
    public String getPackageName() {
        // Only the first entry counts: ["a", "b"] gives "a", while null, an empty list or a null
        // first entry give "".
        return (packageNames == null || packageNames.isEmpty() || packageNames.get(0) == null) ? "" : packageNames.get(0);
    }

    public boolean hasPackage(@Nullable String packageName) {
        // Exact, case-sensitive match against every entry, not just the first; a null argument
        // gives false.
        return packageName != null && packageNames != null && packageNames.contains(packageName);
    }

    @NonNull
    public List<String> getPackageNames() {
        // Returns the stored list itself when set, so changes to it change this game; when
        // packageNames is null a new empty list is returned and additions to it are lost.
        return packageNames == null ? new ArrayList<String>() : packageNames;
    }

    public int getVersion() {
        return version;
    }

    public int getOrder() {
        return order;
    }

    private boolean hasFlag(int flag) {
        // True only when every bit of flag is set; e.g. flags 0x11 (FLAG_ONLINE | FLAG_GLOBAL)
        // makes isFlagEnabled and isGlobal true and isHidden false.
        return (flags & flag) == flag;
    }

    /** 是否上线 */
    public boolean isFlagEnabled() {
        return hasFlag(FLAG_ONLINE);
    }

    /**
     * 是否为假条目（显示但不加速）
     */
    public boolean isEnabled() {
        return hasFlag(FLAG_FAKE);
    }

    public boolean isHidden() {
        return hasFlag(FLAG_HIDDEN);
    }

    public boolean isNew() {
        return hasFlag(FLAG_NEW);
    }

    public boolean isGlobal() {
        return hasFlag(FLAG_GLOBAL);
    }

    public boolean usesPackageName() {
        return hasFlag(FLAG_USE_PACKAGE_NAME);
    }

    /** 普通模式下可见：未隐藏 */
    public boolean isVisible() {
        return !isHidden();
    }

    /** 功能二（海外）模式下可见：未隐藏的国际服游戏 */
    public boolean isVisibleInFeatureTwoMode() {
        // E.g. flags 0x10 is visible in both modes, 0x00 only in normal mode, and 0x14 in neither.
        return !isHidden() && isGlobal();
    }

    /**
     * H5 页面传来的游戏类型是否指加速列表中的游戏
     */
    public static boolean isAccelListType(int gameType) {
        // Only the value 1 matches; every other game type from the page gives false.
        return gameType == TYPE_ACCEL_LIST;
    }

    @Override
    public String toString() {
        // Uses getPackageName, so a game with no packages prints as "AccelGame[, label]".
        return "AccelGame[" + getPackageName() + ", " + appLabel + "]";
    }
}
