/*
 * Describes the device a message comes from: a phone number and channel given by the caller, plus
 * the system fingerprint and Android release read from Build. Other packages get instances from
 * create, since the constructor is package-private, and each instance is written as a JSON object
 * or compared field by field.
 */
package com.dalvolin.common.msg;

import android.os.Build;
import android.util.JsonWriter;

import com.dalvolin.common.JsonWritable;
import com.dalvolin.common.Utils;

import java.io.IOException;

/** 设备信息 */
public class DeviceInfo implements JsonWritable {

    /**
     * 手机号
     */
    public final String number;

    /**
     * 渠道号
     */
    public final String channel;

    /**
     * 系统指纹
     */
    public final String osVersion;

    /**
     * Android版本号
     */
    public final String androidVersion;

    /**
     * 构造函数
     *
     * @param number         手机号
     * @param channel        渠道号
     * @param osVersion      系统指纹
     * @param androidVersion Android版本号
     */
    DeviceInfo(String number, String channel, String osVersion, String androidVersion) {
        this.number = number;
        this.channel = channel;
        this.osVersion = osVersion;
        this.androidVersion = androidVersion;
    }

    /**
     * 创建设备信息
     *
     * @param number  手机号
     * @param channel 渠道号
     */
    public static DeviceInfo create(String number, String channel) {
        // osVersion takes Build.FINGERPRINT and androidVersion takes Build.VERSION.RELEASE, so
        // these two fields are the same for every instance created in one process.
        return new DeviceInfo(number, channel,
                Build.FINGERPRINT, Build.VERSION.RELEASE);
    }

    /**
     * 写入JSON
     *
     * @param writer json的字段
     */
    @Override
    public void writeJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        // Keys are the lowercase field names number, channel, osVersion and androidVersion, and
        // they are written in that order.
        com.dalvolin.common.json.JsonHelper.writeString(writer, "number", this.number);
        com.dalvolin.common.json.JsonHelper.writeString(writer, "channel", this.channel);
        com.dalvolin.common.json.JsonHelper.writeString(writer, "osVersion", this.osVersion);
        com.dalvolin.common.json.JsonHelper.writeString(writer, "androidVersion", this.androidVersion);
        writer.endObject();
    }

    /**
     * 比较两个对象相等
     *
     * @param  value 比较的对象
     * @return 返回是否相等
     */
    @Override
    public boolean equals(Object value) {
        if (value == this) {
            return true;
        }
        if (value == null) {
            return false;
        }
        if (!(value instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo other = (DeviceInfo) value;
        // All four fields must match; the phone number is compared first, then channel,
        // fingerprint and release.
        return Utils.safeEquals(this.number, other.number)
                && Utils.safeEquals(this.channel, other.channel)
                && Utils.safeEquals(this.osVersion, other.osVersion)
                && Utils.safeEquals(this.androidVersion, other.androidVersion);
    }

}
