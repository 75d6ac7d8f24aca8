/*
 * Reads the system airplane-mode setting and maps it to a TriState: 0 gives OFF, any other value
 * gives ON, and a missing setting gives UNKNOWN.
 */
package com.dalvolin.airplane;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.dalvolin.common.TriState;

/**
 * 飞行模式检测器
 */
public class AirplaneModeDetector {

    /**
     * The value is read from Settings.System, whose AIRPLANE_MODE_ON constant is deprecated, hence
     * the suppression.
     */
    @SuppressWarnings("deprecation")
    private static TriState queryAirplaneMode(ContentResolver resolver) {
        try {
            final int result = Settings.System.getInt(resolver, Settings.System.AIRPLANE_MODE_ON);
            return result == 0 ? TriState.OFF : TriState.ON;
        } catch (Settings.SettingNotFoundException e) {
            return TriState.UNKNOWN;
        }
    }

    /**
     * 确定飞行模式状态
     *
     * @param context Context
     * @return 程序认为的飞行模式状态
     */
    public static TriState getAirplaneMode(final Context context) {
        return queryAirplaneMode(context.getContentResolver());
    }
}
