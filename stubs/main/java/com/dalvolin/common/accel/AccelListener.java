/*
 * Stand-in for AccelListener of the maker's native accelerator SDK (not rebuilt): the callback class the
 * engine reports its results through. RemoteCallSender extends it and forwards each result over IPC.
 */
package com.dalvolin.common.accel;

import android.support.annotation.Nullable;

import com.dalvolin.common.data.BaseHttpRequest;
import com.dalvolin.common.data.ServerUrl;
import com.dalvolin.common.net.ConfigStore;
import com.dalvolin.common.network2.ConnectionType;

/**
 * Engine callbacks. The base class keeps what the engine was built with and does nothing on each
 * result; a subclass decides where the results go.
 */
public class AccelListener {

    protected final AccelHost host;
    protected final ConfigStore configStore;
    protected final ConnectionType connectionType;
    protected final ServerUrl serverUrl;
    protected final BaseHttpRequest.DefaultedHttpRequest httpRequest;

    public AccelListener(AccelHost host, ConfigStore configStore, ConnectionType connectionType,
                         ServerUrl serverUrl, BaseHttpRequest.DefaultedHttpRequest httpRequest) {
        this.host = host;
        this.configStore = configStore;
        this.connectionType = connectionType;
        this.serverUrl = serverUrl;
        this.httpRequest = httpRequest;
    }

    /**
     * Result of the user's accel-status (JWT) request made for {@code requestKey}: {@code status} is the
     * server's HTTP status (201 when granted) or a negative network error (-2 I/O, -4 timeout), and
     * {@code json} the body the server answered with (the JWT JSON when granted).
     */
    public void onGetJwtTokenResult(int requestKey, int status, @Nullable String json) {
    }

    /**
     * Result of a Wi-Fi device count request.
     */
    public void onWifiDevices(int resultCode, int getProbeInfoResultStatus, int wechatDelay) {
    }

    /**
     * Result of a ping request.
     */
    public void onPing(int responseCode, int bindKey, String instructions) {
    }

    /**
     * A delay sample ("Delay=ms,Accel=percent"), reported every two seconds while a tunnel runs.
     */
    public void sendDelayTime(String delayTime) {
    }

    /**
     * The engine's list of accelerable games has changed.
     */
    public void onAccGames() {
    }
}
