/*
 * Builds the MessageEvents payloads that the messaging code sends, stamping each with the
 * ClientType source and DeviceInfo fixed at construction. createParamMessage wraps one string
 * parameter into a one-event list and passes it to createMessage. The static getAppInfo reads the
 * app's label and package name from a Context.
 */
package com.dalvolin.common.msg;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dalvolin.common.data.ClientType;
import com.dalvolin.common.msg.MessageEvents.MessageEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息类，负责包装整个消息的格式
 */
public class MessageBuilder {

    private final MessageInfoProvider infoProvider;

    /** 消息来源类型 */
    private final ClientType source;

    private final DeviceInfo deviceInfo;

    public MessageBuilder(Context context, ClientType source, DeviceInfo deviceInfo) {
        this.source = source;
        this.deviceInfo = deviceInfo;
        // The provider is created once here and shared through getInfoProvider.
        this.infoProvider = new MessageInfoProvider(context);
    }

    /**
     * 获取应用名称和包名并且包装成类型AppInfo
     */
    public static AppInfo getAppInfo(Context context) {
        // The label stays null when the PackageManager or ApplicationInfo is missing, so AppInfo
        // can carry a package name with no label.
        CharSequence appLabel = null;
        String pkgName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            ApplicationInfo info = context.getApplicationInfo();
            if (info != null) {
                appLabel = info.loadLabel(pm);
            }
        }
        return new AppInfo(
                appLabel != null ? appLabel.toString() : null, pkgName);
    }

    /** @return 获取手机设备信息 */
    public DeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    /** @return 获取信息提供者 */
    public MessageInfoProvider getInfoProvider() {
        return this.infoProvider;
    }

    /**
     * 格式化消息
     *
     * @param id     当前用户的ID
     * @param events 自定义的消息事件列表
     * @return 格式化好的消息事件实体
     */
    public MessageEvents createMessage(MessageUserId id,
                                       List<MessageEvent> events) {
        return new MessageEvents(id, this.source, this.deviceInfo, events);
    }

    public MessageEvents createParamMessage(MessageUserId userId, String eventId, String param) {
        Map<String, String> paramMap = new HashMap<String, String>(1);
        // The only key is "param"; because the map has one entry, MessageEvent.writeJson writes
        // just its value, without the key.
        paramMap.put("param", param);
        return createMessage(userId, createEventList(eventId, paramMap));
    }

    /**
     * 创建事件
     *
     * @param eventId 当前事件的ID
     * @param paras   其他参数
     */
    private List<MessageEvent> createEventList(String eventId, Map<String, String> paras) {
        List<MessageEvent> events = new ArrayList<MessageEvent>(1);
        // Time is in whole seconds: 1700000123456 ms divided by 1000 gives 1700000123, dropping
        // the millisecond remainder.
        events.add(new MessageEvent(eventId, System.currentTimeMillis() / 1000, paras));
        return events;
    }

}
