/*
 * Reports whether Wi-Fi and mobile data are switched on, using system services from the given
 * Context. getMobileDataState checks the SIM first. It then reads the data switch by reflection
 * before Android 8.0, or through TelephonyManager from 8.0 on, and isMobileDataEnabled folds its
 * three-way result into a boolean. No state is kept between calls.
 */
package com.dalvolin.common.network2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.dalvolin.common.TriState;

import java.lang.reflect.Method;

/**
 * 关于网络可用性的检验和查询的工具类
 * <ul>
 * <li/>分为Wi-Fi和移动网络两大类
 * </ul>
 */
public class NetworkState {

    /**
     * 判断Wi-Fi是否可用
     *
     * @param context 上下文
     * @return true：Wi-Fi已开启或正在开启；false：Wi-Fi不可用
     */
    public static boolean isWifiEnabled(@NonNull Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            int wifiState = wifiManager.getWifiState();
            // A Wi-Fi adapter that is still starting counts as enabled; the disabling, disabled
            // and unknown states give false.
            return wifiState == WifiManager.WIFI_STATE_ENABLED
                    || wifiState == WifiManager.WIFI_STATE_ENABLING;
        }
        return false;
    }

    /**
     * 获取移动数据状态
     *
     * @param context 上下文
     * @return 移动数据的状态
     */
    @NonNull
    public static TriState getMobileDataState(@NonNull Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return TriState.UNKNOWN;
        }
        int simState = telephonyManager.getSimState();
        if (TelephonyManager.SIM_STATE_ABSENT == simState) {
            return TriState.OFF; // 无SIM卡，不可以用移动网络
        }
        // Only the absent and unknown SIM states end early; any other state, including a locked
        // SIM, goes on to read the data switch.
        if (TelephonyManager.SIM_STATE_UNKNOWN == simState) {
            return TriState.UNKNOWN;
        }
        if (isPreOreo()) {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return TriState.UNKNOWN;
            }
            try {
                // getMobileDataEnabled is reached by reflection on ConnectivityManager; if the
                // lookup or the call throws, the exception is swallowed and UNKNOWN is returned.
                Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
                method.setAccessible(true);
                Object value = method.invoke(cm);
                // A result that is not a Boolean also falls through to UNKNOWN.
                if (value instanceof Boolean) {
                    return ((Boolean) value) ? TriState.ON : TriState.OFF;
                }
            } catch (Exception e) {
                // Do nothing
            }
            return TriState.UNKNOWN;
        }
        // From Android 8.0 TelephonyManager.isDataEnabled is read directly, so this branch only
        // returns ON or OFF.
        return telephonyManager.isDataEnabled() ? TriState.ON : TriState.OFF;
    }

    /**
     * 获取SIM卡状态
     *
     * @param context 上下文
     * @return SIM卡状态
     */
    public static int getSimState(@NonNull Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is reported as SIM_STATE_UNKNOWN instead of failing.
        return telephonyManager == null ? TelephonyManager.SIM_STATE_UNKNOWN : telephonyManager.getSimState();
    }

    /**
     * 判断移动数据是否可用
     *
     * @param context 上下文
     * @return true：移动数据已开启；false：移动数据未开启或状态未知
     */
    public static boolean isMobileDataEnabled(@NonNull Context context) {
        // UNKNOWN maps to false, the same as OFF.
        return TriState.ON.equals(getMobileDataState(context));
    }

    /**
     * 系统版本是否低于Android 8.0（API 26）
     */
    public static boolean isPreOreo() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

}
