/*
 * Implements the VpnEventListener callbacks with empty bodies, so each event is received and then
 * discarded without any effect. The class holds no fields, so an instance needs no setup and puts
 * no order on calls. It fits wherever a listener is required but the caller has no interest in VPN
 * events.
 */
package com.dalvolin.common.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.dalvolin.vpn.VpnEventListener;

/**
 * Not final, so a subclass can override only the callbacks it handles and leave the rest as
 * no-ops.
 */
public class NoOpVpnListener implements VpnEventListener {
    @Override
    public void onInitResult(int code, String filePath) {

    }

    @Override
    public void onStatusChanged(int state) {

    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onSpeedReport(int upSpeed, int downSpeed) {

    }

    @Override
    public void onLatencyReport(int gameLatency, int accelLatency, int nativeLatency) {

    }

    @Override
    public void onNodeSelected(int port, int family, int accelerateStatus, boolean isSelected, String ip) {

    }

    /**
     * msg is marked nullable; the body never reads it, so a null message is accepted.
     */
    @Override
    public void onAuthResult(int result, int day, @Nullable String msg) {

    }

    /**
     * fwMark is marked non-null, but nothing here checks it, so a null value still passes without
     * error.
     */
    @Override
    public void onRouteUpdate(int addOrDel, int flags, String destAddr, @NonNull String fwMark, int tableId, int prio) {

    }

    @Override
    public void onSessionInfo(int family, int state, String sourceIp, String destIp, String startTimeNs, String endTimeNs) {

    }

    @Override
    public void onVpnEnabled(boolean isSuccess) {

    }

    @Override
    public void onPingResult(int pkLost) {

    }

    @Override
    public void onProgress(int type, int progress) {

    }

    @Override
    public void onFileStatus(int code, String filepath) {

    }

    @Override
    public void onAppStatus(int code, String version, String pre_version, String date) {

    }

    @Override
    public void onMessage(String msg) {

    }

    @Override
    public void onCodeReceived(int code) {

    }

    @Override
    public void onCounterUpdate(int type, int value) {

    }

    /**
     * The date arrives as three separate ints and none is validated, so out-of-range values such
     * as month 13 raise nothing.
     */
    @Override
    public void onTimeSync(int year, int month, int day) {

    }

    @Override
    public void onInterrupted(int reason) {

    }

    @Override
    public void onRestart(int reason) {

    }

    @Override
    public void onRetry(int reason) {

    }

    @Override
    public void onWarning(int moduleId, int msgId, String msg) {

    }

    @Override
    public void onNameResolved(int type, String vpnIp) {

    }

    @Override
    public void onServerInfo(int id, String ip, int port, String method, int level, int value) {

    }

    @Override
    public void onRegionInfo(int type, String region, String nation) {

    }

    @Override
    public void onDeviceInfo(int dnsIP, String signature, String imei, String androidId) {

    }

    @Override
    public void onUrlOpened(String url) {

    }

    /**
     * The url and credential strings are dropped on return; nothing here stores them.
     */
    @Override
    public void onCredentialsRequired(String url, String username, String password) {

    }

	@Override
	public void onNewVersion(int type, String description) {

	}

	@Override
	public void onAccelerateResult(int role, String localIP, String peerIP, String detail) {

	}

	@Override
	public void onNetworkInfo(int sysType, String appId, String ssid, String bssid, int signal) {

	}

	@Override
	public void onAccountUpdate(String aip, String aipv6, String aport) {

	}

	@Override
	public void onTunnelDetail(int sequence, String comment, int use_pmtd, String mac, int gso_offload, int memory_mode) {

	}

	@Override
	public void onDomainResult(int getVip, String err_msg, String ipv6) {

	}

	@Override
	public void onEventCode(int code) {

	}

	@Override
	public void onEventMessage(int code, String message) {

	}

	/**
	 * Returns immediately like every other callback here; the id, address and port are not
	 * inspected.
	 */
	@Override
	public void onEndpointInfo(int id, String ip, int port, String detail) {

	}
}
