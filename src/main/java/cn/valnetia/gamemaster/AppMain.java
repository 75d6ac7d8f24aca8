/*
 * Detects which process the app is running in and sets up only what that process needs, then
 * handles memory pressure and shutdown. onCreate finds the process kind through getModuleType. UI
 * processes set up logging, the VPN service binding, analytics (at once or through initListener),
 * foreground tracking, notices and a version check. Service processes share only the file,
 * network, storage and crash setup. The static instance and its enabled flag back the static
 * accessors, and instance is assigned only in UI and service processes.
 */
package cn.valnetia.gamemaster;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import cn.valnetia.gamemaster.event2.DeepLinkRouter;
import cn.valnetia.gamemaster.abtest.ABTestManager;
import cn.valnetia.gamemaster.app.AppProcessChecker;
import cn.valnetia.gamemaster.app.ForegroundMonitor;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.constants.UmengEventReporter;
import cn.valnetia.gamemaster.data.AppInfoUtil;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.event.ReadyDispatcher;
import cn.valnetia.gamemaster.ipc.IpcManager;
import cn.valnetia.gamemaster.notice.NoticeManager;
import cn.valnetia.gamemaster.pay.google.GooglePay;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.service.GameVpnService;
import cn.valnetia.gamemaster.service.ServiceTypes;
import cn.valnetia.gamemaster.accel.VpnPermissionHelper;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.ui.tips.AccTipsPrefs;
import cn.valnetia.gamemaster.ui.freeVip.FreeVipTaskManager;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.data.AppScanner;
import com.dalvolin.common.data.HostConfig;
import com.dalvolin.common.data.ProcessType;
import com.dalvolin.common.data.LoadMode;
import com.dalvolin.common.io.LogConfig;
import com.dalvolin.common.io.StorageDirs;
import com.dalvolin.common.network.NetworkConnectivity;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.utils.MemoryInfo;
import com.dalvolin.common.utils.StringUtils;
import com.dalvolin.file.FileUtils;
import com.dalvolin.versions.VersionQuery;
import com.dalvolin.versions.VersionTask;

import java.util.HashMap;

public class AppMain extends MultiDexApplication {

    // 获取应用上下文
    public static Context getContext() {
        // This needs instance to be set, which happens only after onCreate has run in a UI or
        // service process.
        return instance.getApplicationContext();
    }

    private static AppMain instance;

    /**
     * This flag is set by the version check in onCreate or by enable()/setEnabled, and is read
     * through isEnabled.
     */
    private boolean enabled;

    // 程序启动时间(毫秒)
    public static Long startTimeMillis;

    // 就绪时执行的初始化
    ReadyDispatcher.ReadyListener initListener = new ReadyDispatcher.ReadyListener() {
        // This is the deferred form of the UI startup work, run once ReadyDispatcher signals
        // readiness. Unlike the immediate branch in onCreate, it also binds the VPN service and
        // reports cached analytics events.
        @Override
        public void onReady() {
            StatReporter.initReporterAsync(AppMain.this);
            DeepLinkRouter.getInstance().init(AppMain.this);
            // 异步，获取应用列表
            AppScanner.refreshAppsAsync(AppMain.this);
            // 绑定加速器服务
            AppInitializer.bindVpnService(AppMain.this);
            // 上报缓存的事件
            UmengEventReporter.reportCachedEvents(AppMain.this);
        }
};

    @Override
    public void onCreate() {
        // The time is recorded before super.onCreate, so it marks the earliest point of
        // application startup.
        startTimeMillis = System.currentTimeMillis();

        super.onCreate();

        //创建 MainHandler 实例
        MainHandler.getInstance();

        // 判断当前是什么进程
        ProcessType.Kind moduleType = getModuleType(getApplicationContext());

        // 设置数据源
        HostConfig.setSource("sg");
        // 初始化各管理器
        AppSettings.init(getApplicationContext());
        ConfigManager.init(this);

        // moduleType is the same object as ProcessType.current, so the null check covers both; a
        // null kind logs "Unknown".
        Log.i("DalvolinGame", String.format("App start, module type is: %s",
                moduleType == null ? "Unknown" : ProcessType.current.name));

        if (moduleType == ProcessType.Kind.UI) {
            // Log recording is turned on only when the config holds a log-catch file name.
            if(ConfigManager.getInstance().hasLogCatchLogFileName()) { 
                LogConfig.setEnabled(true); // 设置开启Log记录 
            } 
            AppInitializer.bindVpnService(this);

            Log.i("DalvolinGame", String.format("Version: %s (%d) [%s] %s (%s)",
                    "5.2.10.9", 390, "a5e1265d2ca9d43e2f2a01bb7fbc34722ca36387", "20210802_145656", AppInfoUtil.getChannel(this)));
            // 预初始化Umeng相关
            StatReporter.preInitUmeng(this);

            // When this flag bit is set, analytics, deep links and the app scan start at once.
            // Otherwise they wait for the initListener callback.
            if (ConfigManager.getInstance().hasCommonFlagBit59()) {
                StatReporter.initReporterAsync(this);
                DeepLinkRouter.getInstance().init(this);
                AppScanner.refreshAppsAsync(this);
            } else {
                ReadyDispatcher.getInstance().addItem(initListener);
            }
            // 设置后台消息
            setupBackground(this);
        } else if (moduleType != ProcessType.Kind.SERVICE) {
            StatReporter.initUmeng(this);
            DeepLinkRouter.getInstance().init(this);
            DeepLinkRouter.getInstance().attachListener(this, moduleType);
        }

        // 如果不是需要进行SDK操作的模块，则后续代码不继续执行
        if (moduleType != ProcessType.Kind.SERVICE
                && moduleType != ProcessType.Kind.UI) {
            return;
        }

        // 安装Multidex
        Context appContext = getApplicationContext();
        MultiDex.install(appContext);

        // 初始化 instance 单例对象
        instance = this;

        // 初始化文件
        FileUtils.init(appContext);

        // 初始化网络信息提供者
        NetworkInfoProvider.init(appContext);
        // 初始化存储目录
        StorageDirs.initDir(appContext, LoadMode.Mode.UI);

        if (moduleType == ProcessType.Kind.UI) {
            NetworkConnectivity.init(this);
            // 初始化加载公告
            NoticeManager.getInstance().load(appContext);
            // 加载免费VIP任务
            FreeVipTaskManager.getInstance().ensureLoaded();
            // 创建占位
            initPlaceholder();
            // 检测版本
            if (!UiUtils.isFeatureTwoOn()) {
                final String appId = AppSettings.getSdkConfig().getAppId();
                VersionChecker.create(appContext, appId, NetworkInfoProvider.getNetworkInfo()).start(new VersionQuery.QueryListener() {
                    @Override
                    public void onQueryResult(VersionTask.Result result, int status) {
                        // The enabled flag ends up true only when the query returns a non-null
                        // result; the status code is ignored. If feature two is on, this check is
                        // skipped and the flag stays false unless enable() is called.
                        setEnabled(result != null);
                    }
                });
            }
        }
        // Both UI and service processes reach this point, so crash handling is set up in each.
        CrashDebugHelper.init(appContext);
    }

    // 判断当前是什么进程
    private static ProcessType.Kind getModuleType(Context context) {
        // The detected process type is cached in ProcessType.current, so later calls and
        // onTrimMemory reuse it without detecting again.
        if (ProcessType.current == null) {
            // The detected kind is stored globally, so onTrimMemory and later calls reuse it
            // without detecting again.
            ProcessType.current = AppProcessChecker.getProcessType(context);
        }
        return ProcessType.current;
    }

    /**
     * 当内存不够时被系统回调
     *
     * @param level 当前内存级别
     */
    @Override
    public void onTrimMemory(int level)  {
        super.onTrimMemory(level);
        // ComponentCallbacks2 levels up to TRIM_MEMORY_UI_HIDDEN (20) return here, including the
        // RUNNING_* levels. Only the background levels (40, 60, 80) are logged and reported, so
        // level 15 returns and level 60 reaches the report.
        if (level <= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            // 当前界面被隐藏
            return;
        }


        final String moduleTypeName = ProcessType.current == null ? "unknown" : ProcessType.current.toString();
        android.util.Log.w("DalvolinGame", String.format("Device is running low on memory, module=%s, level=%d.",
                moduleTypeName, level));

        // 统计
        reportLowMemory(this.getApplicationContext(), moduleTypeName, level);

        // In the UI process, the top-activity reference is cleared so that activity can be
        // reclaimed.
        if (ProcessType.current == ProcessType.Kind.UI) {
            ActivityBase.setTopActivity(null);
        }
    }


    private static void reportLowMemory(Context context, String moduleTypeName, int level) {
        HashMap<String, String> params = new HashMap<String, String>(8);
        params.put("moduleType", moduleTypeName);
        params.put("memoryLevel", String.valueOf(level));
        params.put("device", String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
        // Integer division by 1048576 truncates, so a total of 3221225472 is reported as "3072".
        params.put("totalMemory", String.valueOf(MemoryInfo.getTotalMemory(context)/(1024*1024)));

        StatReporter.reportEventWithMap(context, StatReporter.StatEvent.DEVICE_LOW_MEMORY, params);
    }

    public static boolean isEnabled() {
        return instance.enabled;
    }

    public static void enable() {
        setEnabled(true);
    }

    public static void setEnabled(boolean enabled) {
        instance.enabled = enabled;
    }

    private void setupBackground(final Application application) {
        // On foreground, service logging is enabled and a background error stored by the service
        // under "key_background_error" (default empty) triggers a toast. On background, logging is
        // turned off again.
        ForegroundMonitor.getInstance().register(application, new ForegroundMonitor.Listener() {
            @Override
            public void onForeground() {
                GameServiceClient.setLogEnabled(true);
                String error = GameServiceClient.queryServiceValue("key_background_error", "");
                if (!StringUtils.isEmpty(error)) {
                    UiUtils.showToastRes(R.string.toast_background_error);
                }
            }

            @Override
            public void onBackground() {
                GameServiceClient.setLogEnabled(false);
            }
        });
    }

    private void initPlaceholder() {

    }

    public static void exit() {
        exitApp(false);
    }

    /**
     * If cleanData is true, persisted settings, A/B config and both data directories are also
     * removed. exit() passes false and keeps them.
     */
    public static void exitApp(boolean cleanData) {
        // Every teardown step is inside the try block, so an exception in any of them is only
        // printed and System.exit(0) still runs.
        try {
            Log.i("DalvolinGame", "Application exit clearAllData: " + cleanData);
            if (GooglePay.isFeatureTwoOn()) {
                GooglePay.getInstance().release();
            }
            // The close reason is sent, and IPC and the game client are shut down, before the VPN
            // service is unbound with the connection held by AppInitializer.
            VpnPermissionHelper.sendStatus(ServiceTypes.CloseReason.APP_EXIT);
            IpcManager.getInstance().disconnect();
            GameServiceClient.onAppFinish();
            ServiceConnection connection = AppInitializer.instance.getServiceConnection();
            Context context = getContext();
            GameVpnService.unbindVpnService(context, connection);

            ActivityBase.setTopActivity(null);
            StatReporter.onProcessKill(context);

            if (cleanData) {    // 释放不用的资源
                // The config is saved first, and then the data and storage directories are deleted
                // recursively through FileUtils.
                ConfigManager.getInstance().save();
                AccTipsPrefs.getInstance().clear();
                ABTestManager.deleteConfig(context);
                FileUtils.delete(FileUtils.getDataDir());
                FileUtils.delete(StorageDirs.getDir());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.exit(0);
    }
}
