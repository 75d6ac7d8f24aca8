/*
 * Holds the remote settings and parses them from string key/value pairs. applyConfigItem sends
 * each known key to a channel list, the URL or a CountConfig setter, and hands every other key to
 * the InviteShareConfig. An unparsable count keeps its previous value, any switch string other
 * than "true" turns the switch off, and channel lists and the URL are replaced outright.
 * GameConfigLoader reads the results through the package-private getters.
 */
package cn.valnetia.gamemaster.config;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.valnetia.gamemaster.ad.InviteShareConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 远程配置
 */
public class RemoteConfig {

    /**
     * Limits for the task counters, defaulting to 2 starts, 3 accelerations and 3 H5 starts; the
     * official-download switch defaults to off.
     */
    public static class CountConfig {
        private boolean officialDownloadSwitch;
        private int startCount = 2;
        private int accelCount = 3;
        private int h5StartCount = 3;

        public void setOfficialDownloadSwitch(String s) {
            // Boolean.parseBoolean ignores case and gives false for null or for anything other
            // than "true".
            this.officialDownloadSwitch = Boolean.parseBoolean(s);
        }

        public void setStartCount(String s) {
            try {
                // A null or non-numeric value throws NumberFormatException, which is swallowed so
                // the default or last good value stays; for example "abc" leaves startCount at 2.
                this.startCount = Integer.parseInt(s);
            } catch (NumberFormatException ignore) {
            }
        }

        public void setAccelCount(String s) {
            try {
                this.accelCount = Integer.parseInt(s);
            } catch (NumberFormatException ignore) {
            }
        }

        public void setH5StartCount(String s) {
            try {
                this.h5StartCount = Integer.parseInt(s);
            } catch (NumberFormatException ignore) {
            }
        }

        public boolean isOfficialDownloadSwitch() {
            return officialDownloadSwitch;
        }

        public int getStartCount() {
            return startCount;
        }

        public int getAccelCount() {
            return accelCount;
        }

        public int getH5StartCount() {
            return h5StartCount;
        }
    }

    /**
     * 当前显示分享入口的渠道
     */
    @NonNull
    private List<String> visibleChannels = new ArrayList<>();

    /**
     * 当前出海的渠道号
     */
    @NonNull
    private List<String> aboardChannels = new ArrayList<>();

    /**
     * 超链接
     */
    private String url;

    /**
     * 广告配置
     */
    @NonNull
    private InviteShareConfig adConfig = new InviteShareConfig();

    private CountConfig countConfig = new CountConfig();

    void applyConfigItem(String key, String value) {
        // A switch on a String compares with equals and throws on a null key; a repeated key
        // simply overwrites the earlier value.
        switch (key) {
            case "aboard_switch":
                this.aboardChannels = parseChannelList(value);
                break;
            case "url":
                this.url = value;
                break;
            case "visible_channel":
                this.visibleChannels = parseChannelList(value);
                break;
            case "official_download_switch":
                countConfig.setOfficialDownloadSwitch(value);
                break;
            case "start_count":
                countConfig.setStartCount(value);
                break;
            case "accel_count":
                countConfig.setAccelCount(value);
                break;
            case "h5_start_count":
                countConfig.setH5StartCount(value);
                break;
            default:
                // Every key not matched above is passed on to the ad configuration.
                this.adConfig.setByKey(key, value);
                break;
        }
    }

    static List<String> parseChannelList(String channelsAsString) {
        if (TextUtils.isEmpty(channelsAsString)) {
            return new ArrayList<>();
        }
        // Splits on commas without trimming, so "a, b" yields "a" and " b", and the second will
        // not match channel "b". Arrays.asList returns a fixed-size list.
        return Arrays.asList(channelsAsString.split(","));
    }

    boolean isVisibleChannel(@NonNull String channel) {
        return visibleChannels.contains(channel);
    }

    boolean isAboardChannel(@NonNull String channel) {
        return aboardChannels.contains(channel);
    }

    String getUrl() {
        return url;
    }

    @NonNull
    InviteShareConfig getAdConfig() {
        return adConfig;
    }

    @NonNull
    public CountConfig getCountConfig() {
        return countConfig;
    }
}
