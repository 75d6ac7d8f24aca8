/*
 * Runs the accelerator's VPN service. onCreate builds and initializes an AccelEngine, and the AIDL
 * binder lets client processes configure the engine and ConfigStore, pick the app-routing mode,
 * and open or close the tun interface. addPackages goes through establishVpnAndWatch to
 * establishVpnInternal, which builds a VpnService.Builder and hands the tun fd to the engine; on
 * success, WatcherScheduler keeps re-checking for a short while, and stopVpn with
 * closeTunInterface undoes all of it. The static instance field, set in onCreate and cleared in
 * onDestroy, lets static helpers and nested tasks reach the live service. Foreground notifications
 * are rebuilt from accelMode, gameTitle and gameIcon, while ScreenWatchTask polls in the
 * background and may post a separate alert.
 */
package cn.valnetia.gamemaster.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.PackageChecker;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AppInfoUtil;
import cn.valnetia.gamemaster.data.GameAccState;
import cn.valnetia.gamemaster.data.LocationType;
import cn.valnetia.gamemaster.ipc.ProcessStateManager;
import cn.valnetia.gamemaster.gamelist.MiscHelper;
import cn.valnetia.gamemaster.security.RomUtils;
import cn.valnetia.gamemaster.service.aidl.CustomGame;
import cn.valnetia.gamemaster.service.aidl.GameVpnService2;
import cn.valnetia.gamemaster.service.aidl.VpnAccState;
import cn.valnetia.gamemaster.service.aidl.VpnAccelGame;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.Logger;
import com.dalvolin.common.accel.AccelEngine;
import com.dalvolin.common.accel.DalvolinVpnService;
import com.dalvolin.common.task.TaskExecutors;
import com.dalvolin.common.data.AccelGame;
import com.dalvolin.common.data.AccelGameStore;
import com.dalvolin.common.data.AppEntry;
import com.dalvolin.common.data.AppEntryList;
import com.dalvolin.common.data.InstalledAppCache;
import com.dalvolin.common.data.MobileFdErrorStore;
import com.dalvolin.common.data.ProcessType;
import com.dalvolin.common.data.SdkState;
import com.dalvolin.common.games.GameListCache;
import com.dalvolin.common.intf.StringCallback;
import com.dalvolin.common.msg.MessageListener;
import com.dalvolin.common.msg.MessageUserId;
import com.dalvolin.common.net.ConfigStore;
import com.dalvolin.common.net.Protocol;
import com.dalvolin.common.network.StateRegistry;
import com.dalvolin.common.network2.ConnectionType;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.util.AssetUtils;
import com.dalvolin.common.util.ClientInfo;
import com.dalvolin.common.util.PackageFilter;
import com.dalvolin.common.utils.StringUtils;
import com.dalvolin.device.DeviceInfo;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 加速 VPN 服务
 */
public class GameVpnService extends DalvolinVpnService {

    private static final String VPN_LOG_TAG = "DalvolinGame";

    /**
     * Given to the tun as a /32 address; sigVerify compares callers' bytes against this same
     * array.
     */
    private final static byte[] vpnAddress = new byte[]{10, 0, 0, 2};
    /**
     * Used with prefix length 0, so the route covers every IPv4 destination and sends it into the
     * tun.
     */
    private final static byte[] defaultRoute = new byte[]{0, 0, 0, 0};
    private final static byte[] dnsServer = new byte[]{8, 8, 8, 8};
    /**
     * Added as a second /32 tun address only while extraTunAddress is set.
     */
    private final static byte[] backupAddress = new byte[]{6, 6, 6, 6};

    /**
     * 重复使用的前台通知 Builder
     */
    private Notification.Builder foregroundBuilder;

    /**
     * Set in onCreate and cleared in onDestroy; static helpers and binder methods read it and skip
     * their work when it is null.
     */
    private static GameVpnService instance = null;

    /**
     * Static, so the StateRegistry listener is registered at most once per process, even if the
     * service is created again.
     */
    private static CleanPreventListener cleanListener = null;

    private ConfigStore dataStore;

    /**
     * Uptime excludes deep sleep, so ScreenWatchTask's five-second staleness check does not count
     * time the device spent asleep.
     */
    private static long uptimeMillis() {
        return SystemClock.uptimeMillis();
    }

    private AccelEngine accelEngine;

    /**
     * Written by setServer; when false, ScreenWatchTask never posts its alert.
     */
    private boolean floatWindowEnabled;

    private String accelButtonText;

    private String gameTitle;

    private Bitmap gameIcon;

    /**
     * Created in initEngine and also used by the binder's init() to pass delay results back to
     * clients.
     */
    private RemoteCallSender engineCallback;

    /**
     * Non-null exactly while isVpnActive reports true; establishVpnInternal returns early when it
     * is already set.
     */
    private ParcelFileDescriptor tunInterface;

    private String notificationText;

    /**
     * Starts at -1, which no AccelMode ordinal matches, so the first updateAccelState call always
     * counts as a mode change.
     */
    private int accelMode;

    private String ordinaryModeTitle;

    private String stableModeTitle;

    private String athleticsModeTitle;

    /**
     * 引擎初始化的结果
     */
    private int startResult = -10000;

    /**
     * Set through the binder's setLogEnabled and reset by closeTunInterface, so it must be set
     * again before each establishment that needs the extra addresses.
     */
    private boolean extraTunAddress;

    /**
     * 启动VPN的时间（毫秒）
     */
    private long startTime;

    /**
     * Only read by isAutoMode; onCreate sets it to false.
     */
    private boolean monitorEnabled;

    /**
     * 建立 VPN 时所用的地区
     */
    @Nullable
    private LocationType marketRegion;

    /**
     * Maps an AccelMode ordinal to its cached notification title; any other value, including the
     * initial -1, falls back to the ordinary title.
     */
    private String getAccelModeTitle(int accelMode) {
        if (accelMode == AccelSettings.AccelMode.ACCEL_MODE_ORDINARY.ordinal()) {
            return ordinaryModeTitle;
        } else if (accelMode == AccelSettings.AccelMode.ACCEL_MODE_STABLE.ordinal()) {
            return stableModeTitle;
        } else if (accelMode == AccelSettings.AccelMode.ACCEL_MODE_ATHLETICS.ordinal()) {
            return athleticsModeTitle;
        } else {
            return ordinaryModeTitle;
        }
    }

    /**
     * Filled by setCompression and emptied by clearAccStates; getActivePackageName and
     * markAllStopped read it.
     */
    private List<VpnAccState> accStates;
    /**
     * Tracks whether updateNotification's startForeground call succeeded, so
     * hideForegroundNotification only calls stopForeground when something is shown.
     */
    private boolean foregroundShown;

    private ScreenWatchTask uiWatcher;

    /**
     * 1 selects allowed-app mode and 2 selects disallowed-app mode; any other value falls through
     * to fullProxyMode or the default rules in configureAppFilter.
     */
    private int proxyMode;
    private boolean fullProxyMode;

    /**
     * Scans from the newest entry backwards, so the most recently added game that is still
     * accelerating wins; returns null when the list is null, empty or has none accelerating.
     */
    private String getActivePackageName() {
        if (accStates != null && accStates.size() > 0) {
            for (int i = accStates.size() - 1; i >= 0; i--) {
                VpnAccState vpnAccState = accStates.get(i);
                GameAccState state = vpnAccState.gameAccState;
                if (state.isAccel) {
                    return state.packageName;
                }
            }
        }
        return null;
    }

    /**
     * A binder returned by the superclass takes precedence; otherwise clients get the AIDL stub
     * defined below.
     */
    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = super.onBind(intent);
        if (binder != null) {
            return binder;
        }
        return this.binder;
    }

    /**
     * Starts at most one ScreenWatchTask, on the shared executor, so its blocking loop does not
     * tie up AsyncTask's serial executor.
     */
    private void startWatcher() {
        if (uiWatcher == null) {
            uiWatcher = new ScreenWatchTask(this);
            uiWatcher.executeOnExecutor(TaskExecutors.getExecutor());
        }
    }

    /**
     * release cancels the task and opens its condition, so a loop blocked on pauseCondition can
     * wake up and exit.
     */
    private void stopWatcher() {
        if (uiWatcher != null) {
            uiWatcher.release();
            uiWatcher = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(VPN_LOG_TAG, "Service create");
        // Titles and button text are cached here because notifications are rebuilt later without a
        // fresh resource lookup.
        this.ordinaryModeTitle = getString(R.string.accel_notify_accel_mode_ordinary);
        this.stableModeTitle = getString(R.string.accel_notify_accel_mode_stable);
        this.athleticsModeTitle = getString(R.string.accel_notify_accel_mode_athletics);
        this.accelButtonText = getString(R.string.accel_notify_accel_action_button);
        this.accelMode = -1;

        // On Android O and later this must run early, because a service started with
        // startForegroundService has to call startForeground promptly.
        startForegroundNotification();

        ProcessType.current = ProcessType.Kind.SERVICE;
        this.foregroundShown = false;
        this.monitorEnabled = false;
        // instance is published before initEngine and startWatcher, because code they trigger can
        // reach the service through it.
        instance = this;

        startWatcher();

        // Overwritten by initEngine with the engine's init result; getNetworkType exposes this
        // value to clients.
        this.startResult = 0;
        boolean result =
                initEngine(this);

        // On failure the message listener and ProcessStateManager are not started, but the service
        // keeps running with a null accelEngine.
        if (!result) {
            Log.e(VPN_LOG_TAG, "Jni init failed !");
            return;
        }

        MessageUserId.setListener(new NoopMessageListener());

        ProcessStateManager.getInstance().start();

        Log.d(VPN_LOG_TAG, "Service create succeeded");
    }

    /**
     * Shows a bare placeholder notification under FOREGROUND_GAME_VPN_SERVICE; the richer
     * notification built later uses the FOREGROUND_VPN_SERVICE id.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = getApplicationContext();
            NotificationChannel channel = createNotificationChannel();
            Notification.Builder builder = MiscHelper.createChannelBuilder(context, channel);
            Notification notification = builder.build();
            startForeground(MiscHelper.NotificationId.FOREGROUND_GAME_VPN_SERVICE.ordinal(), notification);
        }
    }

    /**
     * Removes the foreground notification only on O and later, matching where
     * startForegroundNotification posted one.
     */
    private void stopForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
    }

    /**
     * Both foreground paths use this fixed channel id and low importance, so all of the service's
     * notifications share one channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @NonNull
    private static NotificationChannel createNotificationChannel() {
        String channelId = "game_master_channel_service";
        String channelName = "游戏加速器服务";
        int importance = NotificationManager.IMPORTANCE_LOW;
        return new NotificationChannel(channelId, channelName, importance);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // super.onStartCommand is called for its side effects and its return value is only logged;
        // START_STICKY asks the system to recreate the service after it is killed.
        Log.d(VPN_LOG_TAG, String.format("onStartCommand [%d]", super.onStartCommand(intent, flags, startId)));
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(VPN_LOG_TAG, "Service destroy");

        // Teardown order matters: stopVpnStatic still needs instance, which is only cleared after
        // super.onDestroy.
        hideForegroundNotification();
        stopWatcher();

        ProcessStateManager.getInstance().stop();

        stopVpnStatic(ServiceTypes.CloseReason.SERVICE_DESTROY);

        // The engine is destroyed here only when init succeeded; on failure initEngine already
        // destroyed it and cleared the field.
        if (startResult == 0) {
            if (accelEngine != null) {
                accelEngine.destroy();
                accelEngine = null;
            }
        }
        super.onDestroy();
        instance = null;
        // Ends the whole process after cleanup, so static state such as cleanListener and
        // ProcessType does not survive into a later service start.
        System.exit(0);
    }

    /**
     * Marks every game as stopped right away, but posts the actual VPN stop to the main-thread
     * handler instead of running it inline.
     */
    @Override
    public void onRevoke() {
        Log.d(VPN_LOG_TAG, "Service revoke");
        markAllStopped();
        this.watcherScheduler.postStop(this, ServiceTypes.CloseReason.VPN_REVOKE);
    }

    /**
     * 初始化引擎
     */
    private boolean initEngine(Context context) {
        // The store is named "gamemaster"; many binder methods read and write it by key, so it
        // must exist before any client call arrives.
        this.dataStore = new ConfigStore("gamemaster");
        NetworkInfoProvider netInfoProvider = NetworkInfoProvider.init(context);

        // IMSI and IMEI go through StringUtils.sanitize before they are handed to the engine as
        // extra values.
        Map<String, String> sdkDebugExtras = new HashMap<>(2);
        sdkDebugExtras.put("imsi", StringUtils.sanitize(PackageChecker.getImsi(context)));
        sdkDebugExtras.put("imei", StringUtils.sanitize(PackageChecker.getImei(context)));
        this.accelEngine = new AccelEngine(context,
                ProcessType.Kind.SERVICE,
                "android",
                ClientInfo.create(context),
                netInfoProvider,
                dataStore, AppSettings.getSdkConfig(), false,
                new InstalledAppCache(context, false),
                sdkDebugExtras);
        // A missing or unreadable games.json asset does not stop startup: init then simply
        // receives null.
        byte[] gamesJson = null;
        try {
            gamesJson = loadGamesJson(context);
        } catch (IOException ex) {
            gamesJson = null;
        }
        // The callback is set before init, so anything the engine reports during init already has
        // a receiver.
        engineCallback = new RemoteCallSender(this.accelEngine, dataStore, netInfoProvider, this.accelEngine.getReporter(), this.accelEngine.getDispatcher());
        this.accelEngine.setCallback(engineCallback);
        // A result of 0 means success; any other value is kept in startResult and makes onCreate
        // skip the rest of its setup.
        this.startResult = this.accelEngine.init(
                Protocol.VPN,
                "android_app",
                null,
                0,
                gamesJson,
                true);
        // The market name is stored whether or not init succeeded.
        dataStore.setString(0, "key_market_name", AppInfoUtil.getMarketName(context));
        if (this.startResult != 0) {
            this.accelEngine.destroy();
            this.accelEngine = null;
            return false;
        }
        // 添加空的回调接口
        this.accelEngine.setVpnListener(new NoopVpnListener());
        // Only API 23 (M) registers the listener, and only once per process because the field is
        // static.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && cleanListener == null) {
            // 仅在 Android M 上才使用这个方式
            cleanListener = new CleanPreventListener(this);
            StateRegistry.getInstance().addItem(cleanListener);
        }
        return true;
    }

    /**
     * Returns the raw bytes of the bundled asset; IOException propagates to initEngine, which
     * turns it into null.
     */
    private byte[] loadGamesJson(Context context) throws IOException {
        return AssetUtils.readAsset(context, "games.json");
    }

    private boolean isMonitorEnabled() {
        return this.monitorEnabled;
    }

    /**
     * Public entry point: the first attempt sets an MTU and is allowed one retry without it.
     */
    private int establishVpn(@NonNull LocationType marketRegion, @Nullable List<String> appList) {
        return establishVpnInternal(marketRegion, appList, true);
    }

    /**
     * Result codes: 0 is success or an already-open tun; 2 is a runtime error after the retry; 3
     * is another Exception; 4 is IOException; 5 is a null descriptor; 6 is an invalid fd; 7 means
     * no engine; 8 is an Error; any other value comes from engine.startVpn.
     */
    private int establishVpnInternal(@NonNull LocationType marketRegion, @Nullable List<String> appList, boolean retry) {
        if (tunInterface != null) {
            return 0;
        }
        VpnService.Builder vpnBuilder = new VpnService.Builder();
        try {
            configureAddresses(vpnBuilder);
            vpnBuilder.addRoute(InetAddress.getByAddress(defaultRoute), 0);
            vpnBuilder.setSession(getString(R.string.vpn_session_name));
            vpnBuilder.addDnsServer(InetAddress.getByAddress(dnsServer));

            // 系统应用白名单
            addSystemWhitelist(appList);

            configureAppFilter(marketRegion,vpnBuilder,appList);

            // Only the first attempt sets the MTU to 20000; if the builder rejects that with a
            // RuntimeException, the retry builds again without setting an MTU.
            if (retry) {
                Log.d(VPN_LOG_TAG, "VpnService Set MTU");
                vpnBuilder.setMtu(20000);
            }
            // establish returns null when the app has no VPN permission; that case is reported as
            // code 5 below.
            tunInterface = vpnBuilder.establish();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            if (retry) {
                Log.d(VPN_LOG_TAG, "Establish runtime exception, retry ...");
                return establishVpnInternal(marketRegion,appList, false);
            }
            return 2;
        } catch (IOException ex) {
            ex.printStackTrace();
            return 4;
        } catch (Error ex) {
            ex.printStackTrace();
            return 8;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 3;
        }
        ParcelFileDescriptor parcelFd = this.tunInterface;
        if (parcelFd == null) {
            return 5;
        }
        // A descriptor of 0 or less is not passed to the engine; the tun is closed and 6 is
        // returned.
        int fd = parcelFd.getFd();
        if (fd <= 0) {
            closeTunInterface();
            return 6;
        }
        AccelEngine engine = this.accelEngine;
        int errCode;
        if (engine != null) {
            // The start time and region are recorded only when the engine accepts the fd;
            // otherwise the tun is closed so tunInterface returns to null.
            errCode = engine.startVpn(fd);
            if (errCode == 0) {
                this.startTime = uptimeMillis();
                this.marketRegion = marketRegion;
                return errCode;
            }
            Log.w(VPN_LOG_TAG, String.format("Engine start vpn return: %d", errCode));
        } else {
            errCode = 7;
            Log.e(VPN_LOG_TAG, "Engine not found");
        }
        closeTunInterface();
        return errCode;
    }

    /**
     * Rule order: proxyMode 1 (allowed list), then proxyMode 2 (disallowed list), then
     * fullProxyMode (exclude only this app), then MIUI with INLAND (disallowed list), and
     * otherwise an allowed list. For example, proxyMode 0, fullProxyMode false, MIUI and INLAND
     * routes every installed app except the games and system entries away from the tun.
     */
    private void configureAppFilter(@NonNull LocationType marketRegion, @NonNull VpnService.Builder builder, @Nullable List<String> appList) {
        if (this.proxyMode == 1) { // 白名单模式
            Log.i(VPN_LOG_TAG, "Whitelist mode, add games to white list");
            addAllowedApps(builder, appList);
        } else if (this.proxyMode == 2) { // 黑名单模式
            Log.i(VPN_LOG_TAG, "Blacklist mode, add games to black list");
            addBlacklistApps(builder, appList);
        } else if (fullProxyMode) {
            Log.i(VPN_LOG_TAG, "Full proxy mode, add self to black list");
            addDisallowedApp(builder, getPackageName());
        } else {
            if(RomUtils.isMiui() && marketRegion == LocationType.INLAND) {
                Log.i(VPN_LOG_TAG, "Default mode, add to black list MIUI");
                addBlacklistApps(builder, appList);
            } else {
                Log.i(VPN_LOG_TAG, "Default mode, add to white list");
                addAllowedApps(builder, appList);
            }
        }
    }

    /**
     * Changes the caller's list in place; a null list is left null, so the filter then applies no
     * per-app rules.
     */
    private void addSystemWhitelist(List<String> appList) {
        if (appList == null) {
            return;
        }

        appList.add(PackageFilter.SYSTEM_PACKAGE_1);
        appList.add(PackageFilter.SYSTEM_PACKAGE_2);
        appList.add(PackageFilter.SYSTEM_PACKAGE_3);
        appList.add(PackageFilter.SYSTEM_PACKAGE_4);
        appList.add(PackageFilter.SYSTEM_PACKAGE_5);
        appList.add(PackageFilter.SYSTEM_PACKAGE_6);
        appList.add(PackageFilter.SYSTEM_PACKAGE_7);
        appList.add(PackageFilter.SYSTEM_PACKAGE_8);
        appList.add(PackageFilter.SYSTEM_PACKAGE_9);
        appList.add(PackageFilter.SYSTEM_PACKAGE_10);
        appList.add(PackageFilter.SYSTEM_PACKAGE_11);
    }

    /**
     * The extra addresses come from the comma-style list stored under "key_switch_tun_addr"; empty
     * entries are skipped, and an invalid one raises IllegalArgumentException into
     * establishVpnInternal's retry.
     */
    private void configureAddresses(@NonNull VpnService.Builder vpnBuilder) throws UnknownHostException, IllegalArgumentException {
        vpnBuilder.addAddress(Inet4Address.getByAddress(vpnAddress), 32);
        if (!extraTunAddress) {
            return;
        }
        vpnBuilder.addAddress(Inet4Address.getByAddress(backupAddress), 32);
        List<String> tunAddrList = StringUtils.splitList(dataStore.getValue("key_switch_tun_addr"));
        if (tunAddrList == null) {
            return;
        }
        for (String addr : tunAddrList) {
            if (TextUtils.isEmpty(addr)) {
                continue;
            }
            vpnBuilder.addAddress(addr, 32);
        }
    }

    /**
     * A null or empty list adds no allowed apps at all, which leaves the VPN covering every app;
     * otherwise systemui is always allowed alongside the list.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void addAllowedApps(VpnService.Builder builder, @Nullable List<String> appList) {
        if ((appList == null) || appList.isEmpty()) {
            return;
        }
        addAllowedApp(builder, "com.android.systemui");
        for (String p : appList) {
            addAllowedApp(builder, p);
        }
    }

    /**
     * Packages that are not installed are skipped silently; the name is logged only when debug
     * logging is on for the tag.
     */
    protected void addAllowedApp(VpnService.Builder builder, @NonNull String packageName) {
        boolean debugOn = Logger.isDebugLoggable(VPN_LOG_TAG);
        try {
            builder.addAllowedApplication(packageName);
            if (debugOn) {
                Log.d(VPN_LOG_TAG, "Allow: " + packageName);
            }
        } catch (PackageManager.NameNotFoundException ignore) {
            //nothing to do
        }
    }

    /**
     * Returns false when the PackageManager is missing, when this app cannot be excluded, or when
     * listing installed apps throws; configureAppFilter ignores the result.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    boolean addBlacklistApps(VpnService.Builder builder, @Nullable List<String> appList) {
        PackageManager pm = getPackageManager();
        if (pm == null) {
            return false;
        }
        String whitelistPackageName = getPackageName();
        // This app is always excluded first; if that fails, nothing else is excluded and the
        // builder is left without disallowed apps.
        if (!addDisallowedApp(builder, whitelistPackageName)) {
            return false;
        }
        try {
            // Every installed package except this app and those in appList is disallowed, so only
            // the listed apps go through the tun; a null appList disallows them all.
            List<ApplicationInfo> installedAppList = pm.getInstalledApplications(0);
            for (ApplicationInfo appInfo : installedAppList) {
                if (!appInfo.packageName.equals(whitelistPackageName)
                        && (appList == null || !appList.contains(appInfo.packageName))) {
                    addDisallowedApp(builder, appInfo.packageName);
                }
            }
        } catch (RuntimeException ex) {
            return false;
        }
        return true;
    }


    /**
     * Returns false and logs a warning when the package is not installed, so callers can skip it.
     */
    private static boolean addDisallowedApp(VpnService.Builder builder, @NonNull String packageName) {
        try {
            Logger.logInfo(VPN_LOG_TAG, String.format("add game blacklist ：%s", packageName));
            builder.addDisallowedApplication(packageName);
            return true;
        } catch (PackageManager.NameNotFoundException ignore) {
            Log.w(VPN_LOG_TAG, String.format("Disallow '%s' failed.", packageName));
            return false;
        }
    }

    /**
     * Does nothing when no tun is open, so repeated stop requests for several reasons broadcast at
     * most one close.
     */
    private void stopVpn(@NonNull ServiceTypes.CloseReason why) {
        if (this.tunInterface == null) {
            return;
        }
        try {
            // The engine stops reading the fd before it is closed; any exception is swallowed so
            // the notification and broadcast below still happen.
            if (this.accelEngine != null) {
                accelEngine.stopVpn();
            }
            closeTunInterface();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        hideForegroundNotification();
        this.tunInterface = null;
        Log.d(VPN_LOG_TAG, String.format("Broadcast event: VPN Closed (reason=%d)", why.ordinal()));
        // Other processes learn the close reason as the ordinal of the CloseReason.
        RemoteCallSender.sendVpnClose(why.ordinal());
    }

    /**
     * 确保（如果有必要）关闭TUN接口
     */
    private void closeTunInterface() {
        // The field is cleared before close, so readers see an inactive VPN even if close throws;
        // the region and the extra-address flag reset with it.
        ParcelFileDescriptor tunInterface = this.tunInterface;
        this.tunInterface = null;
        this.marketRegion = null;
        this.extraTunAddress = false;
        if (tunInterface != null) {
            try {
                tunInterface.close();
            } catch (IOException ignore) {
                // Nothing to do
            }
        }
    }

    /**
     * 更新加速状态，并显示相应的通知
     */
    private void updateAccelState(int newAccelMode, String newNotificationText, boolean isAstrictMode, boolean showNotification) {
        // The flag is true when the mode changed; a change rebuilds the notification from scratch,
        // while an unchanged mode reuses the existing builder if there is one.
        boolean accelModeUnchanged = this.accelMode != newAccelMode;
        this.accelMode = newAccelMode;
        this.notificationText = newNotificationText;
        // The game title and icon are refreshed only when isAstrictMode is set; otherwise the
        // previous values stay on the notification.
        if (isAstrictMode) {
            updateGameInfo();
        }
        if (!showNotification) {
            return;
        }
        if (accelModeUnchanged) {
            showForegroundNotification(this, accelModeUnchanged);
        } else if (this.foregroundBuilder != null) {
            updateNotification(this.foregroundBuilder, accelModeUnchanged);
        }
    }

    /**
     * Loads title and icon for the most recent accelerating package; when the package is missing
     * or has no label or icon, the previous title and icon are kept.
     */
    private void updateGameInfo() {
        String activePackage = getActivePackageName();
        if (activePackage == null) {
            return;
        }

        // Switch 游戏处理
        if ("net.nintendo.eshop".equals(activePackage) || "net.nintendo.online".equals(activePackage)) {
            // These two packages get fixed titles and a bundled icon instead of a PackageManager
            // lookup.
            this.gameTitle = "net.nintendo.eshop".equals(activePackage) ?
                    "Switch商店（限免）" : "Switch游戏联机（限免）";
            Resources res = getResources();
            Drawable iconDrawable = res.getDrawable(R.drawable.switch_hd_icon);
            this.gameIcon = UiUtils.drawToBitmap(iconDrawable, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight(), 1.0f, 1.0f, 0);
            return;
        }

        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(activePackage, 0);
            Drawable iconDrawable = appInfo.loadIcon(pm);
            CharSequence labelChars = appInfo.loadLabel(pm);
            // The title and icon are updated together, and only when both are available.
            if ((labelChars != null) && (iconDrawable != null)) {
                this.gameTitle = labelChars.toString();
                this.gameIcon = UiUtils.drawToBitmap(iconDrawable, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight(), 1.0f, 1.0f, 0);
            }
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies whichever of text, title and icon are set, then calls startForeground with the
     * result and marks it shown; a failing startForeground is ignored and leaves foregroundShown
     * unchanged.
     */
    private void updateNotification(@Nullable Notification.Builder builder, boolean isAstrictMode) {
        if (builder == null) {
            return;
        }
        GameVpnService self = instance;
        if (this.notificationText != null) {
            builder.setContentText(this.notificationText);
        }
        if (this.gameTitle != null) {
            // The title joins the mode title and the game name, for example "<stable title>: <game
            // label>".
            builder.setContentTitle(getAccelModeTitle(this.accelMode) + ": " + this.gameTitle);
        }
        if (this.gameIcon != null) {
            builder.setLargeIcon(this.gameIcon);
        }
        // The mode-change action opens ActivityAccelMode and is added only for ordinary or stable
        // mode, and only when the caller passes true.
        if (isAstrictMode && ((this.accelMode == AccelSettings.AccelMode.ACCEL_MODE_ORDINARY.ordinal()) || (this.accelMode == AccelSettings.AccelMode.ACCEL_MODE_STABLE.ordinal()))) { // 普通或稳定模式时
            Intent mainIntent = Intent.makeMainActivity(new ComponentName(getPackageName(),
                    "cn.valnetia.gamemaster.ui.ActivityAccelMode"));
            mainIntent.putExtra("notificationUserClickChangeMode", this.gameTitle);
            PendingIntent pendingIntent = PendingIntent.getActivities(self,
                    MiscHelper.NotificationId.FOREGROUND_VPN_SERVICE.ordinal(),
                    new Intent[]{mainIntent}, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.addAction(0, this.accelButtonText, pendingIntent);
        }
        if (self != null) {
            try {
                Notification notification = builder.getNotification();
                self.startForeground(MiscHelper.NotificationId.FOREGROUND_VPN_SERVICE.ordinal(), notification);
                self.foregroundShown = true;
            } catch (Exception ignored) {
                // nothing to do
            }
        }
    }

    private void showForegroundNotification(Context context, boolean isAstrictMode) {
        GameVpnService self = instance;
        if (self == null) {
            return;
        }

        // 创建前台通知
        int notificationId = MiscHelper.NotificationId.FOREGROUND_VPN_SERVICE.ordinal();
        String title = context.getString(R.string.notification_title_foreground_service);
        String content = context.getString(R.string.notification_content_foreground_service);
        // A new builder replaces any earlier one, so actions added to the previous builder do not
        // carry over.
        this.foregroundBuilder = buildForegroundNotification(self, title
                , content
                , null
                , R.mipmap.xunyou_small_icon // 大图标
                , R.mipmap.xunyou_small_icon // 小图标
        );
        Intent mainIntent = Intent.makeMainActivity(new ComponentName(getPackageName(),
                "cn.valnetia.gamemaster.ui.ActivityMain"));
        mainIntent.putExtra("notificationUserClickOtherForStatistic", this.gameTitle);
        PendingIntent pendingIntent = PendingIntent.getActivity(self, notificationId,
                mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.foregroundBuilder.setContentIntent(pendingIntent);

        // 设置加速模式标题以及游戏图标
        updateNotification(this.foregroundBuilder, isAstrictMode);
    }

    /**
     * Does nothing once a builder exists, even if the notification was later hidden, so it only
     * covers the case where none was ever built.
     */
    private static void showNotificationIfNeeded(Context context) {
        GameVpnService self = instance;
        if (self == null) {
            return;
        }
        if ((!self.foregroundShown) && (self.foregroundBuilder == null)) {
            self.showForegroundNotification(context, false);
        }
    }

    /**
     * Static so onDestroy and the binder can call it; it only acts when the live instance has a
     * notification shown.
     */
    private static void hideForegroundNotification() {
        GameVpnService self = instance;
        if (self == null) {
            return;
        }
        if (self.foregroundShown) {
            self.stopForeground(true);
            self.foregroundShown = false;
        }
    }

    /**
     * Goes through instance, so it does nothing once onDestroy has cleared it.
     */
    private static void stopVpnStatic(@NonNull ServiceTypes.CloseReason why) {
        GameVpnService self = instance;
        if (self != null) {
            self.stopVpn(why);
        }
    }

    /**
     * The service is both bound and started, so it stays alive after unbinding until
     * unbindVpnService stops it; on O and later the start is a foreground start, which onCreate
     * answers.
     */
    public static void bindVpnService(Context context, ServiceConnection conn) {
        Intent intent = new Intent(context, GameVpnService.class);
        context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Unbinds and stops in one step; with no other bindings left, the service is destroyed and,
     * through onDestroy, the process exits.
     */
    public static void unbindVpnService(Context context, ServiceConnection conn) {
        context.unbindService(conn);
        context.stopService(new Intent(context, GameVpnService.class));
    }

    /**
     * Returns 1 when no live instance exists; the retry watcher is scheduled only after a
     * successful start.
     */
    private int establishVpnAndWatch(@NonNull LocationType marketRegion, @Nullable List<String> packages) {
        GameVpnService self = instance;
        int result = (self == null) ? 1 : self.establishVpn(marketRegion,packages);
        if (result == 0) {
            this.watcherScheduler.scheduleWatch(this, marketRegion, packages);
        }
        return result;
    }

    public boolean isVpnActive() {
        return tunInterface != null;
    }

    /**
     * Owns a main-looper Handler, so delayed re-establishment and revoke-driven stops run on the
     * main thread.
     */
    private final WatcherScheduler watcherScheduler = new WatcherScheduler();

    /**
     * Calls into this stub arrive on binder threads, while WatcherScheduler's tasks run on the
     * main thread, and the shared fields are not synchronized between them.
     */
    private final GameVpnService2.GameVpnServiceStub binder = new GameVpnService2.GameVpnServiceStub() {
        @Override
        public String getServerAddress() {
            return "";
        }

        @Override
        public int getStatus() {
            // Reports the code MobileFdErrorStore keeps, which CleanPreventListener writes on
            // event 2002.
            Context context = getApplicationContext();
            if (context == null) {
                return 0;
            }
            MobileFdErrorStore instance = MobileFdErrorStore.getInstance(context);
            return instance.getErrorCode();
        }

        @Override
        public void resetSettings() {
            dataStore.setString(0, "key_upload_annual_report", "");
        }

        @Override
        public void release() {
            // Removes the foreground notification only through stopForegroundNotification, so on
            // versions before O it has no effect.
            GameVpnService self = instance;
            if (self != null) {
                self.stopForegroundNotification();
            }
        }

        @Override
        public void clearCache() {
            Context context = getApplicationContext();
            if (context == null) {
                return;
            }
            NetworkInfoProvider provider = NetworkInfoProvider.getInstance();
            provider.reset(context);
        }

        @Override
        public void bindGame(int gameId, String packageName) {
            dataStore.bindGame(gameId, packageName);
        }

        @Override
        public void setMode(int mode) {
            dataStore.setMode(mode);
        }

        @Override
        public void stop() {
            // Hides the notification only; the tun and the engine keep running.
            hideForegroundNotification();
        }

        @Override
        public boolean isRunning() {
            // True while this service holds an open tun interface.
            return GameVpnService.this.isVpnActive();
        }

        @Override
        public void updateGames(CustomGame[] games) {

        }

        @Override
        public void removeGame(int why) {
            // The close reason arrives as an ordinal and is turned back into a CloseReason before
            // the VPN stops; the accumulated game states are then dropped.
            stopVpnStatic(ServiceTypes.CloseReason.fromOrdinal(why));
            clearAccStates();
        }

        @Override
        public int addPackages(int marketRegionOrdinal, List<String> gameList) {
            // States are cleared before each start; the region arrives as an ordinal, and the list
            // is extended in place by addSystemWhitelist.
            clearAccStates();
            return establishVpnAndWatch(LocationType.findByOrdinal(marketRegionOrdinal), gameList);
        }

        @Override
        public boolean sigVerify(byte[] address) {
            // Arrays.equals returns false for null input or for any length other than the tun
            // address's four bytes.
            return matchesVpnAddress(address);
        }

        @Override
        public boolean isConnected(int socket) {
            GameVpnService self = instance;
            // VpnService.protect keeps the given socket's traffic out of the tun; the result is
            // false when no instance is live or protect fails.
            return ((self != null) && self.protect(socket));
        }

        @Override
        public void setEnabled(int level, boolean enabled) {
        }

        @Override
        public String getPackageInfo(String str) {
            return accelEngine.getInfo(str);
        }

        @Override
        public int getProgress() {
            return dataStore.getStatus();
        }

        @Override
        public void setProgress(int progress) {
            // The progress value is written into dataStore through DeviceInfo.
            DeviceInfo.setProgress(dataStore, progress);
        }

        @Override
        public String getDeviceId() {
            return dataStore.getString("key_user_isp", "");
        }

        @Override
        public int getRunningCount() {
            return GameVpnService.this.isVpnActive() ? 1 : 0;
        }

        @Override
        public void setPriority(int priority) {
            VpnStateTracker tracker = VpnStateTracker.getInstance();
            tracker.setState(ConnectionType.ConnectionKind.fromValue(priority));
        }

        @Override
        public int getCurrentState() {
            int state = ProcessStateManager.getInstance().getCurrentState();
            return state;
        }

        @Override
        public String getRegion() {
            return "";
        }

        @Override
        public void setRouteFlags(int gameId, int flags) {
            // The key is the decimal game id, for example game 12 is stored under "12".
            dataStore.setInt(0, String.format("%d", gameId), flags);
        }

        @Override
        public void bindPort(String key, int value) throws RemoteException {
            dataStore.setInt(0, key, value);
        }

        @Override
        public boolean isBound(int gameId) {
            return dataStore.isBound(gameId);
        }

        @Override
        public boolean isAutoMode() {
            GameVpnService self = instance;
            return (self != null) && self.isMonitorEnabled();
        }

        @Override
        public int getNetworkType() {
            // Returns the engine init result kept in startResult, so 0 means onCreate initialized
            // the engine.
            return startResult;
        }

        @Override
        public void setAutoMode(boolean isAuto) {
            accelEngine.setAutoMode(isAuto);
        }

        @Override
        public void setGameServer(int gameId, String server) {
            dataStore.setString(0, String.format("%d", gameId), server);
        }

        @Override
        public void connectGame(int userId, String gameName, String gameKey, String gameServer, boolean spdy) {
            // The game config is stored before the engine is asked, so the engine's request can
            // use it.
            dataStore.setGameConfig(userId, gameName, gameKey, gameServer, 0, spdy);
            // The engine asks the server for this user's accel status (user id, token) and answers
            // through onGetJwtTokenResult with userId as the request key.
            accelEngine.connectGame(userId, gameName, gameKey);
        }

        @Override
        public void setAccelerate(int uid, String value, boolean flag, boolean enabled) {
            // Stores the engine's AppEntry for this uid along with the given value, then starts
            // node detection for the same uid.
            AppEntry entry = accelEngine.getAppEntry(uid);
            dataStore.setAppInfo(0, uid, entry, value, enabled);
            accelEngine.detectNode(uid);
        }

        @Override
        public String getGameName(int gameId) {
            return dataStore.getGameName(gameId);
        }

        @Override
        public String getLog() throws RemoteException {
            // Returns the stored HTTP proxy port as text, "0" when none is stored.
            int port = dataStore.getInt("key_http_proxy_port", 0);
            Logger.logInfo("DalvolinData", String.format("riot webView get proxy port is => %d", port));
            return String.valueOf(port);
        }

        @Override
        public void setIpv6(boolean setIpv6) {
            GameVpnService self = instance;
            if (self != null) {
                Logger.logInfo(VPN_LOG_TAG, "VpnService setVpnFullProxyMode " + setIpv6);
                // Only the flag changes; it takes effect the next time configureAppFilter runs.
                self.fullProxyMode = setIpv6;
            }
        }

        @Override
        public int getSpeed() {
            return 0;
        }

        @Override
        public void setSpeed(int mode) {
        }

        @Override
        public void setNetworkType(int optimize) {
        }

        @Override
        public int getMode() {
            return accelEngine.getMode();
        }

        @Override
        public void init() {
            accelEngine.requestDelay(new StringCallback() {
                @Override
                public void onResult(String msg) {
                    engineCallback.sendDelayTime(msg);
                }
            });
        }

        @Override
        public String getNodeName() {
            return dataStore.getString("key_detected_isp", "");
        }

        @Override
        public int getErrorCode() {
            // Bit 0x8000 marks an open tun and the region ordinal is added below it. For example,
            // an open tun with region ordinal 1 returns 0x8001, and a closed tun with no region
            // returns 0.
            int code = GameVpnService.this.isVpnActive() ? 0x8000 : 0x0000;
            return (marketRegion == null) ? code : code + marketRegion.ordinal();
        }

        @Override
        public void setAccelerateOptions(int accelMode, String notificationText, boolean isAstrict, boolean notify) {
            GameVpnService self = instance;
            if (self != null) {
                // Forwarded to updateAccelState on the live instance: isAstrict controls the
                // game-info refresh and the mode action, and notify controls whether the
                // notification is touched.
                self.updateAccelState(accelMode, notificationText, isAstrict, notify);
            }
        }

        @Override
        public List<VpnAccelGame> getRunningGames(boolean showAll) {
            if (accelEngine == null) {
                return null;
            }
            // The same supplier is given to the engine and then used to load the full game list,
            // so both look at one cached source.
            GameListCache.GameListSupplier listSupplier = new GameListCache.CachedGameListSupplier();
            Context context = getApplicationContext();
            AppEntryList accState = accelEngine.getAccelApps(showAll, listSupplier);
            // Returns null, not an empty list, when the engine is missing, nothing is
            // accelerating, or no game list loads; an empty list can still come back when no entry
            // matches.
            if ((accState == null) || (accState.count() <= 0)) {
                return null;
            }
            List<AccelGame> accelGameList = listSupplier.loadGames(context);
            if ((accelGameList == null) || (accelGameList.size() <= 0)) {
                return null;
            }
            ArrayList<VpnAccelGame> result = new ArrayList<VpnAccelGame>(accState.count());
            AccelGameStore gameStore = new AccelGameStore(accelGameList);
            Iterator<AppEntry> it = accState.iterator();
            while (it.hasNext()) {
                AppEntry item = it.next();
                // Entries are matched by package name and app label; entries with no match are
                // left out of the result.
                AccelGame cur = gameStore.find(item.packageName, item.appLabel);
                if (cur != null) {
                    result.add(new VpnAccelGame(cur));
                }
            }
            Logger.logInfo(VPN_LOG_TAG, "getAccelGameList: support game size: " + result.size());
            return result;
        }

        @Override
        @Nullable
        public List<VpnAccelGame> getAccelGames() {
            List<AccelGame> accelGameList = accelEngine.getAccelGames();
            if (accelGameList == null) {
                return null;
            }
            List<VpnAccelGame> result = new ArrayList<VpnAccelGame>();
            for (AccelGame item : accelGameList) {
                result.add(new VpnAccelGame(item));
            }
            return result;
        }

        @Override
        public List<VpnAccState> getAccStates() {
            // Hands out the service's own list, which may be null after clearAccStates.
            return accStates;
        }

        @Override
        public void setLogEnabled(boolean isEnable) {
            // Only sets extraTunAddress, which configureAddresses reads when the next tun is
            // built.
            extraTunAddress = isEnable;
        }

        @Override
        public void setCompression(String packageName, String name, boolean isCompress) {
            if (accStates == null) {
                accStates = new ArrayList<VpnAccState>();
            }
            GameAccState gameAccState = new GameAccState(packageName, name, isCompress);
            VpnAccState vpnAccState = new VpnAccState(gameAccState);
            // indexOf depends on VpnAccState.equals: a matching entry keeps its position and gets
            // the new game state, otherwise the new entry is added at the end, where
            // getActivePackageName looks first.
            int index = accStates.indexOf(vpnAccState);
            if (index >= 0) {
                accStates.get(index).gameAccState = gameAccState;
            } else {
                accStates.add(vpnAccState);
            }
        }

        @Override
        public void setMtu(int mtu) {
            GameVpnService self = instance;
            if (self != null) {
                Logger.logInfo(VPN_LOG_TAG, "VpnService setVpnProxyMode " + mtu);
                // The value becomes proxyMode, which configureAppFilter reads on the next
                // establishment.
                self.proxyMode = mtu;
            }
        }

        @Override
        public void setVerbose(boolean setIConfig) {
            dataStore.setInt(0, "key_user_wifi_accel", setIConfig ? 1 : 0);
        }

        @Override
        @Nullable
        public String getToken(@NonNull String key, @Nullable String defStr) {
            return dataStore.getString(key, defStr);
        }

        @Override public String getVersionName() {
            return DeviceInfo.getVersionName();
        }

        @Override public boolean hasError() {
            return SdkState.hasError();
        }

        @Override public void setTrace(boolean b) {
            dataStore.setLogging(b);
        }

        @Override public void registerGame(String packageList) {
            // The input must split on ";" into exactly two parts, for example "pkg;Name", or it is
            // ignored.
            String[] items = packageList.split(";");
            if (items.length != 2) {
                return;
            }
            accelEngine.addGame(items[0], items[1]);
        }

        @Override public void pollStatus() {
            accelEngine.reload();
        }

        @Override public boolean isVpnActive() {
            return DeviceInfo.isSupported();
        }

        @Override public void shutdown() {
        }

        @Override public void setDebug(boolean enabled) {
            Logger.logInfo(VPN_LOG_TAG, "VpnService setJNIDebugMode " + enabled);
            dataStore.setInt(0, "key_debug_mode", enabled ? 1 : 0);
        }

        @Override public void refresh() {
            if (accelEngine == null) {
                return;
            }
            // Starts the engine's monitor with the application context; restart below stops it
            // again.
            accelEngine.getMonitor().start(getApplicationContext());
        }

        @Override public void restart() {
            if (accelEngine == null) {
                return;
            }
            accelEngine.getMonitor().stop();
        }

        @Override public void openPort(int userId, String packageName, String gameName, int port) {
            dataStore.updateEntry(userId, packageName, gameName, port);
        }

        @Override public long getStartTime() {
            return accelEngine.getStartTime();
        }

        @Override public boolean isGameSupported(@NonNull String gameName) {
            return SdkState.isGameSupported(gameName);
        }

        @Override public void stopGame(String gameId) {
            // The reader takes both kinds' entries, "kind.isp;kind.isp": the other kind's stays (0, auto, until chosen).
            String other = "0";
            // Keeps the last stored entry that contains a "." and does not share gameId's prefix
            // up to its first ".". For example, with "1.5;2.7" stored and gameId "1.9", the prefix
            // is "1.", so "2.7" is kept and "1.9;2.7" is written. A gameId with no "." gives an
            // empty prefix, so other stays "0".
            for (String entry : dataStore.getString("key_user_isp", "").split(";")) {
                other = entry.contains(".") && !entry.startsWith(gameId.substring(0, gameId.indexOf('.') + 1)) ? entry : other;
            }
            dataStore.setString(0, "key_user_isp", gameId + ";" + other);
        }

        @Override public void sync() {
            accelEngine.sync();
        }

        @Override public void stopAccelerate() {
            // The watcher's tick is reset and its condition opened, so a loop paused after an
            // alert resumes and waits another full timeout.
            ScreenWatchTask task = uiWatcher;
            if (task != null) {
                task.resetTick();
            }
        }

        @Override public boolean isPaused() {
            return SdkState.isPaused();
        }

        @Override public void flush() {
            // Builds and shows the foreground notification only if none has been built yet.
            showNotificationIfNeeded(GameVpnService.this);
        }

        @Override public boolean isGameRunning(int gameId) {
            return dataStore.isRunning(gameId);
        }

        @Override public void setTimeout(int durationMs) {
            dataStore.setInt(0, "key_hotspot_state", durationMs);
        }

        @Override public void start() {
        }

        @Override public void setProxy(String ip, String port) {
            if (accelEngine == null) {
                return;
            }
            // The engine's message listener may be absent, in which case the proxy pair is
            // dropped.
            MessageListener listener = accelEngine.getMessageListener();
            if (listener == null) {
                return;
            }
            listener.onMessageWithParam(ip,port);
        }

        @Override public void unregisterGame(String packageList) throws RemoteException {
            dataStore.setInt(0, packageList, 0);
        }

        @Override public void startTunnel(int userId, String gameName, String gameKey, int gameTime) {
            dataStore.addEntry(userId, gameName, gameKey, gameTime);
        }

        @Override public void reconnect() {
        }

        @Override
        public void setServer(int id, String server) {
            // Only the FLOAT_WINDOW_SWITCH id is handled; Boolean.parseBoolean treats null or any
            // text other than "true" (in any case) as false.
            if (id == AccelSettings.FloatWindowFlag.FLOAT_WINDOW_SWITCH.ordinal()) {
                floatWindowEnabled = Boolean.parseBoolean(server);
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Transaction code 0xFFFFFF runs onRevoke first, and the call is still passed on to
            // normal stub dispatch afterwards.
            if (code == 0xFFFFFF) {
                Log.w(VPN_LOG_TAG, "Service onTransact code=" + code);
                onRevoke();
            }
            return super.onTransact(code, data, reply, flags);
        }
    };

    private static boolean matchesVpnAddress(byte[] address){
        return Arrays.equals(address, vpnAddress);
    }

    /**
     * 构造默认样式的前台Notification.Builder
     */
    private static Notification.Builder buildForegroundNotification(
            Context context
            , String title
            , String content
            , String ticker
            , @DrawableRes int largeIconResId
            , @DrawableRes int smallIconResId
    ) {
        // On O and later the builder uses the shared service channel, which API 26 requires for
        // notifications; earlier versions use the plain builder.
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = createNotificationChannel();
            builder = MiscHelper.createChannelBuilder(context, channel);
        } else {
            builder = MiscHelper.createBuilder(context);
        }
        // The large icon is decoded from the resource on every call; the ticker is set only when
        // it is non-empty.
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconResId))
                .setSmallIcon(smallIconResId)
                .setContentTitle(title).setContentText(content);
        if (!TextUtils.isEmpty(ticker)) {
            builder.setTicker(ticker);
        }
        return builder;
    }

    /**
     * Passed to the engine so it has a VPN listener while the defaults of the interface handle
     * every event.
     */
    private static class NoopVpnListener implements DalvolinVpnService.VpnListener {
        // Nothing to do
    }

    /**
     * Installed in onCreate so MessageUserId has a listener; every message is ignored.
     */
    private static class NoopMessageListener implements MessageUserId.Listener {
        @Override
        public void onMessage(String command, String param, int param2) {
            // Nothing to do
        }
    }

    /**
     * Drops the list itself, so getAccStates returns null until setCompression creates a new one.
     */
    public void clearAccStates() {
        if (accStates != null) {
            accStates.clear();
            accStates = null;
        }
    }

    /**
     * Every entry gets the same wall-clock end time and is marked not accelerating, so
     * getActivePackageName returns null afterwards.
     */
    public void markAllStopped() {
        if (accStates == null || accStates.isEmpty()) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        for (VpnAccState accState : accStates) {
            accState.gameAccState.isAccel = false;
            accState.gameAccState.accelEndTime = currentTime;
        }
    }

    /**
     * Holds only the application context, so the static registration does not keep the service
     * alive.
     */
    private static class CleanPreventListener implements StateRegistry.Listener {

        private final Context appContext;

        private CleanPreventListener(Context context) {
            this.appContext = context.getApplicationContext();
        }

        @Override
        public void onEvent(int eventGen) {
            // Only event 2002 is recorded; the stored code is what the binder's getStatus returns.
            if (eventGen == 2002) {
                MobileFdErrorStore store = MobileFdErrorStore.getInstance(appContext);
                store.setErrorCode(eventGen);
            }
        }
    }

    /**
     * 延迟执行一些操作
     */
    private static class WatcherScheduler {

        /**
         * Bound to the main looper, so both posted tasks run on the UI thread whichever thread
         * scheduled them.
         */
        private final Handler handler;

        WatcherScheduler() {
            handler = new Handler(Looper.getMainLooper());
        }

        /**
         * The first check runs 500 ms after a successful start.
         */
        void scheduleWatch(GameVpnService self, @NonNull LocationType marketRegion, @Nullable List<String> packages) {
            handler.postDelayed(new ConnectionWatcher(this.handler, self, marketRegion, packages), 500);
        }

        /**
         * Posted without delay but still queued, so onRevoke returns before the VPN is actually
         * stopped.
         */
        void postStop(GameVpnService self, ServiceTypes.CloseReason why) {
            this.handler.post(new StopVpnTask(self, why));
        }

        /**
         * 每隔一段时间检查一次，在有权限时重新建立 VPN（次数有限）
         */
        private static class ConnectionWatcher implements Runnable {

            /**
             * A weak reference, so a pending recheck does not keep a destroyed service in memory.
             */
            private final WeakReference<GameVpnService> serviceRef;
            /**
             * Decremented on every run; runs while it is 3, 2 and 1 do work, and the run that
             * finds 0 ends the chain, so at most three attempts follow the first start.
             */
            private int remainingChecks = 3;
            @NonNull
            private final Handler handler;
            @NonNull
            private final LocationType marketRegion;
            @Nullable
            private final List<String> pendingList;

            ConnectionWatcher(@NonNull Handler handler, @NonNull GameVpnService self, @NonNull LocationType marketRegion, @Nullable List<String> packages) {
                this.handler = handler;
                this.serviceRef = new WeakReference<GameVpnService>(self);
                this.marketRegion = marketRegion;
                this.pendingList = packages;
            }

            /**
             * Each pass reposts itself after 500 ms, stopping once the checks run out, the service
             * is gone, or VPN permission is no longer granted.
             */
            @Override
            public void run() {
                Logger.logInfo(VPN_LOG_TAG, "Watcher checking");
                if (this.remainingChecks-- <= 0) {
                    return;
                }
                GameVpnService self = this.serviceRef.get();
                if (self == null) {
                    return;
                }
                // Once the tun is up, this makes sure a foreground notification exists.
                if (self.isVpnActive()) {
                    showNotificationIfNeeded(self);
                }
                // VpnService.prepare returns an Intent when user consent is still needed; in that
                // case the chain stops without trying again.
                if (VpnService.prepare(self) != null) {
                    return;
                }
                // Returns at once with 0 when the tun is already open, so these repeats only
                // rebuild a tun that has gone away.
                self.establishVpn(this.marketRegion, this.pendingList);
                this.handler.postDelayed(this, 500);
            }
        }

        /**
         * Unlike ConnectionWatcher, this holds the service strongly until the main thread runs it.
         */
        private static class StopVpnTask implements Runnable {
            @NonNull
            private final GameVpnService service;
            @NonNull
            private final ServiceTypes.CloseReason reason;

            StopVpnTask(@NonNull GameVpnService self, @NonNull ServiceTypes.CloseReason why) {
                this.service = self;
                this.reason = why;
            }

            @Override
            public void run() {
                this.service.stopVpn(this.reason);
            }
        }
    }

    /**
     * Background loop that wakes every 2.5 seconds; once the last tick is more than 5 seconds old
     * it may post a "clean prevent" alert and then waits until resetTick or release opens its
     * condition.
     */
    private static class ScreenWatchTask extends AsyncTask<Void, Void, Void> {

        /**
         * 等待信号
         */
        private final ConditionVariable pauseCondition = new ConditionVariable();

        /**
         * Written by the binder thread through resetTick and read by the worker thread, so both
         * accessors are synchronized.
         */
        private long lastTick;
        private final WeakReference<GameVpnService> serviceRef;

        ScreenWatchTask(GameVpnService self) {
            this.serviceRef = new WeakReference<GameVpnService>(self);
            this.lastTick = uptimeMillis();
        }

        private synchronized long getLastTick() {
            return this.lastTick;
        }

        private synchronized void setLastTick(long tick) {
            this.lastTick = tick;
        }

        /**
         * Cancels and then opens the condition, so a worker blocked in doInBackground wakes, sees
         * the cancel and returns.
         */
        void release() {
            if (!isCancelled()) {
                cancel(true);
            }
            this.pauseCondition.open();
        }

        /**
         * Refreshing the tick before opening the condition keeps the worker from seeing a stale
         * tick and alerting again at once.
         */
        void resetTick() {
            setLastTick(uptimeMillis());
            this.pauseCondition.open();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final long TIMEOUT = 5 * 1000; // ms
            final long INTERVAL = 2500; // ms

            while (!isCancelled()) {
                // For example, a tick set at uptime 10 000 ms becomes stale once uptime passes 15
                // 000 ms; until then the loop only sleeps.
                if ((uptimeMillis() - getLastTick() > TIMEOUT)) { // 随着时间推移
                    boolean shouldNotify = true;
                    GameVpnService self = this.serviceRef.get();
                    // An alert needs all of these: a live service, floatWindowEnabled, an open tun
                    // and a screen that is on.
                    if ((self != null) && (!self.floatWindowEnabled)) {
                        shouldNotify = false;
                    }

                    if (self != null
                            && shouldNotify
                            && self.isVpnActive()
                            && isScreenOn(self)) {
                        Logger.logInfo(VPN_LOG_TAG, "UI loss, notify");
                        publishProgress();
                    } else {
                        Logger.logInfo(VPN_LOG_TAG, "UI loss, but do not notify");
                    }

                    // close then block parks the worker whether or not an alert was posted; only
                    // resetTick or release opens the condition again.
                    pauseCondition.close();
                    pauseCondition.block();
                    if (isCancelled()) {
                        return null;
                    }
                }
                try {
                    SystemClock.sleep(INTERVAL);
                } catch (Throwable ignored) {
                    // 对sleep被打断的异常处理，忽略之
                }
            }
            return null;
        }

        /**
         * Returns false when the PowerManager service is unavailable.
         */
        private boolean isScreenOn(Context context) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return (pm != null) && pm.isScreenOn();
        }

        /**
         * Runs on the main thread after publishProgress; it builds an auto-cancel notification
         * that opens ActivityStart, and any RuntimeException while building it is ignored.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            GameVpnService self = this.serviceRef.get();
            if (self == null) {
                return;
            }
            Context context = self.getApplicationContext();
            try {
                PendingIntent clickIntent = PendingIntent.getActivity(context, 0,
                        Intent.makeMainActivity(new ComponentName(context.getPackageName(),
                                "cn.valnetia.gamemaster.ui.ActivityStart")),
                        PendingIntent.FLAG_CANCEL_CURRENT);
                Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = MiscHelper.createDefaultChannelBuilder(context);
                } else {
                    builder = MiscHelper.createBuilder(context);
                }

                final String title = context.getString(R.string.title_clean_prevent_mode_opened);
                builder.setTicker(title)
                        .setContentTitle(title)
                        .setContentText(context.getString(R.string.message_clean_prevent_mode_opened))
                        .setSmallIcon(R.mipmap.xunyou_small_icon)
                        .setContentIntent(clickIntent);
                // A fixed id, so each new alert replaces the previous one rather than stacking.
                final int NOTIFICATION_ID = 1;
                Notification notification = builder.getNotification();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (service != null) {
                    service.notify(NOTIFICATION_ID, notification);
                }
            } catch (RuntimeException ignored) {
                // Nothing to do
            }
        }
    }

}
