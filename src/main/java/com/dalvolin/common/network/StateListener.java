package com.dalvolin.common.network;

import android.support.annotation.NonNull;

/**
 * Receives state changes together with the network type they belong to.
 */
public interface StateListener {

    /**
     * 状态的变更回调
     * @param state 状态
     * @param subState 子状态
     * @param networkType 网络的类型
     */
    void onStateChanged(int state, int subState, @NonNull NetworkType networkType);

}
