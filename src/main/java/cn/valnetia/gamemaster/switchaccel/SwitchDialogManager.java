/*
 * Keeps a process-wide list of three app entries (Riot sign-up, eShop and online play) and a
 * static map from server id to the SwitchHandler that drives that game's setup dialog. init must
 * run before handlerFor. init replaces any earlier handlers with new ones that hold weak
 * references to the given Activity and FragmentMain. A caller resolves a game index to its server
 * id through SupportedGameManager, takes the matching handler, and then calls onStart, onDialog,
 * onAction, onShow or onHide on it. launchRiotRegister is a separate path: it opens the sign-up
 * page in a full-screen web activity, going through a local proxy when a proxy port is available.
 */
package cn.valnetia.gamemaster.switchaccel;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.portal.RiotSignUpConfig;
import cn.valnetia.gamemaster.constants.StatEventLogger;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.GameServerItem;
import cn.valnetia.gamemaster.data.SundryConfig;
import cn.valnetia.gamemaster.data.SupportedGameManager;
import cn.valnetia.gamemaster.network.WifiApHelper;
import cn.valnetia.gamemaster.popup.RiotLoginInterceptor;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.ui.ActivityWeb;
import cn.valnetia.gamemaster.ui.ActivityWebFullScreen;
import cn.valnetia.gamemaster.ui.FragmentMain;

import com.dalvolin.common.Logger;
import com.dalvolin.common.data.AppScanner;
import com.dalvolin.common.network2.NetworkHelper;
import com.dalvolin.common.network2.NetworkInfoProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwitchDialogManager {

    /**
     * Created lazily by getInstance. The constructor needs a Context only to load the entry icons.
     */
    private static SwitchDialogManager instance;
    /**
     * Keyed by server id, and filled only by init. The map is static, so every caller shares the
     * same handlers whichever Activity bound them.
     */
    private static Map<String, SwitchHandler> handlers;

    /**
     * Filled once in the constructor. getGames hands out this same list, so any change a caller
     * makes to it also changes what getIdOf searches.
     */
    @NonNull
    private List<AppScanner.CustomAppInfo> games = new ArrayList<>();

    /**
     * Adds three entries in a fixed order. The integer third argument of each entry is the value
     * getIdOf returns for that package.
     */
    private SwitchDialogManager(@NonNull Context context) {
        games.add(new AppScanner.CustomAppInfo("riotgames.account.signup", "拳头账号注册", 33335,
                context.getResources().getDrawable(R.drawable.riot_sign_up)));
        games.add(new AppScanner.CustomAppInfo("net.nintendo.eshop", "Switch商店（限免）", 33333,
                context.getResources().getDrawable(R.drawable.switch_hd_icon)));
        games.add(new AppScanner.CustomAppInfo("net.nintendo.online", "Switch游戏联机（限免）", 33334,
                context.getResources().getDrawable(R.drawable.switch_hd_icon)));
    }

    /**
     * Uses double-checked locking, so only the Context from the first call is used. Contexts
     * passed on later calls are ignored.
     */
    public static SwitchDialogManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (SwitchDialogManager.class) {
                if (instance == null) {
                    instance = new SwitchDialogManager(context);
                }
            }
        }
        return instance;
    }

    @NonNull
    public List<AppScanner.CustomAppInfo> getGames() {
        return games;
    }

    /**
     * Searches the entries in order by package name and returns the first match's uid. For
     * example, "net.nintendo.online" gives 33334. An unknown or null package gives 0.
     */
    public int getIdOf(String pkg) {
        int uid = 0;
        for (AppScanner.CustomAppInfo entry : games) {
            if (TextUtils.equals(entry.getPackageName(), pkg)) {
                uid = entry.getUid();
                break;
            }
        }
        return uid;
    }

    /**
     * 打开拳头账号注册页面
     */
    public void launchRiotRegister(@NonNull GameServerItem accel, @NonNull Activity activity) {
        // A null proxy port selects the direct, proxy-less open at the end of the method.
        String proxy = GameServiceClient.getProxyPortForWebView2();
        String country = accel.getLocationName();
        // An empty or null location falls back to the "default" key for the config lookup.
        if (TextUtils.isEmpty(country)) {
            country = "default";
        }
        RiotSignUpConfig config = SundryConfig.sundryValues.getRiotSignUp();
        boolean noProxy = proxy == null;
        // Uses the URL configured for the country when there is a config and that URL is
        // non-empty; otherwise it uses the built-in sign-up URL.
        String extraValue = (config != null && !TextUtils.isEmpty(config.getTargetUrl(country))) ? config.getTargetUrl(country) : "https://auth.riotgames.com/mobile#prompt=signup&acr_values=urn%3Ariot%3Abronze&client_id=YOUR_CLIENT_ID&display=touch&nonce=bo1-n4GpcKHCKP_XgSgNwQ&redirect_uri=http%3A%2F%2Flocalhost%2Fredirect&response_type=token%20id_token&scope=openid%20lol%20link%20ban&ui_locales=en";
        // The interceptor's logged-in flag comes from the config's isNeedChineseTurn for the
        // country. It is false when there is no config.
        boolean isLogined = (config != null) && config.isNeedChineseTurn(country);
        RiotLoginInterceptor.getInstance().setLoggedIn(isLogined);
        Logger.logInfo("DalvolinData", String.format("get riotRegisterUrl = %s", extraValue));
        StatReporter.reportEventWithLabel(activity,
                StatReporter.StatEvent.LOL_REGISTRATION_BOOST,
                "enter_page");
        StatEventLogger.notifyEvent("riot_start_to_register");
        if (noProxy) {
            ActivityWeb.openWithProxy(activity, ActivityWebFullScreen.class, extraValue, "", "", accel.getResolvedName(), false);
        } else {
            ActivityWeb.openWithProxy(activity, ActivityWebFullScreen.class, extraValue, "127.0.0.1", proxy, accel.getResolvedName(), false);
        }
    }

    public static boolean isOnlinePackage(String pkg) {
        return TextUtils.equals("net.nintendo.online", pkg);
    }

    public static boolean isEshopPackage(String pkg) {
        return TextUtils.equals("net.nintendo.eshop", pkg);
    }

    public static boolean isRiotPackage(String pkg) {
        return TextUtils.equals("riotgames.account.signup", pkg);
    }

    /**
     * Clears any earlier handlers on each call, then binds a fresh eShop handler and a fresh
     * online handler to the given activity and fragment. Only these two server ids get a handler.
     */
    public static void init(Activity activity, FragmentMain main) {
        if (handlers == null) {
            handlers = new HashMap<>();
        }
        int oldCacheSize = handlers.size();
        if (oldCacheSize != 0) {
            handlers.clear();
        }
        SwitchHandler h = new EshopSwitchHandler();
        h.bind(activity, main);
        handlers.put("net.nintendo.eshop", h);

        h = new OnlineTutorialHandler();
        h.bind(activity, main);
        handlers.put("net.nintendo.online", h);
    }

    /**
     * Returns null for an invalid index, or for a game whose server id has no handler (for example
     * the Riot entry). Otherwise returns the handler that init bound.
     */
    @Nullable
    public static SwitchHandler handlerFor(int uid) {
        if (!SupportedGameManager.getInstance().isValidIndex(uid)) {
            return null;
        }
        GameServerItem game = SupportedGameManager.getInstance().getGame(uid);
        if (handlers.containsKey(game.getServerId())) {
            return handlers.get(game.getServerId());
        }
        return null;
    }

    /**
     * Online-play handler. Each onStart or onDialog builds a new tutorial dialog, and
     * tutorialDialog keeps only the latest one, which onAction and onShow then act on.
     */
    public static class OnlineTutorialHandler extends SwitchHandler {

        private SwitchOnlineTutorialDialog tutorialDialog;

        public void showTutorial(Activity activity) {
            tutorialDialog = new SwitchOnlineTutorialDialog(activity);
            tutorialDialog.setPortText(AppSettings.getUuid());
            tutorialDialog.showNetworkWarning(activity);
            tutorialDialog.refreshStatus();
            tutorialDialog.show();
        }

        @Override
        public void onStart() {
            Activity activity = getActivity();
            if (null == activity) {
                return;
            }
            // Registers the hotspot receiver on the application context before the dialog shows.
            WifiApHelper.registerReceiver(activity.getApplicationContext());
            showTutorial(activity);
        }

        @Override
        public void onDialog(boolean networkChanged, String channelName) {
            Activity activity = getActivity();
            if (null != activity) {
                showTutorial(activity);
            }
        }

        /**
         * Code 101 redraws the hotspot row from success. Code 100 refreshes the connection row and
         * reports a connect-success event. Other codes, or a call before any dialog exists, do
         * nothing.
         */
        @Override
        public void onAction(@NonNull Activity activity, int code, boolean success) {
            if (tutorialDialog != null) {
                if (code == 101) {
                    tutorialDialog.showWarningFor(success);
                } else if (code == 100) {
                    tutorialDialog.refreshStatus();
                    StatReporter.reportEvent(activity,
                            StatReporter.StatEvent.SWITCH_ONLINE_ACCELERATE_CONNECT_SUCCEED);
                }
            }
        }

        /**
         * Reshows the latest dialog if it is hidden. onHide is empty, so hiding never dismisses
         * this dialog.
         */
        @Override
        public void onShow() {
            if (tutorialDialog != null && !tutorialDialog.isShowing()) {
                tutorialDialog.show();
            }
        }

        @Override
        public void onHide() {
        }
    }

    /**
     * eShop handler. It needs Wi-Fi, reads the Wi-Fi link IP asynchronously, and shows the guide
     * dialog with that IP as the server address.
     */
    public static class EshopSwitchHandler extends SwitchHandler {

        private SwitchTutorialDialog tutorialHolder;

        @Override
        public void onStart() {
            // When not on Wi-Fi, it asks the fragment for the WIFI_DISCONNECT popup and stops
            // without querying the link.
            if (!NetworkInfoProvider.getInstance().isWifi()) {
                FragmentMain main = getMain();
                if (null != main) {
                    main.showEshopAccelDialog(SwitchEshopAccelDialog.PopupType.WIFI_DISCONNECT);
                }
                return;
            }
            final Activity activity = getActivity();
            if (null == activity) {
                return;
            }
            NetworkHelper.getWifiLinkInfo(activity, new NetworkHelper.LinkInfoCallback() {
                @Override
                public void onLinkInfo(@NonNull final NetworkHelper.LinkInfo info) {
                    // Posts to the main handler so that the dialog is created on the main thread,
                    // whichever thread delivers the link info.
                    MainHandler.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            String channelName = info.getIp();
                            // An empty IP is treated as no Wi-Fi connection and gets the same
                            // popup as the check above.
                            if (TextUtils.isEmpty(channelName)) {
                                FragmentMain main = getMain();
                                if (null != main) {
                                    main.showEshopAccelDialog(SwitchEshopAccelDialog.PopupType.WIFI_DISCONNECT);
                                }
                            } else {
                                // Saves the IP as the channel name, then creates and shows the
                                // guide. Its success flag is taken from
                                // AppSettings.isNewGamesEnabled.
                                AppSettings.setChannelName(channelName);
                                tutorialHolder = SwitchTutorialDialog.create(activity, channelName,
                                        AppSettings.getUuid(), AppSettings.isNewGamesEnabled());
                            }
                        }
                    });
                }
            });
        }

        /**
         * Builds a new dialog on every call. networkChanged is passed as isJumpActivity, so when
         * it is true, closing the dialog does not offer the tutorial. A null or empty channel name
         * or uuid is shown as empty text.
         */
        @Override
        public void onDialog(boolean networkChanged, String channelName) {
            Activity activity = getActivity();
            if (null == activity) {
                return;
            }
            tutorialHolder = new SwitchTutorialDialog(activity, networkChanged);
            tutorialHolder.setup(activity, AppSettings.isNewGamesEnabled());
            tutorialHolder.applyServer(TextUtils.isEmpty(channelName) ? "" : channelName);
            String dalvolinId = AppSettings.getUuid();
            tutorialHolder.applyPort(TextUtils.isEmpty(dalvolinId) ? "" : dalvolinId);
            tutorialHolder.show();
        }

        /**
         * Sets the title and loading state from success again, and records success as the
         * connection status for later stats.
         */
        @Override
        public void onAction(@NonNull Activity activity, int code, boolean success) {
            if (tutorialHolder != null) {
                tutorialHolder.setup(activity, success);
            }
        }

        @Override
        public void onShow() {

        }

        /**
         * Dismisses the guide only while it is showing. onShow is empty, so a hidden guide is not
         * brought back.
         */
        @Override
        public void onHide() {
            if (null != tutorialHolder && tutorialHolder.isShowing()) {
                tutorialHolder.dismiss();
            }
        }
    }

    /**
     * Holds the Activity and FragmentMain through weak references, so the static handler map does
     * not keep them alive. Both getters return null before bind and after the referent has been
     * collected.
     */
    public abstract static class SwitchHandler {

        WeakReference<Activity> activityRef;
        WeakReference<FragmentMain> mainRef;

        public void bind(Activity a, FragmentMain m) {
            activityRef = new WeakReference<>(a);
            mainRef = new WeakReference<>(m);
        }

        @Nullable
        public Activity getActivity() {
            return (null != activityRef) ? activityRef.get() : null;
        }

        @Nullable
        public FragmentMain getMain() {
            return (null != mainRef) ? mainRef.get() : null;
        }

        public abstract void onStart();

        public abstract void onDialog(boolean networkChanged, String channelName);

        public abstract void onAction(@NonNull Activity activity, int code, boolean success);

        public abstract void onShow();

        public abstract void onHide();
    }
}
