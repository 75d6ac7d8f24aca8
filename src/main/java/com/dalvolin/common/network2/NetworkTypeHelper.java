/*
 * Reports the radio network type as a TelephonyManager NETWORK_TYPE value, and reports LTE as 20
 * when the service state shows a 5G NR connection. getNetworkType reads the public type, then
 * prefers the hidden per-subscription getDataNetworkType for the default data subscription. Only
 * an LTE result goes on to adjustForNr, which looks for NR state markers in the ServiceState text.
 * Both hidden calls go through reflection, and any failure keeps the value already found.
 */
package com.dalvolin.common.network2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * 获取网络类型（LTE下检测是否已连接5G NR）
 */
class NetworkTypeHelper {

    /**
     * Same value as TelephonyManager.NETWORK_TYPE_NR on newer SDKs.
     */
    private static final int NETWORK_TYPE_NR = 20;

    /**
     * Matches SubscriptionManager.INVALID_SUBSCRIPTION_ID.
     */
    private static final int INVALID_SUBSCRIPTION_ID = -1;

    /**
     * 获取当前系统的网络类型
     *
     * @param context Context对象
     * @return 网络类型，取值同{@link TelephonyManager#getNetworkType()}；LTE下已连接NR时为20
     */
    public static int getNetworkType(@NonNull Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        // No permission.
        if (Build.VERSION.SDK_INT >= 29 && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }

        //noinspection deprecation
        int networkType = telephonyManager.getNetworkType();

        // A missing method, denied access or invocation error leaves the public getNetworkType
        // value in place.
        try {
            // Below API 24 this is -1, so only the public value is used.
            int subId = getDefaultDataSubId();
            if (subId != INVALID_SUBSCRIPTION_ID) {
                @SuppressLint("PrivateApi")
                Method method = TelephonyManager.class.getDeclaredMethod("getDataNetworkType", int.class);
                method.setAccessible(true);
                networkType = (int) method.invoke(telephonyManager, subId);
            }
        } catch (Throwable ignored) {
        }

        // Example: if the data subscription reports LTE (13) and the service state text contains
        // "nrState=CONNECTED", the result is 20. Any non-LTE type is returned unchanged.
        return networkType == TelephonyManager.NETWORK_TYPE_LTE ? adjustForNr(context, networkType) : networkType;
    }

    private static int adjustForNr(Context context, int networkType) {
        // Below API 29, LTE is returned as is without inspecting the service state.
        if (Build.VERSION.SDK_INT < 29) {
            return networkType;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return networkType;
        }
        // No permission.
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return networkType;
        }

        try {
            // Starts from the default ServiceState and swaps in the one for the default data
            // subscription when a valid id exists, so the subscription carrying data is the one
            // checked.
            ServiceState serviceState = telephonyManager.getServiceState();
            int subId = getDefaultDataSubId();
            if (subId != INVALID_SUBSCRIPTION_ID) {
                @SuppressLint("PrivateApi")
                Method method = TelephonyManager.class.getDeclaredMethod("getServiceStateForSubscriber", int.class);
                method.setAccessible(true);
                serviceState = (ServiceState) method.invoke(telephonyManager, subId);
            }
            if (serviceState != null) {
                if (isNrConnected(serviceState.toString())) {
                    networkType = NETWORK_TYPE_NR;
                }
            }
        } catch (Throwable ignored) {
        }

        return networkType;
    }

    private static int getDefaultDataSubId() {
        return Build.VERSION.SDK_INT >= 24 ? SubscriptionManager.getDefaultDataSubscriptionId() : INVALID_SUBSCRIPTION_ID;
    }

    /**
     * Only the substrings "nrState=NOT_RESTRICTED" and "nrState=CONNECTED" count; a null or empty
     * string yields false.
     */
    private static boolean isNrConnected(String serviceStateAsString) {
        // Check whether the String form of ServiceState contains text related to 5G.
        return !TextUtils.isEmpty(serviceStateAsString) && (serviceStateAsString.contains("nrState=NOT_RESTRICTED") || serviceStateAsString.contains("nrState=CONNECTED"));
    }
}
