/*
 * Gathers local network facts on Android: the attached Wi-Fi IP and frequency, local IPv4
 * addresses read from network interfaces, SSID or default data subscription id, Wi-Fi RSSI, the
 * strongest cellular signal, connection type, Wi-Fi gateway, connection owner uid and host
 * resolution. The Wi-Fi link and local IP lookups run on TaskExecutors and answer through
 * callbacks on that worker thread. The cellular signal read registers a PhoneStateListener and
 * unregisters it once the first result arrives. Interface scans share one rule set: skip loopback,
 * wildcard, link-local and non-IPv4 addresses, and tell cellular interfaces ("rmnet", "ccmni")
 * from Wi-Fi ("wlan") by name. Signal methods use 1 to mean no reading and 2 to mean missing
 * location permission, since real dBm values are negative.
 */
package com.dalvolin.common.network2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.WorkerThread;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthNr;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvolin.common.task.TaskExecutors;
import com.dalvolin.common.network.NetworkConnectivity;
import com.dalvolin.common.network2.ConnectionType.ConnectionKind;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * 本类实现网络相关的功能函数
 */
public class NetworkHelper {


    /**
     * Result of getConnectionType. Each combined value is chosen from three flags: mobile data
     * enabled, Wi-Fi, and dual Wi-Fi.
     */
    public enum ConnectionType {
        DISCONNECT,
        WIFI,
        MOBILE,
        DUAL_WIFI,
        WIFI_AND_MOBILE,
        DUAL_WIFI_AND_MOBILE
    }

    /**
     * Filled by getAllInterfaceInfos and getInterfaceInfo. Its fields are public and mutable, so
     * callers share whatever they change.
     */
    public static class InterfaceInfo {
        /**
         * 0 表示 Wi-Fi，1 表示蜂窝，-1 表示未设置
         */
        public int type;
        public String address;
        public int prefixLength;

        public InterfaceInfo() {
            this.type = -1;
        }
    }

    /**
     * Receives null when no address passed the checks. It is called on the executor thread, not
     * the caller's.
     */
    public interface IpCallback {
        void onResult(@Nullable byte[] ip);
    }

    /**
     * Gets the raw IPv4 bytes, most significant octet first. Returning false skips that address,
     * and the scan moves on to the next address or interface.
     */
    public interface AddressFilter {
        boolean accept(byte[] address);
    }

    /**
     * Gives the *FromInterfaces methods a replaceable source for the interface list. Callers treat
     * a null enumeration the same as finding nothing.
     */
    static class NetworkInterfaceProvider {
        @Nullable
        Enumeration<NetworkInterface> getNetworkInterfaces() throws SocketException {
            return NetworkInterface.getNetworkInterfaces();
        }
    }

    /**
     * Immutable pair of the Wi-Fi IP text and the frequency in MHz. The frequency stays 0 below
     * Lollipop, where WifiInfo cannot report it.
     */
    public static class LinkInfo {
        @NonNull
        private final String ip;
        private final int frequency;

        LinkInfo(@NonNull String ip, int frequency) {
            this.ip = ip;
            this.frequency = frequency;
        }

        @NonNull
        public String getIp() {
            return ip;
        }

        public int getFrequency() {
            return frequency;
        }
    }

    /**
     * 获取当前的附着Wifi的信息
     *
     * @param callback 回调方法
     */
    public static void getWifiLinkInfo(@NonNull final Context context, @NonNull final LinkInfoCallback callback) {
        // All work runs on TaskExecutors and the callback fires on that thread. If WifiManager or
        // WifiInfo is null, the task returns without calling back at all.
        TaskExecutors.execute(new Runnable() {
            @Override
            public void run() {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    return;
                }
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo == null) {
                    return;
                }
                int localIp = wifiInfo.getIpAddress();
                int frequency = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    frequency = wifiInfo.getFrequency();
                }
                LinkInfo linkInfo = new LinkInfo(IpAddressUtil.intToIpString(IpAddressUtil.toBigEndian(localIp)), frequency);
                callback.onLinkInfo(linkInfo);
            }
        });
    }

    /**
     * 接收LinkInfo对象的回调接口
     */
    public interface LinkInfoCallback {
        /**
         * @param linkInfo 返回LinkInfo对象
         */
        void onLinkInfo(@NonNull LinkInfo linkInfo);
    }

    /**
     * 获取指定类型网络地址
     *
     * @param callback 反馈获取到的本地IP地址
     */
    public static void reportLocalIp(@Nullable final AddressFilter filter, @NonNull IpCallback callback) {
        // Binds the filter and callback to LocalIpTask. Its resolveIp scans every interface, not
        // only cellular ones.
        class Task extends LocalIpTask {
            Task() {
                super(filter, callback);
            }

            @Override
            @Nullable
            byte[] resolveIp(@Nullable AddressFilter filter) {
                byte[] ip = getLocalIp(filter);
                // Logs even when ip is null, since no match is an ordinary outcome.
                Log.d("BoostNet", "Local IP: " + IpAddressUtil.bytesToIpString(ip));
                return ip;
            }
        }
        TaskExecutors.execute(new Task());
    }

    /**
     * 获取本地IP
     *
     * @return Local ip
     */
    @Nullable
    static byte[] getLocalIp(@Nullable AddressFilter filter) {
        // A fresh provider on each call reads the live interface list every time.
        return getLocalIpFromInterfaces(new NetworkInterfaceProvider(), filter);
    }

    @Nullable
    static byte[] getLocalIpFromInterfaces(@NonNull NetworkInterfaceProvider nip, AddressFilter filter) {
        // A SocketException while listing returns null, the same as finding no match, so callers
        // cannot tell the two apart.
        try {
            Enumeration<NetworkInterface> interfaces = nip.getNetworkInterfaces();
            if (interfaces != null) {
                return scanInterfaceAddresses(interfaces, filter);
            }
        } catch (SocketException ignore) {
            // ignore
        }
        return null;
    }

    /**
     * Returns the first address found, following interface enumeration order. A later interface is
     * never consulted once an earlier one yields an address.
     */
    private static byte[] scanInterfaceAddresses(@NonNull Enumeration<NetworkInterface> interfaces, AddressFilter filter) {
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            byte[] ip = getIpFromInterface(filter, networkInterface);
            if (ip != null) {
                return ip;
            }
        }
        return null;
    }

    /**
     * 取得本地蜂窝网的IP
     *
     * @param callback 回调器
     */
    public static void reportCellularLocalIp(@Nullable final AddressFilter filter, @NonNull IpCallback callback) {
        // Same flow as reportLocalIp, but resolveIp only looks at interfaces that pass
        // isMobileInterface.
        TaskExecutors.execute(new LocalIpTask(filter, callback) {
            @Nullable
            @Override
            byte[] resolveIp(@Nullable AddressFilter filter) {
                byte[] ip = getCellularLocalIp(filter);
                Log.d("BoostNet", "Cellular Local IP: " + IpAddressUtil.bytesToIpString(ip));
                return ip;
            }
        });
    }


    @Nullable
    static byte[] getCellularLocalIp(@Nullable AddressFilter filter) {
        return getCellularLocalIpFromInterfaces(filter, new NetworkInterfaceProvider());
    }

    @Nullable
    static byte[] getCellularLocalIpFromInterfaces(@Nullable AddressFilter filter,
                                                   @NonNull NetworkInterfaceProvider nip) {
        try {
            Enumeration<NetworkInterface> interfaces = nip.getNetworkInterfaces();
            if (interfaces == null) {
                return null;
            }
            // Non-cellular interfaces are skipped before their addresses are read, so the filter
            // is only asked about cellular addresses.
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!isMobileInterface(networkInterface)) {
                    continue;
                }
                byte[] ip = getIpFromInterface(filter, networkInterface);
                if (ip != null) {
                    return ip;
                }
            }
        } catch (SocketException ignore) {
            // ignore
        }
        return null;
    }

    @Nullable
    private static byte[] getIpFromInterface(@Nullable AddressFilter filter, @NonNull NetworkInterface networkInterface) {
        for (Enumeration<InetAddress> addrEnum = networkInterface.getInetAddresses(); addrEnum.hasMoreElements();) {
            InetAddress inetAddress = addrEnum.nextElement();
            //We only integrate IPV4
            if (inetAddress.isLoopbackAddress() || inetAddress.isAnyLocalAddress() || inetAddress.isLinkLocalAddress() ||
                    !(inetAddress instanceof Inet4Address)) {
                continue;
            }
            byte[] bi = inetAddress.getAddress();
            // A null filter accepts every address that survives the checks above.
            if (filter != null) {
                if (!filter.accept(bi)) {
                    continue;
                }
            }
            // Returns a copy, so a caller that changes the array leaves the InetAddress bytes
            // untouched.
            return Arrays.copyOf(bi, bi.length);
        }
        return null;
    }

    /**
     * Matching is case-insensitive and by substring: "rmnet_data0" and "CCMNI1" count, "wlan0"
     * does not.
     */
    private static boolean isMobileInterface(@NonNull NetworkInterface networkInterface) {
        String name = networkInterface.getName();
        if (name == null) {
            return false;
        }
        name = name.toLowerCase();
        return name.contains("rmnet") || name.contains("ccmni");
    }


    /**
     * Template runnable: run calls resolveIp, then calls the callback exactly once, passing null
     * when nothing was found.
     */
    private abstract static class LocalIpTask implements Runnable {

        @NonNull
        private final IpCallback callback;

        @Nullable
        private final AddressFilter filter;

        LocalIpTask(@Nullable AddressFilter filter, @NonNull IpCallback callback) {
            this.callback = callback;
            this.filter = filter;
        }

        @Override
        public void run() {
            byte[] ip = resolveIp(this.filter);
            this.callback.onResult(ip);
        }

        @Nullable
        abstract byte[] resolveIp(@Nullable AddressFilter filter);
    }

    /**
     * 获取SSID或NetworkName
     *
     * @param ct 连接类型，为null时无法判断Wifi还是蜂窝
     * @return SSID或NetworkName，若获取不到，返回null
     */
    @Nullable
    public static String getSsidOrNetworkName(Context context, ConnectionKind ct) {
        // DISCONNECT and UNKNOWN give null and WIFI gives the SSID. Any other kind, null included,
        // gives the default data subscription id as text, e.g. "0" below API 22 or when the lookup
        // fails.
        if (ct == ConnectionKind.DISCONNECT || ct == ConnectionKind.UNKNOWN) {
            return null;
        }
        if (ct == ConnectionKind.WIFI) { // Wifi
            return getWifiSSID(context);
        }
        // 蜂窝
        return String.valueOf(getDefaultDataSubId(context));
    }

    /**
     * 获取当前WIFI连接SSID
     */
    @Nullable
    private static String getWifiSSID(Context context) {
        // The SSID is returned as WifiInfo gives it, with any surrounding quotes kept.
        // RuntimeExceptions from the system service become null.
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return null;
            }
            final WifiInfo wi = wifiManager.getConnectionInfo();
            if (wi != null) {
                String ssid = wi.getSSID(); // 可能返回 "<unknown ssid>", 过滤掉
                // Only this exact placeholder string is mapped to null.
                return "<unknown ssid>".equals(ssid) ? null : ssid;
            }
        } catch (RuntimeException ignore) {
            // ignore
        }
        return null;
    }


    /**
     * 获取 Wi-Fi信号强度RSSI
     * Wi-Fi 信号强度, 例如-30dBm - -45dBm很近, -90dBm没信号.
     *
     * @param ct 连接类型
     * @return 若获取不到信号强度返回1
     */
    public static int getWifiRssi(@NonNull Context context, @NonNull ConnectionKind ct) {
        // 1 works as the no-reading value because real RSSI values are negative dBm. Only the WIFI
        // kind is queried; any other kind returns 1.
        int wifiSignal = 1;
        if (ct == ConnectionKind.DISCONNECT || ct == ConnectionKind.UNKNOWN) {
            return wifiSignal;
        }
        if (ct == ConnectionKind.WIFI) { // Wifi
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    return wifiSignal;
                }
                final WifiInfo wi = wifiManager.getConnectionInfo();
                if (wi != null) {
                    wifiSignal = wi.getRssi();
                }
            } catch (RuntimeException ignore) {
                // ignore
            }
        }
        return wifiSignal;
    }

    public interface MobileSignalCallback {
        void onGetMobileInfoResult(int rssi);
    }

    /**
     * Delivers exactly one reading. It gives 1 at once when there is no TelephonyManager;
     * otherwise it waits for the first signal-strength event.
     */
    public static void getMobileSignalStrength(@NonNull Context context, @NonNull MobileSignalCallback callback) {
        final TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null == telephonyManager) {
            callback.onGetMobileInfoResult(1);
            return;
        }
        final PhoneSignalListener listener = new PhoneSignalListener();
        listener.init(context, new MobileSignalCallback() {
            @Override
            public void onGetMobileInfoResult(int rssi) {
                Log.d("tester", "mobile phone state signal strength rssi = " + rssi);
                // Unregisters before forwarding, so later strength updates never reach the
                // caller's callback.
                listener.stopListening();
                callback.onGetMobileInfoResult(rssi);
            }
        });
        listener.startListening();
    }

    /**
     * init must run before startListening, because context, listener and telephonyManager are only
     * assigned there.
     */
    public static class PhoneSignalListener extends PhoneStateListener {

        private Context context;

        private TelephonyManager telephonyManager;

        private MobileSignalCallback listener;

        public void init(@NonNull Context context, @NonNull MobileSignalCallback listener) {
            this.context = context;
            this.listener = listener;
            this.telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        public void startListening() {
            if (null == telephonyManager) {
                listener.onGetMobileInfoResult(1);
                return;
            }
            // Registers only for signal-strength events. The reading itself comes from
            // getAllCellInfo inside the handler, not from the SignalStrength argument.
            telephonyManager.listen(this, LISTEN_SIGNAL_STRENGTHS);
        }

        public void stopListening() {
            if (null != telephonyManager) {
                // LISTEN_NONE clears every event this listener was registered for.
                telephonyManager.listen(this, LISTEN_NONE);
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From M on, 2 is reported when coarse location (from Q, fine location) is not
                // granted. This keeps it apart from 1, which means no reading.
                if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    listener.onGetMobileInfoResult(2);
                    return;
                }
            }

            // Example: GSM -95, LTE -80 and one cell reporting Integer.MAX_VALUE (the platform's
            // unavailable marker) produce the list [-95, -80]. After sorting, -80 is reported. A
            // null cell list or no usable cells gives 1.
            List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();
            List<Integer> strengthList = new ArrayList<Integer>();
            if (allCellInfo != null) {
                int rssi;
                int tmp;
                for (CellInfo cellInfo : allCellInfo) {
                    // An exception only drops the current cell; the remaining cells are still
                    // read.
                    try {
                        // A cell of a type not matched below keeps 1, the same value that means no
                        // reading, and like an unavailable reading it is skipped.
                        tmp = 1;
                        if (cellInfo instanceof CellInfoGsm) {
                            tmp = ((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm();
                        } else if (cellInfo instanceof CellInfoCdma) {
                            tmp = ((CellInfoCdma) cellInfo).getCellSignalStrength().getDbm();
                        } else if (cellInfo instanceof CellInfoWcdma) {
                            tmp = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getDbm();
                        } else if (cellInfo instanceof CellInfoLte) {
                            //可能有多个基站，找到信号最好最强的（也就是dbm数字最大的，信号dbm一般为负数）
                            tmp = ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                && cellInfo instanceof CellInfoNr) {
                            // CellInfoNr exposes the base CellSignalStrength type, so it is cast
                            // to the NR type before getDbm.
                            tmp = ((CellSignalStrengthNr) ((CellInfoNr) cellInfo).getCellSignalStrength()).getDbm();
                        }
                        rssi = tmp;
                        if (rssi != 1 && rssi != Integer.MAX_VALUE) {
                            strengthList.add(rssi);
                        }
                    } catch (Exception ignore) {

                    }
                }
            }
            // Sorting ascending puts the largest, strongest dBm value last.
            Collections.sort(strengthList);
            if (strengthList.size() >= 1) {
                listener.onGetMobileInfoResult(strengthList.get(strengthList.size() - 1));
            } else {
                listener.onGetMobileInfoResult(1);
            }
        }
    }


    /**
     * 返回当前连接的网络属于(Wifi/蜂窝...)中的哪一种类型
     *
     * @return 返回连接类型，不会返回null
     */
    @NonNull
    public static ConnectionType getConnectionType(Context context) {
        // Decision table for a connected device. Mobile data on with Wi-Fi and dual Wi-Fi gives
        // DUAL_WIFI_AND_MOBILE, and without dual Wi-Fi gives WIFI_AND_MOBILE. Wi-Fi alone gives
        // DUAL_WIFI or WIFI. A connected device without Wi-Fi is MOBILE whatever the mobile-data
        // flag says.
        if (NetworkInfoProvider.getInstance().isConnected()) {
            boolean isMobileDataEnabled = NetworkState.isMobileDataEnabled(context);
            boolean isWifi = NetworkInfoProvider.getInstance(context).isWifi();
            // 判断是不是双Wifi连接
            boolean isDualWifi = NetworkConnectivity.isDualWifi();
            if (isMobileDataEnabled && isWifi && isDualWifi) {
                return ConnectionType.DUAL_WIFI_AND_MOBILE;
            } else if (isMobileDataEnabled && isWifi) {
                return ConnectionType.WIFI_AND_MOBILE;
            } else if (isWifi && isDualWifi) {
                return ConnectionType.DUAL_WIFI;
            } else if (isWifi) {
                return ConnectionType.WIFI;
            } else {
                return ConnectionType.MOBILE;
            }
        }
        return ConnectionType.DISCONNECT;
    }

    /**
     * A null context returns false before any provider is touched.
     */
    public static boolean isDualWifiAndMobile(Context context) {
        if (context == null) {
            return false;
        }
        return ConnectionType.DUAL_WIFI_AND_MOBILE == NetworkHelper.getConnectionType(context);
    }

    @NonNull
    public static ArrayList<InterfaceInfo> getAllInterfaceInfos() {
        final ArrayList<InterfaceInfo> result = new ArrayList<>();
        try {
            final Enumeration<NetworkInterface> iter = NetworkInterface.getNetworkInterfaces();
            while (iter.hasMoreElements()) {
                InterfaceInfo item = new InterfaceInfo();
                NetworkInterface networkInterface = iter.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                String name = networkInterface.getName();
                boolean isValidType = name.contains("wlan") || name.contains("rmnet") || name.contains("ccmni");
                if (!isValidType) {
                    continue;
                }
                final List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                for (InterfaceAddress interfaceAddress: interfaceAddresses) {
                    final InetAddress inetAddress = interfaceAddress.getAddress();
                    if (!(inetAddress instanceof Inet4Address)) {
                        continue;
                    }
                    item.type = name.contains("wlan") ? 0 : 1;
                    item.address = inetAddress.getHostAddress();
                    item.prefixLength = interfaceAddress.getNetworkPrefixLength();
                    result.add(item);
                }
            }
            return result;
        } catch (SocketException ignore) {
            // A SocketException gives an empty list, the same result as no matching interface.
            return new ArrayList<>();
        }
    }

    /**
     * @return 返回NetworkInterface::getInterfaceAddresses()中的第一个InterfaceAddress（只要是IPv4地址即可）
     */
    @Nullable
    public static InterfaceInfo getInterfaceInfo(int wantType) {
        try {
            final Enumeration<NetworkInterface> iter = NetworkInterface.getNetworkInterfaces();
            while (iter.hasMoreElements()) {
                InterfaceInfo item = new InterfaceInfo();
                NetworkInterface networkInterface = iter.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                String name = networkInterface.getName();
                boolean isWantedType = wantType == 1
                        ? (name.contains("rmnet") || name.contains("ccmni"))
                        : name.contains("wlan");
                if (!isWantedType) {
                    continue;
                }
                final List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                for (InterfaceAddress interfaceAddress: interfaceAddresses) {
                    final InetAddress inetAddress = interfaceAddress.getAddress();
                    if (inetAddress instanceof Inet4Address) {
                        item.address = inetAddress.getHostAddress();
                        item.prefixLength = interfaceAddress.getNetworkPrefixLength();
                        return item;
                    }
                }
            }
        } catch (SocketException ignore) {
            // ignore
        }
        return null;
    }

    @Nullable
    public static String getLocalIpv4() {
        final ArrayList<InterfaceInfo> items = getAllInterfaceInfos();
        for (InterfaceInfo item: items) {
            if (!TextUtils.isEmpty(item.address)) {
                return item.address;
            }
        }
        return null;
    }

    /**
     * Reads the gateway from the Wi-Fi DHCP lease. It uses the same low-byte-first int as the link
     * IP, so it goes through the same toBigEndian conversion. It returns null only when the
     * WifiManager or DhcpInfo is missing.
     */
    @WorkerThread
    public static String getGatewayIp(@NonNull Context context) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                return IpAddressUtil.intToIpString(IpAddressUtil.toBigEndian(dhcpInfo.gateway));
            }
        }
        return null;
    }

    /**
     * Below API 22 the result is 0. From API 24 the public static getter is used. On API 22–23 the
     * instance method is looked up by reflection; any failure there is printed and the result
     * stays 0.
     */
    private static int getDefaultDataSubId(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return 0;
        }
        SubscriptionManager subscriptionManager = (SubscriptionManager)context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        int subId = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            subId = SubscriptionManager.getDefaultDataSubscriptionId();
        } else {
            try {
                Method m = SubscriptionManager.class.getDeclaredMethod("getDefaultDataSubId");
                subId = (int)m.invoke(subscriptionManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return subId;
    }

    /**
     * Wraps getAllByName so resolveHostWithResolver can be handed a different resolver.
     */
    static class DnsResolver {

        InetAddress[] resolveAll(String host) throws UnknownHostException {
            return InetAddress.getAllByName(host);
        }
    }

    public static class ConnectionOwnerHelper {

        /**
         * getConnectionOwnerUid exists only from API 29 (Q), so callers should check this before
         * calling it.
         */
        public static boolean isSupported() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        }

        @RequiresApi(api = Build.VERSION_CODES.Q)
        public static int getConnectionOwnerUid(
                @NonNull Context context,
                int protocol,
                @NonNull InetSocketAddress local,
                @NonNull InetSocketAddress remote) {
            // Returns -1 when there is no ConnectivityManager or the platform call throws.
            // NoSuchMethodError is caught too, so a device without the method also gets -1.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return -1;
            }
            try {
                return cm.getConnectionOwnerUid(protocol, local, remote);
            } catch (RuntimeException | NoSuchMethodError e) {
                e.printStackTrace();
                return -1;
            }
        }
    }

    /**
     * 解析host到一个Ipv4地址。若解析结果不止一个，取第一个Ipv4地址返回
     *
     * @param host 域名或Ipv4地址
     * @return 解析出的Ipv4地址。如果解析结果都不是Ipv4地址，或出错, 返回空串
     */
    public static String resolveHostToIpv4(String host) {
        // Takes the first IPv4 address in resolver order. No results, only IPv6 results, an
        // unknown host or a RuntimeException all give the empty string rather than null.
        InetAddress[] addresses;
        try {
            addresses = new DnsResolver().resolveAll(host);
            if (addresses == null || addresses.length == 0) {
                return "";
            }
            for (InetAddress addr : addresses) {
                if (addr instanceof Inet4Address) {
                    return addr.getHostAddress();
                }
            }
            return "";
        } catch (RuntimeException | UnknownHostException ignore) {
            // ignore
        }
        return "";
    }

    /**
     * 解析host到IP(多个的话，返回一个)
     *
     * @param host 要解析的域名或IP
     * @return 查一个返回的IP串（多个的话，返回一个IP）
     */
    public static String resolveHostRandom(String host) throws IOException {
        return resolveHostWithResolver(host, new DnsResolver());
    }

    /**
     * An empty result throws a bare IOException, and UnknownHostException propagates as is. Any
     * RuntimeException from resolution or indexing is rethrown as NetworkPermissionException.
     */
    static String resolveHostWithResolver(String host, DnsResolver resolver) throws IOException {
        try {
            InetAddress[] addresses = resolver.resolveAll(host);
            int addressCount;
            if (addresses == null || (addressCount = addresses.length) == 0) {
                throw new IOException();
            }
            // The index comes from the clock: truncate millis to int, make it non-negative, then
            // take it modulo the count. Example: 3 addresses and now = 1000000007 gives index
            // 1000000007 % 3 = 2.
            int now = (int) System.currentTimeMillis();
            if (now < 0) {
                now = -now;
            }
            InetAddress address = addresses[now % addressCount];
            return address.getHostAddress();
        } catch (RuntimeException ignore) {
            throw new NetworkPermissionException();
        }
    }

}
