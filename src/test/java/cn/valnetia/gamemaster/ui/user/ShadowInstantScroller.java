package cn.valnetia.gamemaster.ui.user;

import android.widget.Scroller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host side: under the paused looper the clock stands still while queued work runs, so a Scroller never
 * reaches its end and a view that re-posts itself until it does (the pull-to-refresh ScrollChecker) spins
 * for ever. Here a running scroll reaches its end in one step and finishes on the next call.
 */
@Implements(Scroller.class)
public class ShadowInstantScroller {
    @RealObject
    private Scroller real;

    @Implementation
    protected boolean computeScrollOffset() {
        if (real.isFinished()) {
            return false;
        }
        if (real.getCurrX() != real.getFinalX() || real.getCurrY() != real.getFinalY()) {
            ReflectionHelpers.setField(real, "mCurrX", real.getFinalX());
            ReflectionHelpers.setField(real, "mCurrY", real.getFinalY());
            return true;
        }
        real.forceFinished(true);
        return false;
    }
}
