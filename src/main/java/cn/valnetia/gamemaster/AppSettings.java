/*
 * Keeps process-wide settings in static fields: the application context, a lazily built SdkConfig
 * singleton, the channel name, uuid, the new-games flag and an external directory. getSdkConfig
 * passes the context stored by init, so init has to run first.
 */
package cn.valnetia.gamemaster;

import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.dalvolin.common.data.LoadMode;
import com.dalvolin.common.data.SdkConfig;

import java.io.File;

/**
 * 本地设置值读取
 */
public class AppSettings {

    public static int initResult = -1;

    private static Context appContext;

    private static SdkConfig sdkConfig;

    public static void init(Context context) {
        // The application context is stored instead of the caller's, so later SdkConfig inits get
        // a context that outlives any single activity.
        appContext = context.getApplicationContext();
        // 先让SdkConfig对象初始化好
        getSdkConfig();
    }

    @NonNull
    public static SdkConfig getSdkConfig() {
        return getOrCreateSdkConfig(appContext);
    }

    /**
     * 创建SdkConfig单例，或者获取已创建的单例
     */
    @NonNull
    public static SdkConfig getOrCreateSdkConfig(@NonNull Context context) {
        // The class lock makes sure only one SdkConfig is created across threads. A config that is
        // not yet initialized gets init again on the next call, using whatever LoadMode is current
        // at that time.
        synchronized (AppSettings.class) {
            SdkConfig result = sdkConfig;
            if (result == null) {
                result = new SdkConfig();
                sdkConfig = result;
                sdkConfig.init(context, LoadMode.currentMode);
            } else if (!result.isInitialized()) {
                sdkConfig.init(context, LoadMode.currentMode);
            }
            return result;
        }
    }

    @SuppressWarnings("FieldCanBeLocal")
    private static String channelName;

    public static String getChannelName() {
        return channelName;
    }

    public static void setChannelName(String channelName) {
        AppSettings.channelName = channelName;
    }

    private static String uuid;

    public static String getUuid() {
        return uuid;
    }

    public static void setUuid(String uuid) {
        AppSettings.uuid = uuid;
    }

    private static boolean newGamesEnabled;

    public static boolean isNewGamesEnabled() {
        return newGamesEnabled;
    }

    public static void setNewGamesEnabled(boolean newGamesEnabled) {
        AppSettings.newGamesEnabled = newGamesEnabled;
    }

    private static File externalDir;

    public static File getExternalDir() {
        if (externalDir == null) {
            // Computed on first call and cached, as a folder inside the public Downloads
            // directory.
            externalDir = Environment.getExternalStoragePublicDirectory(String.format("%s/xunyou_game", Environment.DIRECTORY_DOWNLOADS));
        }
        return externalDir;
    }

}
