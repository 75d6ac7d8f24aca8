/*
 * Reads and watches the Wi-Fi hotspot state. getWifiApState calls the getWifiApState method of the
 * Wi-Fi system service by reflection, and isWifiApEnabled treats enabling or enabled as on.
 * registerReceiver installs one shared receiver for hotspot state broadcasts, which forwards each
 * change to WifiApStateDispatcher. unregisterReceiver removes it and must be given the context the
 * receiver was registered on, as Android requires.
 */
package cn.valnetia.gamemaster.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.valnetia.gamemaster.event.WifiApStateDispatcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WifiApHelper {

    /**
     * Holds the single registered receiver; null means none is registered, which keeps
     * registerReceiver from registering twice.
     */
    private static WifiApReceiver receiver;

    private static int getWifiApState(Context context) {
        // The application context is used for the system service lookup, whatever context the
        // caller passes.
        Context appCtx = context.getApplicationContext();
        Object o = appCtx.getSystemService(Context.WIFI_SERVICE);
        int state = 14;// WifiManager.WIFI_AP_STATE_FAILED
        if (o != null) {
            try {
                // Looked up by name through reflection; if the method is absent, inaccessible or
                // throws, the catch leaves state at the failure value 14.
                Method method = o.getClass().getMethod("getWifiApState");
                method.setAccessible(true);
                Integer i = (Integer) method.invoke(o);
                if (i != null) {
                    state = i;
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // do nothing
            }
        }
        return state;
    }

    @SuppressWarnings("unused")
    public static boolean isWifiApEnabled(Context context) {
        int state = getWifiApState(context);
        // 12 (enabling) and 13 (enabled) both count as on, matching the receiver below; any other
        // value, including the failure default 14, counts as off.
        return state == 13 || state == 12;
    }

    public static void registerReceiver(Context context) {
        if (receiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            receiver = new WifiApReceiver();
            context.registerReceiver(receiver, intentFilter);
        }
    }

    public static void unregisterReceiver(Context context) {
        if (receiver != null) {
            // Cleared after unregistering so a later registerReceiver can register again.
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    static class WifiApReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                // A missing extra reads as 0, which counts as disabled.
                int state = intent.getIntExtra("wifi_state", 0);
                // WIFI_AP_STATE_ENABLING和WIFI_AP_STATE_ENABLED都认为是打开
                boolean enabled = state == 12 || state == 13;
                WifiApStateDispatcher.getInstance().notifyWifiApState(enabled);
            }
        }
    }
}
