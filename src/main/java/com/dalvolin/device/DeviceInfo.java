/*
 * Answers questions about the chip and the platform level from Build fields, and stores the MTK
 * progress value in a ConfigStore under the key "key_mtk_progress".
 */
package com.dalvolin.device;

import android.os.Build;
import android.support.annotation.NonNull;

import com.dalvolin.common.net.ConfigStore;

import java.util.Locale;

/**
 * 设备芯片（MTK）信息
 */
public class DeviceInfo {

    /** 本模块的版本名 */
    private static final String VERSION_NAME = "1.0.0";

    /** 设备是否为联发科（MTK）芯片 */
    public static boolean isMtk() {
        // Locale.US keeps the lowercasing independent of the device language; hardware "MT1234"
        // becomes "mt1234" and matches. A null HARDWARE gives false.
        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase(Locale.US);
        return hardware.startsWith("mt");
    }

    /** 是否支持 MTK 双通道加速（MTK 芯片，Android 7 以上） */
    public static boolean isSupported() {
        // VERSION_CODES.N is API level 24.
        return isMtk() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    @NonNull
    public static String getDeviceId() {
        // Built only from manufacturer and model, so every unit of the same model gets the same
        // string.
        return Build.MANUFACTURER + "-" + Build.MODEL;
    }

    @NonNull
    public static String getVersionName() {
        return VERSION_NAME;
    }

    /** 记录加速进度 */
    public static void setProgress(@NonNull ConfigStore store, int progress) {
        store.setInt(0, "key_mtk_progress", progress);
    }
}
