/*
 * Gathers static helpers for ad entries: whether an AdItem is inside its online window and matches
 * the user state and app version, parsing of config strings into numbers and times, routing of an
 * ad's page-type code to a screen, and statistics for splash ads and launch timing. Only openPage
 * and its tab handler are instance methods, reached through the single object from getInstance. No
 * state is kept here. Launch timing reads timestamps that other classes record before
 * reportAppLaunchTime runs.
 */
package cn.valnetia.gamemaster.ad;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.network.AndroidPlatformInfo;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.security.DateUtil;
import cn.valnetia.gamemaster.ui.ActivityAccelMode;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.ActivityStart;
import cn.valnetia.gamemaster.ui.ActivityWeb;
import cn.valnetia.gamemaster.ui.ActivityWebFullScreen;
import cn.valnetia.gamemaster.ui.exchange.ActivityExchangeCenter;
import cn.valnetia.gamemaster.ui.gamelist.FragmentGameList;
import cn.valnetia.gamemaster.ui.gamelist.FragmentH5Game;
import cn.valnetia.gamemaster.ui.gamelist.GameListFactory;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.store.ActivityVip;
import cn.valnetia.gamemaster.ui.user.ActivityTaskCenter;
import cn.valnetia.gamemaster.ui.view.Web;
import cn.valnetia.gamemaster.usersetting.ActivityUserSetting;

import com.dalvolin.common.data.AbstractConfigTask;
import com.dalvolin.common.util.VersionHelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class AdHelper {

    /**
     * Created once when the class loads; openPage needs an instance, so callers reach it through
     * getInstance.
     */
    private static final AdHelper instance = new AdHelper();

    @NonNull
    public static AdHelper getInstance() {
        return instance;
    }

    /**
     * Takes the current wall-clock time and leaves the window test to AdUnit.isWithinTime with the
     * ad's online and offline times; a null ad is never within its time.
     */
    public static boolean isWithinAdTime(AdItem ad) {
        if (ad != null) {
            long onlineTime = ad.getTimeOnline();
            long offlineTime = ad.getTimeOffline();
            long time = System.currentTimeMillis();
            return AdUnit.isWithinTime(time, onlineTime, offlineTime);
        } else {
            return false;
        }
    }

    // 检查是否符合当前用户的状态及版本要求
    public static boolean isAdAvailable(AdItem ad) {
        // Reads the current user state so callers need not pass it; the checks themselves live in
        // isAdValid.
        int timUserState = AccountManager.getUserState();
        return isAdValid(ad, timUserState);
    }

    /**
     * Both the status test and the version test must pass, and the version is the running app's
     * version name; unlike checkAdAvailable, nothing is reported.
     */
    public static boolean isAdValid(AdItem ad, int timUserState) {
        return ad.containsStatus(timUserState) &&
                ad.isVisibleInVersion(VersionHelper.getVersionName(AppMain.getContext()));
    }

    /**
     * Runs the same two checks as isAdValid in a fixed order, with an optional statistic for the
     * first one that fails. A status mismatch returns false at once, so the version is checked and
     * reported only for ads whose status matches.
     */
    public static boolean checkAdAvailable(
            @NonNull Context context, AdItem ad, int userState, boolean reportIfNotValid) {
        if (!ad.containsStatus(userState)) {
            if (reportIfNotValid) {
                StatReporter.reportEventWithLabel(context,
                        StatReporter.StatEvent.REQUEST_ADVERTISEMENT_RESULT,
                        "csj_status_mismatch");
            }
            return false;
        }
        boolean isValid = ad.isVisibleInVersion(VersionHelper.getVersionName(AppMain.getContext()));
        if (!isValid) {
            if (reportIfNotValid) {
                StatReporter.reportEventWithLabel(context,
                        StatReporter.StatEvent.REQUEST_ADVERTISEMENT_RESULT,
                        "csj_version_mismatch");
            }
        }
        return isValid;
    }

    /**
     * Returns -1 both for null or empty text and for text that is not an integer, so callers
     * cannot tell missing input from malformed input; for example "12" gives 12 and "12a" gives
     * -1.
     */
    public static int parseIntOrDefault(String s) {
        if (TextUtils.isEmpty(s)) return -1;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Null or empty text gives 0 without parsing; other text goes to DateUtil.parseTime with the
     * pattern yyyy-MM-dd HH:mm:ss, and its result is returned unchanged.
     */
    public static long parseTime(String timeStr) {
        if (TextUtils.isEmpty(timeStr)) return 0;
        return DateUtil.parseTime(timeStr, "yyyy-MM-dd HH:mm:ss");
    }

    // region 跳转处理
    public void openPage(Activity activity, int pageType, String url, String title, boolean
            isShare, boolean isLandscape) {

        // Dispatches on the page type from the ad; codes without a case, such as 3 or 5, open
        // nothing. Type 0 opens the VIP screen when feature two is on, and otherwise jumps to home
        // tab 4.
        switch (pageType) {
            case 0:
                if (UiUtils.isFeatureTwoOn()) {
                    UiUtils.startActivity(activity, ActivityVip.class);
                } else {
                    ActivityMain.jumpToHome(activity, 4, 0, null);
                }
                break;
            case 1://跳转至兑换中心页面
                UiUtils.startActivity(activity, ActivityExchangeCenter.class);
                break;
            case 2://跳转加速模式选择页
                UiUtils.startActivity(activity, ActivityAccelMode.class);
                break;
            case 4://跳转至任务中心页面
                UiUtils.startActivity(activity, ActivityTaskCenter.class);
                break;
            case 6://打开外置浏览器
                // An empty url is skipped rather than opened.
                if (!TextUtils.isEmpty(url)) {
                    UiUtils.openUrl(activity, url);
                }
                break;
            case 7://打开内置网页
                // The url gets its share parameters before the in-app web page opens with request
                // code 100, without finishing the current activity.
                openWebPage(activity, Web.setShareUrl(url), ActivityWeb.class
                        , title, 100, false, isShare, isLandscape);
                break;
            case 8:
            case 9:
            case 10:
                // Switching tabs needs the main activity, so from any other activity these three
                // types do nothing.
                if (activity instanceof ActivityMain) {
                    handleMainTab((ActivityMain) activity, pageType);
                }
                break;
            case 11:
                // Logged-in users get the settings screen plus a page-in statistic; otherwise the
                // account prompt is reset instead.
                if (AccountManager.isLoggedIn()) {
                    StatReporter.reportEvent(activity, StatReporter.StatEvent.ACCOUNTSETTING_PAGE_IN);
                    UiUtils.startActivity(activity, ActivityUserSetting.class);
                } else {
                    AccountGate.resetPrompt(activity);
                }
                break;
        }
    }

    public static void openWebPage(@NonNull Activity activity, @NonNull String url,
                                   @NonNull Class webActivityClass,
                                   @Nullable String title, int requestCode, boolean needFinish, boolean isShare, boolean isLandscape) {
        // Landscape pages go to the full-screen web activity with share parameters added and a
        // fixed request code of 100, which leaves the given class, title, request code, finish
        // flag and share flag unused; the other path passes them all to ActivityWeb.startWeb.
        if (isLandscape) {
            ActivityWebFullScreen.startFullScreen(activity,
                    Web.setShareUrl(url), 100);
        } else {
            ActivityWeb.startWeb(activity, url, webActivityClass, title,
                    requestCode, needFinish, isShare);
        }
    }

    // 处理H5游戏
    private void handleMainTab(@NonNull ActivityMain activity, int pageType) {
        // Type 10 always targets tab 1; types 8 and 9 let ActivityMain.adjustTabIndex choose,
        // starting from 1.
        int tabIndex = (10 == pageType) ? 1
                : ActivityMain.adjustTabIndex(activity, 1);

        // Maps the page type to a list id: on tab 0 the H5 page ids are used, otherwise 9 gives 1
        // and 10 gives 2, while 8 stays 0. For example, type 9 with tab 1 jumps to tab 1, list 1.
        int type = 0;
        switch (pageType) {
            case 8:
                if (tabIndex == 0) {
                    type = FragmentH5Game.defaultPageId;
                }
                break;
            case 9:
                type = tabIndex == 0 ? FragmentH5Game.domesticPageId : 1;
                break;
            case 10:
                type = tabIndex == 0 ? FragmentH5Game.domesticPageId : 2;
                break;
        }
        ActivityMain.jumpToHome(activity, tabIndex, type, FragmentH5Game.EntrySource.AD);
        // Only tab 1 goes on past the jump; its list fragment for the type is refreshed only when
        // both the factory and that fragment exist.
        if (1 != tabIndex) return;
        if (GameListFactory.getInstance() != null) {
            FragmentGameList fragment = GameListFactory.getFragment(type);
            if (null != fragment) {
                fragment.refreshGameList(true);
            }
        }
    }
    // endregion

    @NonNull
    public static String getChannelQuery() {
        // Feature one is checked first, so it wins when both flags are on. The result already
        // carries the leading '?', or is empty when neither flag is set.
        if (UiUtils.isFeatureOneOn()) {
            return "?channel=huawei";
        } else if (UiUtils.isFeatureTwoOn()) {
            return "?channel=guge";
        }else {
            return "";
        }
    }

    public static AbstractConfigTask.ConfigContext getAdDataSource(@NonNull Context context) {
        return AndroidPlatformInfo.create(context);
    }

    public static void reportSplashAd(Context context, AdItem splashAd, boolean isDahuSplashAd, boolean isADClick,
                                      @NonNull String type) {

        // Without a context, nothing is reported.
        if (context == null) {
            return;
        }

        Map<String, String> map = new HashMap<>();
        String adName = getAdName(splashAd, isDahuSplashAd);
        // The third-party flag decides both the pageType value and, through getAdName, the
        // reported name; type is passed through as the close reason.
        String adType = isDahuSplashAd ? "third" : "configured";
        map.put("name", adName);
        map.put("pageType", adType);
        map.put("advertisingClick", isADClick ? "yes" : "no");
        map.put("closeReason", type);

        StatReporter.reportEventWithMap(context, StatReporter.StatEvent.STARTPAGE_ADVERTISING, map);
    }

    /**
     * A third-party splash always reports the name "third"; otherwise the ad's own name is used,
     * or an empty string when the ad or its name is missing.
     */
    protected static String getAdName(AdItem splashAd, boolean isDahuSplashAd) {
        String name = "";
        if (splashAd != null && !TextUtils.isEmpty(splashAd.getAdName())) {
            name = splashAd.getAdName();
        }

        if (isDahuSplashAd) {
            name = "third";
        }
        return name;
    }

    // 开屏耗时上报
    public static void reportAppLaunchTime(@NonNull Context context, int mode) {

        Map<String, String> map = new HashMap<>();
        long xyadTime = 0;
        // All durations are milliseconds since AdTimeStore.startTime. When no config time was
        // recorded (0), the splash screen's own timestamp is used instead.
        if (AdConfigStore.configTime == 0) {// 没有配置时间时使用开屏页记录的时间
            xyadTime = ActivityStart.splashAdTime - AdTimeStore.startTime;
        } else {
            xyadTime = AdConfigStore.configTime - AdTimeStore.startTime;
        }
        long pangleTime = AdManager2.lastAdTime - AdTimeStore.startTime;
        long adTime = ActivityStart.adTurnTime - AdTimeStore.startTime;
        // Modes 1 and 2 name an ad type with no privacy popup. Mode 3 records no ad with a privacy
        // popup, and any other mode records no ad without one.
        switch (mode) {
            case 1:
                map.put("adtype", "pangle");
                map.put("privacy_pop", "no");
                break;
            case 2:
                map.put("adtype", "xyad");
                map.put("privacy_pop", "no");
                break;
            case 3:
                map.put("adtype", "noad");
                map.put("privacy_pop", "yes");
                break;
            default:
                map.put("privacy_pop", "no");
                map.put("adtype", "noad");
                break;
        }

        // Milliseconds become seconds and are then rounded half-up to one decimal. For example,
        // 1250 ms gives 1.25, then 1.3, which %f writes as 1.300000.
        BigDecimal xyadBD = new BigDecimal(xyadTime / 1000.0);
        BigDecimal pangleBD = new BigDecimal(pangleTime / 1000.0);
        BigDecimal adTimeBD = new BigDecimal(adTime / 1000.0);
        BigDecimal fullBD = new BigDecimal((System.currentTimeMillis() - AdTimeStore.startTime) / 1000.0);

        // The two apply times are written only when AdTimeStore marks that source as applied, and
        // are "no" otherwise. The ad and full times are always written, and the full time runs up
        // to this call.
        map.put("xyad_applytime", AdTimeStore.xyadApplied ? String.format("%f", xyadBD.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()) : "no");
        map.put("pangle_applytime", AdTimeStore.pangleApplied ? String.format("%f", pangleBD.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()) : "no");
        map.put("ad_applytime", String.format("%f", adTimeBD.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()));
        map.put("fulltime", String.format("%f", fullBD.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()));
        StatReporter.reportEventWithMap(context, StatReporter.StatEvent.APP_LAUNCHTIME, map);
    }
}
