/*
 * Finds out why the network may be unusable and returns a NetworkStatus, or null when no problem
 * is found. It branches on the current connection kind: Wi-Fi, disconnected, or anything else
 * treated as mobile. Checks that touch system state are wrapped in an AwaitableTask. The task runs
 * inline when already on the main thread, or is posted to the main handler, and awaitResult then
 * waits for the value passed to setResult. The HTTP probes run on the caller's own thread and can
 * block for several seconds.
 */
package cn.valnetia.gamemaster.network2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.network.ApnUtils;
import cn.valnetia.gamemaster.security.GameServiceClient;

import com.dalvolin.airplane.AirplaneModeDetector;
import com.dalvolin.common.AwaitableTask;
import com.dalvolin.common.TriState;
import com.dalvolin.common.network2.ConnectionType;
import com.dalvolin.common.network2.HttpClient;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.network2.NetworkState;
import com.dalvolin.common.thread.ThreadUtils;

import java.io.IOException;

class NetworkStatusProvider implements NetCheckHelper.NetworkCheckResult {

    @NonNull
    private final Context context;

    NetworkStatusProvider(@NonNull Context context) {
        // The application context is kept, so this object never holds on to an Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public NetworkStatus getNetworkStatus() {
        ConnectionType.ConnectionKind kind = NetworkInfoProvider.getInstance().getConnectionKind();
        switch (kind){
            case WIFI:
                return checkWifi();
            case DISCONNECT:
                return checkAirplaneOrDisconnect();
            default:
                return checkMobile();
        }
    }

    private NetworkStatus checkWifi() {
        // The task yields null when Wi-Fi has an address and WIFI_FAIL_RETRIEVE_ADDRESS otherwise.
        // A non-null value ends the check early.
        AwaitableTask<NetworkStatus> task = new AwaitableTask<NetworkStatus>() {
            @Override
            public void run() {
                NetworkStatus result = null;
                if (!hasIpAddress()) {
                    result = NetworkStatus.WIFI_FAIL_RETRIEVE_ADDRESS;
                }
                setResult(result);
            }

            private boolean hasIpAddress() {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    return false;
                }
                WifiInfo info;
                try {
                    info = wifiManager.getConnectionInfo();
                } catch (Exception e) {
                    return false;
                }
                // An IPv4 address of 0 means none has been assigned. A missing WifiManager or an
                // exception is also treated as having no address.
                return info != null && info.getIpAddress() != 0;
            }
        };
        if (ThreadUtils.isMainThread()) {
            task.run();
        } else {
            MainHandler.getInstance().post(task);
        }
        NetworkStatus status = task.awaitResult();
        if (status != null) {
            return status;
        }
        // A nonzero VPN check result is reported as forbidden before any network probe is made.
        if (GameServiceClient.getNetworkCheckResult("VPN") != 0) {
            return NetworkStatus.NETWORK_AUTHORIZATION_FORBIDDED;
        }
        try {
            // A 3xx response means a captive portal is redirecting the request: 302 gives
            // WIFI_SHOULD_AUTHORIZE, while 200 falls through to null. The two timeouts are 3000 ms
            // each, and any exception means Wi-Fi is unusable.
            int responseCode = HttpClient.Probe.getResponseCode(
                    "www.baidu.com", 80, 3000L, 3000L);
            if (responseCode >= 300 && responseCode < 400) {
                // 需要Portal认证
                return NetworkStatus.WIFI_SHOULD_AUTHORIZE;
            }
        } catch (IOException e) {
            return NetworkStatus.WIFI_UNAVAILABLE;
        } catch (RuntimeException e) {
            return NetworkStatus.WIFI_UNAVAILABLE;
        }
        return null;
    }

    private NetworkStatus checkMobile() {
        // The mobile path checks the VPN result first, before the APN and the HTTP request.
        if (GameServiceClient.getNetworkCheckResult("VPN") != 0) {
            return NetworkStatus.NETWORK_AUTHORIZATION_FORBIDDED;
        }

        AwaitableTask<Boolean> task = new AwaitableTask<Boolean>() {
            @Override
            public void run() {
                setResult(ApnUtils.isWapProxy(context));
            }
        };
        if (ThreadUtils.isMainThread()) {
            task.run();
        } else {
            MainHandler.getInstance().post(task);
        }
        Boolean isWapProxy = task.awaitResult();
        // An APN that goes through a WAP proxy is reported as WAP_POINT.
        if (isWapProxy) {
            return NetworkStatus.WAP_POINT;
        }

        // Both timeouts are 5 s. Only whether the GET throws matters; the response itself is not
        // examined.
        HttpClient client = new HttpClient(5 * 1000, 5 * 1000);
        try {
            client.get("http://www.baidu.com");
        } catch (IOException e) {
            return NetworkStatus.MOBILE_UNAVAILABLE;
        } catch (RuntimeException e) {
            return NetworkStatus.MOBILE_UNAVAILABLE;
        }
        return null;
    }

    /**
     * The checks run in this order: airplane mode, then Wi-Fi still obtaining an address, then
     * whether the radios are switched on. The task always sets a non-null status. For example,
     * with airplane mode not ON, Wi-Fi not obtaining an address, Wi-Fi disabled and mobile data
     * OFF, the result is WIFI_MOBILE_CLOSED. A mobile data state other than OFF gives
     * NETWORK_DISCONNECT.
     */
    private NetworkStatus checkAirplaneOrDisconnect() {
        AwaitableTask<NetworkStatus> task = new AwaitableTask<NetworkStatus>() {
            @Override
            public void run() {
                NetworkStatus status;
                if (AirplaneModeDetector.getAirplaneMode(context) == TriState.ON) {
                    status = NetworkStatus.AIRPLANE_MODE;
                } else {
                    status = checkIpAddressPending(context);
                    if (status == null) {
                        if (NetworkState.isWifiEnabled(context) || NetworkState.getMobileDataState(context) != TriState.OFF) {
                            status = NetworkStatus.NETWORK_DISCONNECT;
                        } else {
                            status = NetworkStatus.WIFI_MOBILE_CLOSED;
                        }
                    }
                }
                setResult(status);
            }
        };
        if (ThreadUtils.isMainThread()) {
            task.run();
        } else {
            MainHandler.getInstance().post(task);
        }
        return task.awaitResult();
    }

    private static NetworkStatus checkIpAddressPending(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network's detailed state is checked; mobile networks are not examined
        // here.
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null && info.getDetailedState() == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
            return NetworkStatus.IP_ADDR_ASSIGN_PENDING;
        }
        return null;
    }


}
