/*
 * Holds process-wide accelerator flags in volatile static fields, together with a set of
 * unsupported game names.
 */
package com.dalvolin.common.data;

import android.support.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;

/**
 * 加速 SDK 的状态
 */
public class SdkState {

    private static volatile boolean error;
    private static volatile boolean paused;
    private static final Set<String> unsupportedGames = new HashSet<>();

    /** 是否出错（不可加速） */
    public static boolean hasError() {
        return error;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void setPaused(boolean isPaused) {
        paused = isPaused;
    }

    /** 游戏是否支持；被标记为不支持的除外都支持 */
    public static boolean isGameSupported(@NonNull String gameName) {
        // The set is guarded by its own monitor, since HashSet is not thread-safe.
        synchronized (unsupportedGames) {
            return !unsupportedGames.contains(gameName);
        }
    }
}
