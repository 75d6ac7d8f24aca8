/*
 * Decides whether each recommended-game ad shows a red dot by comparing its version with the
 * version stored when the user last read it. reset clears memory and loads the stored table into
 * versionMap; the table is a string of adId,version pairs separated by semicolons. register must
 * come after reset so each ad's show flag is computed against that map. markRead hides the dot and
 * writes the ad's current version back into the table. findAd maps a game's tags to a registered
 * ad by trying the first tag, then the second.
 */
package cn.valnetia.gamemaster.popup;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import cn.valnetia.gamemaster.ad.AdHelper;
import cn.valnetia.gamemaster.ad.GameAd;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.GameServerItem;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 推荐游戏红点覆盖区域管理者
 */
public class RedPointManager {

    private static RedPointManager instance;
    /**
     * Registered ads keyed by ad id. Filled by register and emptied by reset.
     */
    private Map<String, GameAd> adMap = new HashMap<>();
    private Map<String, Integer> versionMap = new HashMap<>();
    private Map<String, Boolean> showMap = new HashMap<>();


    public static RedPointManager getInstance() {
        if (instance == null) {
            synchronized (RedPointManager.class) {
                if (instance == null) {
                    instance = new RedPointManager();
                }
            }
        }
        return instance;
    }

    /**
     * 重置，并从配置读取红点信息
     */
    public void reset() {
        clearAll();
        loadVersions();
    }

    public void register(@NonNull GameAd ad) {
        String key = ad.getAdId();
        adMap.put(key, ad);
        updateRedPoint(ad);
    }

    public boolean shouldShow(@NonNull String adId) {
        // Ids that were never evaluated default to showing, and so does a null entry.
        final boolean shouldShow = !showMap.containsKey(adId) || showMap.get(adId) == null || showMap.get(adId);
        return shouldShow;
    }

    public void markRead(@NonNull GameServerItem item) {
        // 标记已读时，保存当前版本号
        GameAd ad = findAd(item.getTags());
        // Items whose tags match no registered ad are ignored.
        if (ad == null) {
            return;
        }
        String adId = ad.getAdId();
        showMap.put(adId, false);

        saveState(ad);
    }

    private void saveState(@NonNull GameAd ad) {
        String version = buildVersionRecord(ad.getAdVersion(), ad.getAdId(), ConfigManager.getInstance().getHomePageAdRedPointDetail());
        ConfigManager.getInstance().setHomePageAdRedPointDetail(version);
    }

    @NonNull
    private String buildVersionRecord(int version, @NonNull String adId, @NonNull String table) {
        // For example, with table a,1;b,2 and version 3, id b gives a,1;b,3 and id c gives
        // a,1;b,2;c,3. With an empty table, id c gives c,3.
        final String record = String.format("%s,%d", adId, version);
        String retval;
        // The id is quoted and anchored to the start of the table or to a semicolon, so id b does
        // not match inside ab,1.
        final String pattern = String.format("(^|;)%s,[^;]*", Pattern.quote(adId));
        if (Pattern.compile(pattern).matcher(table).find()) {
            // $1 restores the leading separator, and quoteReplacement keeps any $ or backslash in
            // the record literal.
            retval = table.replaceAll(pattern, "$1" + Matcher.quoteReplacement(record));
        } else if (!TextUtils.isEmpty(table)) {
            retval = String.format("%s;%s", table, record);
        } else {
            retval = record;
        }
        return retval;
    }

    @Nullable
    public GameAd findAd(@Nullable String[] uniqueIdArray) {
        // Slot 0 takes priority. Slot 1 is tried only when slot 0 yields no usable ad.
        GameAd ad = filterAd(uniqueIdArray, 0);
        if (ad != null) {
            return ad;
        }
        ad = filterAd(uniqueIdArray, 1);
        return ad;
    }

    @Nullable
    public GameAd findAdInSlots(@Nullable String[] uniqueIdArray) {
        // Uses the same slot order as findAd, but without the availability, time window or feature
        // checks.
        GameAd ad = lookupAd(uniqueIdArray, 0);
        if (ad != null) {
            return ad;
        }
        ad = lookupAd(uniqueIdArray, 1);
        return ad;
    }

    @Nullable
    private GameAd lookupAd(@Nullable String[] uniqueIdArray, int slotIndex) {
        // A null array, a too-short array, or a null or unregistered id all yield null.
        boolean findAdSuccess = uniqueIdArray != null && uniqueIdArray.length > slotIndex
                && uniqueIdArray[slotIndex] != null
                && adMap.containsKey(uniqueIdArray[slotIndex]);
        return findAdSuccess ? adMap.get(uniqueIdArray[slotIndex]) : null;
    }

    @Nullable
    private GameAd filterAd(@Nullable String[] uniqueIdArray, int slotIndex) {
        final GameAd ad = lookupAd(uniqueIdArray, slotIndex);
        // An ad also counts as missing outside its time window or while the feature flag is on.
        boolean isValid = ad != null
                && AdHelper.isAdAvailable(ad)
                && AdHelper.isWithinAdTime(ad)
                && !UiUtils.isFeatureTwoOn();
        return isValid ? ad : null;
    }

    private void clearAll() {
        adMap.clear();
        showMap.clear();
        versionMap.clear();
    }

    private void loadVersions() {
        final String table = ConfigManager.getInstance().getHomePageAdRedPointDetail();
        if (TextUtils.isEmpty(table)) {
            return;
        }
        try {
            String[] groups = table.split(";");
            for (String group : groups) {
                String[] elements = group.split(",");
                final String _adId = elements[0];
                // A group without a comma throws here. The outer catch then ends the loop, keeping
                // the entries already read.
                String version = elements[1];
                try {
                    // A non-numeric version is stored as -1, so any ad version above -1 shows the
                    // dot again.
                    Integer intVersion = Integer.parseInt(version);
                    versionMap.put(_adId, intVersion);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    versionMap.put(_adId, -1);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    private void updateRedPoint(@NonNull GameAd ad) {
        String id = ad.getAdId();
        String logTag = "HomePageAd";
        if (TextUtils.isEmpty(id)) {
            Log.d("DalvolinData", String.format("[%s][checkShowRedPoints] adId is empty", logTag));
            return;
        }
        // With the alert switch off, the dot stays hidden regardless of version.
        if (!ad.isAlertSwitch()) {
            showMap.put(id, false);
            Log.d("DalvolinData", String.format("[%s][checkShowRedPoints] alertSwitch is close", logTag));
            return;
        }
        // No stored version means the ad was never read, so the dot shows.
        if (!versionMap.containsKey(id)) {
            showMap.put(id, true);
            Log.d("DalvolinData", String.format("[%s][checkShowRedPoints] new version for this App", logTag));
            return;
        }
        Integer localVersion = versionMap.get(id);
        // A newer ad version than the stored one shows the dot. For example, stored 2 with ad
        // version 3 shows it, while stored 3 hides it.
        if (localVersion != null && localVersion < ad.getAdVersion()) {
            showMap.put(id, true);
            Log.d("DalvolinData", String.format("[%s][checkShowRedPoints] update version for this App", logTag));
            return;
        }
        showMap.put(id, false);

        Log.d("DalvolinData", String.format("[%s][checkShowRedPoints] not show", logTag));
    }

}
