/*
 * Parses a login reply's JSON into user, session and token objects plus status values. A JSON
 * error is printed and swallowed, so fields read before the failure keep their values and later
 * ones keep Java defaults.
 */
package cn.valnetia.gamemaster.data;

import cn.valnetia.gamemaster.bean.DalvolinTokenInfo;
import cn.valnetia.gamemaster.bean.DalvolinUserInfo;
import cn.valnetia.gamemaster.bean.DalvolinUserSession;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse {

    private int resultCode;
    private DalvolinUserInfo userInfo;
    private DalvolinUserSession sessionInfo;
    private DalvolinTokenInfo tokenInfo;
    private int gotPoints;

    private boolean reactivation;
    private int loginStatus;

    public int getResultCode() {
        return resultCode;
    }

    public DalvolinUserInfo getUserInfo() {
        return userInfo;
    }

    public DalvolinUserSession getSessionInfo() {
        return sessionInfo;
    }

    public int getLoginStatus() {
        return loginStatus;
    }

    public boolean isReactivation() {
        return reactivation;
    }

    public LoginResponse(byte[] bytes) {
        try {

            // The bytes are decoded with the platform default charset.
            JSONObject obj = new JSONObject(new String(bytes));

            resultCode = obj.getInt("resultCode");

            // userInfo is taken only when it is a JSON object; any other value, such as JSON null,
            // is skipped without error.
            if (obj.has("userInfo") && (obj.get("userInfo") instanceof JSONObject)) {
                JSONObject userObj = obj.getJSONObject("userInfo");
                userInfo = DalvolinUserInfo.deserialize(userObj.toString());
            }

            // Unlike userInfo, sessionInfo and tokenInfo are read with getJSONObject, which throws
            // JSONException when the key is missing or not an object. When that happens, the catch
            // leaves them and every field after them at defaults.
            JSONObject sessionOjb = obj.getJSONObject("sessionInfo");
            if (sessionOjb != null) {
                sessionInfo = DalvolinUserSession.deSerialer(sessionOjb.toString());
            }

            JSONObject tokenObj = obj.getJSONObject("tokenInfo");
            if (tokenObj != null) {
                tokenInfo = DalvolinTokenInfo.deserialize(tokenObj.toString());
            }

            if (obj.has("gotPoints")) {
                gotPoints = obj.getInt("gotPoints");
            }

            // Defaults to 0 when absent; reactivation likewise defaults to false.
            if (obj.has("loginStatus")) {
                loginStatus = obj.getInt("loginStatus");
            }

            if (obj.has("reactivation")) {
                reactivation = obj.getBoolean("reactivation");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
