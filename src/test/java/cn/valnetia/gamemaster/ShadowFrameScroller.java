/*
 * Shadows Scroller so that each scroll step computed on the main thread first moves the paused
 * clock one frame forward and then runs the real computation.
 */
package cn.valnetia.gamemaster;

import android.os.Looper;
import android.widget.Scroller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part of drawing frames: each computeScrollOffset on the main thread is one frame (16 ms) of the paused
 * clock, as on a device. Without it a scroller that reposts itself at once (the pull-to-refresh frame) never ends.
 */
@Implements(Scroller.class)
public class ShadowFrameScroller {
    @RealObject private Scroller real;

    @Implementation
    protected boolean computeScrollOffset() {
        // Only main-thread calls advance the clock; any other caller runs the real method with
        // time unchanged, and the null check covers the case where no main looper exists yet.
        if (Looper.getMainLooper() != null && Looper.getMainLooper().getThread() == Thread.currentThread()) {
            ShadowPausedSystemClock.advanceBy(Duration.ofMillis(16));
        }
        // @Direct calls the framework's own Scroller code rather than this shadow again, so the
        // result is the real one, computed with the clock already 16 ms later.
        return reflector(ScrollerReflector.class, real).computeScrollOffset();
    }

    @ForType(Scroller.class)
    interface ScrollerReflector {
        @Direct
        boolean computeScrollOffset();
    }
}
