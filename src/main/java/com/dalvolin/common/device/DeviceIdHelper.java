/*
 * Returns a device id cached in a volatile field. The id is computed once under the class lock,
 * using double-checked locking.
 */
package com.dalvolin.common.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 设备 Id：ANDROID_ID；取不到时生成一个随机 Id 并保存
 */
public class DeviceIdHelper {

    private static volatile String deviceId;

    @SuppressLint("HardwareIds")
    @NonNull
    public static String getDeviceId(@NonNull Context context) {
        String result = deviceId;
        if (result != null) {
            return result;
        }
        synchronized (DeviceIdHelper.class) {
            // Checked again under the lock, so two threads racing past the first check compute the
            // id only once.
            if (deviceId != null) {
                return deviceId;
            }
            try {
                result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (RuntimeException e) {
                result = null;
            }
            // An empty ANDROID_ID, or one whose read threw, falls back to the id saved in the
            // "device_id" preferences. If none is saved, a new 32-character hex UUID is made and
            // saved there.
            if (TextUtils.isEmpty(result)) {
                SharedPreferences prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
                result = prefs.getString("id", null);
                if (result == null) {
                    result = UUID.randomUUID().toString().replace("-", "");
                    prefs.edit().putString("id", result).apply();
                }
            }
            deviceId = result;
            return result;
        }
    }
}
