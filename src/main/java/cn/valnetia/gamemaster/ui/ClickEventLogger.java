/*
 * Forwards a click name to StatEventLogger as a "click" event, through a single shared instance;
 * each call adds one event.
 */
package cn.valnetia.gamemaster.ui;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.constants.StatEventLogger;

/**
 * Reports taps on the main screen's navigation (e.g. "gameslist click") as "click" events of the
 * service's event report.
 */
public class ClickEventLogger {

    /**
     * Created once at class load, so getInstance always returns the same object.
     */
    private static final ClickEventLogger instance = new ClickEventLogger();

    public static ClickEventLogger getInstance() {
        return instance;
    }

    public void log(@NonNull Context context, @NonNull String clickName) {
        StatEventLogger.addEvent("click", clickName);
    }
}
