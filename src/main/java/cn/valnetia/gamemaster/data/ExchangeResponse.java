/*
 * Parses the JSON body of an exchange reply into fields read through getters. A JSON error is
 * printed and swallowed, so fields set before the failure keep their values and the rest keep
 * their defaults.
 */
package cn.valnetia.gamemaster.data;

import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.bean.DalvolinUserSession;

import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeResponse {

    private int resultCode;
    private String errorInfo;
    private String couponContent;
    private DalvolinUserSession sessionInfo;


    /**
     * Stays 0 when the reply has no usedPoints key; remainPoints likewise stays 0.
     */
    private int usedPoints = 0;
    private int remainPoints;

    public int getResultCode() {
        return resultCode;
    }

    public DalvolinUserSession getSessionInfo() {
        return sessionInfo;
    }

    @Nullable
    public String getCouponContent() {
        return couponContent;
    }

    public int getUsedPoints() {
        return usedPoints;
    }

    public int getRemainPoints() {
        return remainPoints;
    }

    public ExchangeResponse(byte[] bytes) {
        try {
            // The bytes are decoded with the platform default charset.
            JSONObject obj = new JSONObject(new String(bytes));

            // Required key: if it is absent, getInt throws and every field after it is left unset.
            resultCode = obj.getInt("resultCode");

            if (obj.has("errorInfo")) {
                errorInfo = obj.getString("errorInfo");
            }

            if (obj.has("sessionInfo")) {
                JSONObject sessionOjb = obj.getJSONObject("sessionInfo");
                // The nested object is passed back as text because this deserializer takes a
                // string.
                sessionInfo = DalvolinUserSession.deSerialer(sessionOjb.toString());
            }

            if (obj.has("couponContent")) {
                couponContent = obj.getString("couponContent");
            }

            if (obj.has("usedPoints")) {
                usedPoints = obj.getInt("usedPoints");
            }

            if (obj.has("remainPoints")) {
                remainPoints = obj.getInt("remainPoints");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
