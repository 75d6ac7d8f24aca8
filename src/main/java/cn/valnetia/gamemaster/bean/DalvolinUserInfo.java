/*
 * Carries a user's profile (id, phone number, nicknames, point total, password type, third-party
 * account ids and avatar) as an immutable object with public final fields. It can be built
 * directly with the ten-argument constructor, parsed from JSON by deserialize, or sent through a
 * Parcel with writeToParcel and rebuilt by CREATOR through the private Parcel constructor.
 */
package cn.valnetia.gamemaster.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class DalvolinUserInfo implements Parcelable {
    final public String userId;
    final public String phoneNumber;
    final public String nickName;
    final public int totalPoints;
    final public int passwordType;
    final public String qqUid;
    final public String weiXinUid;
    final public String huaweiUid;
    final public String appNickName;
    final public String avatar;

    /**
     * Stores each argument as given; null strings are kept, and writeString and readString carry
     * null through a Parcel unchanged.
     */
    public DalvolinUserInfo(String userId, String phoneNumber, String nickName, int totalPoints, int passwordType
            , String qqUid, String weiXinUid, String huaweiUid, String appNickName, String avatar) {
        this.userId = userId;
        this.phoneNumber = phoneNumber;
        this.nickName = nickName;
        this.totalPoints = totalPoints;
        this.passwordType = passwordType;
        this.qqUid = qqUid;
        this.weiXinUid = weiXinUid;
        this.huaweiUid = huaweiUid;
        this.appNickName = appNickName;
        this.avatar = avatar;
    }

    /**
     * Reads the ten values in the same order writeToParcel writes them: three strings, two ints,
     * then five strings; any change to one method must be mirrored in the other.
     */
    private DalvolinUserInfo(Parcel parcel) {
        userId = parcel.readString();
        phoneNumber = parcel.readString();
        nickName = parcel.readString();
        totalPoints = parcel.readInt();
        passwordType = parcel.readInt();
        qqUid = parcel.readString();
        weiXinUid = parcel.readString();
        huaweiUid = parcel.readString();
        appNickName =  parcel.readString();
        avatar = parcel.readString();
    }

    public static final Creator<DalvolinUserInfo> CREATOR = new Creator<DalvolinUserInfo>() {
        @Override
        public DalvolinUserInfo createFromParcel(Parcel in) {
            return new DalvolinUserInfo(in);
        }

        @Override
        public DalvolinUserInfo[] newArray(int size) {
            return new DalvolinUserInfo[size];
        }
    };

    /**
     * Gson matches JSON keys to field names and sets the final fields by reflection, leaving null
     * or 0 for missing keys. On malformed JSON the exception is printed and null is returned. The
     * argument goes straight to Gson with no null check of its own.
     */
    public static DalvolinUserInfo deserialize(@NonNull String userInfoJson) {
        Gson gson = new Gson();
        DalvolinUserInfo userInfo = null;
        try {
            userInfo = gson.fromJson(userInfoJson, DalvolinUserInfo.class);
        }catch(JsonSyntaxException jse) {
            jse.printStackTrace();
        }
        return userInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(phoneNumber);
        dest.writeString(nickName);
        // totalPoints and passwordType sit between the nickName and qqUid strings, matching the
        // read order.
        dest.writeInt(totalPoints);
        dest.writeInt(passwordType);
        dest.writeString(qqUid);
        dest.writeString(weiXinUid);
        dest.writeString(huaweiUid);
        dest.writeString(appNickName);
        dest.writeString(avatar);
    }
}
