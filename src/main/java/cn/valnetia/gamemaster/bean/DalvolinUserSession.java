/*
 * Holds a login session's user id, access and refresh tokens, expiresIn value and session id.
 * Instances come only from Gson in deSerialer or from a Parcel through CREATOR, since the sole
 * constructor reads a Parcel.
 */
package cn.valnetia.gamemaster.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class DalvolinUserSession implements Parcelable{
    final public String userId;
    final public String accessToken;
    final public String refreshToken;
    final public int expiresIn;
    final public String sessionId;

    /**
     * Read order must mirror writeToParcel: four strings around one int, with expiresIn fourth.
     */
    protected DalvolinUserSession(Parcel in) {
        this.userId = in.readString();
        this.accessToken = in.readString();
        this.refreshToken = in.readString();
        this.expiresIn = in.readInt();
        this.sessionId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(accessToken);
        dest.writeString(refreshToken);
        dest.writeInt(expiresIn);
        dest.writeString(sessionId);
    }

    public static final Creator<DalvolinUserSession> CREATOR = new Creator<DalvolinUserSession>() {
        @Override
        public DalvolinUserSession createFromParcel(Parcel in) {
            return new DalvolinUserSession(in);
        }

        @Override
        public DalvolinUserSession[] newArray(int size) {
            return new DalvolinUserSession[size];
        }
    };

    /**
     * Returns null for a null response or for JSON Gson cannot parse (the error is printed), so
     * callers must handle a null session.
     */
    public static DalvolinUserSession deSerialer(String sessionResponse) {
        DalvolinUserSession userSession = null;
        if(sessionResponse != null) {
            Gson gson = new Gson();
            try {
                userSession = gson.fromJson(sessionResponse, DalvolinUserSession.class);
            }catch(JsonSyntaxException jse) {
                jse.printStackTrace();
            }
        }
        return userSession;
    }
}
