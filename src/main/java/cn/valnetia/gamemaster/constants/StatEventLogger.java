package cn.valnetia.gamemaster.constants;

import android.support.annotation.NonNull;
import android.util.Log;

import cn.valnetia.gamemaster.security.GameServiceClient;

import com.dalvolin.common.Logger;

/**
 * 把统计事件转交给 GameServiceClient 上报
 */
public class StatEventLogger {

    /**
     * 添加统计事件
     */
    public static void addEvent(String eventId, @NonNull String param) {
        // Logs only when DalvolinStat debug logging is on. The event is forwarded either way.
        if (Logger.isDebugLoggable("DalvolinStat")) {
            Log.d("ESReport",String.format(" addEvent eventId = %s1 , param = %s2",eventId,param));
        }
        GameServiceClient.sendEventToES2(eventId, param);
    }

    /**
     * 通知上报统计事件
     */
    public static void notifyEvent(String eventId) {
        if (Logger.isDebugLoggable("DalvolinStat")) {
            Log.d("ESReport",String.format("notifyEvent eventId = %s",eventId));
        }
        GameServiceClient.notifyESReport2(eventId);

    }
}
