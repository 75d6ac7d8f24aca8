/*
 * Holds an app's display label and package name as an immutable pair, compares two instances field
 * by field, and writes them as a JSON object with the keys AppLabel and PkgName.
 * MessageBuilder.getAppInfo fills it from a Context.
 */
package com.dalvolin.common.msg;

import android.util.JsonWriter;

import com.dalvolin.common.JsonWritable;
import com.dalvolin.common.Utils;

import java.io.IOException;

/** app相关的消息类 */
public class AppInfo implements JsonWritable {

    /** 应用名称 */
    public final String appLabel;
    /** 包名 */
    public final String pkgName;

    public AppInfo(String appLabel, String pkgName) {
        this.appLabel = appLabel;
        this.pkgName = pkgName;
    }

    /** 比较两个对象相等 */
    @Override
    public boolean equals(Object value) {
        if (this == value) {
            return true;
        }
        if (value == null) {
            return false;
        }
        if (!(value instanceof AppInfo)) {
            return false;
        }
        AppInfo other = (AppInfo) value;
        // Both fields must match through Utils.safeEquals; the identity, null and type checks
        // above only settle the quick cases.
        return Utils.safeEquals(this.appLabel, other.appLabel)
                && Utils.safeEquals(this.pkgName, other.pkgName);
    }

    /** 写入JSON */
    @Override
    public void writeJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        com.dalvolin.common.json.JsonHelper.writeString(writer, "AppLabel", this.appLabel);
        com.dalvolin.common.json.JsonHelper.writeString(writer, "PkgName", this.pkgName);
        writer.endObject();
    }
}
