/*
 * Holds one login session's user id, access and refresh tokens, expiry value, session id and last
 * update time, and stores it as a protobuf message in the data file "sessioninfo". load rebuilds
 * an instance from that file, save writes the output of toByteArray over it, and delete removes
 * it. The update time is set from the current clock on construction and then replaced by the
 * stored time when an instance is loaded.
 */
package cn.valnetia.gamemaster.data;

import android.text.TextUtils;

import cn.valnetia.gamemaster.pb.ProtoDescriptors;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalvolin.common.Utils;
import com.dalvolin.file.FileUtils;

import java.io.File;

/**
 * 会话信息，用于存放关于登录会话的信息
 */
public class SessionInfo {

    private final String userId;
    private String accessToken;
    private String refreshToken;
    private int expiresIn;
    private final String sessionId;
    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis or from the stored
     * message.
     */
    private long updateTimeMillis;

    public SessionInfo(String userId, String accessToken, String refreshToken, int expiresIn, String sessionId) {
        this.userId = userId;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.sessionId = sessionId;
        // A new instance counts as updated now; load overwrites this value right after
        // constructing one.
        refreshUpdateTime();
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getUpdateTimeMillis() {
        return updateTimeMillis;
    }

    private void refreshUpdateTime() {
        this.updateTimeMillis = System.currentTimeMillis();
    }

    public static SessionInfo load() {
        File file = FileUtils.getDataFile("sessioninfo");
        byte[] data = FileUtils.readBytes(file);
        // A missing or unreadable file gives null.
        if (data == null) {
            return null;
        }
        // Stays null if parsing fails, so a corrupt file also loads as null.
        SessionInfo result = null;
        try {
            ProtoDescriptors.SessionInfo temp = ProtoDescriptors.SessionInfo.parseFrom(data);
            String userId = temp.getUserId();
            String accessToken = temp.getAccessToken();
            String refreshToken = temp.getRefreshToken();
            int expiresIn = temp.getExpiresIn();
            String sessionId = temp.getSessionId();
            result = new SessionInfo(userId, accessToken, refreshToken, expiresIn, sessionId);
            // Restores the stored time in place of the current time that the constructor set.
            result.updateTimeMillis = temp.getUpdateTokenTimeMillis();
        } catch (InvalidProtocolBufferException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public void save() {
        byte[] data = toByteArray();
        File file = FileUtils.getDataFile("sessioninfo");
        // Overwrites any earlier session file.
        FileUtils.writeBytes(file, data);
    }

    public byte[] toByteArray() {
        ProtoDescriptors.SessionInfo.SessionInfoBuilder builder =
                ProtoDescriptors.SessionInfo.newBuilder();
        // Null or empty strings are left unset, while expiresIn and the update time are always
        // written.
        if (!TextUtils.isEmpty(accessToken)) {
            builder.setAccessToken(accessToken);
        }
        if (!TextUtils.isEmpty(refreshToken)) {
            builder.setRefreshToken(refreshToken);
        }
        if (!TextUtils.isEmpty(userId)) {
            builder.setUserId(userId);
        }
        builder.setExpiresIn(expiresIn);
        if (!TextUtils.isEmpty(sessionId)) {
            builder.setSessionId(sessionId);
        }
        builder.setUpdateTokenTimeMillis(updateTimeMillis);
        return builder.build().toByteArray();
    }

    public static boolean delete() {
        File file = FileUtils.getDataFile("sessioninfo");
        // Returns false when the file does not exist or cannot be removed.
        return file.delete();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof SessionInfo)) {
            return false;
        }
        SessionInfo that = (SessionInfo) o;
        // Compares every field except updateTimeMillis, so two sessions with the same tokens and
        // ids but different update times are equal.
        if (this.expiresIn != that.expiresIn) {
            return false;
        }
        if (!Utils.safeEquals(this.accessToken, that.accessToken)) {
            return false;
        }
        if (!Utils.safeEquals(this.refreshToken, that.refreshToken)) {
            return false;
        }
        if (!Utils.safeEquals(this.sessionId, that.sessionId)) {
            return false;
        }
        if (!Utils.safeEquals(this.userId, that.userId)) {
            return false;
        }
        return true;
    }
}
