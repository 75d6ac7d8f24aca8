/*
 * Holds one process-wide connection state in an eagerly created singleton. It implements
 * ConnectionType, so it can be passed where a network-state provider is expected; setState updates
 * the value that getState and isConnected read.
 */
package cn.valnetia.gamemaster.service;

import android.support.annotation.NonNull;

import com.dalvolin.common.network2.ConnectionType;

/**
 * VPN状态跟踪器
 */
public class VpnStateTracker implements ConnectionType {

    private static final VpnStateTracker instance = new VpnStateTracker();

    @NonNull
    private ConnectionKind state = ConnectionKind.UNKNOWN;

    private VpnStateTracker() { /* do nothing */ }

    public static VpnStateTracker getInstance() {
        return instance;
    }

    public void setState(ConnectionKind state) {
        this.state = state;
    }

    @NonNull
    @Override
    public ConnectionKind getState() {
        return this.state;
    }

    @Override
    public boolean isConnected() {
        // Anything other than DISCONNECT counts as connected, including the initial UNKNOWN.
        return this.state != ConnectionKind.DISCONNECT;
    }
}
