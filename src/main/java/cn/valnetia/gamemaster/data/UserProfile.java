/*
 * Holds the signed-in user's account fields and converts them to and from protobuf form. load()
 * reads the data file through the private protobuf constructor, saveToDisk() writes the bytes from
 * toProtoBytes(), and clear() deletes the file. A package-private constructor builds a profile
 * from a DalvolinUserInfo instead. Static fields keep a process-wide nickname override, token and
 * channel. Each static setter also passes its value to ConfigManager, and getDisplayName reads the
 * override.
 */
package cn.valnetia.gamemaster.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.bean.DalvolinUserInfo;
import cn.valnetia.gamemaster.login.LoginPlatform;
import cn.valnetia.gamemaster.pb.ProtoDescriptors.UserInfo;
import cn.valnetia.gamemaster.ui.BitmapProcessor;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalvolin.common.Utils;
import com.dalvolin.common.utils.StringUtils;
import com.dalvolin.file.FileUtils;

/**
 * Signed-in user's profile, saved as a UserInfo protobuf in the "userinfo" data file. Only score
 * and status have setters, and each reports whether the value changed.
 */
public class UserProfile {

    /**
     * Never null: the protobuf constructor maps a missing id to an empty string.
     */
    @NonNull
    private final String userId;

    private final String nickName;

    private final String thirdPartNickName;

    private final LoginPlatform thirdPartType;

    private final String appNickName;

    private final String avatarUrl;

    /**
     * 手机号
     */
    final String phoneNumber;

    /**
     * 0 when the password is empty and 1 otherwise, set from the isPasswordEmpty flag.
     */
    private final int passwordType;

    private int score;

    private int status;

    /**
     * Left out of isSameAs; saved as encoded bytes in the protobuf avatar field.
     */
    private Bitmap avatarBitmap;

    /**
     * Restored from the saved file by load(), and there is no setter.
     */
    private long signinTimestamp;

    private String qqId;
    private String weChatId;
    private String huaweiUid;

    public UserProfile(@NonNull String userId, @Nullable String nickName, @Nullable String appNickName,
                       @Nullable String avatarUrl, @Nullable String phoneNumber,
                       @Nullable String qqId, @Nullable String weChatId, @Nullable String huaweiUid,
                       int status, int score, boolean isPasswordEmpty,
                       @Nullable String thirdPartNickName, @Nullable LoginPlatform thirdPartType,
                       @Nullable Bitmap avatarBitmap, long signinTimestamp) {
        this.userId = userId;
        this.nickName = nickName;
        this.appNickName = appNickName;
        this.avatarUrl = avatarUrl;
        this.phoneNumber = phoneNumber;
        this.status = status;
        this.score = score;
        this.passwordType = isPasswordEmpty ? 0 : 1;
        this.thirdPartNickName = thirdPartNickName;
        this.avatarBitmap = avatarBitmap;
        this.thirdPartType = thirdPartType;
        this.signinTimestamp = signinTimestamp;

        this.qqId = qqId;
        this.weChatId = weChatId;
        this.huaweiUid = huaweiUid;
    }

    /**
     * Absent optional protobuf fields become null. appNickName and avatarUrl are always null here
     * because toProtoBytes does not write them, so a reloaded profile can fail isSameAs against
     * the profile that was saved.
     */
    private UserProfile(@NonNull UserInfo info) {
        this(
                StringUtils.emptyIfNull(info.getUserId()),
                info.hasNickName() ? info.getNickName() : null,
                null, // appNickName
                null, // avatarUrl
                info.hasPhoneNumber() ? info.getPhoneNumber() : null,
                info.hasQqId() ? info.getQqId() : null,
                info.hasWeChatId() ? info.getWeChatId() : null,
                info.hasHuaweiUid() ? info.getHuaweiUid() : null,
                info.getStatus(),
                info.getScore(),
                info.getPasswordType() == 0,
                info.hasThirdPartNickName() ? info.getThirdPartNickName() : null,
                platformFromCode(info.getThirdPartCode()),
                decodeAvatar(info),
                info.getTimestampSignin()
        );
    }

    /**
     * A passwordType of 0 in DalvolinUserInfo is read as an empty password, matching the encoding
     * of passwordType here.
     */
    UserProfile(
            @NonNull DalvolinUserInfo userInfo, @Nullable String thirdPartNickName, int status,
            @Nullable LoginPlatform thirdPartType, @Nullable Bitmap avatarBitmap) {
        // Profiles built from DalvolinUserInfo start with a sign-in timestamp of 0.
        this(
                userInfo.userId,
                userInfo.nickName,
                userInfo.appNickName,
                userInfo.avatar,
                userInfo.phoneNumber,
                userInfo.qqUid,
                userInfo.weiXinUid,
                userInfo.huaweiUid,
                status,
                userInfo.totalPoints,
                userInfo.passwordType == 0,
                thirdPartNickName,
                thirdPartType,
                avatarBitmap,
                0L
        );
    }

    @Nullable
    private static Bitmap decodeAvatar(UserInfo userInfo) {
        // Returns null when the avatar is absent or its bytes cannot be decoded into a bitmap.
        if (userInfo.hasAvatar()) {
            byte[] bytes = userInfo.getAvatar().toByteArray();
            if (bytes != null) {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        }
        return null;
    }

    @Nullable
    static LoginPlatform platformFromCode(int code) {
        LoginPlatform[] platformArray = LoginPlatform.values();
        // Scans from the last constant to the first, so if two platforms share a code the later
        // one wins; an unknown code gives null.
        for (int i = platformArray.length - 1; i >= 0; --i) {
            LoginPlatform p = platformArray[i];
            if (p.getCode() == code) {
                return p;
            }
        }
        return null;
    }

    public boolean isPasswordEmpty(){
        return this.passwordType == 0;
    }

    public int getScore() {
        return score;
    }

    public long getSigninTimestamp() {
        return signinTimestamp;
    }

    /**
     * Returns true only when the value actually changed; setting the same score leaves it alone
     * and returns false.
     */
    boolean setScore(int score) {
        if (this.score == score) {
            return false;
        }
        this.score = score;
        return true;
    }

    boolean setStatus(int status) {
        if (this.status == status) {
            return false;
        }
        this.status = status;
        return true;
    }

    public Bitmap getAvatarBitmap() {
        return avatarBitmap;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Overwrites the userinfo data file with the protobuf form of this profile.
     */
    public void saveToDisk() {
        byte[] bytes = toProtoBytes();
        FileUtils.writeBytes(FileUtils.getDataFile("userinfo"), bytes);
    }

    private byte[] toProtoBytes() {
        final UserInfo.UserInfoBuilder builder = UserInfo.newBuilder();
        builder.setUserId(userId);
        // Empty nickName, phoneNumber and thirdPartNickName are not written and load back as null,
        // while the three platform ids are written whenever non-null, even if empty.
        if (!TextUtils.isEmpty(nickName)) {
            builder.setNickName(nickName);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            builder.setPhoneNumber(phoneNumber);
        }
        if (qqId != null) {
            builder.setQqId(qqId);
        }
        if (weChatId != null) {
            builder.setWeChatId(weChatId);
        }
        if (huaweiUid != null) {
            builder.setHuaweiUid(huaweiUid);
        }
        builder.setStatus(status);
        builder.setScore(score);
        builder.setPasswordType(passwordType);
        if (!TextUtils.isEmpty(thirdPartNickName)) {
            builder.setThirdPartNickName(thirdPartNickName);
        }
        if (thirdPartType != null) {
            builder.setThirdPartCode(thirdPartType.getCode());
        }
        builder.setTimestampSignin(signinTimestamp);
        if (avatarBitmap != null) {
            // The bitmap is re-encoded through BitmapProcessor, so reloading yields a newly
            // decoded bitmap rather than the same object.
            builder.setAvatar(ByteString.copyFrom(BitmapProcessor.toByteArray(avatarBitmap)));
        }
        return builder.build().toByteArray();
    }

    @Nullable
    static UserProfile load() {
        // Returns null when readBytes gives null or the bytes are not a valid UserInfo message.
        byte[] bytes = FileUtils.readBytes(FileUtils.getDataFile("userinfo"));
        if (bytes == null) return null;
        try {
            UserInfo userInfo = UserInfo.parseFrom(bytes);
            return new UserProfile(userInfo);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            return null;
        }

    }

    public static boolean clear() {
        // Returns the result of File.delete, which is false when the file did not exist or could
        // not be removed.
        return FileUtils.getDataFile("userinfo").delete();
    }

    @NonNull
    public String getUserId() {
        return userId;
    }

    @Nullable
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getNickName() {
        return nickName;
    }

    public String getThirdPartNickName() {
        return thirdPartNickName;
    }

    public boolean hasThirdPartNickName() {
        // Only null counts as missing, so an empty nickname still returns true.
        return thirdPartNickName != null;
    }

    public LoginPlatform getThirdPartType() {
        return thirdPartType;
    }

    public String getQqId() {
        return qqId;
    }

    public String getWeChatId() {
        return weChatId;
    }

    public String getHuaweiUid() {
        return huaweiUid;
    }

    /**
     * Compares every field except avatarBitmap, with strings compared through Utils.safeEquals.
     */
    boolean isSameAs(@NonNull UserProfile r) {
        return (score == r.score)
                && (passwordType == r.passwordType)
                && (status == r.status)
                && (signinTimestamp == r.signinTimestamp)
                && (thirdPartType == r.thirdPartType)
                && Utils.safeEquals(qqId, r.qqId)
                && Utils.safeEquals(weChatId, r.weChatId)
                && Utils.safeEquals(huaweiUid, r.huaweiUid)
                && Utils.safeEquals(userId, r.userId)
                && Utils.safeEquals(nickName, r.nickName)
                && Utils.safeEquals(appNickName, r.appNickName)
                && Utils.safeEquals(avatarUrl, r.avatarUrl)
                && Utils.safeEquals(phoneNumber, r.phoneNumber)
                && Utils.safeEquals(thirdPartNickName, r.thirdPartNickName);
    }

    /**
     * 显示名称，非空时取代手机号显示
     */
    private static String nicknameOverride = null;

    /**
     * Process-wide token, kept in memory here and mirrored to ConfigManager by setToken.
     */
    private static String currentToken = null;

    private static String currentChannel = null;

    /**
     * 设置显示名称，并保存到配置
     */
    public static void setNicknameOverride(String key) {
        nicknameOverride = key;
        // Also persisted through ConfigManager.setUserLoginName.
        ConfigManager.getInstance().setUserLoginName(key);
    }

    public static void setToken(@Nullable String token) {
        currentToken = token;
        // The token is stored through ConfigManager.setUserNickName.
        ConfigManager.getInstance().setUserNickName(token);
    }

    public static String getToken() {
        return currentToken;
    }

    public static void setChannel(@Nullable String channel) {
        currentChannel = channel;
        // The channel is stored through ConfigManager.setUserAvatar.
        ConfigManager.getInstance().setUserAvatar(channel);
    }

    public static String getChannel() {
        return currentChannel;
    }

    @NonNull
    public String getDisplayName() {
        // Uses the static override whenever it is non-empty, and otherwise the phone number after
        // UiUtils.maskMiddle.
        String phone = UiUtils.maskMiddle(getPhoneNumber());
        return !TextUtils.isEmpty(nicknameOverride) ? nicknameOverride : phone;
    }
}
