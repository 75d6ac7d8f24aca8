/*
 * Holds one shared set of network diagnosis readings (signal strengths, ping and UDP delays, a
 * Wi-Fi device count) and starts the probes that fill them. Each start method takes a call key
 * from its own counter and runs the probe on TaskExecutors through GameServiceClient. Results
 * return through onPingResult or onWifiDevicesResult, which route by key band to setters. The
 * signal, delay and sample writes are ignored until setEnabled(true), and each can also be blocked
 * by its own freeze flag; reset() turns it all off again. UDP samples are pulled, not pushed:
 * sampleWifiDelays or sampleMobileDelays reads the result of the latest startUdpSpeedDetect for
 * that network.
 */
package cn.valnetia.gamemaster.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.PackageChecker;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.SynchronizedSet;
import com.dalvolin.common.task.TaskExecutors;
import com.dalvolin.common.network2.ConnectionType;
import com.dalvolin.common.network2.NetworkHelper;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.network2.NetworkState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 网络诊断信息的管理器
 */
public class DiagnoseManager extends SynchronizedSet<DiagnoseManager.ResultListener> {

    /**
     * Created eagerly when the class loads, so getInstance returns the same object every time.
     */
    private static DiagnoseManager instance = new DiagnoseManager();

    /**
     * Master switch checked by the signal, delay and UDP sample writes; reset() sets it back to
     * false.
     */
    private boolean enabled;
    /**
     * Blocks setWifiSignalStrength and setMobileSignalStrength only.
     */
    private boolean frozen;
    /**
     * Blocks setWifiDelay; it is set through setUdpFrozenWifi.
     */
    private boolean mobileFrozen;
    /**
     * Stored, read through isWifiFrozen and cleared by reset, but none of the setters in this
     * class check it.
     */
    private boolean wifiFrozen;
    /**
     * Blocks setMobileDelay, which receives router-band ping results.
     */
    private boolean udpFrozen;
    /**
     * Blocks updateAverageDelay, which receives broadband-band ping results.
     */
    private boolean routerFrozen;
    /**
     * Blocks setRouterDelay, which receives station-band ping results.
     */
    private boolean stationFrozen;
    /**
     * Blocks appending UDP samples in addDetectResults.
     */
    private boolean detectFrozen;
    private boolean mobileConnected;
    private boolean wifiConnected;
    /**
     * setMobileNetType ignores null, so this field is never null.
     */
    private ConnectionType.ConnectionKind netType = ConnectionType.ConnectionKind.UNKNOWN;
    /**
     * 100 is outside both dBm ranges used below, so Wi-Fi and mobile levels read as UN_KNOW until
     * a real reading arrives.
     */
    private int wifiSignalStrength = 100;
    private int mobileSignalStrength = 100;
    /**
     * -1 means not measured; onWifiDevicesResult stores a connected-device count here, at least 2.
     */
    private int wifiDelay = -1;
    /**
     * -1 until a router-band ping result arrives; it is also subtracted when averageDelay and the
     * Wi-Fi gap are derived.
     */
    private int mobileDelay = -1;
    /**
     * Broadband ping average minus mobileDelay, passed through calcDelayGap.
     */
    private int averageDelay = -1;
    private int routerDelay = -1;
    /**
     * Samples accumulate across calls until reset() clears them; the getters hand out these same
     * list objects.
     */
    private List<Integer> wifiDelayList = new ArrayList<>();
    private List<Integer> mobileDelayList = new ArrayList<>();
    /**
     * 0 after reset, -1 when a sample pass finds no data.
     */
    private int wifiDelayGap;
    private int mobileDelayGap;
    private String ssid;
    private String operator;
    private Bitmap icon;

    /**
     * 检测网络联通性的请求信号(流水号)
     */
    private int netCheckSeq = 1000;

    /**
     * 监测 WIFI 连接设备的请求信号(流水号)
     */
    private int wifiDeviceSeq = 2000;

    /**
     * PING 路由器的请求信号
     */
    private int routerSeq = 3000;

    /**
     * PING 宽带的请求信号(流水号)
     */
    private int broadbandSeq = 4000;

    /**
     * Station ping keys start at 5001; onPingResult treats any key from 5000 up as a station
     * result.
     */
    private int stationSeq = 5000;

    /**
     * Wi-Fi UDP keys; getUdpDetectResult asks for the result under the current value.
     */
    private int wifiUdpSeq = 6000;

    private int mobileUdpSeq = 7000;

    public enum DiagnoseItem {
        SIGNAL_STRENGTH, SHARE_WIFI, ROUTER_DELAY, BROADBAND, BASE_STATION, NETWORK
    }

    /**
     * The ordinal doubles as the interface index passed to NetworkHelper.getInterfaceInfo: 0 for
     * Wi-Fi, 1 for mobile.
     */
    public enum NetType {
        TYPE_WIFI, TYPE_MOBILE
    }

    /**
     * Each type has its own key counter, and therefore its own band in onPingResult.
     */
    public enum PingType {
        ROUTER, BROADBAND, STATION
    }

    public enum SignalLevel {
        UN_KNOW(R.string.un_know_signal_strength),
        STRONG(R.string.strong_signal_strength),
        NORMAL(R.string.normal_signal_strength),
        WEAK(R.string.weak_signal_strength);

        private int resId;

        SignalLevel(int resId) {
            this.resId = resId;
        }

        public int getResId() {
            return resId;
        }
    }

    @NonNull
    public static DiagnoseManager getInstance() {
        return instance;
    }

    /**
     * Must be true before any signal, delay or sample reading is stored.
     */
    public void setEnabled(boolean value) {
        enabled = value;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public boolean isWifiConnected() {
        return wifiConnected;
    }

    public void setWifiConnected(boolean wifiConnected) {
        this.wifiConnected = wifiConnected;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public boolean isMobileConnected() {
        return mobileConnected;
    }

    public void setMobileConnected(boolean mobileConnected) {
        this.mobileConnected = mobileConnected;
    }

    public boolean isWifiFrozen() {
        return wifiFrozen;
    }

    public void setWifiFrozen(boolean wifiFrozen) {
        this.wifiFrozen = wifiFrozen;
    }

    /**
     * Returns the last two characters of the stored kind's constant name when it is a mobile kind,
     * otherwise "4G".
     */
    public String getNetTypeLabel() {
        if (NetworkInfoProvider.isMobileKind(netType)) {
            return lastTwoChars(netType.name());
        } else {
            return "4G";
        }
    }

    public void setMobileNetType(ConnectionType.ConnectionKind connKind) {
        Log.d("janedoe", "setMobileNetType mobileNetType " + (connKind == null ? "is null" : connKind.name()));
        if (connKind != null) {
            netType = connKind;
        }
    }

    /**
     * WIFI 信号强度文字
     */
    public String getWifiSignalText(Context context) {
        return getSignalText(context, wifiSignalStrength, true);
    }

    public SignalLevel getWifiSignalLevel() {
        return toWifiLevel(wifiSignalStrength);
    }

    /**
     * Dropped silently unless enabled and not frozen.
     */
    public void setWifiSignalStrength(int signalStrength) {
        if (enabled && !frozen) {
            Log.d("janedoe", "setWifiSignalStrength " + signalStrength);
            wifiSignalStrength = signalStrength;
        }
    }

    /**
     * 移动网络信号强度
     */
    public String getMobileSignalText(Context context) {
        return getSignalText(context, mobileSignalStrength, false);
    }

    public SignalLevel getMobileSignalLevel() {
        return toMobileLevel(mobileSignalStrength);
    }

    public void setMobileSignalStrength(int signalStrength) {
        if (enabled && !frozen) {
            Log.d("janedoe", "setMobileNetSignalStrength " + signalStrength);
            mobileSignalStrength = signalStrength;
        }
    }

    public int getWifiDelay() {
        return wifiDelay;
    }

    /**
     * Receives the device count from onWifiDevicesResult; dropped unless enabled and mobileFrozen
     * is false.
     */
    void setWifiDelay(int delay) {
        if (enabled && !mobileFrozen) {
            wifiDelay = delay;
        }
    }

    public int getMobileDelay() {
        return mobileDelay;
    }

    /**
     * Receives averaged ping results from keys 3000–3999.
     */
    void setMobileDelay(int delay) {
        if (enabled && !udpFrozen) {
            mobileDelay = delay;
        }
    }

    public int getAverageDelay() {
        return averageDelay;
    }

    /**
     * Example: a broadband average of 30 with mobileDelay 12 stores 18; with mobileDelay still -1
     * it stores 31.
     */
    void updateAverageDelay(int time) {
        if (enabled && !routerFrozen) {
            averageDelay = calcDelayGap(time, mobileDelay);
        }
    }

    /**
     * A difference below 1 is replaced by UiUtils.randomInt(2, 5); for example 20 - 25 = -5 gives
     * a random value instead of -5.
     */
    private static int calcDelayGap(int value1, int value2) {
        int gap = value1 - value2;
        if (gap < 1) {
            gap = UiUtils.randomInt(2, 5);
        }
        return gap;
    }

    public int getRouterDelay() {
        return routerDelay;
    }

    /**
     * Receives averaged ping results from keys 5000 and up.
     */
    void setRouterDelay(int delay) {
        if (enabled && !stationFrozen) {
            routerDelay = delay;
        }
    }

    public List<Integer> getWifiDelayList() {
        return wifiDelayList;
    }

    /**
     * 采样 wifi 网络信号稳定性
     */
    public void sampleWifiDelays() {
        addDetectResults(wifiDelayList, NetType.TYPE_WIFI);
        wifiDelayGap = computeDelayGap(wifiDelayList, mobileDelay + averageDelay);
    }

    /**
     * 采样移动网络信号稳定性
     */
    public void sampleMobileDelays() {
        // Same as the Wi-Fi pass but subtracts routerDelay from the mobile list average.
        addDetectResults(mobileDelayList, NetType.TYPE_MOBILE);
        mobileDelayGap = computeDelayGap(mobileDelayList, routerDelay);
    }

    /**
     * The result is fetched even when appending is blocked; nothing is added if it is empty, or if
     * disabled or detectFrozen.
     */
    private void addDetectResults(List<Integer> targetList, NetType netType) {
        List<Integer> list = getUdpDetectResult(netType);
        if (!list.isEmpty() && targetList != null && enabled && !detectFrozen) {
            targetList.addAll(list);
        }
    }

    /**
     * Returns -1 for an empty list instead of calling calcDelayGap.
     */
    private int computeDelayGap(List<Integer> list, int fallback) {
        int average = averageOf(list);
        if (average == -1) {
            return -1;
        }
        return calcDelayGap(average, fallback);
    }

    public List<Integer> getMobileDelayList() {
        return mobileDelayList;
    }

    public int getWifiDelayGap() {
        return wifiDelayGap;
    }

    public int getMobileDelayGap() {
        return mobileDelayGap;
    }

    public int getWifiAverageDelay() {
        return averageOf(wifiDelayList);
    }

    /**
     * Integer division truncates: [10, 15] averages to 12.
     */
    private static int averageOf(List<Integer> list) {
        if (list == null || list.isEmpty()) {
            return -1;
        }
        int count = list.size();
        int sum = 0;
        for (Integer value : list) {
            sum += value;
        }
        return sum / count;
    }

    public int getMobileAverageDelay() {
        return averageOf(mobileDelayList);
    }

    /**
     * Counts strictly greater values: [10, 20, 30] with threshold 20 gives 1.
     */
    private static int countAbove(List<Integer> list, int threshold) {
        int count = 0;
        if (list != null && !list.isEmpty()) {
            for (Integer value : list) {
                if (value > threshold) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 检测数据中超过某阈值的个数
     */
    public int countWifiAbove(int threshold) {
        return countAbove(wifiDelayList, threshold);
    }

    public int countMobileAbove(int threshold) {
        return countAbove(mobileDelayList, threshold);
    }

    /**
     * Returns -1 when both lists are empty.
     */
    public int getMaxDelay() {
        return Math.max(maxOf(wifiDelayList), maxOf(mobileDelayList));
    }

    private int maxOf(List<Integer> list) {
        int max = -1;
        if (list != null && !list.isEmpty()) {
            for (Integer value : list) {
                if (max < value) {
                    max = value;
                }
            }
        }
        return max;
    }

    /**
     * 根据信号强度 数字 返回信号强度 文字
     */
    public static String getSignalText(Context context, int signalStrength, boolean isWifi) {
        if (context == null) {
            return "--";
        }
        SignalLevel level = isWifi ? toWifiLevel(signalStrength) : toMobileLevel(signalStrength);
        return context.getString(level.getResId());
    }

    /**
     * Any reading of 1 or more, including the default 100, is UN_KNOW; 0 down to -69 is STRONG,
     * -75 is NORMAL, -85 and below is WEAK.
     */
    private static SignalLevel toWifiLevel(int signalStrength) {
        if (signalStrength >= 1) {
            return SignalLevel.UN_KNOW;
        } else if (signalStrength > -70) {
            return SignalLevel.STRONG;
        } else if (signalStrength > -85) {
            return SignalLevel.NORMAL;
        } else {
            return SignalLevel.WEAK;
        }
    }

    /**
     * Only -113 to -51 inclusive is a valid reading; -100 is NORMAL because it is not above -97
     * but is above -103, and -103 is WEAK.
     */
    private static SignalLevel toMobileLevel(int signalStrength) {
        if (signalStrength > -51 || signalStrength < -113) {
            return SignalLevel.UN_KNOW;
        } else if (signalStrength > -97) {
            return SignalLevel.STRONG;
        } else if (signalStrength > -103) {
            return SignalLevel.NORMAL;
        } else {
            return SignalLevel.WEAK;
        }
    }

    /**
     * 获取 wifi SSID
     */
    public static String getWifiSsidText(Activity activity) {
        String ssid = NetworkHelper.getSsidOrNetworkName(activity, ConnectionType.ConnectionKind.WIFI);
        if (TextUtils.isEmpty(ssid)) {
            return "--";
        }
        return ssid;
    }

    /**
     * 格式化 Wifi 名称
     *
     * @param ssid wifi 名称
     * @return 格式化后的 Wifi 名称
     */
    public static String formatWifiName(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return "WiFi：未连接";
        } else {
            return "WiFi：" + ssid.replaceAll("\"", "");
        }
    }

    /**
     * 格式化流量使用文字
     *
     * @param dataUsage 流量使用字符串
     * @return 格式化后的流量使用文字
     */
    public static String formatDataUsage(String dataUsage) {
        if (TextUtils.isEmpty(dataUsage)) {
            return "数据流量：未开启";
        } else {
            return "数据流量：已开启" + dataUsage;
        }
    }

    /**
     * Mobile kinds give the last two characters of the constant name, UNKNOWN gives "4G", and any
     * other kind, such as WIFI, gives an empty string.
     */
    public static String getCurrentNetLabel(Context context) {
        ConnectionType.ConnectionKind kind = NetworkInfoProvider.getConnectionKind(context);
        if (NetworkInfoProvider.isMobileKind(kind)) {
            return lastTwoChars(kind.name());
        } else if (kind == ConnectionType.ConnectionKind.UNKNOWN) {
            return "4G";
        } else {
            return "";
        }
    }

    /**
     * Needs at least two characters; a shorter string throws StringIndexOutOfBoundsException.
     */
    private static String lastTwoChars(@NonNull String value) {
        return value.substring(value.length() - 2);
    }

    /**
     * 设置是否锁定信号强度显示状态
     *
     * @param frozen true 如果锁定显示状态,false 不锁定显示数据
     */
    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }

    public void setUdpFrozenWifi(boolean udpFrozenWifi) {
        this.mobileFrozen = udpFrozenWifi;
    }

    public void setMobileUdpFrozen(boolean udpFrozen) {
        this.udpFrozen = udpFrozen;
    }

    public void setRouterFrozen(boolean routerFrozen) {
        this.routerFrozen = routerFrozen;
    }

    public void setStationFrozen(boolean stationFrozen) {
        this.stationFrozen = stationFrozen;
    }

    public void setDetectFrozen(boolean detectFrozen) {
        this.detectFrozen = detectFrozen;
    }

    /**
     * Clears readings, flags and sample lists but leaves ssid, operator, icon, wifiConnected and
     * every key counter untouched, so keys keep rising across sessions.
     */
    public void reset() {
        enabled = false;
        frozen = false;
        mobileFrozen = false;
        udpFrozen = false;
        routerFrozen = false;
        stationFrozen = false;
        detectFrozen = false;
        mobileConnected = false;
        wifiFrozen = false;
        netType = ConnectionType.ConnectionKind.UNKNOWN;
        wifiSignalStrength = 100;
        mobileSignalStrength = 100;
        wifiDelay = -1;
        mobileDelay = -1;
        averageDelay = -1;
        routerDelay = -1;
        wifiDelayList.clear();
        mobileDelayList.clear();
        wifiDelayGap = 0;
        mobileDelayGap = 0;
    }

    /**
     * @param netType 0 为 WIFI，1 为移动网络
     */
    public void checkNetConnect(final int netType, final int pingCount) {
        final int callKey = ++netCheckSeq;
        Log.d("DiagnoseManager", "DiagnoseManager checkNetConnect netType " + netType + " callKey " + callKey);
        TaskExecutors.execute(new Runnable() {
            @Override
            public void run() {
                NetworkHelper.InterfaceInfo info = NetworkHelper.getInterfaceInfo(netType);
                if (info == null || TextUtils.isEmpty(info.address)) {
                    return;
                }
                // netType 1 pings the station host; any other value pings the broadband host.
                String ip = NetworkHelper.resolveHostToIpv4(
                        netType == 1 ?
                                PackageChecker.toHostName(SundryConfig.sundryValues.getStationHost()) :
                                PackageChecker.toHostName(SundryConfig.sundryValues.getBroadbandHost()));
                if (TextUtils.isEmpty(ip)) {
                    return;
                }
                // The interface address is passed only for Wi-Fi; mobile gets an empty string.
                String baseIP = netType == 1 ? "" : info.address;
                GameServiceClient.startPing2(callKey, baseIP, ip, pingCount);
            }
        });
    }

    /**
     * Keys fall in the 2000 band, which onWifiDevicesResult accepts.
     */
    public void startWifiDeviceScan() {
        final int callKey = ++wifiDeviceSeq;
        Log.d("DiagnoseManager", "DiagnoseManager getWifiConnectDevices callKey " + callKey);
        TaskExecutors.execute(new Runnable() {
            @Override
            public void run() {
                NetworkHelper.InterfaceInfo interfaceInfo = NetworkHelper.getInterfaceInfo(0);
                if (interfaceInfo == null || TextUtils.isEmpty(interfaceInfo.address)) {
                    return;
                }
                // Appends the prefix length after a slash, so a prefix of 24 ends in "/24".
                String localAddress = interfaceInfo.address + "/" + interfaceInfo.prefixLength;
                GameServiceClient.startWifiConnectDevicesDetect2(callKey, localAddress);
            }
        });
    }

    /**
     * Dropped when the network is unavailable or the key is outside 2000–2999; counts below 2 are
     * raised to 2, so 0 stores 2 and 5 stores 5.
     */
    public void onWifiDevicesResult(int callKey, int connCount) {
        Log.d("DiagnoseManager", "DiagnoseManager onGetWifiConnectDevices callKey " + callKey + "  result " + connCount);
        if (!NetworkInfoProvider.getInstance().isAvailable()) {
            return;
        }
        // 调用连接设备列表接口获取共享设备数量逻辑
        if (callKey >= 2000 && callKey < 3000) {
            setWifiDelay(connCount >= 2 ? connCount : 2);
        }
    }

    /**
     * The key band follows the ping type; STATION uses interface 1 and the others use interface 0.
     */
    public void startPing(@NonNull final Context context, final PingType pingType, final int count) {
        final int callKey = nextPingCallKey(pingType);
        Log.d("DiagnoseManager", "DiagnoseManager startPing PingType " + pingType + "  callKey " + callKey);
        TaskExecutors.execute(new Runnable() {
            @Override
            public void run() {
                NetworkHelper.InterfaceInfo info = NetworkHelper.getInterfaceInfo(pingType == PingType.STATION ? 1 : 0);
                if (info == null || TextUtils.isEmpty(info.address)) {
                    return;
                }
                String ip = "";
                String address;
                switch (pingType) {
                    case ROUTER:
                        address = info.address;
                        ip = NetworkHelper.getGatewayIp(context);
                        break;
                    case STATION:
                        address = "";
                        ip = NetworkHelper.resolveHostToIpv4(PackageChecker.toHostName(SundryConfig.sundryValues.getStationHost()));
                        break;
                    case BROADBAND:
                        address = info.address;
                        ip = NetworkHelper.resolveHostToIpv4(PackageChecker.toHostName(SundryConfig.sundryValues.getBroadbandHost()));
                        break;
                    // ip stays empty, so the task returns before pinging.
                    default:
                        address = "";
                        break;
                }
                if (TextUtils.isEmpty(ip)) {
                    return;
                }
                GameServiceClient.startPing2(callKey, address, ip, count);
            }
        });
    }

    /**
     * STATION and any other value share stationSeq.
     */
    private int nextPingCallKey(PingType type) {
        int result;
        switch (type) {
            case ROUTER:
                result = ++routerSeq;
                break;
            case BROADBAND:
                result = ++broadbandSeq;
                break;
            default:
                result = ++stationSeq;
                break;
        }
        return result;
    }

    /**
     * Bands route to different fields: 1000s go to listeners, 3000s to mobileDelay, 4000s to
     * averageDelay, and anything from 5000 up to routerDelay.
     */
    public void onPingResult(int callKey, String pingValues) {
        Log.d("DiagnoseManager", "DiagnoseManager onGetPingResult callKey " + callKey + "  result " + pingValues);
        if (callKey >= 1000 && callKey < 2000) {
            notifyPingListeners(parsePingResult(pingValues));
        } else if (callKey >= 3000 && callKey < 4000 && NetworkInfoProvider.getInstance().isAvailable()) {
            setMobileDelay(parsePingResult(pingValues));
        } else if (callKey >= 4000 && callKey < 5000 && NetworkInfoProvider.getInstance().isAvailable()) {
            updateAverageDelay(parsePingResult(pingValues));
        } else if (callKey >= 5000 && NetworkState.isMobileDataEnabled(AppMain.getContext())) {
            setRouterDelay(parsePingResult(pingValues));
        }
    }

    /**
     * Does nothing if snapshot() returns null.
     */
    private void notifyPingListeners(int result) {
        List<ResultListener> snapshot = snapshot();
        if (snapshot != null) {
            for (ResultListener listener : snapshot) {
                listener.onResult(result);
            }
        }
    }

    /**
     * Averages the positive comma-separated values and rounds: "12,0,15" gives 27 / 2 = 13.5,
     * rounded to 14. An unparsable entry stops the loop but keeps the sums so far. Empty text, or
     * no positive value, gives UiUtils.randomInt(2, 5).
     */
    private static int parsePingResult(String resultText) {
        int max = UiUtils.randomInt(2, 5);
        if (TextUtils.isEmpty(resultText)) {
            return max;
        }
        String[] values = resultText.split(",");
        int total = 0;
        int count = 0;
        try {
            for (String v : values) {
                int value = Integer.parseInt(v);
                if (value > 0) {
                    total += value;
                    ++count;
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (count == 0) {
            return max;
        }
        Log.d("DiagnoseManager", "processPingResult totalDelay " + total + " times " + count);
        return Math.round(total * 1.0f / count);
    }

    /**
     * Both networks probe the station host; only Wi-Fi passes its interface address, and mobile
     * passes an empty string.
     */
    public void startUdpSpeedDetect(final NetType netType, final int count) {
        int seq;
        if (netType == NetType.TYPE_WIFI) {
            seq = ++wifiUdpSeq;
        } else {
            seq = ++mobileUdpSeq;
        }
        Log.d("DiagnoseManager", "DiagnoseManager startUDPSpeedDetect DetectNetType " + netType + "  callKey " + seq);
        final int callKey = seq;
        TaskExecutors.execute(new Runnable() {
            @Override
            public void run() {
                NetworkHelper.InterfaceInfo info = NetworkHelper.getInterfaceInfo(netType.ordinal());
                if (info == null || TextUtils.isEmpty(info.address)) {
                    return;
                }
                String remoteAddress = PackageChecker.toHostName(SundryConfig.sundryValues.getStationHost());
                // Gives "" when the host cannot be resolved.
                String serverIp = NetworkHelper.resolveHostToIpv4(remoteAddress);
                String ip = netType == NetType.TYPE_WIFI ? info.address : "";
                if (TextUtils.isEmpty(serverIp)) {
                    return;
                }
                GameServiceClient.startUDPSpeedDetect2(callKey, ip, serverIp, count);
            }
        });
    }

    @NonNull
    private List<Integer> getUdpDetectResult(NetType netType) {
        int seq = netType == NetType.TYPE_WIFI ? wifiUdpSeq : mobileUdpSeq;
        List<Integer> result = new ArrayList<Integer>();
        if (netType == NetType.TYPE_WIFI && !NetworkInfoProvider.getInstance().isAvailable()) {
            return result;
        }
        if (netType == NetType.TYPE_MOBILE && !NetworkState.isMobileDataEnabled(AppMain.getContext())) {
            return result;
        }
        String signText = GameServiceClient.getUDPSpeedDetectResult2(seq);
        if (TextUtils.isEmpty(signText)) {
            return result;
        }
        String[] delays = signText.split(",");
        try {
            for (String s : delays) {
                int v = Integer.parseInt(s);
                if (v > 0) {
                    result.add(v);
                }
            }
        } catch (IllegalArgumentException ignored) {
        }
        Log.d("DiagnoseManager", "getUdpDetectResult size " + result.size() + "  " + result);
        return result;
    }

    /**
     * Calls getString directly, so unlike getSignalText it needs a non-null context.
     */
    public static String getInternetTipText(Context context, boolean enabled) {
        return context.getString(enabled ? R.string.activity_detect_internet_tips_conn_internet_success
                : R.string.activity_detect_internet_tips_conn_internet_fail);
    }

    /**
     * Receives the averaged result of each checkNetConnect ping.
     */
    public interface ResultListener {

        void onResult(int result);

    }

}
