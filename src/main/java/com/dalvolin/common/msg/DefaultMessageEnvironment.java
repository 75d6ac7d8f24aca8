/*
 * Supplies the Context and MessageBuilder that message code reads through MessageEnvironment. The
 * constructor keeps the application context, turns the source type into a ClientType and the phone
 * number and channel into a DeviceInfo, and builds one MessageBuilder from them. getBuilder then
 * hands out that same builder on every call.
 */
package com.dalvolin.common.msg;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dalvolin.common.data.ClientType;
import com.dalvolin.common.data.Defines;
import com.dalvolin.common.network2.ConnectionType;

/**
 * 默认消息的信息类
 */
public class DefaultMessageEnvironment implements MessageEnvironment {

    private final Context appContext;
    /**
     * SDK接入渠道
     */
    private final Defines.SourceType sourceType;
    /**
     * 应用ID
     */
    @NonNull
    private final String appId;
    /**
     * 应用版本号
     */
    @NonNull
    private final String appVersion;

    /**
     * 网络连接类型
     */
    @NonNull
    private final ConnectionType connectionType;

    private final MessageBuilder builder;

    public DefaultMessageEnvironment(Context appContext,
                                     Defines.SourceType sourceType,
                                     String phoneNumber,
                                     String channelId,
                                     @NonNull String appId,
                                     @NonNull String appVersion,
                                     @NonNull ConnectionType connectionType) {
        // Only the application context is kept, not the caller's context; the builder below is
        // still given the context as passed.
        this.appContext = appContext.getApplicationContext();
        this.sourceType = sourceType;
        this.appId = appId;
        this.appVersion = appVersion;
        this.connectionType = connectionType;
        this.builder =
                new MessageBuilder(appContext,
                        toDataSource(sourceType),
                        DeviceInfo.create(phoneNumber, channelId));
    }

    /**
     * SDK和ROM接入算作SDK，其余算作APP
     */
    static ClientType toDataSource(Defines.SourceType sourceType) {
        // SDK and ROM map to ANDROID_SDK and every other value maps to ANDROID_APP; a null
        // sourceType makes the switch throw NullPointerException.
        switch (sourceType) {
            case SDK:
            case ROM:
                return ClientType.ANDROID_SDK;
            default:
                return ClientType.ANDROID_APP;
        }
    }

    @Override
    public Context getContext() {
        return this.appContext;
    }

    @Override
    public MessageBuilder getBuilder() {
        return this.builder;
    }

}
