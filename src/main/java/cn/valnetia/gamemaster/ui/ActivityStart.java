/*
 * Shows the launch screen on a cold start, and passes straight through when the app initializer is
 * already past its NOT_INIT state. On a cold start onCreate sizes the square splash image and
 * picks a random welcome line, then either asks for login first (continueAfterLogin resumes later)
 * or calls startAds. startAds starts initialization through StartHandler and loads splash ad data
 * whose callbacks set portalAdState and splashAdState. StartHandler polls the initializer every
 * 200 ms, carrying the elapsedRealtime start stamp as the message payload; it shows a fatal dialog
 * on failure or after 15 s, and calls turnActivity once init is complete and ad waiting ends,
 * between 1 and 2 seconds. turnActivity picks a splash strategy, records the static ad timing
 * fields, reports stats and finishes, while a download-broadcast receiver arms a 2 second timer
 * that reports a toast event unless the download finished first.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.AppInitializer;
import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.CrashDebugHelper;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ad.AdConfigStore;
import cn.valnetia.gamemaster.ad.AdDataLoader;
import cn.valnetia.gamemaster.ad.AdHelper;
import cn.valnetia.gamemaster.ad.AdManager;
import cn.valnetia.gamemaster.ad.AdManager2;
import cn.valnetia.gamemaster.ad.AdShareConfig;
import cn.valnetia.gamemaster.ad.AdTimeStore;
import cn.valnetia.gamemaster.ad.AdUrlConfigLoader;
import cn.valnetia.gamemaster.ad.ClassAdLoader;
import cn.valnetia.gamemaster.ad.GameIndexAdLoader;
import cn.valnetia.gamemaster.ad.PortalSplashAdConfig;
import cn.valnetia.gamemaster.ad.SplashStrategySelector;
import cn.valnetia.gamemaster.config.GameConfigLoader;
import cn.valnetia.gamemaster.constants.StatEventLogger;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.SundryConfig;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.dialog.LoginDialogHelper;
import cn.valnetia.gamemaster.event.ReadyDispatcher;
import cn.valnetia.gamemaster.network.AndroidPlatformInfo;
import cn.valnetia.gamemaster.security.ActivityHooks;
import cn.valnetia.gamemaster.ui.image.ImageLoader;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import com.dalvolin.common.WeakHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 启动页
 * 也负责开屏广告的展示
 */
public class ActivityStart extends Activity {

    //最新一次开屏广告时间
    public static long splashAdTime = 0;
    //广告页面跳转时间
    public static long adTurnTime = 0;
    //广告显示类型
    public static int adShowType;
    /**
     * Both intent extras are forwarded to ActivityMain by startMainWithPush and then cleared;
     * offlinePushActivity is also handed to the splash strategy selector.
     */
    public String deeplinkActivity;
    private String offlinePushActivity;
    /**
     * True when the initializer was already past NOT_INIT at creation; onResume then skips the
     * splash and calls turnActivity straight away.
     */
    private boolean initDone;
    private StartHandler handler;
    /**
     * Loaded from AdTimeStore in startAds and loaded again in turnActivity on a cold start;
     * adImage is the image loaded for it.
     */
    private PortalSplashAdConfig splashAdConfig;
    /**
     * Re-read from AdTimeStore on every needShowTtSplashAd call, so it always reflects the latest
     * stored config.
     */
    private PortalSplashAdConfig ttSplashAdConfig;
    private Drawable adImage; //开屏广告的图片

    //首页广告请求状态状态
    AdState portalAdState = AdState.NOTRESPOND;
    //开屏广告请求状态
    AdState splashAdState = AdState.NOTRESPOND;
    //广告加载监听
    private PortalAdListener portalAdListener = new PortalAdListener();
    private SplashAdListener splashAdListener = new SplashAdListener();
    private DownloadReceiver downloadReceiver;
    /**
     * Set when onCreate defers startAds to the login dialog; it is passed to the strategy
     * selector, and onResume checks it together with flag bit 59.
     */
    private boolean waitingForLogin;
    /**
     * Created by StartHandler.startSyncTimer, which replaces any earlier one; onDestroy cancels
     * and clears it.
     */
    private Timer timer;
    /**
     * Set only by DownloadReceiver when the download-finish broadcast arrives; the timer task
     * reads it so that it skips the toast message.
     */
    private boolean destroyed = false;
    /**
     * Set in startAds when AdManager2.canShowAd is true; it makes shouldSkipAd also wait on the tt
     * splash config.
     */
    boolean adStarted;
    /**
     * elapsedRealtime at the last onResume; 0 means the activity was never resumed, so onPause
     * skips the duration stat.
     */
    private long resumeTime = 0;


    /**
     * A monotonic clock that ignores wall-clock changes, so the spent times measured in
     * StartHandler do not jump when the user changes the time.
     */
    private static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the init branch so that both the warm path and the cold path can forward
        // them.
        offlinePushActivity = getIntent().getStringExtra("offline_push_activity");
        deeplinkActivity = getIntent().getStringExtra("deeplink_activity");

        handler = new StartHandler(this);
        AdManager2.init(getApplicationContext());
        // Any state other than NOT_INIT counts as done here; no layout is set on this path,
        // because onResume leaves at once.
        if (AppInitializer.instance.getInitState() != AppInitializer.InitState.NOT_INIT) {
            initDone = true;
        } else {

            //如果初始化没有完成，则需要显示开屏广告
            setContentView(R.layout.activity_start);
            // Held at WAIT_PRIVACY_STATEMENT_AGREE while login may be pending; startAds puts it
            // back to NOT_INIT right before init starts.
            AppInitializer.setInitState(AppInitializer.InitState.WAIT_PRIVACY_STATEMENT_AGREE);
            setupSplashImage();

            // Without bit 59 the user must log in first, and the early return keeps startAds from
            // running until continueAfterLogin calls it.
            if (!ConfigManager.getInstance().hasCommonFlagBit59()) {
                LoginDialogHelper.requireLogin(this, this::continueAfterLogin);
                waitingForLogin = true;
                return;
            }
            startAds();
        }
    }

    /**
     * Login callback; setting bit 59 first means the checks in onResume and turnActivity
     * afterwards treat login as done.
     */
    private void continueAfterLogin() {
        ConfigManager.getInstance().setCommonFlagBit59();
        // AppMain left the service bind and the reporters to this signal when bit 59 was unset.
        ReadyDispatcher.getInstance().notifyReady();
        startAds();
    }

    private void startAds() {
        AppInitializer.setInitState(AppInitializer.InitState.NOT_INIT);
        // Called directly rather than through message 1; the elapsedRealtime taken here becomes
        // the start stamp every later check carries, so the 1 s, 2 s and 15 s limits count from
        // this point.
        handler.startWhenReady(ActivityStart.this, elapsedRealtime());

        //加载开屏广告，根据是否请求过开屏广告决定广告展示
        AdTimeStore.load(AdHelper.getAdDataSource(this), portalAdListener, splashAdListener);
        boolean hasPermissions = AdManager2.hasRequiredPermissions(this);
        Log.d(ActivityAd.TAG, "hasPermissions " + hasPermissions);
        // When an ad may show, AdManager2's instance is released with the application context and
        // adStarted is set for shouldSkipAd.
        if (AdManager2.canShowAd()) {
            AdManager2.getInstance().release(getApplicationContext());
            adStarted = true;
        }
        splashAdConfig = AdTimeStore.getSplashAdConfig();
        adImage = AdConfigStore.loadSplashImage(splashAdConfig, false);

        // Registered only on the cold path after ads start; onDestroy unregisters it only when it
        // is set.
        registerDownloadReceiver();
    }

    private void setupSplashImage() {
        ImageView splashImageView = (ImageView) findViewById(R.id.img_start);
        int screenWidth = UiUtils.getScreenWidth(this);
        ViewGroup.LayoutParams layoutParams = splashImageView.getLayoutParams();
        layoutParams.width = screenWidth;
        // Width and height both take the screen width, so a 1080 px wide screen gives a 1080 by
        // 1080 view.
        layoutParams.height = screenWidth; // 开屏页是正方形的
        splashImageView.setLayoutParams(layoutParams);

        // 欢迎语
        TextView welcomeTextView = (TextView) findViewById(R.id.text_welcome_message);
        String[] welcomeTextArray = getResources().getStringArray(R.array.text_welcome_launch);
        // Math.random lies in [0,1), so the index falls in 0..length-1; for example, 5 messages
        // and 0.73 give 3.
        int selectedIndex = (int)(Math.random() * welcomeTextArray.length);
        welcomeTextView.setText(welcomeTextArray[selectedIndex]);
    }

    private void registerDownloadReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalvolin.local_broadcast.accel_data_download_start");
        intentFilter.addAction("com.dalvolin.local_broadcast.accel_data_download_finish");
        downloadReceiver = new DownloadReceiver(this);
        registerReceiver(downloadReceiver, intentFilter);
    }

    /**
     * True when there is no tt config at all, or when the config is both inside its ad time and
     * visible for this user; a config outside its time window gives false.
     */
    private boolean needShowTtSplashAd() {
        ttSplashAdConfig = AdTimeStore.getTtSplashAdConfig();
        boolean adConfigTimeValid;
        boolean isAdVisible;
        if (ttSplashAdConfig == null) {
            Log.d(ActivityAd.TAG, "needShowTTSplashAdForConfig ttSplashAdConfig == null return true");
            adConfigTimeValid = false;
            isAdVisible = false;
        } else {
            adConfigTimeValid = AdHelper.isWithinAdTime(ttSplashAdConfig);
            isAdVisible = isAdVisible(ttSplashAdConfig);
            Log.d(ActivityAd.TAG, "needShowTTSplashAdForConfig ttSplashAdConfig == null false  adConfigTimeValid "
                    + adConfigTimeValid + " isAdVisible " + isAdVisible);
        }
        return ttSplashAdConfig == null || (adConfigTimeValid && isAdVisible);
    }

    /**
     * An unactivated device never sees the ad; otherwise the AccountManager user state is replaced
     * by the session's status when a session exists, and AdHelper.isAdValid decides using that
     * status.
     */
    private boolean isAdVisible(@NonNull PortalSplashAdConfig config) {
        String adName = config.adName;
        Log.d(ActivityAd.TAG, "isAdVisible name " + adName + " firm " + (config.getFirm() == null ? "is null" : config.getFirm()));
        boolean isActivated = ConfigManager.getInstance().isActivated();
        if (!isActivated) {
            Log.d(ActivityAd.TAG, "isAdVisible name " + adName + " !isDeviceActivated");
            return false;
        }
        int userStatus = AccountManager.getUserState();
        UserProfile userInfo = AccountManager.getInstance().getUserSession();
        Log.d(ActivityAd.TAG, "isAdVisible name " + adName + " userStatus " + userStatus);
        if (userInfo != null) {
            Log.d(ActivityAd.TAG, "isAdVisible name " + adName + " userInfo != null");
            userStatus = userInfo.getStatus();
        }
        Log.d(ActivityAd.TAG, "isAdVisible name " + adName + " userStatus " + userStatus);
        return AdHelper.isAdValid(config, userStatus);
    }

    // 返回 true 表示继续等待广告
    private boolean shouldSkipAd() {
        // Checks run in order and the first match wins: portal data not yet answered (except on
        // the lwcpa channel), then splash data not answered while the portal config is ready,
        // then, if ads started, whether the tt splash needs showing and no reward is held.
        if (isPortalNotResponded() && !AdDataLoader.isLwcpaChannel()) {
            return true;
        }

        // For example, splash still NOTRESPOND with a portal config inside its time window and
        // available means keep waiting.
        boolean startPageNotRespond = (splashAdState == AdState.NOTRESPOND) && isPortalAdReady();
        if (startPageNotRespond) {
            return true;
        }

        if (adStarted) {
            return needShowTtSplashAd() && !AdManager2.getInstance().isRewarded();
        }

        return false;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    private boolean isPortalAdReady() {
        // A config outside its ad time is never ready, whatever AdHelper.isAdAvailable would say.
        if (!AdHelper.isWithinAdTime(splashAdConfig)) {
            return false;
        }
        return AdHelper.isAdAvailable(splashAdConfig);
    }

    private boolean isPortalNotResponded() {
        return portalAdState == AdState.NOTRESPOND;
    }

    @Override
    protected void onDestroy() {
        AdManager2.getInstance().reset();
        adImage = null;
        // Clearing the queue stops pending init checks from calling turnActivity or showing the
        // fail dialog after destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        portalAdListener = null; //清空监听
        splashAdListener = null;
        // Cancelling here keeps a 2 second task from posting a toast message after destruction.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Start of the visible-time measurement that onPause reports.
        resumeTime = elapsedRealtime();
        ActivityHooks.prepareActivity(this);
        // A warm start leaves at once; a cold start only reports the page and preloads, leaving
        // the exit to StartHandler's polling.
        if (initDone) {
            // While login is still pending and bit 59 is unset, the activity stays put.
            if (waitingForLogin && !ConfigManager.getInstance().hasCommonFlagBit59()) {
                return;
            }
            // 如果初始化完成了, 则不再显示"开屏广告"
            turnActivity();
        } else {
            StatReporter.reportEvent(this, StatReporter.StatEvent.STARTPAGE);
            preloadResources();
        }
    }

    //预加载
    private void preloadResources() {
        //分享- 主界面悬浮图 和 游戏icon 提前缓存
        AdShareConfig.init(AdHelper.getAdDataSource(this));
        ImageLoader.loadImage(AdShareConfig.getInviteIconUrl(), ImageLoader.ImageType.SHARE_INVITE_ICON);
        ImageLoader.loadImage(GameConfigLoader.getAdConfig().getIconUrl(), ImageLoader.ImageType.SHARE_H5_GAME_ICON);
        ClassAdLoader.load(AdHelper.getAdDataSource(this));

        GameIndexAdLoader.startLoad(AdHelper.getAdDataSource(this));

        AdUrlConfigLoader.load(AdHelper.getAdDataSource(this));

        if (UiUtils.shouldShowFeature())
            AdManager.loadAd(AdHelper.getAdDataSource(this));

        //获取一些Android数据
        SundryConfig.register(AndroidPlatformInfo.create(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityHooks.finishActivity(this);
        if (resumeTime > 0) {
            // Rounded up to whole seconds: 2300 ms gives 2.3 and reports 3, and even 1 ms reports
            // 1.
            int usageTime = (int)Math.ceil((elapsedRealtime() - resumeTime) / 1000.0);
            Log.d("DalvolinGame", "activitystart_duration: " +  (elapsedRealtime() - resumeTime));
            Log.d("DalvolinGame", "activitystart_duration: " +  usageTime);
            StatEventLogger.addEvent("activitystart_duration", Integer.toString(usageTime));
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the task to the background instead of finishing, so the splash flow and init
        // keep running.
        this.moveTaskToBack(true);
    }

    //开始跳转activity
    private void turnActivity() {
        Log.d(ActivityAd.TAG, "turnActivity");
        ConfigManager configManager = ConfigManager.getInstance();
        // Only the low 15 bits of the guide page version are compared with 2; any other value sets
        // flag bit 42, while 0x8002 masks to 2 and leaves the flag alone.
        if (2 != (configManager.getGuidPageVersion() & 0x7FFF)) {
            configManager.setCommonFlagBit42(true);
        }

        // On a cold start the config and image are reloaded, since ad data may have arrived after
        // startAds.
        if (!initDone) {
            splashAdConfig = AdTimeStore.getSplashAdConfig();
            adImage = AdConfigStore.loadSplashImage(splashAdConfig, false);
        }
        // A push launch bypasses the strategy selector and the ad reports, and the extras are
        // cleared so they are not used again.
        if (!TextUtils.isEmpty(offlinePushActivity) && ConfigManager.getInstance().hasCommonFlagBit59()) {
            Log.d(ActivityAd.TAG, "turnActivity activityFromPush");
            startMainWithPush(offlinePushActivity, deeplinkActivity);
            offlinePushActivity = null;
            deeplinkActivity = null;
            finish();
            return;
        }

        final SplashStrategySelector selector = new SplashStrategySelector();
        selector.initStrategies(this, splashAdConfig, adImage, waitingForLogin, offlinePushActivity);
        // The selected strategy's showAd result is kept in the static adShowType; types 1 and 2
        // also report launch time.
        adShowType = selector.selectStrategy(this).showAd();

        // 用户从开始页开始或者广告页进入首页
        adTurnTime = System.currentTimeMillis();
        if (adShowType == 2 || adShowType == 1) {
            AdHelper.reportAppLaunchTime(ActivityStart.this, adShowType);
        }
        // Milliseconds since AppMain.startTimeMillis, reported bucketed by getDurationRange.
        long startTime = System.currentTimeMillis() - AppMain.startTimeMillis;
        StatReporter.reportEventWithKeyValue(this, StatReporter.StatEvent.START_PAGE_LOAD_TIME_COMPLETE,
                "app_start_time", StatReporter.getDurationRange(startTime));

        reportAdResult(adShowType);
        finish();
    }

    //上报广告相关事件
    private void reportAdResult(int adResult) {
        // Status 2 or 4, taken from the session when one exists, is labelled a member and any
        // other status a non-member; adResult 1 reports "show" and any other value, including 2,
        // "not show".
        Map<String, String> reportMap = new HashMap<>();
        String userStatusStr = "";
        int userStatus = AccountManager.getUserState();
        UserProfile userInfo = AccountManager.getInstance().getUserSession();
        if (userInfo != null) {
            userStatus = userInfo.getStatus();
        }
        if (userStatus == 2
                || userStatus == 4) {
            userStatusStr = "会员";
        } else {
            userStatusStr = "非会员";
        }
        reportMap.put("userStatus", userStatusStr);
        reportMap.put("userType", "" + userStatus);
        reportMap.put("Ad display results", adResult == 1 ? "show" : "not show");
        StatReporter.reportEventWithMap(getBaseContext(),
                StatReporter.StatEvent.ACCOUNT_LOGIN_SUCCEED_LAUNCH_PAGE, reportMap);
    }

    /**
     * Uses the same extra keys that onCreate reads, so ActivityMain receives the push and deeplink
     * targets unchanged.
     */
    private void startMainWithPush(String offlinePushActivity, String deeplinkActivity) {
        Intent startMainIntent = new Intent(this, ActivityMain.class);
        startMainIntent.putExtra("deeplink_activity", deeplinkActivity);
        startMainIntent.putExtra("offline_push_activity", offlinePushActivity);
        startActivity(startMainIntent);
    }

    /**
     * Both listeners start at NOTRESPOND, which shouldSkipAd treats as still waiting, until a
     * callback arrives.
     */
    public enum AdState {
        NOTRESPOND,
        SUCCESS,
        FAIL
    }

    // 首页广告状态回调
    private class PortalAdListener implements AdDataLoader.DataLoadCallback {
        //首页广告获取成功
        @Override
        public void onSuccess() {
            portalAdState = AdState.SUCCESS;
        }

        //首页广告获取失败
        @Override
        public void onFailure() {
            portalAdState = AdState.FAIL;
        }
    }


    // 开屏广告状态回调
    private class SplashAdListener implements AdDataLoader.DataLoadCallback  {

        @Override
        public void onSuccess() {
            splashAdState = AdState.SUCCESS;
            // Both outcomes stamp splashAdTime, so it holds the latest response time rather than
            // the latest success.
            splashAdTime = System.currentTimeMillis();
        }

        @Override
        public void onFailure() {
            splashAdState = AdState.FAIL;
            splashAdTime = System.currentTimeMillis();
        }
    }

    // 开屏广告专用的Handler
    private static class StartHandler extends WeakHandler<ActivityStart> {

        /**
         * The error number shown to the user is ordinal plus one, so reordering constants changes
         * the reported numbers; for example, TIMEOUT is 4.
         */
        private enum InitFailReason {
            INIT_FAIL_WHEN_IMMEDIATE,
            INIT_FAILED_BEFORE_SERVICE_CONNECTED, //初始化失败(连接服务前)
            INIT_FAILED_AFTER_SERVICE_CONNECTED, //初始化失败(连接服务后)
            TIMEOUT,  //超时
            INIT_BEGIN_BEFORE_SERVICE_CONNECTED_TIMEOUT,
            INIT_COMPLETED_BEFORE_SERVICE_CONNECTED_TIMEOUT,
            INIT_EXECUTING_FOR_SOCKET_PORT_TRY_TIMEOUT,
            INIT_BEGIN_AFTER_SERVICE_CONNECTED_TIMEOUT
        }

        StartHandler(ActivityStart target) {
            super(target);
        }

        @Override
        protected void onMessage(ActivityStart activity, Message msg) {
            // Message 1 starts init, 2 polls the init state, 3 arms the sync timer and 4 reports
            // the toast event.
            switch (msg.what) {
            case 1:
                startWhenReady(activity, msg.obj);
                break;
            case 2:
                checkInitState(activity, msg.obj);
                break;
            case 3:
                startSyncTimer(activity);
                Log.d("DalvolinData", "Sync data strategy, start timer task");
                break;
            case 4:
                StatReporter.reportEvent(activity, StatReporter.StatEvent.STARTUP_PAGE_TOAST);
                Log.d("DalvolinData", "Sync data strategy, show toast");
                break;
            default:
                // 忽略其他的消息
                break;
            }
        }

        //调用自动化初始化方法
        private void startWhenReady(@NonNull ActivityStart activity, @NonNull Object parameter) {
            // A false result from init2 is reported at once as a failure before service
            // connection, error number 2.
            if (AppInitializer.instance.init2(AppInitializer.StartType.START_ACTIVITY, activity)) {
                sendDelayedCheck(parameter, 0);
            } else {
                showInitFailDialog(activity, InitFailReason.INIT_FAILED_BEFORE_SERVICE_CONNECTED);
            }
        }

        private void checkInitState(@NonNull ActivityStart activity, @NonNull Object parameter) {
            // Drops any other queued check so that only one polling chain runs.
            removeMessages(2);
            // parameter is the Long stamp from startAds; a stamp of 10000 with the clock at 11250
            // gives 1250 ms spent.
            long spent = elapsedRealtime() - (long)parameter;
            AppInitializer.InitState initState = AppInitializer.instance.getInitState();
            switch (initState) {
            case INIT_BEGIN_BEFORE_SERVICE_CONNECTED:
            case INIT_COMPLETED_BEFORE_SERVICE_CONNECTED:
            case INIT_EXECUTING_FOR_SOCKET_PORT_TRY:
            case INIT_BEGIN_AFTER_SERVICE_CONNECTED:  //初始化过程中
                scheduleInitTimeout(activity, parameter, spent, initState);
                break;
            case INIT_FAILED_BEFORE_SERVICE_CONNECTED:  //初始化失败(连接服务前)
                showInitFailDialog(activity, InitFailReason.INIT_FAILED_BEFORE_SERVICE_CONNECTED);
                break;
            case INIT_FAILED_AFTER_SERVICE_CONNECTED:  //初始化失败(连接服务后)
                showInitFailDialog(activity, InitFailReason.INIT_FAILED_AFTER_SERVICE_CONNECTED);
                break;
            case INIT_COMPLETED_AFTER_SERVICE_CONNECTED: //初始化完成
                // Under 1 s it always waits, from 1 to 2 s it leaves once shouldSkipAd is false,
                // and from 2 s on it leaves regardless; for example, 1250 ms with splash still
                // NOTRESPOND and a ready portal config rechecks after 200 ms.
                if (spent < 2000) {
                    if (spent >= 1000 && !activity.shouldSkipAd()) {
                        activity.turnActivity();
                    } else {
                        sendDelayedCheck(parameter, 200);
                    }
                } else {
                    activity.turnActivity();
                }
                break;
            // Any other state, such as NOT_INIT, queues no new check, so polling stops here.
            default:
                //不处理
                break;
            }
        }

        private void scheduleInitTimeout(
                @NonNull ActivityStart activity,
                @NonNull Object parameter,
                long spent, AppInitializer.InitState initState) {
            // TIMEOUT remains only for states outside the four in-progress ones that
            // checkInitState passes.
            InitFailReason initFailReason = InitFailReason.TIMEOUT;
            switch (initState) {
            case INIT_BEGIN_BEFORE_SERVICE_CONNECTED:
                initFailReason = InitFailReason.INIT_BEGIN_BEFORE_SERVICE_CONNECTED_TIMEOUT;
                break;
            case INIT_COMPLETED_BEFORE_SERVICE_CONNECTED:
                initFailReason = InitFailReason.INIT_COMPLETED_BEFORE_SERVICE_CONNECTED_TIMEOUT;
                break;
            case INIT_EXECUTING_FOR_SOCKET_PORT_TRY:
                initFailReason = InitFailReason.INIT_EXECUTING_FOR_SOCKET_PORT_TRY_TIMEOUT;
                break;
            case INIT_BEGIN_AFTER_SERVICE_CONNECTED:
                initFailReason = InitFailReason.INIT_BEGIN_AFTER_SERVICE_CONNECTED_TIMEOUT;
                break;
            default:
                break;
            }
            // A 15 s budget counted from the start stamp, polled every 200 ms while init is in
            // progress.
            if (spent >= 15000) {
                showInitFailDialog(activity, initFailReason);
            } else {
                sendDelayedCheck(parameter, 200);
            }
        }

        void sendDelayedCheck(@NonNull Object parameter, long delayMillis) {
            Message message = obtainMessage(2, parameter);
            sendMessageDelayed(message, delayMillis);
        }

        void sendStartTimerMessage() {
            Message message = obtainMessage(3, null);
            sendMessageDelayed(message, 0);
        }

        void sendToastMessage() {
            Message msg = obtainMessage(4, null);
            sendMessageDelayed(msg, 0);
        }

        /**
         * Replaces any earlier timer; the task fires once after 2 s and then cancels its own
         * timer.
         */
        void startSyncTimer(ActivityStart activity) {
            if (activity.timer != null) {
                activity.timer.cancel();
                activity.timer.purge();
                activity.timer = null;
            }
            activity.timer = new Timer();
            activity.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The finish broadcast sets this flag, so a completed download suppresses the
                    // toast message.
                    if (activity.destroyed) {
                        return;
                    }
                    sendToastMessage();
                    if (activity.timer != null) {
                        activity.timer.cancel();
                        activity.timer.purge();
                    }
                }
            }, 2000);
        }

        /**
         * The error number is formatted into the localized message, reported and logged as a
         * throwable; when the activity is gone, a toast shows and the app exits after 3 s,
         * otherwise a non-cancelable dialog exits on OK.
         */
        private static void showInitFailDialog(@NonNull Activity activity, InitFailReason reason) {
            int errorNum = reason.ordinal() + 1;
            String strTemp = activity.getString(R.string.dialog_message_init_fail);
            String infoMessage = String.format(strTemp, errorNum);
            StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.INIT_FAIL_WHEN_APP_START,
                    Integer.toString(errorNum));
            CrashDebugHelper.logThrowable(new Throwable(infoMessage));
            if (UiUtils.isActivityGone(activity)) {
                UiUtils.showToast(infoMessage);
                MainHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppMain.exit();
                    }
                }, 3000);
                return;
            }
            BaseDialog dialog = new BaseDialog(activity);
            dialog.setTitle(R.string.error);
            dialog.setMessage(infoMessage);
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    AppMain.exit();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    private static class DownloadReceiver extends BroadcastReceiver {

        /**
         * Holds the activity directly; onDestroy unregisters the receiver.
         */
        private final ActivityStart activity;

        public DownloadReceiver(ActivityStart activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            //下载开始后启动计时，到时仍未下载完成则发送提示消息
            if ("com.dalvolin.local_broadcast.accel_data_download_start".equals(action)) {
                if (this.activity == null || this.activity.handler == null) {
                    return;
                }
                // A download start arms the 2 second timer through message 3 on the handler's
                // thread.
                this.activity.handler.sendStartTimerMessage();
                return;
            }
            if ("com.dalvolin.local_broadcast.accel_data_download_finish".equals(action)) {
                if (this.activity == null) {
                    return;
                }
                // Marks the download as done so a pending timer task returns without posting the
                // toast.
                activity.destroyed = true;
            }
        }
    }
}
