/*
 * Implements ConnectionType by reading the active NetworkInfo from ConnectivityManager on every
 * call. A single instance is created lazily under a class lock. It keeps the last seen kind and a
 * counter, id, that grows whenever a refresh sees a different kind. getState, getConnectionKind()
 * and the isReady/isWifi/isMobile helpers all go through refresh, so any of these reads can raise
 * id. Static helpers classify a NetworkInfo or a TelephonyManager network type without the
 * instance, and getInstance() and getNetworkInfo return null until init has run.
 */
package com.dalvolin.common.network2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

/**
 * 从 ConnectivityManager 读取当前网络状态。
 * <p>
 * One instance per process, created by {@link #init(Context)}; each query reads the live state.
 */
public class NetworkInfoProvider implements ConnectionType {

    /**
     * Volatile, so the double-checked init hands the reference to other threads safely.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile NetworkInfoProvider instance;

    @NonNull
    private final Context context;

    /** 每次状态刷新后递增，可用来识别网络是否变过 */
    private int id;

    /**
     * Starts at UNKNOWN, so the first refresh that sees a known kind raises id from 0 to 1.
     */
    private ConnectionKind lastKind = ConnectionKind.UNKNOWN;

    private NetworkInfoProvider(@NonNull Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public static NetworkInfoProvider init(@NonNull Context context) {
        if (instance == null) {
            synchronized (NetworkInfoProvider.class) {
                if (instance == null) {
                    instance = new NetworkInfoProvider(context);
                    // Seeds lastKind and id with the state at creation.
                    instance.refresh(context);
                }
            }
        }
        return instance;
    }

    /**
     * Null before {@link #init(Context)} has run.
     */
    public static NetworkInfoProvider getInstance() {
        return instance;
    }

    public static NetworkInfoProvider getInstance(@NonNull Context context) {
        return init(context);
    }

    /**
     * The provider as a {@link ConnectionType}, for callers that only need the state.
     */
    public static ConnectionType getNetworkInfo() {
        return instance;
    }

    public static boolean isMobileKind(@Nullable ConnectionKind kind) {
        return kind != null && kind.isMobile();
    }

    @Nullable
    private static NetworkInfo getActiveInfo(@NonNull Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        try {
            // Any RuntimeException from the manager, such as a SecurityException, is treated as no
            // active network.
            return cm.getActiveNetworkInfo();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * 当前连接类型
     */
    @NonNull
    public static ConnectionKind getConnectionKind(@NonNull Context context) {
        NetworkInfo info = getActiveInfo(context);
        if (info == null || !info.isConnected()) {
            return ConnectionKind.DISCONNECT;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            // Ethernet is reported as WIFI, so isWifi is true on a wired connection.
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionKind.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                // For a mobile network the subtype is a TelephonyManager network type, which
                // mobileKindOf maps.
                return mobileKindOf(info.getSubtype());
            default:
                return ConnectionKind.UNKNOWN;
        }
    }

    /**
     * 移动数据网络的类型（不论当前默认网络是否为 Wi-Fi）；读不到时为 UNKNOWN
     */
    @SuppressLint("MissingPermission")
    @NonNull
    public static ConnectionKind getMobileConnectionKind(@NonNull Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return ConnectionKind.UNKNOWN;
        }
        try {
            // Reads the radio's type even when Wi-Fi is the default network; any RuntimeException,
            // such as a SecurityException, gives UNKNOWN.
            return mobileKindOf(tm.getNetworkType());
        } catch (RuntimeException e) {
            return ConnectionKind.UNKNOWN;
        }
    }

    @NonNull
    static ConnectionKind mobileKindOf(int networkType) {
        // Groups network types by generation, with IWLAN counted as 4G; any unlisted type,
        // including NETWORK_TYPE_UNKNOWN, gives UNKNOWN.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return ConnectionKind.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return ConnectionKind.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case 19: // LTE_CA
                return ConnectionKind.MOBILE_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return ConnectionKind.MOBILE_5G;
            default:
                return ConnectionKind.UNKNOWN;
        }
    }

    /**
     * 重新读取网络状态；状态变化时 id 加一
     */
    public ConnectionKind refresh(@NonNull Context context) {
        // The system call runs outside the lock so it does not block getId; only the
        // compare-and-increment is locked.
        ConnectionKind kind = getConnectionKind(context);
        synchronized (this) {
            if (kind != lastKind) {
                lastKind = kind;
                ++id;
            }
        }
        return kind;
    }

    /**
     * 清除记录的状态后重新读取
     */
    public void reset(@NonNull Context context) {
        synchronized (this) {
            // Forcing lastKind to UNKNOWN makes the next refresh count as a change whenever the
            // kind is known, e.g. WIFI, then reset, then WIFI still raises id by one.
            lastKind = ConnectionKind.UNKNOWN;
        }
        refresh(context);
    }

    public synchronized int getId() {
        return id;
    }

    @NonNull
    @Override
    public ConnectionKind getState() {
        // Not a plain getter: it refreshes the recorded state and may raise id.
        return getConnectionKind();
    }

    @NonNull
    public ConnectionKind getConnectionKind() {
        return refresh(context);
    }

    @Override
    public boolean isConnected() {
        NetworkInfo info = getActiveInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * 有可用网络（可能正在连接）
     */
    public boolean isAvailable() {
        NetworkInfo info = getActiveInfo(context);
        return info != null && info.isAvailable();
    }

    /**
     * 已连接且不在切换中
     */
    public boolean isStable() {
        NetworkInfo info = getActiveInfo(context);
        // Requires exactly CONNECTED, so the CONNECTING and DISCONNECTING states give false.
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * 网络信息已就绪：当前连接类型已能确定
     */
    public boolean isReady() {
        // DISCONNECT counts as ready; only a network type or subtype with no mapping gives
        // UNKNOWN.
        return getConnectionKind() != ConnectionKind.UNKNOWN;
    }

    public boolean isWifi() {
        return getConnectionKind() == ConnectionKind.WIFI;
    }

    public boolean isMobile() {
        return getConnectionKind().isMobile();
    }
}
