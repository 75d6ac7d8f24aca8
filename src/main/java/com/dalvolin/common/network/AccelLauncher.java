/*
 * Samples signal level for one second and reports a single value: start builds a Poller, which
 * starts a SignalLevelProbeImpl with itself as callback and posts itself to run one second later.
 * Each progress callback overwrites the last index, and the delayed run stops the probe and
 * reports the result as MOBILE with subState -1.
 */
package com.dalvolin.common.network;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dalvolin.common.network2.SignalLevelProbe;
import com.dalvolin.common.signal.SignalLevelProbeImpl;
import com.dalvolin.common.thread.Scheduler;

public class AccelLauncher {

    private AccelLauncher() {
    }

    public static void start(Context context,
                             Scheduler scheduler,
                             int defaultValue,
                             StateListener callback) {

        Poller poller = new Poller(defaultValue, callback);
        poller.start(context, scheduler);
    }

    private static class Poller implements SignalLevelProbe.LevelCallback, Runnable {

        private SignalLevelProbe probe;
        private final int defaultValue;
        /**
         * -1 marks that no progress has arrived yet, and run treats any negative value as no
         * reading.
         */
        private int reportedValue = -1;
        @NonNull
        private final StateListener callback;

        Poller(int defaultValue, @NonNull StateListener callback) {
            this.defaultValue = defaultValue;
            this.callback = callback;
        }

        public void start(Context context, Scheduler scheduler) {
            assert probe == null;
            probe = new SignalLevelProbeImpl(this);
            probe.start(context);
            // 一秒后停止探测并回报结果
            scheduler.postDelayed(this, 1000);
        }

        @Override
        public void onProgress(int index) {
            this.reportedValue = index;
        }

        @Override
        public void run() {
            this.probe.stop();
            int result = this.reportedValue;
            // For example, a last index of 3 is reported as 2103, and with no callback the
            // caller's default passes through unchanged.
            if (result < 0) {
                result = this.defaultValue;
            } else {
                result += 2100;
            }
            this.callback.onStateChanged(result, -1, NetworkType.MOBILE);
        }
    }

}
