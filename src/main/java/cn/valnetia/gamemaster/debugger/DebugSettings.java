/*
 * Holds one process-wide flag in a static volatile field, so a write from the debug screen is seen
 * by other threads; it starts as false in every new process.
 */
package cn.valnetia.gamemaster.debugger;

/**
 * Switches of the debug screen that last until the process ends.
 */
public class DebugSettings {

    private static volatile boolean accelAlwaysFail;

    /**
     * Whether every acceleration is to fail, for testing the failure screens.
     */
    public static boolean isAccelAlwaysFail() {
        return accelAlwaysFail;
    }

    public static void setAccelAlwaysFail(boolean alwaysFail) {
        accelAlwaysFail = alwaysFail;
    }
}
