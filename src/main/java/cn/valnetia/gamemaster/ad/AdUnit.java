/*
 * Ad slots named by codeId, with load, show, pause, resume and release left to subclasses; the
 * create factory always returns a CountdownAdUnit.
 */
package cn.valnetia.gamemaster.ad;

import android.content.Context;
import android.support.annotation.Nullable;

/**
 * 广告位: loads, shows and releases one ad; events go to the listener.
 */
public abstract class AdUnit {

    protected final String codeId;
    @Nullable
    protected AdUnitListener listener;

    protected AdUnit(String codeId, @Nullable AdUnitListener listener) {
        this.codeId = codeId;
        this.listener = listener;
    }

    /**
     * The rewarded-video unit for the given slot.
     */
    public static AdUnit create(String codeId, @Nullable AdUnitListener listener) {
        return new CountdownAdUnit(codeId, listener);
    }

    /**
     * True when now lies in [onlineTime, offlineTime].
     */
    public static boolean isWithinTime(long now, long onlineTime, long offlineTime) {
        // Both ends are inclusive: with onlineTime 100 and offlineTime 200, now 100 and 200 pass
        // and 201 fails; an online time after the offline time matches nothing.
        return onlineTime <= now && now <= offlineTime;
    }

    public abstract void load(Context context);

    public abstract void show();

    public abstract void pause();

    public abstract void resume(Context context);

    public abstract void release(Context context);
}
