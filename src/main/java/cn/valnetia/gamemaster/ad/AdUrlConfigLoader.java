/*
 * Loads the os_ad_urls configuration through the AdDataLoader machinery: the body is a JSON array
 * whose objects are parsed field by field into OsAd items. Each parsed item replaces one of two
 * static slots, the chatAcc slot when its firm field is chatAcc and the default slot otherwise. A
 * load that came from the network then publishes both slots to AdConfigStore.
 */
package cn.valnetia.gamemaster.ad;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.JsonReader;

import com.dalvolin.common.data.AbstractConfigTask;

import java.io.IOException;

public class AdUrlConfigLoader extends AdDataLoader {

    /**
     * Both start as empty OsAd objects, so getDefaultAd has something to return before any data is
     * parsed.
     */
    private static OsAd defaultAd = new OsAd();
    private static OsAd chatAccAd = new OsAd();

    AdUrlConfigLoader(AbstractConfigTask.ConfigContext dataSource) {
        super(dataSource);
    }

    public static void load(@NonNull AbstractConfigTask.ConfigContext dataSource) {
        // Nothing is loaded on the channel that isLwcpaChannel detects, so both slots keep their
        // earlier values.
        if (isLwcpaChannel()) {
            return;
        }
        AdUrlConfigLoader loader = new AdUrlConfigLoader(dataSource);
        AdDataLoader.load(loader);
    }

    @NonNull
    public static OsAd getDefaultAd() {
        return defaultAd;
    }

    @Override
    @NonNull
    protected String getConfigName() {
        return "os_ad_urls";
    }

    @Override
    @NonNull
    protected String getUrlPath() {
        // The path carries the base and firm queries built by the parent loader.
        return "ads/ad_urls" + getBaseQuery() + getFirmQuery();
    }

    // region 解析处理
    @Override
    protected void parseBody(@NonNull JsonReader reader, boolean quickVersion)
            throws IOException, RuntimeException {
        // Each array element gets a fresh item from createItem, which parseObject then fills.
        reader.beginArray();
        while (reader.hasNext()) {
            AdItem item = createItem();
            parseObject(reader, item, quickVersion);
        }
        reader.endArray();
    }

    @Override
    protected void applyField(@NonNull AdItem item, @NonNull String key, String value) {
        // Empty keys or values are ignored, so a field sent as an empty string leaves the earlier
        // value in place. Keys are trimmed before matching, and unknown keys are dropped.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) return;
        if (!(item instanceof OsAd)) {
            return;
        }
        OsAd ad = (OsAd) item;
        switch (key.trim()) {
            case "name":
                ad.setAdName(value);
                break;
            case "url":
                ad.setUrl(value);
                break;
            case "onlineTime":
                ad.setTimeOnline(AdHelper.parseTime(value));
                break;
            case "offlineTime":
                ad.setTimeOffline(AdHelper.parseTime(value));
                break;
            case "turnType":
                // Numeric fields go through parseIntOrDefault, so malformed numbers become -1.
                ad.setPriority(AdHelper.parseIntOrDefault(value));
                break;
            case "targetUrl":
                ad.setLinkUrl(value);
                break;
            case "visibleStatus":
                // Statuses are comma-separated, and the pieces are not trimmed.
                ad.setVisibleStatus(value.split(","));
                break;
            case "iconUrl":
                ad.setIconUrl(value);
                break;
            case "shareSwitch":
                // Only the exact text "true" turns sharing on.
                item.setShareSwitch("true".equals(value));
                break;
            case "clientParams":
                item.parseParams(value);
                break;
            case "position":
                ad.setDisplayMode(AdHelper.parseIntOrDefault(value));
                break;
            case "firm":
                item.setExtraData(value);
                break;
            default:
                break;
        }
    }

    @Override
    void onDataParsed(@NonNull AdItem item) {
        // Each call overwrites one slot, so when several entries of the same kind arrive, the last
        // one parsed is kept.
        if ("chatAcc".equals(item.getExtraData())) {
            chatAccAd = (OsAd) item;
        } else {
            defaultAd = (OsAd) item;
        }
    }

    @Override
    protected AdItem createItem() {
        return new OsAd();
    }

    @Override
    protected void onProcessed(boolean fromNet) {
        super.onProcessed(fromNet);
        // Only network data is pushed to AdConfigStore; other loads update the slots without
        // publishing them. The chatAcc ad is passed with false.
        if (fromNet) {
            AdConfigStore.setDefaultAd(defaultAd);
            AdConfigStore.setChatAccAd(chatAccAd, false);
        }
    }

    // endregion 解析处理

    static boolean isChatAcc(@NonNull AdItem ad) {
        return "chatAcc".equals(ad.extraData);
    }

}
