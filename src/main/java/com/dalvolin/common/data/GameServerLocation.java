/*
 * Describes one server location of a game with names, code, region, node serial and an overseas
 * flag. Gson fills the fields by their serialized names, and the Parcelable constructor and
 * writeToParcel read and write them in one fixed order. equals and hashCode use all seven fields.
 * getDisplayName picks the name to show for the device language.
 */
package com.dalvolin.common.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

/**
 * One server location (region) a game can be accelerated to. It is read with Gson from the game
 * lists, written into the record files as a Parcelable, and compared by value, so two copies read
 * from different files match.
 */
public class GameServerLocation implements Parcelable {

    /** 中文名 */
    @SerializedName("name")
    @Nullable
    private String name;

    /** 英文名 */
    @SerializedName("englishName")
    @Nullable
    private String englishName;

    /** 描述 */
    @SerializedName("description")
    @Nullable
    private String description;

    /** 区服代码，选择区服时保存的值 */
    @SerializedName("code")
    @Nullable
    private String code;

    /** 加速地区 */
    @SerializedName("region")
    @Nullable
    private String region;

    /** 节点序号，开始节点检测时使用 */
    @SerializedName("serial")
    @Nullable
    private String serial;

    /** 是否为海外区服 */
    @SerializedName("foreign")
    private boolean foreign;

    /**
     * Leaves every string null and foreign false until Gson or the caller sets them.
     */
    public GameServerLocation() {
    }

    public GameServerLocation(@Nullable String name, @Nullable String englishName, @Nullable String description,
                              @Nullable String code, @Nullable String region, @Nullable String serial, boolean foreign) {
        this.name = name;
        this.englishName = englishName;
        this.description = description;
        this.code = code;
        this.region = region;
        this.serial = serial;
        this.foreign = foreign;
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them; reading one out of
     * place would shift every later value.
     */
    protected GameServerLocation(Parcel in) {
        name = in.readString();
        englishName = in.readString();
        description = in.readString();
        code = in.readString();
        region = in.readString();
        serial = in.readString();
        // The flag travels as one byte, and any nonzero byte reads as true.
        foreign = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(englishName);
        dest.writeString(description);
        dest.writeString(code);
        dest.writeString(region);
        dest.writeString(serial);
        // Written as 1 or 0 so the constructor's nonzero test restores it.
        dest.writeByte((byte) (foreign ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GameServerLocation> CREATOR = new Creator<GameServerLocation>() {
        @Override
        public GameServerLocation createFromParcel(Parcel in) {
            return new GameServerLocation(in);
        }

        @Override
        public GameServerLocation[] newArray(int size) {
            return new GameServerLocation[size];
        }
    };

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getEnglishName() {
        return englishName;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getCode() {
        return code;
    }

    @Nullable
    public String getRegion() {
        return region;
    }

    @Nullable
    public String getSerial() {
        return serial;
    }

    public boolean isForeign() {
        return foreign;
    }

    /**
     * 按当前语言显示的名字：中文环境用中文名，其它用英文名，为空时退回中文名。
     */
    @Nullable
    public String getDisplayName() {
        // Any locale whose language is "zh", whatever its region, takes the Chinese name. For
        // example, on an English device with englishName "" the method falls back to name, and the
        // result is still null when name is null.
        String displayName = "zh".equals(Locale.getDefault().getLanguage()) ? name : englishName;
        if (TextUtils.isEmpty(displayName)) {
            displayName = name;
        }
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GameServerLocation)) {
            return false;
        }
        GameServerLocation that = (GameServerLocation) o;
        // TextUtils.equals treats two nulls as equal, so locations missing the same fields still
        // match.
        return foreign == that.foreign
                && TextUtils.equals(name, that.name)
                && TextUtils.equals(englishName, that.englishName)
                && TextUtils.equals(description, that.description)
                && TextUtils.equals(code, that.code)
                && TextUtils.equals(region, that.region)
                && TextUtils.equals(serial, that.serial);
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal locations always have equal hash codes.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (englishName != null ? englishName.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (region != null ? region.hashCode() : 0);
        result = 31 * result + (serial != null ? serial.hashCode() : 0);
        result = 31 * result + (foreign ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows only code and name.
        return "GameServerLocation{" + code + ", " + name + "}";
    }
}
