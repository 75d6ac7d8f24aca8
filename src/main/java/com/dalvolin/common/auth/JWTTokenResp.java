/*
 * Holds one token answer from the accelerator service and builds it from an
 * android.util.JsonReader in a single forward pass. fromJson must be called with the reader at the
 * start of an object. It consumes that whole object, including any nested scopes object read by
 * readScopes, and leaves the reader just past it. Keys that are absent keep the Java defaults: 0,
 * false or null.
 */
package com.dalvolin.common.auth;

import android.support.annotation.NonNull;
import android.util.JsonReader;
import android.util.JsonToken;

import com.dalvolin.common.json.JsonHelper;

import java.io.IOException;

/**
 * 加速服务的 JWT 鉴权结果
 */
public class JWTTokenResp {

    /** 各业务范围的到期时间 */
    public static class Scopes {
        public long pcInternational;
    }

    public String userId;
    public int userStatus;
    public String accelExpiredTime;
    public String accelToken;
    public int contractStatus;
    /**
     * Boxed so that a missing or empty time can be kept as null, apart from a real zero.
     */
    public Long currentTime;
    public int purchaseTimes;
    public Scopes scopes;
    public String shortId;
    public boolean useContractDiscount;

    /**
     * 解析一个 JSON 对象；未知的字段跳过
     */
    @NonNull
    public static JWTTokenResp fromJson(@NonNull JsonReader reader) throws IOException {
        JWTTokenResp resp = new JWTTokenResp();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "userId":
                    resp.userId = JsonHelper.readString(reader);
                    break;
                case "userStatus":
                    resp.userStatus = JsonHelper.readInt(reader);
                    break;
                case "accelExpiredTime":
                    resp.accelExpiredTime = JsonHelper.readString(reader);
                    break;
                case "accelToken":
                    resp.accelToken = JsonHelper.readString(reader);
                    break;
                case "contractStatus":
                    resp.contractStatus = JsonHelper.readInt(reader);
                    break;
                case "currentTime":
                    String time = JsonHelper.readString(reader);
                    // The time is read as a string and parsed with Long.valueOf: "12345" becomes
                    // 12345L, while text that is not a number throws NumberFormatException out of
                    // fromJson.
                    resp.currentTime = (time == null || time.isEmpty()) ? null : Long.valueOf(time);
                    break;
                case "purchaseTimes":
                    resp.purchaseTimes = JsonHelper.readInt(reader);
                    break;
                case "shortId":
                    resp.shortId = JsonHelper.readString(reader);
                    break;
                case "useContractDiscount":
                    resp.useContractDiscount = JsonHelper.readBoolean(reader);
                    break;
                case "scopes":
                    // An explicit JSON null must be consumed with nextNull; scopes then stays
                    // null, the same as when the key is absent.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                    } else {
                        resp.scopes = readScopes(reader);
                    }
                    break;
                default:
                    // skipValue consumes the whole value, nested objects and arrays included, so
                    // the loop stays aligned on the next name.
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return resp;
    }

    @NonNull
    private static Scopes readScopes(@NonNull JsonReader reader) throws IOException {
        Scopes scopes = new Scopes();
        reader.beginObject();
        while (reader.hasNext()) {
            // The name is always consumed first; a null pcInternational or any other key goes to
            // skipValue, leaving pcInternational at 0.
            if ("pcInternational".equals(reader.nextName()) && reader.peek() != JsonToken.NULL) {
                // JsonReader.nextLong accepts a JSON number or a numeric string and throws if the
                // value does not fit in a long.
                scopes.pcInternational = reader.nextLong();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return scopes;
    }
}
