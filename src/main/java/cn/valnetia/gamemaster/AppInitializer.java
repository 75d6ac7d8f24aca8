/*
 * Drives app startup in two phases. init2 runs doInit once, which sets up networking, A/B tests,
 * accounts, handlers, alarms, images and local game config; depending on how the app was started,
 * a failure becomes a toast and dialog, nothing, or an exit. Binding the VPN service through
 * bindVpnService leads to onServiceConnected, which checks for a local port and then polls every
 * 50 ms until the service reports one. It then runs doInitAfterVpnPrepared for the remaining
 * setup, which ends by starting a 2500 ms repeating task. The static initState records progress
 * through both phases and is exposed through getInitState.
 */
package cn.valnetia.gamemaster;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import cn.valnetia.gamemaster.abtest.ABTestConfigLoader;
import cn.valnetia.gamemaster.abtest.ABTestManager;
import cn.valnetia.gamemaster.token.TokenUpdater;
import cn.valnetia.gamemaster.config.GameConfigLoader;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccelEffectManager;
import cn.valnetia.gamemaster.data.AccelGameList;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.data.ProductManager;
import cn.valnetia.gamemaster.data.SupportedGameManager;
import cn.valnetia.gamemaster.dialog.AppDialog2;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.event2.EventDispatcher;
import cn.valnetia.gamemaster.event2.InstallRecordStore;
import cn.valnetia.gamemaster.event2.SystemEventReceiver;
import cn.valnetia.gamemaster.gamelist.GameListManager;
import cn.valnetia.gamemaster.ipc.IpcManager;
import cn.valnetia.gamemaster.news.NewsInfoManager;
import cn.valnetia.gamemaster.notice.NoticeManager;
import cn.valnetia.gamemaster.pay.google.GooglePay;
import cn.valnetia.gamemaster.security.AlarmScheduler;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.service.GameVpnService;
import cn.valnetia.gamemaster.service.aidl.GameVpnService2;
import cn.valnetia.gamemaster.ui.exchange.ActivityExchangeCenter;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.dalvolin.common.Logger;
import com.dalvolin.common.Utils;
import com.dalvolin.common.channel.ChannelHelper;
import com.dalvolin.common.data.LoadMode;
import com.dalvolin.common.data.SdkConfig;
import com.dalvolin.common.PlatformHook;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.io.StorageDirs;
import com.dalvolin.common.io.StorageEntries;
import com.dalvolin.file.FileUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 启动时的初始化
 */
public class AppInitializer {

    /**
     * The only instance, since the constructor is private. All state lives in static fields, so
     * the instance only exposes them through getters.
     */
    public static final AppInitializer instance = new AppInitializer();

    /**
     * 初始化状态
     */
    public enum InitState {
        /**
         * Only NOT_INIT lets init2 run. doInit moves through the BEFORE states, checkSocketPort
         * sets the port-try state and doInitAfterVpnPrepared moves through the AFTER states.
         * WAIT_PRIVACY_STATEMENT_AGREE is set nowhere in this class, so it can only come from
         * setInitState.
         */
        NOT_INIT,
        INIT_EXECUTING_FOR_SOCKET_PORT_TRY,
        INIT_BEGIN_BEFORE_SERVICE_CONNECTED,
        INIT_COMPLETED_BEFORE_SERVICE_CONNECTED,
        INIT_BEGIN_AFTER_SERVICE_CONNECTED,
        INIT_COMPLETED_AFTER_SERVICE_CONNECTED,
        INIT_FAILED_BEFORE_SERVICE_CONNECTED,
        INIT_FAILED_AFTER_SERVICE_CONNECTED,
        WAIT_PRIVACY_STATEMENT_AGREE
    }

    /**
     * 启动类型
     */
    public enum StartType {
        /**
         * Passed to init2 and kept in startType. It decides how a doInit failure is reported, and
         * DEEP_LINK also stops showErrorDialog from showing anything in either phase.
         */
        START_ACTIVITY,     //由启动Activity启动
        BOOT,               //开机启动
        OTHER_ACTIVITY,     //由其他Activity启动
        DEEP_LINK,          //由DeepLink启动
    }

    private static InitState initState = InitState.NOT_INIT;
    /**
     * Set when the service connects and cleared on disconnect. Both doInitAfterVpnPrepared and the
     * startHeartbeat task check it for null before calling it.
     */
    private static GameVpnService2 vpnService = null;
    /**
     * Remembered from the last init2 call so that showErrorDialog can skip dialogs for deep-link
     * starts.
     */
    private static StartType startType;

    private static final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is wrapped before the port check because doInitAfterVpnPrepared, which
            // the check may run synchronously, calls this interface.
            vpnService = GameVpnService2.GameVpnServiceStub.asInterface(service);
            if (checkSocketPort()) {
                return;
            }
            // No port yet, so SocketPortChecker takes over and retries every 50 ms until the
            // service reports one.
            MainHandler.getInstance().postDelayed(new SocketPortChecker(), 50);
            Logger.logInfo("DalvolinSocketClient", "onServiceConnected, no valid port, post SeverListenedPortChecker");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing this makes the startHeartbeat task stop re-posting itself. The rebind
            // passes this same connection, so a reconnect runs onServiceConnected and the port
            // check again.
            vpnService = null;
            // 重新绑定VPN服务
            GameVpnService.bindVpnService(AppMain.getContext(), this);
        }
    };

    /**
     * Package-level access so other classes here can bind with the same connection object.
     */
    ServiceConnection getServiceConnection() {
        return serviceConnection;
    }

    public GameVpnService2 getVpnService() {
        return vpnService;
    }

    public InitState getInitState() {
        return initState;
    }

    private AppInitializer() {
    }

    /**
     * Shows the error message and ends the process when the dialog is dismissed, including through
     * the close button. Deep-link starts return without showing anything, and when the activity is
     * already gone the process exits at once.
     */
    private static void showErrorDialog(Throwable error, Activity activity) {
        if (startType == StartType.DEEP_LINK) {
            return;
        }
        if (UiUtils.isActivityGone(activity)) {
            System.exit(0);
            return;
        }
        AppDialog2 dialog = new BaseDialog(activity);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(error.getMessage());
        dialog.setPositiveButton(R.string.close, null);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                System.exit(0);
            }

        });
        dialog.show();
    }

    /**
     * Binds only when ConfigManager reports common flag bit 59. Otherwise no connection is made
     * here and the second phase does not start from this call.
     */
    public static void bindVpnService(Context context) {
        if (ConfigManager.getInstance().hasCommonFlagBit59()) {
            GameVpnService.bindVpnService(context, serviceConnection);
        }
    }

    public static void setInitState(InitState state) {
        initState = state;
    }

    /**
     * Runs the first phase only from NOT_INIT; any other state returns true at once, failed states
     * included, so a second call does not retry. LoadMode is set to UI before doInit because
     * MainHandler schedules its heartbeat only in UI mode, and SdkConfig is initialized with the
     * current mode.
     */
    public boolean init2(StartType startType, Activity activity) {
        if (initState != InitState.NOT_INIT) {
            return true;
        }
        LoadMode.currentMode = LoadMode.Mode.UI;
        Context context = AppMain.getContext();
        AppInitializer.startType = startType;
        boolean result = true;
        try {
            // Any Exception thrown here is caught, not just InitException, and it leaves the state
            // at INIT_FAILED_BEFORE_SERVICE_CONNECTED.
            doInit(context);
        } catch (Exception e) {
            initState = AppInitializer.InitState.INIT_FAILED_BEFORE_SERVICE_CONNECTED;
            e.printStackTrace();
            switch (startType) {
                case START_ACTIVITY:
                case OTHER_ACTIVITY:
                    // 给予用户明确反馈，告知失败原因
                    UiUtils.showToastWithGravity(e.getMessage(), Toast.LENGTH_LONG);
                    showErrorDialog(e, activity);
                    break;
                case DEEP_LINK:
                    // 从DeepLink启动的，不做处理
                    break;
                // BOOT, the only remaining start type, has no UI to report to, so the app exits.
                default:
                    AppMain.exit();
                    break;
            }
            result = false;
        }
        return result;
    }

    /**
     * Carries a numeric code next to the user-facing message. doInit uses the code read from the
     * error file, while doInitAfterVpnPrepared uses ERROR_PROXY_SO_LOAD or the acceleration state
     * code.
     */
    private static class InitException extends Exception {

        private static final long serialVersionUID = -4629636894881241838L;

        final int errorCode;

        // 无法加载 so 库
        static final int ERROR_PROXY_SO_LOAD = -3;

        InitException(String message, int errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

    }

    /**
     * A file in the app data directory that holds an error code until the next doInit reads it.
     */
    private static File getErrorFile() {
        return FileUtils.getDataFile("setImageAndSave.error");
    }

    /**
     * A nonzero code is written as decimal text, so writeErrorCode(7) stores "7" and the next
     * doInit fails with code 7. A code of 0 deletes the file and clears any pending failure. An
     * IOException is dropped, and then no code is recorded.
     */
    public static void writeErrorCode(int code) {
        File file = getErrorFile();
        if (code == 0) {
            file.delete();
        } else {
            FileWriter writer = null;
            try {
                writer = new FileWriter(file);
                String s = Integer.toString(code);
                writer.write(s);
            } catch (IOException e) {
                return;
            } finally {
                Utils.closeQuietly(writer);
            }
        }
    }

    /**
     * Returns 0 when there is no file or when it is empty, unreadable or not a number. Only the
     * first 16 chars are parsed, so a file holding "-3" yields -3. The file is deleted in finally
     * whenever it existed, so a recorded code fails only one start.
     */
    private static int readErrorCode() {
        int result = 0;
        final File file = getErrorFile();
        if (file.exists() && file.isFile()) {
            FileReader reader = null;
            try {
                reader = new FileReader(file);
                char[] buf = new char[16];
                int n  = reader.read(buf);
                if (n > 0) {
                    result = Integer.parseInt(new String(buf, 0, n));
                }
            } catch (IOException ignored) {
            } catch (NumberFormatException e) {
            } finally {
                Utils.closeQuietly(reader);
                file.delete();
            }
        }
        return result;
    }

    /**
     * 初始化，在服务绑定前执行
     */
    private void doInit(Context context) throws InitException {
        Log.d("DalvolinGame", "AppInitializer doInit");

        initState = AppInitializer.InitState.INIT_BEGIN_BEFORE_SERVICE_CONNECTED;

        // Set up first because the A/B test config load below takes the NetworkInfoProvider
        // instance.
        NetworkInfoProvider.init(context);

        SdkConfig sdkConfig = AppSettings.getSdkConfig();
        String channelId = ChannelHelper.getChannelId(context);
        ABTestManager.init(context, channelId,
                ABTestConfigLoader.load(channelId, sdkConfig.getServerUrl(), NetworkInfoProvider.getInstance()));

        // 读取上次记录的错误码，非0则初始化失败
        EventDispatcher dispatcher = EventDispatcher.getInstance();
        // A pending code aborts startup after A/B tests are set up but before observers, handlers
        // and accounts are. The message is the localized prefix followed by the code, for example
        // prefix + "12".
        int errorCode = readErrorCode();
        if (errorCode != 0) {
            String format = context.getString(R.string.message_initial_failed_reason_code);
            throw new InitException(String.format("%s%d", format, errorCode), errorCode);
        }

        // Registered only after the error-code check passes, so a failed start leaves the
        // dispatcher without this observer.
        dispatcher.addObserver(new InstallRecordStore());

        // 初始化MainHandler
        MainHandler.getInstance().init(context);
        // MainHandler was initialized just above; that stored the application context and, in UI
        // mode, started its heartbeat.
        cn.valnetia.gamemaster.accel.GameServiceProxy.init(context);

        AccountApi.setConfig(AppSettings.getSdkConfig().getApiConfig());

        // 初始化帐号管理
        AccountManager.reset();

        // 初始化兑换缓存清理器
        AccountManager.getInstance().addListener(new ActivityExchangeCenter.ExchangeCacheInvalidator());

        // 注册系统事件接收器
        SystemEventReceiver.register(context);

        // 加速报告闹钟: the receiver reschedules itself, so the first alarm is set here
        AlarmScheduler.getInstance(context.getApplicationContext()).scheduleDaily();

        // 初始化图片下载器单例对象
        initImageLoader(context);

        // 刷新产品列表
        ProductManager.getInstance().refresh();

        // 读取本地游戏信息配置文件
        GameConfigLoader.load(context, true);

        // Reached only when no step above threw. The second phase starts separately, once the VPN
        // service connects and reports a port.
        initState = AppInitializer.InitState.INIT_COMPLETED_BEFORE_SERVICE_CONNECTED;
    }

    /**
     * 初始化图片下载器单例对象
     */
    public static void initImageLoader(Context context) {
        // Uses three download threads and LIFO order so the newest requests load first, and keeps
        // each image in memory at one size only.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * 在 VPN 服务准备好之后的初始化
     */
    private static void doInitAfterVpnPrepared(final int localPort) {
        // Second phase, entered from checkSocketPort once a port is known. Each check below sets
        // INIT_FAILED_AFTER_SERVICE_CONNECTED and returns. The later steps therefore run only when
        // the service is bound, not in auto mode, and the acceleration state is 0.
        Log.d("DalvolinGame", "AppInitializer doInitAfterVpnServicePrepared");

        initState = AppInitializer.InitState.INIT_BEGIN_AFTER_SERVICE_CONNECTED;

        // Null if the service disconnected before a polling retry found the port.
        if (vpnService == null) {
            UiUtils.showToastRes(R.string.error_init_failed);
            Logger.logError("DalvolinGame", "vpn service setImageAndSave failed\uff01");
            initState = AppInitializer.InitState.INIT_FAILED_AFTER_SERVICE_CONNECTED;
            return;
        }
        boolean autoMode = false;
        try {
            // A RemoteException leaves autoMode false, so startup continues.
            autoMode = vpnService.isAutoMode();
        } catch (RemoteException e) {
            Logger.logError("DalvolinGame", e.toString());
        }
        Context context = AppMain.getContext();
        // Auto mode counts as a failure with code ERROR_PROXY_SO_LOAD. The dialog gets a null
        // activity, so whether it can show depends on UiUtils.isActivityGone.
        if (autoMode) {
            showErrorDialog(
                    new InitException(context.getString(R.string.error_module_failed), InitException.ERROR_PROXY_SO_LOAD)
                    , null);
            initState = AppInitializer.InitState.INIT_FAILED_AFTER_SERVICE_CONNECTED;
            return;
        }

        // 初始化User Identifier
        UserIdentifier.getInstance().refreshIdentity();

        // 启动token更新
        TokenUpdater.start();

        // 监听Account状态改变
        AccountManager.getInstance().addListener(new TokenUpdater.TokenUpdateUserListener());

        // 初始化PlatformHook
        PlatformHook.Holder.setInstance(GameServiceClient.INSTANCE);

        // 检查加速权限
        int eventCode = GameServiceClient.getAccelState("DalvolinGame");
        // A nonzero state stops startup. The message holds the code and app name, the code is
        // reported with the elapsed-time range since app start, and the dialog ends the process
        // when dismissed.
        if (eventCode != 0) {
            String message = String.format(context.getString(R.string.error_authority_failed), eventCode, context.getString(R.string.app_name));
            StatReporter.reportEventWithKeyValue(context, StatReporter.StatEvent.START_PAGE_LOAD_TIME_COMPLETE, String.valueOf(eventCode),
                    StatReporter.getDurationRange(System.currentTimeMillis() - AppMain.startTimeMillis));
            showErrorDialog(new InitException(message, eventCode), null);
            initState = AppInitializer.InitState.INIT_FAILED_AFTER_SERVICE_CONNECTED;
            return;
        }

        // 上报端口
        IpcManager.getInstance().reportLocalPort(context, localPort);

        // 加载游戏加速列表
        AccelGameList gameList = AccelGameList.getInstance();
        // The list is created on first use and reloaded only when empty, so an already filled list
        // is kept as it is.
        if (gameList == null) {
            gameList = AccelGameList.init(AppMain.getContext());
        }
        if (gameList.isEmpty()) {
            gameList.reload();
        }

        // 加载游戏列表
        GameListManager.getInstance().updateSupportGames(context);

        // 更新支持的游戏列表
        SupportedGameManager.getInstance().reload(
                context,
                StorageEntries.fromFile(StorageDirs.getFile("main-new-games")),
                ConfigManager.getInstance().isSwitchAccel(), false);

        // 设置联合加速开关
        if (ConfigManager.getInstance().getUserLastSelectedAccMode() == -1) {
            // When no mode choice is stored (-1), the union switch follows common flag bit 9;
            // otherwise it follows bit 26.
            GameServiceClient.setUnionAccelSwitch(
                    ConfigManager.getInstance().hasCommonFlagBit9(),
                    "DalvolinGame");
        } else {
            GameServiceClient.setUnionAccelSwitch(
                    ConfigManager.getInstance().hasCommonFlagBit26(),
                    "DalvolinGame");
        }

        // 启动心跳
        startHeartbeat();

        // 通知网络状态
        EventDispatcher.getInstance().postNetworkChanged(
                NetworkInfoProvider.getInstance().getConnectionKind());

        // 初始化快讯数据
        NewsInfoManager.getInstance().init();

        // 初始化Google Play
        if (GooglePay.isFeatureTwoOn()) {
            GooglePay.getInstance().initBilling(context);
        }

        DisplayGameListManager.getInstance().requestGameList(context);

        // 刷新公告列表
        NoticeManager.getInstance().refresh(context);

        AccelEffectManager.getInstance().init(context);

        // 停止前台服务
        GameServiceClient.stopForegroundService2();

        // Reached only when every check above passed.
        initState = AppInitializer.InitState.INIT_COMPLETED_AFTER_SERVICE_CONNECTED;
    }

    /**
     * 检查本地端口，有效时继续初始化
     */
    private static boolean checkSocketPort() {
        // Sets the port-try state on every attempt, then treats any port above 0 as ready. In that
        // case it reports the time since app start, runs the second phase synchronously and
        // returns true so callers stop polling. A port of 0 or below returns false and leaves the
        // state at INIT_EXECUTING_FOR_SOCKET_PORT_TRY.
        initState = AppInitializer.InitState.INIT_EXECUTING_FOR_SOCKET_PORT_TRY;
        int localPort = GameServiceClient.getLocalPort2();
        if (localPort > 0) {
            final long time = System.currentTimeMillis();
            StatReporter.reportEventWithKeyValue(AppMain.getContext(), StatReporter.StatEvent.START_PAGE_LOAD_TIME_COMPLETE,
                    "server_time", StatReporter.getDurationRange(time - AppMain.startTimeMillis));
            doInitAfterVpnPrepared(localPort);
            return true;
        }
        return false;
    }

    /**
     * Posts a task that calls stopAccelerate on the service and re-posts itself every 2500 ms. It
     * stops for good once vpnService is null, while a RemoteException is only printed and the loop
     * keeps running.
     */
    private static void startHeartbeat() {
        final MainHandler handler = MainHandler.getInstance();
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (vpnService == null) {
                        Logger.logError("DalvolinGame", "vpn service disconnected\uff01");
                        return;
                    } else {
                        vpnService.stopAccelerate();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                handler.postDelayed(this, 2500);
            }

        });
    }

    /**
     * 读取socket端口的异步任务
     */
    private static final class SocketPortChecker implements Runnable {

        @Override
        public void run() {
            // Same check as onServiceConnected. The task re-posts itself every 50 ms, with no
            // retry limit, until the service returns a positive port.
            if (checkSocketPort()) {
                return;
            }
            MainHandler.getInstance().postDelayed(this, 50);
            Logger.logInfo("DalvolinSocketClient", "SeverListenedPortChecker, no valid port, post checker again");
        }

    }

}
