/*
 * Records which one-time tips have been shown, as one boolean per tip key in a private preferences
 * file. A lazily created instance, shared by the whole process, is built from AppMain's context.
 * isShown is false for a key never set, and clear makes every tip show again.
 */
package cn.valnetia.gamemaster.ui.tips;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.AppMain;

/**
 * 加速提示记录: which one-time accel tips of the home page were already shown.
 */
public class AccTipsPrefs {

    private static final String PREFS_NAME = "acc_tips";

    /**
     * volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile AccTipsPrefs instance;

    private final SharedPreferences prefs;

    private AccTipsPrefs(@NonNull Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static AccTipsPrefs getInstance() {
        if (instance == null) {
            synchronized (AccTipsPrefs.class) {
                if (instance == null) {
                    instance = new AccTipsPrefs(AppMain.getContext());
                }
            }
        }
        return instance;
    }

    public boolean isShown(@NonNull String tip) {
        return prefs.getBoolean(tip, false);
    }

    public void setShown(@NonNull String tip) {
        // apply writes to disk in the background, but isShown sees the new value at once.
        prefs.edit().putBoolean(tip, true).apply();
    }

    /**
     * Forgets every tip, so each shows again.
     */
    public void clear() {
        prefs.edit().clear().apply();
    }
}
