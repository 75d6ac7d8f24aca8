/*
 * Records each cellular availability change in the ConfigStore under key_cellular_state_change at
 * index 0, storing 1 when available and 0 otherwise.
 */
package com.dalvolin.common.network;

import com.dalvolin.common.net.ConfigStore;

public class CellularStateListener implements CellularMonitor.Listener {

    private final ConfigStore registry;

    public CellularStateListener(ConfigStore registry) {
        this.registry = registry;
    }

    @Override
    public void onCellularStateChanged(boolean available) {
        this.registry.putInt(0, "key_cellular_state_change", available ? 1 : 0);
    }
}
