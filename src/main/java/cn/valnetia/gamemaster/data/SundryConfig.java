/*
 * Loads the remote sundry configuration from configs/sundry through JsonConfigLoader and keeps the
 * results in the static sundryValues. Before each parse, parseJson installs a fresh Google
 * installer builder. Each entry with a non-empty value then reaches onEntry, and apply routes it
 * by name to a field, a comma-separated list or a nested bean parser. Names prefixed
 * google_installer_ fill the installer builder instead. The SundryConfigValues getters supply
 * built-in defaults when a list or string was never configured.
 */
package cn.valnetia.gamemaster.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.app.CommaListUtils;
import cn.valnetia.gamemaster.bean.portal.HomeChannelAPKBean;
import cn.valnetia.gamemaster.bean.portal.NoticeConfig;
import cn.valnetia.gamemaster.bean.portal.RiotSignUpConfig;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.data.AbstractConfigTask;
import com.dalvolin.common.data.ConfigResponse;
import com.dalvolin.common.data.GoogleInstallerConfig;
import com.dalvolin.common.data.JsonConfigLoader;

import java.util.ArrayList;
import java.util.Arrays;

public class SundryConfig extends JsonConfigLoader {

    /**
     * Parsed sundry values: fields start empty or null, apply fills them entry by entry, and the
     * getters supply defaults for values that were never set.
     */
    public static class SundryConfigValues {

        ArrayList<String> disabledH5Games = new ArrayList<>();

        ArrayList<String> disabledAppDownloads = new ArrayList<>();

        ArrayList<String> udpNodes = new ArrayList<>();

        ArrayList<String> icmpEchoHosts = new ArrayList<>();

        ArrayList<String> serviceLocations = new ArrayList<>();

        String h5BaseUrl = "";

        ArrayList<String> avatars = new ArrayList<>();

        final NoticeConfig notice = new NoticeConfig();

        final HomeChannelAPKBean homeDownloadGuide = new HomeChannelAPKBean();

        final RiotSignUpConfig riotSignUp = new RiotSignUpConfig();

        /**
         * False unless the config sends exactly "true".
         */
        boolean wifiAutoDownloadSwitch;

        String freeVipUrl;

        /** 基站延迟探测的主机（sundry 配置 station_host） */
        String stationHost;

        /** 宽带出口延迟探测的主机（sundry 配置 broadband_host） */
        String broadbandHost;

        public boolean isWifiAutoDownloadEnabled(){
            return wifiAutoDownloadSwitch;
        }

        public ArrayList<String> getDisabledAppDownloads() {
            return disabledAppDownloads;
        }

        @NonNull
        public ArrayList<String> getUdpNodes() {
            // The defaults are added into the field itself, so later calls return the same list
            // without refilling it.
            if (udpNodes.size() == 0) {
                udpNodes.addAll(Arrays.asList(serverIps));
            }
            return udpNodes;
        }

        @NonNull
        public ArrayList<String> getIcmpEchoHosts() {
            if (icmpEchoHosts.size() == 0) {
                // Adding a default keeps the list non-empty, which the get(0) in getStationHost
                // and getBroadbandHost relies on.
                icmpEchoHosts.add("www.baidu.com");
            }
            return icmpEchoHosts;
        }

        @NonNull
        public ArrayList<String> getServiceLocations() {
            if (serviceLocations.size() == 0) {
                // Falls back to the server_location_portal_sundry string array from the app
                // resources.
                Context context = UiUtils.getNonNullContext(null);
                String[] items = context.getResources().getStringArray(R.array.server_location_portal_sundry);
                serviceLocations.addAll(Arrays.asList(items));
            }
            return serviceLocations;
        }

        @NonNull
        public ArrayList<String> getAvatars() {
            if (avatars.size() == 0) {
                avatars.addAll(Arrays.asList(avatarUrls));
            }
            return avatars;
        }

        @NonNull
        public String getH5BaseUrl() {
            // A null or empty configured URL gives the fixed default.
            if (TextUtils.isEmpty(h5BaseUrl)) {
                return "https://pay.example";
            } else {
                return h5BaseUrl;
            }
        }

        @NonNull
        public NoticeConfig getNotice(){
            return notice;
        }

        @NonNull
        public HomeChannelAPKBean getHomeDownloadGuide(){
            return homeDownloadGuide;
        }

        /**
         * 未配置时用第一个 ICMP 探测主机
         */
        @NonNull
        public String getStationHost() {
            return TextUtils.isEmpty(stationHost) ? getIcmpEchoHosts().get(0) : stationHost;
        }

        /**
         * 未配置时用第一个 ICMP 探测主机
         */
        @NonNull
        public String getBroadbandHost() {
            return TextUtils.isEmpty(broadbandHost) ? getIcmpEchoHosts().get(0) : broadbandHost;
        }

        @Nullable
        public String getFreeVipUrl(){
            return freeVipUrl;
        }

        @Nullable
        public RiotSignUpConfig getRiotSignUp(){
            return riotSignUp;
        }

        /**
         * Routes one config entry by its exact name; names that match no case and lack the
         * google_installer_ prefix are ignored.
         */
        public void apply(@NonNull String name, @NonNull String value) {
            switch (name) {
                case "h5_base_url":
                    h5BaseUrl = value;
                    break;
                case "disable_h5_game":
                    CommaListUtils.splitInto(value, disabledH5Games);
                    break;
                case "disable_app_offical_download":
                    CommaListUtils.splitInto(value, disabledAppDownloads);
                    break;
                case "udp_nodes":
                    CommaListUtils.splitInto(value, udpNodes);
                    break;
                case "icmp_echo":
                    CommaListUtils.splitInto(value, icmpEchoHosts);
                    break;
                case "add_game_service_location":
                    // Unlike the other lists, the field is reassigned to the list normalizeDashes
                    // returns, so a list obtained earlier from getServiceLocations may not be the
                    // one held afterwards.
                    CommaListUtils.parseCommaList(value, serviceLocations);
                    serviceLocations = CommaListUtils.normalizeDashes(serviceLocations);
                    break;
                case "avatars":
                    CommaListUtils.splitInto(value, avatars);
                    break;
                case "notice":
                    notice.parseData(value);
                    break;
                case "free_vip_url":
                    freeVipUrl = value;
                    break;
                case "station_host":
                    stationHost = value;
                    break;
                case "broadband_host":
                    broadbandHost = value;
                    break;
                case "homeDownloadGuideDialog":
                    homeDownloadGuide.parse(value);
                    break;
                case "riotRegisterChineseTurn":
                    riotSignUp.parseChineseTurn(value);
                    break;
                case "riotRegisterTargetUrl":
                    riotSignUp.parseTargetUrl(value);
                    break;
                case "riotBlackUrlList":
                    riotSignUp.parseBlackList(value);
                    break;
                case "wifi_auto_download_switch_visibility":
                    // parseBool is case-sensitive, so "True" or "1" give false.
                    wifiAutoDownloadSwitch = parseBool(value);
                    break;
                default:
                    if (name.startsWith("google_installer_")) {
                        // google 安装器
                        handleGoogleInstallerConfig(name, value);
                        break;
                    }

                    break;
            }
        }
        
        private boolean parseBool(@NonNull String value){
            return TextUtils.equals("true", value);
        }

        private void handleGoogleInstallerConfig(@NonNull String name, @NonNull String value) {
            // Strips the prefix, so "google_installer_md5" becomes "md5"; unknown suffixes fall
            // through with no effect.
            final int index = "google_installer_".length();
            switch (name.substring(index)) {
                case "versionName":
                    installer.setVersionName(value);
                    break;
                case "versionCode":
                    // A non-numeric versionCode throws NumberFormatException, which this method
                    // does not catch.
                    installer.setVersionCode(Integer.parseInt(value));
                    break;
                case "packageName":
                    installer.setPackageName(value);
                    break;
                case "downloadUrl":
                    installer.setDownloadUrl(value);
                    break;
                case "md5":
                    installer.setMd5(value);
                    break;
                case "appLabel":
                    installer.setAppLabel(value);
                    break;
                case "appEn":
                    installer.setAppEn(value);
                    break;
                case "appCn":
                    installer.setAppCn(value);
                    break;
                case "iconUrl":
                    installer.setIconUrl(value);
                    break;
                case "size":
                    installer.setSize(value);
                    break;
            }
        }
    }

    /**
     * Default UDP nodes, used when udp_nodes was never configured.
     */
    private static final String[] serverIps = {
            "203.0.113.1",
            "203.0.113.2",
            "203.0.113.3",
            "203.0.113.4"
    };

    /**
     * Default avatar URLs, used when avatars was never configured.
     */
    private final static String[] avatarUrls = {
            "http://images.example/advert/ad202007028/system_avatar_00.png",
            "http://images.example/advert/ad202007028/system_avatar_01.png",
            "http://images.example/advert/ad202007028/system_avatar_02.png",
            "http://images.example/advert/ad202007028/system_avatar_03.png",
    };

    /**
     * 获取远端配置的 Google 安装器。
     *
     * @return 尚未解析配置时返回 null，否则返回由配置构建的安装器。
     */
    @Nullable
    public static GoogleInstallerConfig getInstaller() {
        // Null until the first parseJson; each call builds a new config from the current builder.
        if (installer == null) return null;
        return installer.build();
    }

    /**
     * Replaced by a fresh builder at the start of every parseJson, so installer values from an
     * earlier load are dropped.
     */
    private static GoogleInstallerConfig.Builder installer;

    /**
     * A single shared instance read elsewhere in the app; it is not replaced between loads, so
     * apply writes into the same object each time.
     */
    public static SundryConfigValues sundryValues = new SundryConfigValues();

    public SundryConfig(AbstractConfigTask.ConfigContext context) {
        super(context);
    }

    /**
     * Creates a loader for this config and passes it to the inherited load().
     */
    public static void register(AbstractConfigTask.ConfigContext context) {
        load(new SundryConfig(context));
    }

    @NonNull
    @Override
    protected String getUrlPath() {
        return "configs/sundry";
    }

    @NonNull
    @Override
    protected String getConfigName() {
        return "sundry-config";
    }

    @Override
    public void parseJson(ConfigResponse response) {
        // The builder must exist before super.parseJson, because entries with the installer prefix
        // reach handleGoogleInstallerConfig during that call.
        installer = new GoogleInstallerConfig.Builder();
        super.parseJson(response);
    }

    @Override
    protected void onEntry(@NonNull String name, @Nullable String value) {
        // Null or empty values are dropped here, which lets apply treat its value as non-null.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        sundryValues.apply(name, value);
    }

}
