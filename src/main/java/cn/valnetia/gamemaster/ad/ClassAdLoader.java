/*
 * Each load makes its own instance with three slots. parseBody walks the array and applyField
 * copies the known keys into a plain AdItem. onDataParsed files each item by its class, and
 * onProcessed hands all three to AdManager.setAds only when the result is true. A failed load
 * leaves AdManager's earlier items in place.
 */
package cn.valnetia.gamemaster.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.JsonReader;

import com.dalvolin.common.data.AbstractConfigTask;

import java.io.IOException;

/**
 * Loads the "class_ad" config in the background: a JSON array of the user centre's items, each
 * with its class ("bookstore", "vip" or "button"). AdManager hands them out.
 */
public class ClassAdLoader extends AdDataLoader {

    @Nullable
    private AdItem bookstoreAd, vipAd, buttonAd;

    ClassAdLoader(AbstractConfigTask.ConfigContext ctx) {
        super(ctx);
    }

    public static void load(AbstractConfigTask.ConfigContext context) {
        // A new instance per call, so the slots of an earlier load never carry over.
        new ClassAdLoader(context).execute(null);
    }

    @Override
    @NonNull
    protected String getConfigName() {
        return "class_ad";
    }

    @Override
    @NonNull
    protected String getUrlPath() {
        return "ads/class_ad" + getBaseQuery() + getFirmQuery();
    }

    @Override
    protected void parseBody(@NonNull JsonReader reader, boolean isDebugEnabled)
            throws IOException, RuntimeException {
        // The body must be a JSON array; createItem gives each element a new AdItem.
        reader.beginArray();
        while (reader.hasNext()) {
            parseObject(reader, createItem(), isDebugEnabled);
        }
        reader.endArray();
    }

    @Override
    protected AdItem createItem() {
        return new AdItem();
    }

    /**
     * url is the page an item opens; the class is kept in the extra data.
     */
    @Override
    protected void applyField(@NonNull AdItem item, @NonNull String name, @Nullable String value) {
        // An empty name or value is skipped, so the field keeps its default instead of being
        // cleared. Keys are trimmed and matched case-sensitively, and unknown keys are dropped.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) return;
        switch (name.trim()) {
            case "name":
                item.setAdName(value);
                break;
            case "url":
                item.setUrl(value);
                break;
            case "iconUrl":
                item.setIconUrl(value);
                break;
            case "onlineTime":
                item.setTimeOnline(AdHelper.parseTime(value));
                break;
            case "offlineTime":
                item.setTimeOffline(AdHelper.parseTime(value));
                break;
            case "visibleStatus":
                // A comma list such as "1,2" is split into ["1","2"] without trimming.
                item.setVisibleStatus(value.split(","));
                break;
            case "clientParams":
                item.parseParams(value);
                break;
            case "class":
                item.setExtraData(value);
                break;
            default:
                break;
        }
    }

    @Override
    void onDataParsed(@NonNull AdItem item) {
        // Items of other classes are left out; the last item of a class wins.
        String cls = item.getExtraData();
        // Class names must match exactly, case included; a null class matches none, so that item
        // is dropped.
        if ("bookstore".equals(cls)) {
            bookstoreAd = item;
        } else if ("vip".equals(cls)) {
            vipAd = item;
        } else if ("button".equals(cls)) {
            buttonAd = item;
        }
    }

    /**
     * A config from the server replaces all three items; a class it lacks has none.
     */
    @Override
    protected void onProcessed(boolean result) {
        super.onProcessed(result);
        if (result) {
            AdManager.setAds(bookstoreAd, vipAd, buttonAd);
        }
    }
}
