/*
 * Keeps the latest GSM signal strength from the telephony service so any thread can read it with
 * getStrength. start registers one listener on the main thread, posting the registration there
 * when called from elsewhere. The listener writes the value under the monitor's own lock, the same
 * lock getStrength takes. The listener holds the monitor only weakly, so once the monitor is
 * garbage-collected, further callbacks return without effect.
 */
package com.dalvolin.common.network2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.dalvolin.common.concurrent.MainHandler;
import com.dalvolin.common.thread.MainThreads;

import java.lang.ref.WeakReference;

/**
 * 监听信号强度变化
 */
public class SignalStrengthMonitor {

    private OwnerSignalStateListener listener;

    /**
     * Stays 0 until the first callback. getGsmSignalStrength gives ASU 0..31, or 99 when unknown,
     * so 99 can appear here.
     */
    private int strength;

    /**
     * 获取信号强度
     *
     * @return 信号强度值，数值越大，信号越强
     */
    public int getStrength() {
        synchronized (this) {
            return strength;
        }
    }

    /**
     * 开始监听
     *
     * @param context {@link Context}对象，用于获得{@link TelephonyManager}，请传入全局{@link Context}对象
     */
    public void start(@NonNull final Context context) {
        // Registration runs on the main thread so the PhoneStateListener is created there and its
        // callbacks arrive on the main looper.
        if (MainThreads.isMainThread()) {
            this.registerListener(context);
        } else {
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    registerListener(context);
                }
            });
        }
    }

    private void registerListener(@NonNull Context context) {
        // Repeated start calls register only once. Because every registration runs on the main
        // thread, this check does not race with itself.
        if (this.listener != null) {
            return;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            this.listener = new OwnerSignalStateListener(this);
            tm.listen(this.listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    private static class OwnerSignalStateListener extends PhoneStateListener {

        /**
         * Held weakly so the telephony service's reference to the listener does not keep the
         * monitor alive.
         */
        private final WeakReference<SignalStrengthMonitor> owner;

        OwnerSignalStateListener(@NonNull SignalStrengthMonitor owner) {
            this.owner = new WeakReference<SignalStrengthMonitor>(owner);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            SignalStrengthMonitor person = this.owner.get();
            if (person == null) {
                return;
            }
            synchronized (person) {
                // Locking the owner pairs with getStrength's synchronized(this), so readers see
                // the latest value.
                person.strength = signalStrength.getGsmSignalStrength();
            }
        }
    }

}
