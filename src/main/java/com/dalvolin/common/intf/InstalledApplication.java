/*
 * Immutable record of an installed app. It writes itself as a JSON object with uid, packageName
 * and label keys, and readFromJson reads that object back.
 */
package com.dalvolin.common.intf;

import android.support.annotation.NonNull;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.dalvolin.common.JsonWritable;
import com.dalvolin.common.json.JsonHelper;

import java.io.IOException;

/**
 * 一个已安装的应用
 */
public class InstalledApplication implements JsonWritable {

    public final int uid;
    @NonNull
    public final String packageName;
    @NonNull
    public final String label;

    public InstalledApplication(int uid, @NonNull String packageName, @NonNull String label) {
        this.uid = uid;
        this.packageName = packageName;
        this.label = label;
    }

    @Override
    public void writeJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("uid").value(uid);
        writer.name("packageName").value(packageName);
        writer.name("label").value(label);
        writer.endObject();
    }

    /**
     * 读取 writeJson 写出的对象；缺少的字段为 0 或 ""
     */
    @NonNull
    public static InstalledApplication readFromJson(@NonNull JsonReader reader) throws IOException {
        int uid = 0;
        String packageName = null;
        String label = null;
        reader.beginObject();
        while (reader.hasNext()) {
            // Keys may come in any order and unknown keys are skipped, so objects with extra
            // fields still read.
            switch (reader.nextName()) {
                case "uid":
                    uid = JsonHelper.readInt(reader);
                    break;
                case "packageName":
                    packageName = JsonHelper.readString(reader);
                    break;
                case "label":
                    label = JsonHelper.readString(reader);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        // Missing strings become "" because the constructor takes non-null values:
        // {"uid":10123,"packageName":"a.b"} gives uid 10123, package "a.b" and label "".
        return new InstalledApplication(uid, packageName == null ? "" : packageName, label == null ? "" : label);
    }
}
