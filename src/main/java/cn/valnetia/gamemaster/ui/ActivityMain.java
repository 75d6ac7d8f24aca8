/*
 * Runs the app's main screen: six fragments sit in a pager under fixed keys, and a bottom tab grid
 * selects among them (0 H5 game page, 1 all-game list, 2 news, 3 main page, 4 VIP, 5 user center).
 * Most page changes go through setCurrentTab, which adjusts status bar and tab visibility, stops
 * video and web content, and reports navigation statistics. String extras from the launch intent,
 * from onNewIntent, and from flags left on Web and the tab listener are stored or read, and then
 * consumed in onResume to open pages, dialogs or deep links. Account and VIP-status listeners are
 * registered in onCreate and removed in onDestroy; they refresh the user center and the main page.
 * The static fields are shared across the process, and notifyRefreshTasks reaches live instances
 * through weakly referenced tasks.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ad.AdHelper;
import cn.valnetia.gamemaster.ad.PortalSplashAdConfig;
import cn.valnetia.gamemaster.addgame.InstallLauncher;
import cn.valnetia.gamemaster.config.GameConfigLoader;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccelGameList;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.BaseTask;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.DialogTaskManager;
import cn.valnetia.gamemaster.data.PromptType;
import cn.valnetia.gamemaster.data.SessionInfo;
import cn.valnetia.gamemaster.data.SupportedGameManager;
import cn.valnetia.gamemaster.event2.DeepLinkRouter;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.dialog.PurchaseDialog;
import cn.valnetia.gamemaster.dialog.ShareDialog;
import cn.valnetia.gamemaster.guidedialog.RegisterGuideDialog;
import cn.valnetia.gamemaster.gamelist.GameItem;
import cn.valnetia.gamemaster.gamelist.GameListManager;
import cn.valnetia.gamemaster.news.NewsInfoManager;
import cn.valnetia.gamemaster.permission.PermissionManager;
import cn.valnetia.gamemaster.permission.PermissionRequest;
import cn.valnetia.gamemaster.popup.DownloadNotifier;
import cn.valnetia.gamemaster.popup.PageNavigator;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.security.SignatureVerifier;
import cn.valnetia.gamemaster.share.ShareSource;
import cn.valnetia.gamemaster.ui.accel.progress.AccelController;
import cn.valnetia.gamemaster.ui.freeVip.FreeVipTaskManager;
import cn.valnetia.gamemaster.ui.gamelist.FragmentAllGameList;
import cn.valnetia.gamemaster.ui.gamelist.FragmentGameList;
import cn.valnetia.gamemaster.ui.gamelist.FragmentH5Game;
import cn.valnetia.gamemaster.ui.gamelist.GameListFactory;
import cn.valnetia.gamemaster.ui.image.StatusBarHelper;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.news.FragmentNews;
import cn.valnetia.gamemaster.ui.store.ActivityVip;
import cn.valnetia.gamemaster.ui.user.LoginHelper;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;
import cn.valnetia.gamemaster.ui.view.NoScrollViewPager;
import cn.valnetia.gamemaster.ui.view.Web;
import cn.valnetia.gamemaster.usersetting.ActivityUserSetting;

import com.dalvolin.common.SynchronizedSet;
import com.dalvolin.common.data.AccelGame;
import com.dalvolin.common.data.AppScanner;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.io.StorageDirs;
import com.dalvolin.common.io.StorageEntries;
import com.dalvolin.common.task.TaskExecutors;
import com.dalvolin.common.util.VersionHelper;
import com.dalvolin.common.utils.CalendarUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主界面Activity
 */
public class ActivityMain extends ActivityBase {
    /**
     * Set by setLaunchFlags. On tab 0, needSlideTransition returns this value to decide whether
     * the status bar background shows.
     */
    public static boolean isNewUser = false;
    /**
     * Read by setCurrentTab: on tab 0 the tab bar stays visible only while this is true.
     */
    public static boolean isTryMode = true;
    /**
     * True from onCreate until onDestroy. Because it is static, other code can check it without
     * holding a reference to the activity.
     */
    public static boolean activityCreated = false;

    /**
     * Set when a logged-out user taps the news tab. The next onResume switches to tab 2 only if
     * the user has logged in by then, and clears the flag in both cases.
     */
    private static boolean pendingNewsTab = false;

    /**
     * Filled with keys 0 to 5 by initFragments. getFragment and onRequestPermissionsResult treat
     * size() as the upper bound on keys, which holds only because the keys are contiguous from 0.
     */
    private SparseArray<Fragment> fragmentsByPosition;

    private TabAdapter tabsAdapter;
    private FragmentAdapter pagerAdapter;
    private GridView tabsGrid;

    private NoScrollViewPager viewPager;
    private View statusBarBg;

    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always falls outside the 2000 ms window.
     */
    private long lastBackPressTime = 0L;

    /**
     * Makes reportSlideStats send its two events at most once per activity instance.
     */
    private boolean slideStatsReported;

    /**
     * Target page from the "offline_push_activity" extra, kept until onResume opens it and sets
     * the field to null.
     */
    private String offlinePushActivity;
    /**
     * Kind of deep link ("net.goPurchase", "net.openApp" or something else). It changes how
     * onResume treats offlinePushActivity, and is set to null once acted on.
     */
    private String deeplinkActivity;

    /**
     * Holds the purchase dialog that onResume shows for an "net.openApp" deep link.
     */
    private PurchaseDialog appDialog;

    /**
     * Static, so it spans activity instances. Each onCreate adds one task, and each onDestroy
     * calls clearItems, which removes every registered task, not only this instance's.
     */
    public static MainRefreshRegistry mainRefreshRegistry = new MainRefreshRegistry();

    /**
     * 登入状态变化后
     */
    private final UserIdentifier.StatusListener fragmentListener = new UserIdentifier.StatusListener() {
        // Runs refreshPages first, then resets the main page's button only while that fragment
        // reports itself resumed. The fragment is read straight from the array rather than through
        // getFragment.
        @Override
        public void onStatusChanged(UserIdentifier.VipStatus vipStatus) {
            refreshPages();
            Fragment fragment = fragmentsByPosition.get(3);
            if (fragment instanceof FragmentMain) {
                FragmentMain fragmentMain = (FragmentMain) fragment;
                if (fragmentMain.isResumedFlag()) {
                    fragmentMain.clickButtonReset();
                }
            }
        }
    };

    /**
     * 用于监听登入状态变化
     */
    private final AccountManager.AccountListener userStateListener = new AccountManager.AccountListener() {
        // Runs when the login token changes. It refreshes the user center and its tab badge, then
        // passes the new session to the main page only while that page reports itself resumed.
        @Override
        public void onTokenChanged(SessionInfo sessionInfo) {
            refreshPages();
            Fragment fragment = getFragment(3);
            if (fragment instanceof FragmentMain) {
                FragmentMain fragmentMain = (FragmentMain) fragment;
                if (fragmentMain.isResumedFlag()) {
                    fragmentMain.onLoginUserChanged(sessionInfo);
                }
            }
        }
    };

    /**
     * 权限请求回调
     */
    private PermissionRequest gameUpdateListener = new PermissionRequest() {
        // On grant, opens the game list with the "extra_snack_bar_to_update_games" source. On
        // denial, it sends the user to the permission settings dialog instead of retrying.
        @Override
        public void onAllGranted() {
            // 跳转游戏列表信息更新
            GameListFactory.openGameList(ActivityMain.this, "extra_snack_bar_to_update_games");
        }

        @Override
        public void onDenied(String permission) {
            PermissionManager.showSettingsDialog(ActivityMain.this, false);
        }
    };

    /**
     * Order: refresh the user center's ads, recompute the tab 5 badge, then tell the user center
     * the account changed. Both user-center calls are skipped until that fragment's view exists,
     * so an early account change only updates the badge.
     */
    private void refreshPages() {
        refreshUserCenter();
        updateUserCenterTab();

        Fragment fragment = getFragment(5);
        if (fragment instanceof FragmentUserCenter) {
            FragmentUserCenter fragmentUserCenter = (FragmentUserCenter) fragment;
            if (fragmentUserCenter.isViewCreated()) {
                fragmentUserCenter.onAccountChanged();
            }
        }
    }

    /**
     * Reloads user-center ads only after its view is created. Before that point, calling into the
     * fragment would have no view to update.
     */
    private void refreshUserCenter() {
        Fragment fragment = getFragment(5);
        if (fragment instanceof FragmentUserCenter) {
            FragmentUserCenter fragmentUserCenter = (FragmentUserCenter) fragment;
            if (fragmentUserCenter.isViewCreated()) {
                fragmentUserCenter.refreshAds();
            }
        }
    }

    /**
     * 初始化基本变量
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this runs before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // When the locale has changed, checkChannelChanged returns null, so super.onCreate
        // restores no saved fragment state and the freshly built pages are used.
        super.onCreate(checkChannelChanged(savedInstanceState));

        // The launch time is reported for every adShowType except 1 and 2.
        if (ActivityStart.adShowType != 2 && ActivityStart.adShowType != 1) {
            AdHelper.reportAppLaunchTime(this, ActivityStart.adShowType);
        }
        // Both extras are stored rather than acted on here; onResume decides what to open once the
        // screen is running.
        offlinePushActivity = getIntent().getStringExtra("offline_push_activity");
        deeplinkActivity = getIntent().getStringExtra("deeplink_activity");

        activityCreated = true;
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        statusBarBg = findViewById(R.id.status_bar_bg);

        viewPager = (NoScrollViewPager) findViewById(R.id.view_pager);

        DownloadNotifier.getInstance().attach(this);
        // 装入页面(与Fragment在一起)
        fragmentsByPosition = new SparseArray<>();
        // The fragments must exist before the adapter is built, because the adapter receives the
        // array itself.
        initFragments();
        pagerAdapter = new FragmentAdapter(getSupportFragmentManager(), fragmentsByPosition, 3, this);
        viewPager.setAdapter(pagerAdapter);

        // 装入标签
        tabsGrid = (GridView) findViewById(R.id.tabs);
        // Without feature two, the grid is forced to 5 columns; otherwise the column count comes
        // from the layout.
        if (!UiUtils.isFeatureTwoOn()) {
            tabsGrid.setNumColumns(5);
        }
        tabsAdapter = new TabAdapter(this);
        tabsGrid.setAdapter(tabsAdapter);
        tabsGrid.setOnItemClickListener(new TabClickListener());
        // The start page is set directly on the adapter and pager, not through setCurrentTab, so
        // no navigation statistics or visibility changes happen at launch.
        tabsAdapter.selectTab(3);
        viewPager.setCurrentItem(3);

        // Registers a weakly referenced task so that the static notifyRefreshTasks can refresh
        // this instance's user-center badge.
        mainRefreshRegistry.addItem(new MainRefreshTask(this));
        // 监听登录信息
        UserIdentifier.getInstance().addListener(fragmentListener);

        AccountManager.getInstance().addListener(userStateListener);

        checkMultiUserApps();

        // 如果notification_download_failed通知过来
        if ("notification_download_failed".equals(getIntent().getStringExtra("cn.valnetia.gamemaster.intent.from.which"))) {
            switchToPage(1, 2, null);
        }

        // The intent is inspected inside a post on the pager, so the ad page or VIP page opens
        // after the main screen's layout pass.
        handleSplashAd(getIntent(), viewPager);

        setupStatusBar();
        // Must run after setContentView, because it resizes the statusBarBg view found from the
        // layout.
        applyStatusBarHeight();

        FreeVipTaskManager.getInstance().refresh();

        // The signature and installed-app reports run on a background thread, keeping the package
        // scan off the main thread.
        scheduleVerifyReport();

        // Started only after initFragments, because it is handed the main-page fragment at key 3.
        PageNavigator.getInstance().start(this, getMainFragment());
        afterGuide();
    }

    /**
     * Keys are pager positions and must stay 0 to 5 without gaps. Tab indexes, stats switches and
     * getFragment calls throughout the class depend on these numbers.
     */
    private void initFragments() {
        fragmentsByPosition.put(0, new FragmentH5Game());
        fragmentsByPosition.put(1, new FragmentAllGameList());
        fragmentsByPosition.put(2, new FragmentNews());
        fragmentsByPosition.put(3, new FragmentMain());
        fragmentsByPosition.put(4, new FragmentVip());
        fragmentsByPosition.put(5, new FragmentUserCenter());
    }

    /**
     * Casts the fragment at key 4. This is valid only after onCreate has filled the array.
     */
    @NonNull
    public FragmentVip getVipFragment() {
        return (FragmentVip) fragmentsByPosition.get(4);
    }

    /**
     * Casts the fragment at key 3. This is valid only after onCreate has filled the array.
     */
    @NonNull
    public FragmentMain getMainFragment() {
        return (FragmentMain) fragmentsByPosition.get(3);
    }

    /**
     * Returns null before onCreate or when position is at least the number of pages. A negative
     * position passes the check but matches no key, so SparseArray.get also returns null.
     */
    @Nullable
    public Fragment getFragment(int position) {
        if (fragmentsByPosition != null && position < fragmentsByPosition.size()) {
            return fragmentsByPosition.get(position);
        }
        return null;
    }

    /**
     * 语言设置变化时更新本地游戏数据, 并丢弃已保存的状态
     */
    private Bundle checkChannelChanged(Bundle savedInstanceState) {
        // Compares the current locale tag with the stored one. On a change it stores the new tag,
        // reloads supported games from the "main-new-games" storage entry, and returns null so
        // that no saved state is restored. If the locale is unchanged, savedInstanceState is
        // returned as is.
        final String currLocale = UiUtils.getLocaleTag(this);
        final String lastLocale = ConfigManager.getInstance().getLastLocale();
        if (!TextUtils.equals(lastLocale, currLocale)) {
            ConfigManager.getInstance().setLastLocale(currLocale);
            // 检测语言变化的时候，更新当前的本地数据
            SupportedGameManager.getInstance().reload(getApplicationContext(),
                    StorageEntries.fromFile(StorageDirs.getFile("main-new-games")),
                    ConfigManager.getInstance().isSwitchAccel(),
                    true);
            return null;
        }
        return savedInstanceState;
    }

    /**
     * The fullscreen and stable layout flags let content draw under a transparent status bar. The
     * statusBarBg view, sized by applyStatusBarHeight, then fills that strip.
     */
    private void setupStatusBar() {
        final Window window = getWindow();

        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Gives statusBarBg the real status bar height so that the page content starts below it.
     */
    private void applyStatusBarHeight() {
        final int height = StatusBarHelper.getStatusBarHeight(this);
        setViewHeight(statusBarBg, height);
    }

    /**
     * A height of zero or less leaves the view unchanged. The cast requires the view's parent to
     * be a LinearLayout.
     */
    private void setViewHeight(View view, int height) {
        if (height <= 0) {
            return;
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }

    /**
     * 设置 isNewUser 和 isTryMode
     */
    public void setLaunchFlags(boolean _isNewUser, boolean _isTryMode, boolean showHomePageByDefault) {
        isNewUser = _isNewUser;
        isTryMode = _isTryMode;
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof FragmentH5Game) {
            setStatusBarVisible(_isNewUser);
            setTabsVisible(_isTryMode);
            ((FragmentH5Game) fragment).setActionBarVisible(showHomePageByDefault);
        }
    }

    /**
     * Shows or hides the status bar strip; GONE frees its space. The helper is called even when
     * the visibility is already the requested value.
     */
    private void setStatusBarVisible(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        UiUtils.setVisibilityIfChanged(statusBarBg, visibility);
    }

    /**
     * Hides the whole bottom tab grid with GONE, or shows it again.
     */
    private void setTabsVisible(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        UiUtils.setVisibilityIfChanged(tabsGrid, visibility);
    }

    /**
     * If resolution finds no package, a toast asks the user to install the game, but only when the
     * link is an accelerator package. On success it switches to tab 3, marks the search button's
     * click time, and posts the search 500 ms later on the main handler.
     */
    public void openGameFromLink(String packageOrUrl, boolean isDalvolinGame) {
        if (TextUtils.isEmpty(packageOrUrl)) {
            return;
        }
        final String packageName = resolvePackageName(packageOrUrl, isDalvolinGame);
        if (TextUtils.isEmpty(packageName)) {
            if (GameListManager.isAccelPackage(packageOrUrl)) {
                UiUtils.showToastRes(R.string.toast_please_install);
            }
            return;
        }
        final Fragment fragment = getFragment(3);
        if (!(fragment instanceof FragmentMain)) {
            return;
        }
        final FragmentMain fragmentMain = (FragmentMain) fragment;
        UiUtils.markClickTime(fragmentMain.searchButton);
        setCurrentTab(3);
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                fragmentMain.onGameSearchResult(packageName);
            }
        }, 500);
    }

    /**
     * 根据传入的packageOrUrl解析出对应的packageName
     *
     * @return 解析出的packageName
     */
    private String resolvePackageName(@NonNull String packageOrUrl, boolean isDalvolinGame) {
        if (isDalvolinGame) {
            final GameItem gameItem = GameListManager.getInstance().getGameByPackage(packageOrUrl);
            if (gameItem != null) {
                registerGame(gameItem);
                return packageOrUrl;
            }
        } else {
            final AccelGameList gameList = AccelGameList.getInstance();
            if (gameList == null) {
                return null;
            }
            final AccelGame accelGame = gameList.getGame("a", packageOrUrl);
            if (accelGame == null) {
                return null;
            }
            // A non-Dalvolin link is matched by app label. The first matching item's package becomes
            // the search target, and every match is registered.
            final List<GameItem> gamesList = GameListManager.getInstance()
                    .getGamesByLabel(accelGame.appLabel);
            if (gamesList != null && !gamesList.isEmpty()) {
                packageOrUrl = gamesList.get(0).getPackageName();
                registerGames(gamesList);
                return packageOrUrl;
            }
        }
        return null;
    }

    /**
     * 向 SupportedGameManager 注册一个游戏
     *
     * @param gameItem 要注册的游戏
     */
    private void registerGame(@NonNull GameItem gameItem) {
        List<GameItem> list = new ArrayList<>(1);
        list.add(gameItem);
        registerGames(list);
    }

    /**
     * 向 SupportedGameManager 批量注册游戏
     */
    private void registerGames(@NonNull final List<GameItem> games) {
        for (GameItem gameItem : games) {
            if (SupportedGameManager.getInstance().getAccelDuration(gameItem.getPackageName()) == 0) {
                SupportedGameManager.getInstance().updateGameState(this, gameItem);
            }
        }
    }

    /**
     * If the permission is already held, initialization runs synchronously. Otherwise it runs from
     * whichever callback the request fires.
     */
    private void requestPhonePermission() {
        // 无论权限是否授予, 之后都执行初始化
        boolean permissionGranted = PermissionManager.hasPhoneStatePermission(getApplicationContext());
        if (!permissionGranted) {
            final PermissionRequest request = new PermissionRequest() {
                @Override
                public void onAllGranted() {
                    initAfterPermission();
                }

                @Override
                public void onDenied(String permission) {
                    initAfterPermission();
                }
            };
            PermissionManager.getInstance().requestPermissions(this, new String[]{"android.permission.READ_PHONE_STATE"}, request);
        } else {
            initAfterPermission();
        }
    }

    /**
     * SDK 初始化工作 (在 requestPhonePermission 之后)
     */
    private void initAfterPermission() {
        initSdk();
        AccountGate.startFirstLaunch(this);
        // 应用设置
        ConfigManager.getInstance().applySettings();
    }

    /**
     * 初始化 SDK
     */
    private void initSdk() {
        Context appContext = getApplicationContext();
        StatReporter.initReporterSafely(appContext,
                AppSettings.getSdkConfig().getServerUrl(),
                AppSettings.getSdkConfig().getChannel()
        );
    }

    /**
     * 显示登录引导
     */
    public void showLoginGuide() {
        if (ConfigManager.getInstance().isCommonFlag2Bit3Set()) {
            return;
        }

        DialogTaskManager.getInstance().addTask(new BaseTask(PromptType.LOGIN_GUIDER) {
            @Override
            public void execute() {
                requestPhonePermission();
                afterGuide();
            }
        });
    }

    /**
     * Runs on every resume but acts only while AccountGate.firstLaunch is true. It clears that
     * flag right after queuing, so later resumes skip it unless something sets the flag again.
     */
    private void showRegisterGuide() {

        if (AccountGate.firstLaunch) {
            DialogTaskManager.getInstance().addTask(new BaseTask(PromptType.REGISTER_GUIDER) {
                @Override
                public void execute() {
                    // The register dialog appears only if bit 48 is unset and no one is logged in,
                    // and bit 48 is then set so it never shows again. In the other case
                    // executeNext is called so that tasks queued behind this one are not blocked.
                    ConfigManager configManager = ConfigManager.getInstance();
                    if (!configManager.hasCommonFlagBit48() && !AccountManager.isLoggedIn()) {
                        RegisterGuideDialog.show(ActivityMain.this);
                        configManager.setCommonFlagBit48();
                    } else {
                        DialogTaskManager.getInstance().executeNext();
                    }
                }
            });

            // Starts the queue so that the task just added can run.
            DialogTaskManager.getInstance().executeNext();
            AccountGate.firstLaunch = false;
        }
    }


    /**
     * 检测是否安装了多开应用
     */
    private synchronized void checkMultiUserApps() {
        if (getPackageManager() == null)
            return;
        List<AppScanner.AppInfo> list;
        try {
            list = AppScanner.getApps(this, false);
        } catch (RuntimeException e) {
            return;
        }
        if (list == null)
            return;
        final int size = Math.min(list.size(), 50);
        for (int i = 0; i < size; i++) {
            final AppScanner.AppInfo appInfo = list.get(i);
            if (appInfo.getUid() > 100000) {
                StatReporter.reportEvent(this, StatReporter.StatEvent.MULTI_USER);
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        handleWebFlags();
        updateUserCenterTab();

        // Refreshes network info and resets the game-service connection state on a background
        // thread at every resume.
        initBackgroundTasks();
        showRegisterGuide();
        // The news tab requested while logged out opens only if login has happened since. The flag
        // is cleared regardless, so a cancelled login drops the request.
        if (pendingNewsTab && AccountManager.isLoggedIn()) {
            setCurrentTab(2);
        }
        pendingNewsTab = false;
        // A game id left by the web page is opened only for a logged-in user, and is cleared
        // either way. Its accel mode decides whether the link is treated as a Dalvolin package.
        if (Web.pendingGameId != null && AccountManager.isLoggedIn()) {
            openGameFromLink(Web.pendingGameId, AccelGame.isAccelListType(Web.pendingAccelMode));
        }
        Web.pendingGameId = null;
        // A plain offline push page is opened here. When the deep link is "net.goPurchase", the
        // next block instead sends both values to the purchase route.
        if (!TextUtils.isEmpty(offlinePushActivity) && !TextUtils.equals(deeplinkActivity, "net.goPurchase")) {
            DeepLinkRouter.getInstance().openPage(this, offlinePushActivity);
            offlinePushActivity = null;
        }

        if (TextUtils.equals(deeplinkActivity, "net.goPurchase") && !TextUtils.isEmpty(offlinePushActivity)) {
            DeepLinkRouter.getInstance().openDeepLinkPurchase(this, offlinePushActivity, deeplinkActivity);
            offlinePushActivity = null;
            deeplinkActivity = null;
        }

        // Shows the purchase dialog once, then clears the link so that later resumes do not show
        // it again.
        if (TextUtils.equals(deeplinkActivity, "net.openApp")) {
            appDialog = new PurchaseDialog(this);
            appDialog.show();
            deeplinkActivity = null;
        }
    }

    /**
     * 在后台线程进行验签上报
     */
    private void scheduleVerifyReport() {
        TaskExecutors.execute(this::reportAppVerify);
    }

    /**
     * "type" is the ordinal of the signature state, so reordering that enum changes the reported
     * values. The installed-app report follows in the same background task.
     */
    private void reportAppVerify() {
        Map<String, String> infoMap = new HashMap<>();
        infoMap.put("type", Integer.toString(SignatureVerifier.getSignatureState().ordinal()));
        infoMap.put("ver", VersionHelper.getVersionName(this));
        StatReporter.reportEventWithMap(this, StatReporter.StatEvent.APP_VERIFY, infoMap);
        reportInstalledApps();
    }

    /**
     * 上报已安装的其他加速类应用 (每次进程只上报一次)
     */
    private void reportInstalledApps() {
        if (StatReporter.enabled) {
            return;
        }
        StatReporter.enabled = true;
        List<String> installedApps = AppScanner.getKnownAppNames(this);
        String appString = Arrays.toString(installedApps.toArray());
        Map<String, String> infoMap = new HashMap<>();
        infoMap.put("install_number", String.valueOf(installedApps.size()));
        infoMap.put("install_apps", appString);
        StatReporter.reportEventWithMap(this, StatReporter.StatEvent.INSPECT_OTHER_BOOST_APP, infoMap);
    }

    /**
     * Runs on every resume, so network info is refreshed each time the main screen returns to the
     * foreground.
     */
    private void initBackgroundTasks() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                NetworkInfoProvider.getInstance().refresh(ActivityMain.this.getApplicationContext());
                GameServiceClient.resetConnectionState2();
            }
        };
        TaskExecutors.execute(runnable);
    }

    /**
     * The coupon check wins over the reactivation dialog when both are set. Both flags are cleared
     * afterwards, so each triggers at most one login page.
     */
    private void handleWebFlags() {
        if (Web.isNeedCheckTryCoupons()) {
            LoginHelper.openLoginPageForced(this);
        } else if (Web.isNeedReactivationDialog()) {
            LoginHelper.openLoginPageWithFinish(this);
        }
        Web.setNeedCheckTryCouponsForH5(false);
        Web.setNeedShowReactivationDialogForH5(false);
    }

    /**
     * 恢复状态后默认显示主页
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        tabsAdapter.selectTab(3);
        viewPager.setCurrentItem(3);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        offlinePushActivity = intent.getStringExtra("offline_push_activity");
        deeplinkActivity = intent.getStringExtra("deeplink_activity");


        // Runs before routing. It removes its extra so that the same intent is not counted twice.
        reportNotificationClick(intent);

        // Only the first matching extra is handled, and "from.which" takes precedence over the
        // others. DeepLinkRouter.openPage's user centre and share requests come without extras.
        if (!TextUtils.isEmpty(intent.getStringExtra("cn.valnetia.gamemaster.intent.from.which"))
                || DeepLinkRouter.getInstance().isShareRequested() || DeepLinkRouter.getInstance().isUserCenterRequested()) {
            //用来判断从哪个页面跳转过来的逻辑块
            handleFromWhich(intent);
        } else if (intent.getStringExtra("offline_push_activity") != null) {
            DeepLinkRouter.getInstance().openPage(
                    this, intent.getStringExtra("offline_push_activity"));
        } else if (intent.getStringExtra("extra_jump_to_my_game") != null) {
            // When the game-list entry is enabled, a separate game-list screen opens. Otherwise
            // tab 1 is shown and its internal page 2 is selected.
            if (GameConfigLoader.shouldShowEntry(this)) {
                GameListFactory.openGameList(this, "extra_from_h5_fragment");
            } else {
                setCurrentTab(1);
                FragmentAllGameList fragment = GameListFactory.getAllGameList();
                if (fragment != null) {
                    fragment.selectPageInternal(2, true);
                }
            }
        } else if (null != intent.getStringExtra("extra_system_install")) {
            // Starts installation of the download registered under the extra's value; the final
            // argument is passed as true.
            InstallLauncher.launchInstall(this,
                    DownloadNotifier.getInstance().getGame(intent.getStringExtra("extra_system_install")), true);
        }
    }

    /**
     * Without the extra, the router flags stand in: a share request is checked before a
     * user-center request, and each flag is cleared when its case runs.
     * "extra_pay_success_and_accelerate" first dismisses the user center's ad dialog, then falls
     * through to open tab 3. For the common jump, defaults are tab 3 and sub page 1; for example,
     * jumpToHome(ctx, 0, 2, NAV) reaches switchToPage(0, 2, "nav").
     */
    private void handleFromWhich(Intent intent) {
        String fromWhich = intent.getStringExtra("cn.valnetia.gamemaster.intent.from.which");
        // Without the extra, a page that DeepLinkRouter.openPage asked for is handled the same way.
        if (TextUtils.isEmpty(fromWhich)) {
            fromWhich = DeepLinkRouter.getInstance().isShareRequested() ? "share"
                    : DeepLinkRouter.getInstance().isUserCenterRequested() ? "usercenter" : null;
        }
        if (TextUtils.isEmpty(fromWhich)) {
            return;
        }

        switch (fromWhich) {
            case "notification_download_failed":
                switchToPage(1, 2, null);
                break;
            case "extra_jump_to_my_game":
                setCurrentTab(1);
                break;
            case "share":
                DeepLinkRouter.getInstance().setShareRequested(false);
                ShareDialog.createShareDialog(this, null);
                break;
            case "usercenter":
                DeepLinkRouter.getInstance().setUserCenterRequested(false);
                setCurrentTab(5);
                break;
            case "extra_pay_success_and_accelerate":
                Fragment fragment = getFragment(5);
                if (fragment instanceof FragmentUserCenter) {
                    FragmentUserCenter userCenter = (FragmentUserCenter) fragment;
                    userCenter.dismissAdDialog();
                }
                // 继续切换到主页
            case "extra_no_acc_repo_data":
                setCurrentTab(3);
                break;
            case "extra_common_jump_action": {
                int homePage = intent.getIntExtra(
                        "extra_common_jump_home_fragment_position", 3);
                int subPage = intent.getIntExtra(
                        "extra_common_jump_home_fragment_sub_page_position", 1);
                String from = intent.getStringExtra(
                        "extra_common_jump_home_fragment_from");
                switchToPage(homePage, subPage, from);
            }
            break;
            default:
                break;
        }
    }


    /**
     * Reports which notification target was clicked, labelled "other", and removes the extra so
     * that handling the intent again does not count a second click.
     */
    private void reportNotificationClick(Intent intent) {
        if (intent != null && intent.hasExtra("notificationUserClickOtherForStatistic")) {
            final String name =
                    intent.getStringExtra("notificationUserClickOtherForStatistic");
            intent.removeExtra("notificationUserClickOtherForStatistic");
            final HashMap<String, String> stringStringMap = new HashMap<>();
            stringStringMap.put("Name", name);
            stringStringMap.put("ClickObjective", "other");
            StatReporter.reportEventWithMap(ActivityMain.this,
                    StatReporter.StatEvent.ACCELERATING_NOTIFICATION_CLICK, stringStringMap);
        }
    }

    /**
     * Clears every registered refresh task, removes both listeners added in onCreate, and resets
     * the accelerator controller.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityMain.activityCreated = false;
        mainRefreshRegistry.clearItems();
        UserIdentifier.getInstance().removeListener(fragmentListener);
        AccountManager.getInstance().removeListener(userStateListener);
        AccelController.reset();
    }

    /**
     * Back is consumed, in order, by an open main-page popup, the H5 page's web history, or the
     * game list's H5 view. If none applies, handleBackExit decides. Back never reaches
     * super.onKeyDown, so the activity's default back handling is not started.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof FragmentMain) {
                FragmentMain fragmentMain = (FragmentMain) fragment;
                if (fragmentMain.getPopupView() != null) {
                    return true;
                }
            }
            if (fragment instanceof FragmentH5Game) {
                FragmentH5Game fragmentH5Game = (FragmentH5Game) fragment;
                if (fragmentH5Game.canGoBack()) {
                    fragmentH5Game.goBack();
                    return true;
                }
            }
            if (fragment instanceof FragmentAllGameList) {
                FragmentAllGameList fragmentGameList = (FragmentAllGameList) fragment;
                if (fragmentGameList.isH5TitleVisible()) {
                    fragmentGameList.backFromH5();
                    return true;
                }
            }

            handleBackExit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Needs two presses within 2000 ms to finish. Example: a press at 10000 ms shows the toast; a
     * press at 11500 ms (1500 ms later) finishes; a press at 12500 ms instead (2500 ms later)
     * shows the toast again and restarts the window.
     */
    public void handleBackExit() {
        if ((System.currentTimeMillis() - lastBackPressTime) > 2000L) {
            Toast.makeText(getApplicationContext(), R.string.toast_press_again_exit_app, Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    /**
     * 开屏页面链接地址处理
     *
     * @param intent intent
     */
    private void handleSplashAd(Intent intent, View view) {
        if (null == intent || view == null) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                PortalSplashAdConfig config = intent.getParcelableExtra("cn.valnetia.gamemaster.activity.ad.config");
                String fromWhich = intent.getStringExtra("cn.valnetia.gamemaster.intent.from.which");
                if ("extra_form_splash_ad".equals(fromWhich) && config != null) {
                    String url = config.getUrl();
                    if (TextUtils.isEmpty(url)) {
                        return;
                    }
                    url = Web.setShareUrl(url);
                    if (!TextUtils.isEmpty(url)) {
                        if ("outer".equals(config.getOpenType())) {
                            UiUtils.openUrl(ActivityMain.this, url);
                        } else {
                            AdHelper.openWebPage(ActivityMain.this, url, ActivityWeb.class,
                                    config.getTitle(), 100, false, config.isShowTitle(), config.isNeedLogin());
                        }
                    }
                } else if ("extra_to_buy_vip".equals(fromWhich)) {
                    UiUtils.startActivity(ActivityMain.this, ActivityVip.class);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment fragment = getFragment(3);
        if (fragment instanceof FragmentMain) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        Fragment fragmentVip = getFragment(4);
        if (fragmentVip instanceof FragmentVip) {
            fragmentVip.onActivityResult(requestCode, resultCode, data);
        }
        Fragment fragmentSetting = getFragment(5);
        if (fragmentSetting instanceof FragmentUserCenter) {
            fragmentSetting.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * True only for a non-null, non-finishing ActivityMain.
     */
    private static boolean isMainActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && activity instanceof ActivityMain;
    }

    /**
     * Uses whichever activity ActivityBase reports as current. If that is not a live main screen,
     * nothing is shown.
     */
    public static void shareFromUserCenter() {
        final Activity activity = ActivityBase.getCurrentActivity();
        if (!isMainActivityAlive(activity)) {
            return;
        }
        ShareDialog.createShareDialog((ActivityMain) activity, ShareSource.SHARE_FROM_USER_CENTER);
    }

    /**
     * The H5 page's red point always follows the flag. The tab 1 badge changes only when the user
     * is on neither tab 0 nor tab 1; for example, on tab 3 the badge follows the flag, while on
     * tab 0 it keeps its old state.
     */
    public void updateTabState(boolean showRefreshingIcon) {
        if (viewPager == null || tabsAdapter == null) {
            return;
        }
        final int currentItem = viewPager.getCurrentItem();
        setGameListRefreshing(showRefreshingIcon);
        if (currentItem != 1 && currentItem != 0) {
            tabsAdapter.setBadgeVisible(1, showRefreshingIcon); // 在 Tab 上显示/不显示小红点
        }
    }

    /**
     * Skipped while the user center itself is showing. setCurrentTab calls this again when leaving
     * tab 5, so the badge is recomputed then.
     */
    private void updateUserCenterTab() {
        if (viewPager == null || tabsAdapter == null) {
            return;
        }
        Fragment fragment = getCurrentFragment();
        if (fragment == null) {
            return;
        }
        if (fragment instanceof FragmentUserCenter) {
            return;
        }
        tabsAdapter.setBadgeVisible(5, canShowUserCenter());
    }

    /**
     * Sets the "my game" red point on the H5 page at key 0.
     */
    private void setGameListRefreshing(boolean spinning) {
        Fragment fragment = getFragment(0);
        if (fragment instanceof FragmentH5Game) {
            ((FragmentH5Game) fragment).setMyGameRedPoint(spinning);
        }
    }

    /**
     * The badge shows when flag bit 60 is unset, when there is an unread message, or when the user
     * center has a bookstore ad that has not been clicked.
     */
    private boolean canShowUserCenter() {
        return !ConfigManager.getInstance().hasCommonFlagBit60() || MessageBadgeController.hasUnreadMessage() || isUserCenterReady();
    }

    /**
     * False unless the user center exists, has a bookstore ad, and the bookstore has not been
     * clicked.
     */
    private boolean isUserCenterReady() {
        Fragment fragment = getFragment(5);
        return ((fragment instanceof FragmentUserCenter) && ((FragmentUserCenter) fragment).hasBookstoreAd()
                && !ConfigManager.getInstance().isBookstoreClicked());
    }

    /**
     * Maps tab 1 to tab 0 when the game-list entry is enabled; every other index is returned
     * unchanged.
     */
    public static int adjustTabIndex(Context context, int index) {
        return (index == 1 && GameConfigLoader.shouldShowEntry(context)) ? 0 : index;
    }

    /**
     * Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK. The extras
     * are read by handleFromWhich under "extra_common_jump_action" when the intent arrives through
     * onNewIntent. The source is sent as the lower-cased enum name.
     */
    public static void jumpToHome(Context context,
                                  int position, int pos, FragmentH5Game.EntrySource from) {

        Intent intent = new Intent(context, ActivityMain.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("cn.valnetia.gamemaster.intent.from.which", "extra_common_jump_action");
        intent.putExtra("extra_common_jump_home_fragment_position", position);
        intent.putExtra("extra_common_jump_home_fragment_sub_page_position", pos);
        if (from != null) {
            intent.putExtra("extra_common_jump_home_fragment_from", from.name().toLowerCase());
        }
        context.startActivity(intent);

    }

    /**
     * Tab 1 selects a sub page of the all-game list. Tab 0 switches the H5 page and runs the
     * script named by from. Other tabs only switch. For tab 0 the current fragment is read after
     * setCurrentTab, so it is the H5 page even when no switch was needed.
     */
    private void switchToPage(int homePage, int subPage, String from) {
        setCurrentTab(homePage);
        if (1 == homePage) {
            FragmentAllGameList fHome = GameListFactory.getAllGameList();
            if (fHome != null) {
                fHome.selectPage(subPage);
            }
        } else if (homePage == 0) {
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof FragmentH5Game) {
                FragmentH5Game fragmentH5Game = (FragmentH5Game) fragment;
                fragmentH5Game.switchPage(subPage);
                fragmentH5Game.runScript(from);
            }
        }
    }

    /**
     * Called for every tab switch with the target index. When leaving toward any tab but 0, with
     * the game-list entry enabled, it stops a ready H5 web page and restarts user identification.
     */
    public void leaveGameDetail(int pos) {
        if (pos != 0 && GameConfigLoader.shouldShowEntry(this)) {
            Fragment fragment = getFragment(0);
            if (fragment instanceof FragmentH5Game && ((FragmentH5Game) fragment).isWebReady()) {
                ((FragmentH5Game) fragment).stopWeb();
                UserIdentifier.getInstance().restartIdentify(new UserIdentifier.NoOpCallback());
            }
        }
    }

    /**
     * 切换到指定 Tab
     */
    public void setCurrentTab(int index) {
        final int backupCurrentItem = viewPager.getCurrentItem();
        if (backupCurrentItem == index) {
            return;
        }

        leaveGameDetail(index);
        releaseVideo(index);

        setStatusBarVisible(needSlideTransition(index));
        setTabsVisible(index != 0 || isTryMode);

        // With six pages, a limit of 5 covers every other page from any position, so all pages
        // stay alive after the first switch.
        viewPager.setOffscreenPageLimit(5);

        tabsAdapter.selectTab(index);
        viewPager.setCurrentItem(index);

        Map<String, String> map = new HashMap<>();
        boolean isMember = UserIdentifier.isVipOrFree();
        String vipString = isMember ? "vip" : "novip";
        switch (index) {
            case 0:
            case 1:
                ClickEventLogger.getInstance().log(this, "gameslist click");
                // The "games" value is "no" when feature two, feature one or the default channel
                // applies, and "yes" otherwise.
                boolean featureOn = UiUtils.isFeatureTwoOn() || UiUtils.isFeatureOneOn() || UiUtils.isDefaultChannel(this);
                map.put("games", featureOn ? "no" : "yes");

                break;
            case 2:
                StatReporter.reportEventWithLabel(this, StatReporter.StatEvent.ENTER_INFORMATION_PAGE,
                        UserIdentifier.isVipOrFree() ? "vip" : "novip");
                map.put("news", vipString);
                break;
            case 3:
                map.put("boost", vipString);
                break;
            case 4:
                StatReporter.reportEventWithLabel(this, StatReporter.StatEvent.ENTER_VIP_PAGE,
                        UserIdentifier.isVipOrFree() ? "vip" : "novip");
                map.put("vip", vipString);
                break;
            case 5:
                // The rebind check runs at most once per day: the stored day number is compared
                // with today's and updated before the dialog is built.
                if (ConfigManager.getInstance().getKeyUpdateUnionidNowDay() != CalendarUtils.todayDayNumber()) {
                    if (needRebindThirdParty()) {
                        ConfigManager.getInstance().setKeyUpdateUnionidNowDay(CalendarUtils.todayDayNumber());
                        BaseDialog dialog = new BaseDialog(this);
                        dialog.setTitle(R.string.dialog_rebind_third_part_title);
                        dialog.setMessage(R.string.dialog_rebind_third_part_message);
                        dialog.setPositiveButton(R.string.dialog_rebind_third_part_positive_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                StatReporter.reportEvent(ActivityMain.this, StatReporter.StatEvent.ACCOUNTSETTING_PAGE_IN);
                                UiUtils.startActivityWithFrom(ActivityMain.this, ActivityUserSetting.class, "dialog");
                                StatReporter.reportEventWithLabel(ActivityMain.this, StatReporter.StatEvent.ACCOUNT_LOGIN_SUCCEED_THIRDPARTY_UPDATE, "update");
                                dialog.dismiss();
                            }
                        });
                        dialog.setNegativeButton(R.string.debugger_dialog_selection_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                StatReporter.reportEventWithLabel(ActivityMain.this, StatReporter.StatEvent.ACCOUNT_LOGIN_SUCCEED_THIRDPARTY_UPDATE, "cancel");
                                dialog.dismiss();
                            }
                        });
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                }
                ClickEventLogger.getInstance().log(this, "usercenter click");
                map.put("me", vipString);
                break;
            default:
                break;
        }
        StatReporter.reportEventWithMap(this,
                StatReporter.StatEvent.CLICK_THE_BOTTOM_NAVIGATION_BUTTON, map);

        // Leaving tab 0 or 1 for anything but tab 1 sends the once-only slide stats and refreshes
        // the game-list badge; for example, 1 to 3 triggers this, but 0 to 1 does not. Leaving tab
        // 5 recomputes its badge, which was skipped while tab 5 was showing.
        final int currentItem = viewPager.getCurrentItem();
        if ((backupCurrentItem == 1 || backupCurrentItem == 0) && currentItem != 1) {
            reportSlideStats();
            final FragmentAllGameList allGameListFragment = GameListFactory.getAllGameList();
            if (allGameListFragment != null) {
                updateTabState(allGameListFragment.isRedPointShown());
            }
        } else if (backupCurrentItem == 5 && currentItem != 5) {
            updateUserCenterTab();
        }
    }

    /**
     * Unless feature two is on, switching to any tab other than news releases every Jzvd player
     * and stops the current news card's video.
     */
    private void releaseVideo(int index) {
        if (!UiUtils.isFeatureTwoOn() && index != 2) {
            cn.jzvd.Jzvd.releaseAllVideos();
            if (NewsInfoManager.currentNewsCardItemView != null) {
                NewsInfoManager.currentNewsCardItemView.stopVideo();
            }
        }
    }

    /**
     * 状态栏背景是否显示: 资讯页不显示, H5 游戏页取决于 isNewUser
     */
    private boolean needSlideTransition(int index) {
        if (index != 0) {
            return index != 2;
        }
        return isNewUser;
    }

    /**
     * Only tab 0 is affected: the H5 page runs the script named by the lower-cased source.
     */
    public void setH5NavSource(int index, FragmentH5Game.EntrySource from) {
        if (index == 0) {
            final Fragment fragment = getFragment(0);
            if (!(fragment instanceof FragmentH5Game)) {
                return;
            }

            ((FragmentH5Game) fragment).runScript(from.name().toLowerCase());
        }
    }

    /**
     * Tapping the news tab while logged out does not switch pages. It records pendingNewsTab and
     * resets the login prompt with source "news", and onResume opens news after login. Tapping the
     * tab already shown does nothing.
     */
    public class TabClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int oldIndex = viewPager.getCurrentItem();
            int index = mapPositionToTab(position);

            final boolean needLogin = (index != oldIndex && 2 == tabsAdapter.getTabType(position) && !AccountManager.isLoggedIn());
            if (needLogin) {
                pendingNewsTab = true;

                AccountGate.resetPrompt(ActivityMain.this);
                AccountGate.setPendingSource("news");
            } else if (oldIndex != index) {
                setCurrentTab(index);
                setH5NavSource(index, FragmentH5Game.EntrySource.NAV);
            }
        }
    }

    /**
     * A tab of type 1 resolves through getDefaultTab to pager 0 or 1. Any other position uses its
     * tab type as the pager index.
     */
    private int mapPositionToTab(int position) {
        if (1 == tabsAdapter.getTabType(position)) {
            return getDefaultTab();
        }
        return tabsAdapter.getTabTypes().get(position);
    }

    /**
     * Returns 1 when the game-list entry is disabled, or when the all-game list is already
     * showing. Otherwise it returns 1 only if that list was opened from the H5 page, and 0 in
     * every other case.
     */
    private int getDefaultTab() {
        if (!GameConfigLoader.shouldShowEntry(this)) {
            return 1;
        }

        Fragment current = getCurrentFragment();
        if (current instanceof FragmentAllGameList) {
            return 1;
        }
        Fragment fragment = getFragment(1);
        if (fragment instanceof FragmentAllGameList) {
            return ((FragmentAllGameList) fragment).isFromH5Page() ? 1 : 0;
        }
        return 0;
    }

    /**
     * Reports the page index of each of the two game lists that exist, then sets the flag even if
     * neither was reported.
     */
    private void reportSlideStats() {
        if (!slideStatsReported) {
            FragmentGameList fDomestic = GameListFactory.getFragment(0);
            FragmentGameList fOverseas = GameListFactory.getFragment(1);
            if (fDomestic != null) {
                StatReporter.reportEventWithLabel(getApplicationContext(),
                        StatReporter.StatEvent.GAME_EDITGAME_DOMESTIC_SLIDE,
                        String.valueOf(fDomestic.getPageIndex()));
            }
            if (fOverseas != null) {
                StatReporter.reportEventWithLabel(getApplicationContext(),
                        StatReporter.StatEvent.GAME_EDITGAME_OVERSEAS_SLIDE,
                        String.valueOf(fOverseas.getPageIndex()));
            }
            slideStatsReported = true;
        }
    }

    /**
     * Marks the main page and shows its update snackbar with the given flag.
     */
    public void updateMainFragment(boolean updated) {
        final Fragment fragment = getFragment(3);
        if (fragment instanceof FragmentMain) {
            FragmentMain fragmentMain = (FragmentMain) fragment;
            fragmentMain.markAbstract();
            fragmentMain.showUpdateSnackbar(updated);
        }
    }

    public void openUserCenter() {
        FragmentUserCenter.showOpenScreenAd(this);
    }

    /**
     * 设置底部 Tab 是否可点击
     */
    public void setGameTabsEnabled(boolean visible) {
        if (tabsGrid != null) {
            tabsGrid.setEnabled(visible);
        }
    }


    /**
     * Static entry point that refreshes the user-center badge of every main screen whose task is
     * still registered and not yet collected.
     */
    public static void notifyRefreshTasks() {
        if (null != mainRefreshRegistry) {
            mainRefreshRegistry.notifyAllTasks();
        }
    }

    /**
     * Null before onCreate has created the adapter.
     */
    public Fragment getCurrentFragment() {
        if (pagerAdapter == null) {
            return null;
        }
        return pagerAdapter.getCurrentFragment();
    }

    public void refreshMainList() {
        final Fragment fragment = getFragment(3);
        if (fragment instanceof FragmentMain) {
            ((FragmentMain) fragment).showAccelReportTip();
        }
    }

    private void afterGuide() {

    }

    private boolean needRebindThirdParty() {
        return false;
    }

    /**
     * Forwards the result to all six pages. Using the loop counter as a key works only because the
     * keys run from 0 without gaps.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int count = 0; count < fragmentsByPosition.size(); count++) {

            fragmentsByPosition.get(count).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * notifyAllTasks iterates over the list returned by snapshot() rather than the set itself. A
     * null snapshot means nothing is refreshed.
     */
    private static final class MainRefreshRegistry extends SynchronizedSet<MainRefreshTask> {
        private void notifyAllTasks() {
            List<MainRefreshTask> taskList = snapshot();
            if (null == taskList) {
                return;
            }
            for (MainRefreshTask aTaskList : taskList) {
                aTaskList.refreshMain();
            }
        }
    }

    /**
     * The weak reference lets a destroyed activity be collected while its task is still
     * registered. refreshMain does nothing once the reference is cleared.
     */
    private static class MainRefreshTask {
        WeakReference<ActivityMain> activityRef;

        private MainRefreshTask(ActivityMain firstActivity) {
            activityRef = new WeakReference<>(firstActivity);
        }

        void refreshMain() {
            ActivityMain firstActivity = activityRef.get();
            if (null != firstActivity) {
                firstActivity.updateUserCenterTab();
            }
        }
    }

    /**
     * Supplies the main screen's action bar layout to ActivityBase.
     */
    @Override
    protected int getActionBarLayout() {
        return R.layout.action_bar_for_main;
    }
}
