/*
 * Task that also reports a state code and a readiness flag.
 */
package com.dalvolin.common.network;

import com.dalvolin.common.Task;

/**
 * "Wi-Fi加速状态"。
 */
public interface WiFiAccelState extends Task {

    /**
     * @return 状态码
     */
    int getState();

    boolean isReady();

}
