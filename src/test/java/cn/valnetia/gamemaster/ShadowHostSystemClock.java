/*
 * Replaces the paused-clock shadow's sleep so that only the main thread moves simulated time,
 * while every other thread blocks on the wall clock.
 */
package cn.valnetia.gamemaster;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's clock with one change: SystemClock.sleep on a background thread waits for real instead of moving
 * the paused clock forward, as a device's worker threads do. (The service's screen watcher sleeps in a loop;
 * with the stock shadow each sleep returns at once and the clock runs away from the main looper.)
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowHostSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        // On the main thread the stock behaviour stays: the paused clock jumps forward by millis
        // and the call returns at once.
        if (Looper.getMainLooper() != null && Looper.getMainLooper().getThread() == Thread.currentThread()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so a looping caller can still see it and stop; the sleep
            // itself then ends early.
            Thread.currentThread().interrupt();
        }
    }
}
