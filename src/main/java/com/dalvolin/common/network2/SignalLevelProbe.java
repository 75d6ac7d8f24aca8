/*
 * Base for signal-strength probes. Subclasses start and stop their own sampling and feed readings
 * to setProgress, which clamps them to 0..100 before passing them to the callback fixed at
 * construction.
 */
package com.dalvolin.common.network2;

import android.content.Context;

/**
 * 信号强度探测器
 */
public abstract class SignalLevelProbe {

    /**
     * 信号采样回调
     */
    public interface LevelCallback {

        /**
         * 接收当前信号强度值的通知
         *
         * @param progress 当前信号强度值。范围：0~100
         */
        void onProgress(int progress);
    }

    private final LevelCallback callback;

    @SuppressWarnings("WeakerAccess")
    protected SignalLevelProbe(LevelCallback callback) {
        // Rejecting null here means setProgress never has to check the callback.
        if (callback == null) {
            throw new NullPointerException("Callback can not be null");
        }
        this.callback = callback;
    }

    /**
     * 开始
     *
     * @param context Context对象
     */
    @SuppressWarnings("unused")
    public abstract void start(Context context);

    /**
     * 停止
     */
    @SuppressWarnings("unused")
    public abstract void stop();

    @SuppressWarnings("WeakerAccess")
    protected final void setProgress(int value) {
        // Example: -5 becomes 0, 130 becomes 100, and 57 passes through.
        if (value < 0) {
            value = 0;
        } else if (value > 100) {
            value = 100;
        }
        this.callback.onProgress(value);
    }
}
