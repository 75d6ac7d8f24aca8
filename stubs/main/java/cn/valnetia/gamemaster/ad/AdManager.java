package cn.valnetia.gamemaster.ad;

import android.support.annotation.Nullable;

import com.dalvolin.common.data.AbstractConfigTask;

import java.util.Calendar;

/**
 * STAND-IN for the user-center ad service (not rebuilt): loads nothing, so there is no bookstore,
 * VIP or button ad.
 */
public class AdManager {

    public static void loadAd(AbstractConfigTask.ConfigContext context) {
    }

    public static void refresh(AbstractConfigTask.ConfigContext context) {
    }

    @Nullable
    public static AdItem getBookstoreAd() {
        return null;
    }

    @Nullable
    public static AdItem getVipAd() {
        return null;
    }

    @Nullable
    public static AdItem getButtonAd() {
        return null;
    }

    @Nullable
    public static String getBookstoreAdTitle(@Nullable AdItem ad) {
        return ad == null ? null : ad.getAdName();
    }

    /**
     * A record time is valid on the day it was made.
     */
    public static boolean isWithinValidPeriod(long time) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }
}
