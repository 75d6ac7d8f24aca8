/*
 * Holds the three user-centre items in static volatile fields that ClassAdLoader fills through
 * setAds after a successful load. Readers get them through the getters, which return null until
 * such a load or when the config lacks that class. loadAd and refresh both start a new background
 * load, so the getters change only once it has answered.
 */
package cn.valnetia.gamemaster.ad;

import android.support.annotation.Nullable;

import com.dalvolin.common.data.AbstractConfigTask;

import java.util.Calendar;

/**
 * 用户中心运营位: the bookstore, free VIP and button items that ClassAdLoader loads from the
 * "class_ad" config.
 */
public class AdManager {

    @Nullable
    private static volatile AdItem bookstoreAd, vipAd, buttonAd;

    /**
     * Loads the items again (ClassAdLoader); they are at hand once the answer has come.
     */
    public static void loadAd(AbstractConfigTask.ConfigContext context) {
        ClassAdLoader.load(context);
    }

    public static void refresh(AbstractConfigTask.ConfigContext context) {
        ClassAdLoader.load(context);
    }

    static void setAds(@Nullable AdItem bookstore, @Nullable AdItem vip, @Nullable AdItem button) {
        bookstoreAd = bookstore;
        vipAd = vip;
        buttonAd = button;
    }

    @Nullable
    public static AdItem getBookstoreAd() {
        return bookstoreAd;
    }

    @Nullable
    public static AdItem getVipAd() {
        return vipAd;
    }

    @Nullable
    public static AdItem getButtonAd() {
        return buttonAd;
    }

    @Nullable
    public static String getBookstoreAdTitle(@Nullable AdItem ad) {
        // Returns the item's name as its title, or null when there is no item.
        return ad == null ? null : ad.getAdName();
    }

    /**
     * A record time is valid on the day it was made.
     */
    public static boolean isWithinValidPeriod(long time) {
        // Compares year and day of year in the default time zone: a time made at 23:59 fails a
        // minute later, and the same day a year later fails on YEAR.
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }
}
