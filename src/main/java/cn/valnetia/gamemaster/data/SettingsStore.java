/*
 * Synchronized static helpers that read and write int values in a PrefsStore named "settings".
 * Each call logs its key and ignores a null context or empty key; a read then returns defValue.
 */
package cn.valnetia.gamemaster.data;

import android.content.Context;

import com.dalvolin.common.Logger;
import com.dalvolin.common.utils.StringUtils;

/**
 * 系统配置存储
 */
public class SettingsStore {

    /**
     * 文件名称
     */
    private static final String CONFIG = "settings";

    public static synchronized void writeInt(Context context, String key, int value) {
        if (context == null || StringUtils.isEmpty(key)) return;
        Logger.logInfo("DalvolinData", String.format("SP write value key=%s  value=%s", key, value));
        // A new PrefsStore is built for each call; nothing is cached between calls.
        new PrefsStore(context, CONFIG).setValue2(key, value);
    }

    public static synchronized int readInt(Context context, String key, int defValue) {
        if (context == null || StringUtils.isEmpty(key)) return defValue;
        Logger.logInfo("DalvolinData", String.format("SP read value key=%s", key));
        return new PrefsStore(context, CONFIG).getInt(key, defValue);
    }

}
