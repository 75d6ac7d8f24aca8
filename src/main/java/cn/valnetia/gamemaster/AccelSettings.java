/*
 * Holds process-wide acceleration settings. It has enums for the acceleration, speed and
 * floating-window modes, plus two mutable static switches that both start enabled.
 */
package cn.valnetia.gamemaster;

public class AccelSettings {

	/**
	 * 加速模式
	 */
	public enum AccelMode {
	    ACCEL_MODE_ORDINARY,    // 普通型
	    ACCEL_MODE_STABLE,      // 稳定型
	    ACCEL_MODE_ATHLETICS    // 竞技型
    }

    /**
     * 速度模式
     */
    public enum SpeedMode {
        NORMAL(0),     // 普通模式
        FAST(2);       // 快速模式

        /**
         * Taken from the constructor argument: 0 for NORMAL and 2 for FAST.
         */
        public final int jniParam;

        SpeedMode(int value) {
            jniParam = value;
        }
    }

    /**
     * 是否开启游戏加速功能
     */
    public static boolean accelEnabled = true;

    public static boolean soEnabled = true;

    /**
     * 悬浮窗标志位
     */
    public enum FloatWindowFlag {
        FLOAT_WINDOW_SWITCH,    // 悬浮窗总开关
    }
}
