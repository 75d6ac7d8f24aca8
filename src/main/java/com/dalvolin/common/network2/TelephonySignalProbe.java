/*
 * Turns telephony signal-strength callbacks into a 0..100 progress value. start registers a
 * listener once under the probe's lock; stop unregisters it and clears both fields so a later
 * start registers again. Each callback computes a level of 0..4 bars. It tries the hidden getLevel
 * first, then the GSM ASU, then getLteLevel on LTE, and finally CDMA/EVDO figures. The level is
 * reported as level times 25 through setProgress.
 */
package com.dalvolin.common.network2;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * 利用TelephonyManager获取信号强度
 */
public class TelephonySignalProbe extends SignalLevelProbe {

    private TelephonyManager telephonyManager;
    private PhoneStateListener listener;

    public TelephonySignalProbe(LevelCallback callback) {
        super(callback);
    }

    @Override
    public void start(Context context) {
        synchronized (this) {
            if (telephonyManager == null) {
                // The application context keeps the stored service from holding on to an Activity.
                telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    listener = new StrengthStateListener(this, telephonyManager);
                    telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                }
            }
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (telephonyManager != null) {
                // LISTEN_NONE unregisters the listener before both references are dropped.
                telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
                listener = null;
                telephonyManager = null;
            }
        }
    }

    static class StrengthStateListener extends PhoneStateListener {

        private final TelephonyManager telephonyManager;
        private final SignalLevelProbe owner;

        StrengthStateListener(SignalLevelProbe owner, TelephonyManager telephonyManager) {
            this.telephonyManager = telephonyManager;
            this.owner = owner;
        }

        /**
         * Calls a public no-argument method by name and returns its Integer result. It returns -1
         * when the method is absent, throws, or returns a non-Integer, so -1 means "unavailable"
         * to callers.
         */
        static int invokeIntMethod(SignalStrength signalStrength, String methodName) {
            int result = -1;
            try {
                Class signalStrengthClass = signalStrength.getClass();
                Method method = signalStrengthClass.getMethod(methodName, new Class[]{});
                Object rawResult = method.invoke(signalStrength);
                if (rawResult instanceof Integer) {
                    result = (Integer) rawResult;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        static int computeLevel(TelephonyManager telephonyManager, SignalStrength signalStrength) {
            // A non-negative level from getLevel wins, capped at 4.
            int level = invokeIntMethod(signalStrength, "getLevel");
            if (level >= 0) {
                return Math.min(level, 4);
            }

            if (signalStrength.isGsm()) {
                // ASU 转换为 dBm
                int asu = signalStrength.getGsmSignalStrength();
                int tmp;
                // 99 marks an unknown ASU and falls through to the next source. Example: ASU 20
                // gives -113 + 40 = -73 dBm, which rssiToLevel maps to 3.
                if (asu != 99) {
                    tmp = -113 + 2 * asu;
                    return rssiToLevel(tmp);
                }
            }
            int networkType = telephonyManager.getNetworkType();
            if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                level = invokeIntMethod(signalStrength, "getLteLevel");
                if (level >= 0) {
                    return Math.min(level, 4);
                }
            }

            // With a negative EVDO SNR, the CDMA level is the weaker of the dBm level and the
            // Ec/Io level; otherwise the SNR level is used. Example: -90 dBm gives 2 and Ec/Io
            // -100 gives 3, so 2 is returned.
            int EvdoSnr = signalStrength.getEvdoSnr();
            if (EvdoSnr < 0) {
                int cdmaRssi = rssiToLevel(signalStrength.getCdmaDbm());
                int cdmaEcioLevel = ecioToLevel(signalStrength.getCdmaEcio());
                return cdmaRssi < cdmaEcioLevel ? cdmaRssi : cdmaEcioLevel;
            } else {
                return snrToLevel(EvdoSnr);
            }
        }

        /**
         * Example: 1 gives 25, 2 gives 50 and 3 gives 75; 0 or below gives 0, and 4 or above gives
         * 100.
         */
        static int toPercent(int level) {
            if (level <= 0) {
                return 0;
            }
            if (level >= 4) {
                return 100;
            }
            return level * 100 / 4;
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            int level = computeLevel(telephonyManager, signalStrength);
            // setProgress clamps again, although toPercent already stays within 0..100.
            owner.setProgress(toPercent(level));
        }

        /**
         * Thresholds are in dBm: -70 and above is 4 bars, each band down to -100 loses a bar, and
         * anything lower is 0.
         */
        static int rssiToLevel(int rssi) {
            if (rssi >= -70) {
                return 4;
            } else if (rssi >= -85) {
                return 3;
            } else if (rssi >= -95) {
                return 2;
            } else if (rssi >= -100) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * EVDO SNR is reported on a 0..8 scale, so 7 or more already counts as full strength.
         */
        static int snrToLevel(int evdoSnr) {
            if (evdoSnr >= 7) {
                return 4;
            } else if (evdoSnr >= 5) {
                return 3;
            } else if (evdoSnr >= 3) {
                return 2;
            } else if (evdoSnr >= 1) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * getCdmaEcio reports dB times 10, so -90 here is -9 dB and -150 is -15 dB.
         */
        static int ecioToLevel(int ecio) {
            if (ecio >= -90) {
                return 4;
            } else if (ecio >= -110) {
                return 3;
            } else if (ecio >= -130) {
                return 2;
            } else if (ecio >= -150) {
                return 1;
            } else {
                return 0;
            }
        }
    }
}
