/*
 * Loads the game home-page ad config, whose body is a JSON array of ad objects. parseBody walks
 * the array, and parseObject fills a fresh GameAd for each element through applyField.
 * onDataParsed keeps the newest ad in the shared lastAd and registers each one with
 * RedPointManager. startLoad resets RedPointManager before a new task handles its response.
 */
package cn.valnetia.gamemaster.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.JsonReader;

import cn.valnetia.gamemaster.app.CommaListUtils;
import cn.valnetia.gamemaster.popup.RedPointManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 加载游戏首页广告Loader
 */
public class GameIndexAdLoader extends AdDataLoader{

    /**
     * Static, so it is shared by every loader; after a parse it holds the array's last element.
     */
    private static GameAd lastAd = new GameAd();

    public static void startLoad(@NonNull ConfigContext ctx) {
        RedPointManager.getInstance().reset();
        GameIndexAdLoader task = new GameIndexAdLoader(ctx);
        task.handleResponse(null);
    }


    GameIndexAdLoader(ConfigContext ctx) {
        super(ctx);
    }

    @Override
    protected AdItem createItem() {
        return new GameAd();
    }

    @Override
    protected void parseBody(@NonNull JsonReader reader, boolean isDebugEnabled) throws IOException, RuntimeException{
        AdItem item;
        // Each array element becomes its own GameAd; an empty array produces none and calls
        // onDataParsed zero times.
        reader.beginArray();
        while(reader.hasNext()) {
            item = createItem();
            parseObject(reader,item,isDebugEnabled);
        }
        reader.endArray();

    }

    @Override
    protected void applyField(@NonNull AdItem item, @NonNull String name, @Nullable String value) {
        // Pairs with an empty name or value are ignored, so an empty field never overwrites an
        // earlier one.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(value)) return;
        if(!(item instanceof GameAd)) return;
        GameAd gameAd = (GameAd)item;
        // Names are trimmed before matching; unknown names fall through and are ignored.
        switch (name.trim()) {
            case "name":
                gameAd.setAdName(value);
                break;
            case "id":
                gameAd.setAdId(value);
                break;
            case "onlineTime":
                gameAd.setTimeOnline(AdHelper.parseTime(value));
                break;
            case "offlineTime":
                gameAd.setTimeOffline(AdHelper.parseTime(value));
                break;
            case "targetUrl":
                gameAd.setTargetUrl(value);
                break;
            case "visibleStatus":
                // Split pieces are not trimmed, so "1, 2" yields "1" and " 2"; the second fails
                // integer parsing and is dropped, leaving status [1].
                gameAd.setVisibleStatus(value.split(","));
                break;
            case "turnType":
                gameAd.setTurnType(AdHelper.parseIntOrDefault(value));
                break;
            case "clientParams":
                ArrayList<String> params = new ArrayList<>();
                CommaListUtils.parseCommaList(value,params);
                gameAd.setClientParams(params.isEmpty() ? "" : params.get(0));
                break;
            case "alertSwitch":
                // True only for "true" in any letter case; any other text gives false.
                boolean alertSwitch = Boolean.valueOf(value);
                gameAd.setAlertSwitch(alertSwitch);
                break;
            case "adVersion":
                try {
                    int adVersion = Integer.parseInt(value);
                    gameAd.setAdVersion(adVersion);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    gameAd.setAdVersion(-1);
                }
                break;
        }

    }


    @Override
    void onDataParsed(@NonNull AdItem item) {
        if(item instanceof GameAd) {
            lastAd = (GameAd)item;
            RedPointManager.getInstance().register((GameAd)item);

        }
    }

    @NonNull
    @Override
    protected String getUrlPath() {
        // With a base query of "?c=1" this builds "ads/game_index_ad?c=1&firm=all".
        return String.format("ads/game_index_ad%s%s",getBaseQuery(),getFirmQuery());
    }

    @NonNull
    @Override
    protected String getConfigName() {
        return "game_index_ad";
    }
}
