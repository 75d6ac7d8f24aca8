/*
 * Turns app events into StatReporter calls: acceleration starts with their mode and network type,
 * activation, popular-game counts, purchases and a one-time auto-login report. All methods are
 * static. reportAccelerateStart reads the current mode from ActivityAccelMode and the network
 * label from getNetworkType. reportActivation picks its event from
 * DailyReportHelper.isReportNotNeeded, and reportPurchase maps a product code and user type to a
 * label. Only reportLoginOnce keeps state, a process-wide flag.
 */
package cn.valnetia.gamemaster.constants;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.pay.model.AppClientParas;
import cn.valnetia.gamemaster.pay.model.ProductDetail;
import cn.valnetia.gamemaster.ui.ActivityAccelMode;
import cn.valnetia.gamemaster.ui.user.LoginHelper;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.dalvolin.common.network.NetworkConnectivity;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.network2.NetworkState;

import java.util.HashMap;
import java.util.Map;

public class AccelerateStatistics {

    /**
     * Static, so the auto-login report is sent at most once per process.
     */
    private static boolean loginReported;

    /**
     * Maps the names callers pass to reportTopGame onto the keys sent in TOP_GAME_DATA; unlisted
     * names are not reported.
     */
    private static Map<String, String> GAME_NAME_MAP;

    static {
        GAME_NAME_MAP = new HashMap<>();

        GAME_NAME_MAP.put("王者荣耀", "wangzherongyao");
        GAME_NAME_MAP.put("Wild Rift", "Wild_Rift");
        GAME_NAME_MAP.put("TFT", "TFT");
        GAME_NAME_MAP.put("和平精英", "hepingjingying ");
        GAME_NAME_MAP.put("Call of Duty", "Call_of_Duty");
        GAME_NAME_MAP.put("PUBG MOBILE", "PUBG_MOBILE");
        GAME_NAME_MAP.put("穿越火线：枪战王者", "chuanyuehuoxian");
    }

    /**
     * 加速方法
     */
    public enum AccelWay {
        MAIN_PAGE("frontpage"),
        SHORTCUT("shortcut");
        public final String statisticEventParam;

        AccelWay(String eventStatisticString) {
            this.statisticEventParam = eventStatisticString;
        }
    }

    /**
     * Sends a mode event, with basic mode labelled vip or no vip, and then the
     * ACCELERATE_START_WAY map event. An ordinal that matches none of the three modes sends no
     * mode event and leaves accelerate_mode out of the map.
     */
    public static void reportAccelerateStart(Context context, @NonNull AccelWay accelWay) {
        Map<String, String> map = new HashMap<String, String>() {
            {
                put("accelerate_way", accelWay.statisticEventParam);
            }
        };
        int currentMode = ActivityAccelMode.getCurrentModeOrdinal();
        if (currentMode == AccelSettings.AccelMode.ACCEL_MODE_ORDINARY.ordinal()) {
            // 当前加速模式是普通模式
            StatReporter.reportEventWithLabel(context, StatReporter.StatEvent.ACCELERATE_START_MODE_BASIS,
                    UserIdentifier.isVipOrFree() ? "vip" : "no vip");
            map.put("accelerate_mode", "basic");
        } else if (currentMode == AccelSettings.AccelMode.ACCEL_MODE_STABLE.ordinal()) {
            StatReporter.reportEvent(context, StatReporter.StatEvent.ACCELERATE_START_MODE_STABLE);
            map.put("accelerate_mode", "stable");
        } else if (currentMode == AccelSettings.AccelMode.ACCEL_MODE_ATHLETICS.ordinal()) {
            StatReporter.reportEvent(context, StatReporter.StatEvent.ACCELERATE_START_MODE_EXTREME);
            map.put("accelerate_mode", "extreme");
        }
        map.put("accelerate_net", getNetworkType(context));
        StatReporter.reportEventWithMap(context, StatReporter.StatEvent.ACCELERATE_START_WAY, map);
    }

    /**
     * 获取App当前正在访问的网络类型
     */
    public static String getNetworkType(Context context) {
        String networkType = "";
        boolean isWifiConnected = NetworkInfoProvider.getInstance().isWifi();
        boolean mobileDataEnabled = NetworkState.isMobileDataEnabled(context);

        // NetworkConnectivity.isWifiAvailable()和isMobileAvailable()的值表示正在访问的网络类型
        boolean only2NetworkPathConnected = NetworkConnectivity.isWifiAvailable()
                && NetworkConnectivity.isMobileAvailable();
        // Example: with Wi-Fi connected, mobile data on and both paths available the label is
        // wifi+wifi+4G; without the second path it is wifi+4g. With Wi-Fi disconnected the
        // two-path flag is ignored and only mobile data decides.
        if (isWifiConnected) {
            // WIFI连接状态下
            if (mobileDataEnabled) {
                networkType = only2NetworkPathConnected ? "wifi+wifi+4G" : "wifi+4g";
            } else {
                networkType = only2NetworkPathConnected ? "wifi+wifi" : "wifi";
            }
        } else {
            // WIFI断开状态下
            networkType = mobileDataEnabled ? "4g" : "no network connection";
        }
        return networkType;
    }

    /**
     * 上报用户已激活数据
     */
    public static void reportActivation(Context context,String activationParam) {
        // True selects ACTIVATION labelled with activationParam; false sends NOT_ACTIVATION
        // without it.
        if (DailyReportHelper.isReportNotNeeded()) {
            StatReporter.reportEventWithLabel(context, StatReporter.StatEvent.ACCELERATE_START_ACTIVATION, activationParam);
        } else {
            StatReporter.reportEvent(context, StatReporter.StatEvent.ACCELERATE_START_NOT_ACTIVATION);
        }
    }

    /**
     * 上报热门游戏统计数据
     */
    public static void reportTopGame(@NonNull Context context, @NonNull String name, @NonNull String statEventType) {
        // Both a missing name and one mapped to an empty value return without reporting.
        if (!GAME_NAME_MAP.containsKey(name)) {
            return;
        }
        String gameName = GAME_NAME_MAP.get(name);
        if (TextUtils.isEmpty(gameName)) {
            return;
        }
        // An empty statEventType falls back to boost_times.
        if (TextUtils.isEmpty(statEventType)) {
            StatReporter.reportEventWithKeyValue(context, StatReporter.StatEvent.TOP_GAME_DATA, gameName, "boost_times");
        } else {
            StatReporter.reportEventWithKeyValue(context, StatReporter.StatEvent.TOP_GAME_DATA, gameName, statEventType);
        }
    }

    /**
     * 统计支付成功事件
     *
     * @param newUserType 支付成功后用户的类型
     */
    public static void reportPurchase(Context context, @Nullable ProductDetail currentVipProduct, AppClientParas.UserType newUserType, int errCode, StatReporter.StatEvent event) {
        // Code 10 is folded into 1 first, so it counts as the 30-day VIP product, and 10 is then
        // reused for a product whose isHuaweiAutoRenew is true. Example: 10 with a plain product
        // gives vip 30; any code with an auto-renewing product gives vip 30s.
        if (errCode == 10) {
            errCode = 1;
        }

        if (currentVipProduct != null && currentVipProduct.isHuaweiAutoRenew()) {
            errCode = 10;
        }

        String label = null;

        // A code outside the user type's cases, or a type other than VIP or SVIP, leaves label
        // null and nothing is sent. An SVIP purchase of an auto-renewing product ends at 10,
        // matches no SVIP case and is not reported.
        if (newUserType == AppClientParas.UserType.VIP) {
            switch (errCode) {
                case 1:
                    label = "vip 30";
                    break;
                case 2:
                    label = "vip 90";
                    break;
                case 7:
                    label = "vip 180";
                    break;
                case 4:
                    label = "vip 360";
                    break;
                case 10:
                    label = "vip 30s";
                    break;
                default:
                    break;
            }
        } else if (newUserType == AppClientParas.UserType.SVIP) {
            switch (errCode) {
                case 110:
                    label = "svip 30";
                    break;
                case 111:
                    label = "svip 90";
                    break;
                case 112:
                    label = "svip 180";
                    break;
                case 113:
                    label = "svip 360";
                    break;
            }
        }

        if (label != null) {
            StatReporter.reportEventWithLabel(context.getApplicationContext(), event, label);
        }
    }

    public static void reportLoginOnce(Context context) {
        if (!loginReported) {

            // The flag is set after the call, so if reportLoginDetail throws, a later call tries
            // again.
            LoginHelper.reportLoginDetail(context,"login-auto", false, ConfigManager.getInstance().getLoginWay(), UserIdentifier.getUserStatus());
            loginReported = true;
        }
    }

}
