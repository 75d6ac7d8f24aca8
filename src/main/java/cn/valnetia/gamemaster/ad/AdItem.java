/*
 * Holds one ad's display data and the filters that decide where it may appear. Loaders fill it
 * field by field through the setters and parseParams, and callers then use containsStatus and
 * isVisibleInVersion to filter it. Client params arrive as a JSON object string: every key is kept
 * in appClientParas, and two known keys also feed the version list and the full-screen flag.
 * Subclasses override getType to report their kind.
 */
package cn.valnetia.gamemaster.ad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdItem {

    /**
     * 状态
     */
    private final List<Integer> visibleStatus = new ArrayList<>(3);

    /**
     * 客户端参数中可见版本列表的key
     */
    public static final String KEY_VISIBLE_VERSION = "visibleVersion";

    /**
     * 客户端参数中是否全屏打开H5的key
     */
    public static final String KEY_OPEN_H5_FULL_SCREEN = "openH5FullScreen";

    /**
     * 广告名字
     */
    public String adName;

    /**
     * 带格式的客户端参数
     */
    @NonNull
    private final HashMap<String, String> appClientParas = new HashMap<>(1);

    /**
     * 地址
     */
    private String url;

    /**
     * 生效时间
     */
    private long timeOnline;

    /**
     * 失效时间
     */
    private long timeOffline;

    /**
     * 广告图标
     */
    private String iconUrl;

    /**
     * 对应版本号
     */
    @NonNull
    private final List<String> visibleVersion = new ArrayList<>();

    /**
     * 是否分享开关
     */
    private boolean shareSwitch;

    /**
     * 是否打开的是H5全屏
     * @see #KEY_OPEN_H5_FULL_SCREEN
     */
    protected boolean openH5FullScreen;

    /**
     * 额外数据
     */
    @Nullable
    protected String extraData;

    public AdItem() {
    }

    public String getAdName() {
        return adName;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getTimeOnline() {
        return timeOnline;
    }

    public void setTimeOnline(long timeOnline) {
        this.timeOnline = timeOnline;
    }

    public long getTimeOffline() {
        return timeOffline;
    }

    public void setTimeOffline(long timeOffline) {
        this.timeOffline = timeOffline;
    }

    public void setVisibleStatus(String[] status) {
        // A null or empty array leaves the previous statuses in place; otherwise the list is
        // rebuilt and entries that are not integers are skipped, so {"1","x","3"} gives [1, 3].
        if (status != null && status.length != 0) {
            synchronized (visibleStatus) {
                if (!visibleStatus.isEmpty()) {
                    visibleStatus.clear();
                }
                for (String digitStr : status) {
                    try {
                        int statusValue = Integer.parseInt(digitStr);
                        visibleStatus.add(statusValue);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
    }

    public boolean containsStatus(int statusValue) {
        synchronized (visibleStatus) {
            if (visibleStatus.isEmpty()) {
                return false;
            }
            for (int i = 0, size = visibleStatus.size(); i < size; ++i) {
                // The Integer element is unboxed before comparison, so this compares values rather
                // than references; an empty list matches nothing.
                if (visibleStatus.get(i) == statusValue) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Base items report AD_TYPE_TUIA; GameAd and OsAd override this.
     */
    public AdType getType() {
        return AdType.AD_TYPE_TUIA;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isShareSwitch() {
        return shareSwitch;
    }

    public void setShareSwitch(boolean shareSwitch) {
        this.shareSwitch = shareSwitch;
    }

    @NonNull
    public HashMap<String, String> getAppClientParas() {
        // Returns the live map, not a copy, so changes made by the caller show up in this item.
        return appClientParas;
    }

    public void parseParams(@NonNull String params) {
        try {
            // The flag resets on every call, but appClientParas and visibleVersion are not
            // cleared, so repeated calls merge keys and append versions.
            openH5FullScreen = false;
            JSONObject json = new JSONObject(params);
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // A JSONException ends the loop, and any pairs already copied into appClientParas
                // stay there.
                String value = json.getString(key);
                appClientParas.put(key, value);
                if (KEY_VISIBLE_VERSION.equals(key)) {
                    parseVisibleVersion(value, visibleVersion);
                } else if (KEY_OPEN_H5_FULL_SCREEN.equals(key)) {
                    // Only the exact lowercase string "true" turns full-screen on.
                    openH5FullScreen = "true".equals(value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseVisibleVersion(@NonNull String value, @NonNull List<String> visibleVersionList) throws JSONException {
        // The value must itself be a JSON array string; for example ["1.0","1.1"] appends two
        // entries.
        JSONArray jsonArray = new JSONArray(value);
        for (int i = 0, size = jsonArray.length(); i < size; ++i) {
            visibleVersionList.add((String) jsonArray.get(i));
        }
    }

    public boolean isVisibleInVersion(String version) {
        // With no version list the ad shows in every version; otherwise the version must match an
        // entry exactly, so with ["1.2"] the version "1.2" passes and "1.3" fails.
        if (visibleVersion.isEmpty()) return true;
        return visibleVersion.contains(version);
    }

    public boolean isOpenH5FullScreen() {
        return openH5FullScreen;
    }

    @Nullable
    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(@Nullable String extraData) {
        this.extraData = extraData;
    }

    public enum AdType {
        AD_TYPE_OS, AD_TYPE_SPLASH, AD_TYPE_TUIA, AD_TYPE_SUSPEND,AD_TYPE_GAME
    }

}
