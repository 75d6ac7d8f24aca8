/*
 * Starts a splash config load after stamping startTime. SplashConfigLoader parses the array item
 * by item and files each one into an own or third-party slot by its firm. In handleResponse it
 * publishes both slots to the static volatile fields and the applied flags, then posts to the main
 * thread. There the portal callback learns whether the server answered, and AdConfigStore fetches
 * the own config's picture. Each load uses a fresh loader, so both slots start empty.
 */
package cn.valnetia.gamemaster.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.JsonReader;

import cn.valnetia.gamemaster.MainHandler;

import com.dalvolin.common.data.AbstractConfigTask;
import com.dalvolin.common.data.ConfigResponse;

import java.io.IOException;

/**
 * 开屏广告配置: loads the "splash_ad" config (a JSON array) in the background. It keeps the
 * app's own splash config and the third-party one (firm "pangle"), has AdConfigStore fetch the own
 * one's picture, and keeps the load start time that AdHelper measures from.
 */
public class AdTimeStore {

    /** 开屏广告开始请求的时间 */
    public static long startTime;
    /** 是否申请过自有广告 */
    public static boolean xyadApplied;
    /** 是否申请过穿山甲广告 */
    public static boolean pangleApplied;

    @Nullable
    private static volatile PortalSplashAdConfig splashAdConfig;
    @Nullable
    private static volatile PortalSplashAdConfig ttSplashAdConfig;

    /**
     * Both callbacks are called on the main thread: portalCallback once the config has come from
     * the server or failed to, splashCallback once the own splash picture is at hand or failed (at
     * once when there is no own splash config).
     */
    public static void load(AbstractConfigTask.ConfigContext context,
                            @Nullable AdDataLoader.DataLoadCallback portalCallback,
                            @Nullable AdDataLoader.DataLoadCallback splashCallback) {
        // Stamped before the task is executed, so the span measured from it covers the whole
        // request; each new load resets it.
        startTime = System.currentTimeMillis();
        // A new loader per call keeps the slots of an earlier load out of this one.
        new SplashConfigLoader(context, portalCallback, splashCallback).execute(null);
    }

    @Nullable
    public static PortalSplashAdConfig getSplashAdConfig() {
        return splashAdConfig;
    }

    @Nullable
    public static PortalSplashAdConfig getTtSplashAdConfig() {
        return ttSplashAdConfig;
    }

    private static class SplashConfigLoader extends AdDataLoader {

        @Nullable
        private final DataLoadCallback portalCallback;
        @Nullable
        private final DataLoadCallback splashCallback;
        @Nullable
        private PortalSplashAdConfig own;
        @Nullable
        private PortalSplashAdConfig tt;

        SplashConfigLoader(ConfigContext ctx, @Nullable DataLoadCallback portalCallback,
                           @Nullable DataLoadCallback splashCallback) {
            super(ctx);
            this.portalCallback = portalCallback;
            this.splashCallback = splashCallback;
        }

        @Override
        @NonNull
        protected String getConfigName() {
            return "splash_ad";
        }

        @Override
        @NonNull
        protected String getUrlPath() {
            return "ads/splash_ad" + getBaseQuery() + getFirmQuery();
        }

        @Override
        protected void parseBody(@NonNull JsonReader reader, boolean isDebugEnabled)
                throws IOException, RuntimeException {
            // The body must be a JSON array; createItem gives each element a fresh item, so fields
            // of one element never carry into the next.
            reader.beginArray();
            while (reader.hasNext()) {
                parseObject(reader, createItem(), isDebugEnabled);
            }
            reader.endArray();
        }

        @Override
        protected AdItem createItem() {
            return new PortalSplashAdConfig();
        }

        /**
         * The picture is at iconUrl; url is the page that ActivityMain opens after a click, and
         * targetUrl (the link) makes the picture clickable at all.
         */
        @Override
        protected void applyField(@NonNull AdItem item, @NonNull String name, @Nullable String value) {
            // An empty name or value is skipped, so the item keeps its earlier value instead of
            // being cleared; only PortalSplashAdConfig has the setters used below.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) return;
            if (!(item instanceof PortalSplashAdConfig)) return;
            PortalSplashAdConfig config = (PortalSplashAdConfig) item;
            // Keys are trimmed but matched case-sensitively; unknown keys fall to default and are
            // dropped.
            switch (name.trim()) {
                case "name":
                    config.setAdName(value);
                    break;
                case "url":
                    config.setUrl(value);
                    break;
                case "iconUrl":
                    config.setIconUrl(value);
                    break;
                case "targetUrl":
                    config.setLinkUrl(value);
                    break;
                case "onlineTime":
                    config.setTimeOnline(AdHelper.parseTime(value));
                    break;
                case "offlineTime":
                    config.setTimeOffline(AdHelper.parseTime(value));
                    break;
                case "visibleStatus":
                    // A comma list such as "1,2" becomes ["1","2"]; the parts are not trimmed.
                    config.setVisibleStatus(value.split(","));
                    break;
                case "clientParams":
                    config.parseParams(value);
                    break;
                case "shareSwitch":
                    // A flag is true only for the exact string "true"; "TRUE" or "1" gives false.
                    config.setShareSwitch("true".equals(value));
                    break;
                case "firm":
                    // The firm is kept in extraData, where onDataParsed reads it to tell the
                    // third-party item from the own one.
                    config.setExtraData(value);
                    break;
                case "label":
                    config.setLabel(value);
                    break;
                case "title":
                    config.setTitle(value);
                    break;
                case "openType":
                    config.setOpenType(value);
                    break;
                case "showTitle":
                    config.setShowTitle("true".equals(value));
                    break;
                case "needLogin":
                    config.setNeedLogin("true".equals(value));
                    break;
                default:
                    break;
            }
        }

        @Override
        void onDataParsed(@NonNull AdItem item) {
            // The last item of each kind wins.
            if ("pangle".equals(item.getExtraData())) {
                // Only the exact firm "pangle" counts as third-party; any other or missing firm
                // makes the item the own one.
                tt = (PortalSplashAdConfig) item;
            } else {
                // The cast holds because createItem always returns a PortalSplashAdConfig.
                own = (PortalSplashAdConfig) item;
            }
        }

        /**
         * Runs once per load, after the data (if any) is parsed. Without an answer from the server
         * no splash config is held.
         */
        @Override
        public void handleResponse(@Nullable ConfigResponse response) {
            super.handleResponse(response);
            // The outcome is captured now because the runnable runs later; a null or unsuccessful
            // response reports failure to the portal callback.
            final boolean fromServer = response != null && response.success;
            // The static fields are set on the loader's thread before the post, so getters called
            // from the callbacks already see this load's values.
            splashAdConfig = own;
            ttSplashAdConfig = tt;
            // The applied flags mirror whether each slot got an item in this load.
            xyadApplied = own != null;
            pangleApplied = tt != null;
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if (portalCallback != null) {
                        if (fromServer) {
                            portalCallback.onSuccess();
                        } else {
                            portalCallback.onFailure();
                        }
                    }
                    // The picture is requested only after the portal callback has run, and
                    // splashCallback is passed on as it is, even when null.
                    if (own != null) {
                        AdConfigStore.fetchSplashImage(own, splashCallback);
                    } else if (splashCallback != null) {
                        splashCallback.onFailure();
                    }
                }
            });
        }
    }
}
