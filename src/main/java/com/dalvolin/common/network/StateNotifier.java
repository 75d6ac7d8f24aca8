/*
 * Forwards each state change to the ConfigStore, together with the fixed index given at
 * construction.
 */
package com.dalvolin.common.network;

import android.support.annotation.NonNull;

import com.dalvolin.common.net.ConfigStore;

/**
 * 它的功能是将 {@link StateListener StateListener} 接口的状态变更，映射到 {@link ConfigStore ConfigStore} 的 notifyStateChanged 方法执行。
 */
public class StateNotifier implements StateListener {

    private final ConfigStore registry;
    private final int index;

    public StateNotifier(ConfigStore registry, int index) {
        this.registry = registry;
        this.index = index;
    }

    @Override
    public void onStateChanged(int state, int subState, @NonNull NetworkType networkType) {
        // The argument order differs from the listener signature, because subState is passed
        // before state, so keep it in step with notifyStateChanged.
        this.registry.notifyStateChanged(index, subState, state, networkType);
    }
}
