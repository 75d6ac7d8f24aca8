/*
 * Counts the device's current networks by transport through ConnectivityManager and answers yes/no
 * questions from those counts. Every query rescans getAllNetworks, so results reflect the moment
 * of the call and nothing is cached. init must run first. Until then, or when the manager is
 * missing or throws, every count is 0 and every query returns false.
 */
package com.dalvolin.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.support.annotation.NonNull;

/**
 * 同时存在的网络通路：Wi-Fi 与移动数据。
 * <p>
 * isXxxNetwork tells whether such a network is connected at all; isXxxAvailable whether it is
 * validated (can reach the internet). isDualWifi: two Wi-Fi networks at once.
 */
public class NetworkConnectivity {

    private static Context appContext;

    public static void init(@NonNull Context context) {
        // The application context is kept so the static field does not hold a shorter-lived
        // context; the given context is used when getApplicationContext returns null.
        appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    private static int count(int transport, boolean validated) {
        if (appContext == null) {
            return 0;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return 0;
        }
        int n = 0;
        try {
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                // A network whose capabilities cannot be read is skipped rather than counted.
                if (caps == null || !caps.hasTransport(transport)) {
                    continue;
                }
                // With validated set, only networks the system has marked validated are counted;
                // e.g. a connected Wi-Fi with no internet counts for isWifiNetwork but not for
                // isWifiAvailable.
                if (validated && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    continue;
                }
                ++n;
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from the manager, such as a SecurityException, makes the whole
            // count 0 rather than a partial number.
            return 0;
        }
        return n;
    }

    public static boolean isWifiNetwork() {
        return count(NetworkCapabilities.TRANSPORT_WIFI, false) > 0;
    }

    public static boolean isMobileNetwork() {
        return count(NetworkCapabilities.TRANSPORT_CELLULAR, false) > 0;
    }

    public static boolean isWifiAvailable() {
        return count(NetworkCapabilities.TRANSPORT_WIFI, true) > 0;
    }

    public static boolean isMobileAvailable() {
        return count(NetworkCapabilities.TRANSPORT_CELLULAR, true) > 0;
    }

    public static boolean isDualWifi() {
        // Counted without the validated check, so two Wi-Fi networks give true even when neither
        // reaches the internet.
        return count(NetworkCapabilities.TRANSPORT_WIFI, false) > 1;
    }
}
