/*
 * Singleton that turns news-page event names into app event-log entries. Null or empty names are
 * ignored; any other name, such as "click", goes to StatEventLogger behind a fixed prefix.
 */
package cn.valnetia.gamemaster.news.tencent;

import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.constants.StatEventLogger;

/**
 * Events of the news pages for the Tencent news feed. The Tencent SDK is not part of this build,
 * so the events go to the app's own event log.
 */
public class TencentNewsManager {

    private static final TencentNewsManager instance = new TencentNewsManager();

    public static TencentNewsManager getInstance() {
        return instance;
    }

    public void reportMessageToTecent(@Nullable String eventName) {
        if (eventName == null || eventName.isEmpty()) {
            return;
        }
        StatEventLogger.notifyEvent("tencent_news_" + eventName);
    }
}
