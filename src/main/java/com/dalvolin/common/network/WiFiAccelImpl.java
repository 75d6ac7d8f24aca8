/*
 * Wraps the accelerator that WiFiAccelFactory.create builds from the app context and a
 * CellularStateListener over the config, and forwards execute and queryAccel to it unchanged.
 */
package com.dalvolin.common.network;

import android.content.Context;

import com.dalvolin.common.net.ConfigStore;

/**
 * Wi-Fi加速的实现
 */
public class WiFiAccelImpl implements AccelProbe {

    private final WiFiAccelFactory impl;

    /**
     * A factory failure propagates as AccelException, which WiFiAccelProxy turns into an
     * AccelError.
     */
    public WiFiAccelImpl(Context appContext, ConfigStore config) throws WiFiAccel.AccelException {
        this.impl = WiFiAccelFactory.create(
                appContext,
                new CellularStateListener(config)
        );
    }

    @Override
    public void execute() {
        impl.execute();
    }

    @Override
    public int queryAccel(Context appContext) throws WiFiAccel.AccelException {
        return impl.queryAccel(appContext);
    }

    @Override
    public String toString() {
        return "[WiFiAccelImpl]";
    }
}
