/*
 * Downloads and serves images for the splash screen and two ad slots. Each ad slot holds a picture
 * and a flagged picture in separate files. setDefaultAd, setChatAccAd and fetchSplashImage pass a
 * config's URLs to fetch, which starts a background download unless the file already holds a
 * picture for that URL. The getters only read what has been saved and never download. file and
 * pictureUrl tie both sides together, because a reader finds a picture only under the slot and
 * flag it was fetched with.
 */
package cn.valnetia.gamemaster.ad;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.ui.image.ImageLoader;

import com.dalvolin.common.task.TaskExecutors;
import com.dalvolin.file.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 运营图片: fetches the pictures that the splash and ad configs name into the data folder (one
 * file per slot, in ImageLoader's cache format, so a new URL replaces the old picture) and hands
 * them out as drawables. An ad's picture is at its iconUrl; the flagged one (the entrance icon) at
 * its url.
 */
public class AdConfigStore {

    /** 广告配置返回的时间, 0 = none */
    public static long configTime;

    private static final String SLOT_SPLASH = "splash";
    private static final String SLOT_DEFAULT = "os_ad";
    private static final String SLOT_CHAT_ACC = "chat_acc_ad";

    /**
     * The picture fetched before, or null while it is not (yet) at hand.
     */
    @Nullable
    public static Drawable loadSplashImage(@Nullable PortalSplashAdConfig config, boolean withFlag) {
        return config == null ? null : ImageLoader.readCachedDrawable(file(SLOT_SPLASH, withFlag), pictureUrl(config, withFlag));
    }

    @Nullable
    public static Drawable getAdDrawable(@Nullable OsAd ad, boolean withFlag) {
        if (ad == null) {
            return null;
        }
        // Ads for which isChatAcc is true use SLOT_CHAT_ACC and all others use SLOT_DEFAULT, so
        // the two kinds keep separate files.
        String slot = AdUrlConfigLoader.isChatAcc(ad) ? SLOT_CHAT_ACC : SLOT_DEFAULT;
        return ImageLoader.readCachedDrawable(file(slot, withFlag), pictureUrl(ad, withFlag));
    }

    public static void setDefaultAd(@Nullable OsAd ad) {
        // Set on every call, even for a null ad that fetches nothing.
        configTime = System.currentTimeMillis();
        fetch(ad, SLOT_DEFAULT, false, null);
        fetch(ad, SLOT_DEFAULT, true, null);
    }

    /**
     * The pictures of a config from the cache were fetched when it was new.
     */
    public static void setChatAccAd(@Nullable OsAd ad, boolean fromCache) {
        // Only a freshly received config downloads; one restored from the cache relies on the
        // files saved before.
        if (!fromCache) {
            fetch(ad, SLOT_CHAT_ACC, false, null);
            fetch(ad, SLOT_CHAT_ACC, true, null);
        }
    }

    /**
     * Tells the callback (on the main thread) when the splash picture is at hand or cannot be had.
     */
    static void fetchSplashImage(@NonNull PortalSplashAdConfig config, @Nullable AdDataLoader.DataLoadCallback callback) {
        fetch(config, SLOT_SPLASH, false, callback);
    }

    /**
     * Must run on the main thread. A picture already at hand is not fetched again.
     */
    private static void fetch(@Nullable AdItem ad, @NonNull String slot, boolean withFlag,
                              @Nullable AdDataLoader.DataLoadCallback callback) {
        String url = ad == null ? null : pictureUrl(ad, withFlag);
        File file = file(slot, withFlag);
        // A null config or empty URL counts as a failure at once, with no download.
        if (TextUtils.isEmpty(url)) {
            if (callback != null) {
                callback.onFailure();
            }
        } else if (ImageLoader.readCachedDrawable(file, url) != null) {
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            // The callback is held only weakly, so a pending download does not keep the callback's
            // owner alive.
            new ImageLoader.BitmapDownloadTask(file, url, callback == null ? null : new WeakReference<>(callback))
                    .executeOnExecutor(TaskExecutors.getExecutor());
        }
    }

    private static String pictureUrl(@NonNull AdItem ad, boolean withFlag) {
        // withFlag true picks getUrl, and false picks getIconUrl.
        return withFlag ? ad.getUrl() : ad.getIconUrl();
    }

    @NonNull
    private static File file(@NonNull String slot, boolean withFlag) {
        // For example, slot os_ad gives data file ad_image_os_ad_flag with the flag and
        // ad_image_os_ad without it.
        return FileUtils.getDataFile("ad_image_" + slot + (withFlag ? "_flag" : ""));
    }
}
