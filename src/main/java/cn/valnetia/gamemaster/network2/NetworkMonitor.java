/*
 * Asks the system for a cellular network and forwards its availability and loss to a
 * NetworkStateListener. start registers the request and stop unregisters it. The started flag
 * makes repeated calls to either one do nothing, and lets stop act only after a successful start.
 */
package cn.valnetia.gamemaster.network2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

public class NetworkMonitor {

    private ConnectivityManager connectivityManager;

    private ConnectivityManager.NetworkCallback networkCallback;

    private boolean started;

    public NetworkMonitor(Context context, final NetworkStateListener listener) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The listener may be null; the callbacks then do nothing.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                if (listener != null) {
                    listener.onAvailable2();
                }
            }

            @Override
            public void onLost(Network network) {
                if (listener != null) {
                    listener.onLost2();
                }
            }
        };

    }

    public void start() {
        if (!started) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // Only cellular transport is requested, so Wi-Fi networks do not trigger these
            // callbacks.
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            try {
                connectivityManager.requestNetwork(builder.build(), networkCallback);
                // started is set only once the request succeeds. If it throws, stop stays a no-op
                // and a later start tries again.
                started = true;
            } catch (Exception e) {
                // 请求失败时忽略
            }
        }
    }

    public void stop() {
        if (started) {
            // Unregistering the callback also releases the network request made in start.
            connectivityManager.unregisterNetworkCallback(networkCallback);
            started = false;
        }
    }

    /**
     * 网络状态的监听器
     */
    public interface NetworkStateListener {

        void onAvailable2();

        void onLost2();
    }
}
