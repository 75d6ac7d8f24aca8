package com.dalvolin.common.accel;

import android.net.VpnService;

/**
 * VPN 服务的基类
 *
 * <p>The accelerator's service extends this to get the platform VpnService (its Builder, protect and the
 * foreground calls); the engine is told about VPN events through a {@link VpnListener}.
 */
public abstract class DalvolinVpnService extends VpnService {

    /**
     * VPN 事件的回调接口，由引擎持有
     */
    public interface VpnListener {
    }
}
