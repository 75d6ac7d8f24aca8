/*
 * Sends analytics events to the Umeng SDK and, for the installed-app event, also to an HTTP event
 * sender. At process start preInitUmeng configures Umeng, and initReporterAsync later runs the
 * full Umeng setup on a background executor and then swaps the no-op reporter for an
 * HttpEventSender, at most once per process. Every report goes through reportOrQueue: until
 * UMConfigure reports that it is initialized, the event is stored as JSON through
 * UmengEventReporter.saveEvent instead of being sent. The nested StatEvent enum derives each event
 * name by lowercasing the constant's name. The trailing helpers turn account, acceleration mode,
 * network and duration state into label or parameter strings.
 */
package cn.valnetia.gamemaster.constants;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.abtest.ABTestManager;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.AppInfoUtil;
import cn.valnetia.gamemaster.ui.ActivityAccelMode;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.dalvolin.common.Logger;
import com.dalvolin.common.task.TaskExecutors;
import com.dalvolin.common.channel.ChannelHelper;
import com.dalvolin.common.data.ServerUrl;
import com.dalvolin.common.msg.DeviceInfo;
import com.dalvolin.common.network2.NetworkHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StatReporter {

    /**
     * Also the key passed to Logger.isDebugLoggable throughout the class, so event JSON is only
     * built for logcat when this tag is debug-loggable.
     */
    private static final String TAG = "DalvolinStat";   // adb log tag

    /**
     * Set to true by the first initReporter call; every later call returns early, so one
     * HttpEventSender is built per process.
     */
    private static boolean reporterInited = false;
    /**
     * Filled lazily by getPlanTag on first use and cached for the rest of the process.
     */
    private static String planName;
    /**
     * Starts as a sender whose submitEvent does nothing, so installed-app events submitted before
     * initReporter runs are dropped rather than failing; initReporter replaces it.
     */
    @NonNull
    private static EventSender reporter = new EventSender() {

        @Override
        public void submitEvent(@NonNull EventSender.EventRecord event) {}

    };


    private static final String UMENG_APP_KEY_TEST_FEATURE_ON = "YOUR_UMENG_APPKEY_FEATURE";
    private static final String UMENG_APP_KEY_BRANCH_TEST = "YOUR_UMENG_APPKEY_TEST";
    private static final String UMENG_APP_KEY_RELEASE = "YOUR_UMENG_APPKEY_RELEASE";
    /**
     * The test app key is an alias of the branch-test key, so passing isTest=true selects the
     * branch-test key.
     */
    private static final String UMENG_APP_KEY_TEST = UMENG_APP_KEY_BRANCH_TEST;

    /**
     * Passed as the last argument of UMConfigure.init, the push secret slot, and chosen by
     * getUmengChannelKey.
     */
    private static final String UMENG_CHANNEL_KEY_RELEASE = "YOUR_UMENG_PUSH_SECRET_RELEASE";
    private static final String UMENG_CHANNEL_KEY_BRANCH_TEST = "YOUR_UMENG_PUSH_SECRET_TEST";
    private static final String UMENG_CHANNEL_KEY_TEST = UMENG_CHANNEL_KEY_BRANCH_TEST;

    /**
     * Every call in this class passes this constant as isTest, so the release app key and release
     * channel key are used unless the feature check in getUmengAppKey overrides the app key.
     */
    private static final boolean umengIsTestOn = false;

    /**
     * The feature check takes priority over isTest: feature on gives the feature key whatever
     * isTest is; feature off with isTest=false gives the release key; feature off with isTest=true
     * gives the test key.
     */
    public static String getUmengAppKey(boolean isTest) {

        return UiUtils.isFeatureTwoOn() ? UMENG_APP_KEY_TEST_FEATURE_ON : (isTest ? UMENG_APP_KEY_TEST : UMENG_APP_KEY_RELEASE);
    }

    /**
     * Unlike the app key, this choice does not depend on UiUtils.isFeatureTwoOn(); only isTest
     * decides it.
     */
    public static String getUmengChannelKey(boolean isTest) {
        return isTest ? UMENG_CHANNEL_KEY_TEST : UMENG_CHANNEL_KEY_RELEASE;
    }

    public static boolean enabled;


    /**
     * Decides whether an event also goes to the HTTP reporter in addition to Umeng. Only the exact
     * name of OTHERS_INSTALLED_APP, "others_installed_app", qualifies, and only while the feature
     * check is off. OTHERS_INSTALLED_APP_GAME ("others_installed_app_game") fails the exact equals
     * test. The comparison is on the string, so a raw name passed to reportEventByName also
     * qualifies if it matches.
     */
    private static boolean isInstalledAppEvent(@NonNull String event) {

        // With the feature check on, nothing reaches the HTTP reporter and events go to Umeng
        // only.
        if (UiUtils.isFeatureTwoOn()) {
            return false;
        }

        return StatEvent.OTHERS_INSTALLED_APP.getEventName().equals(event);
    }

    /**
     * App刚启动时的 Umeng 预初始化
     *
     * @param app Application 对象
     */
    public static void preInitUmeng(@NonNull Application app) {

        // Any Throwable from this first pre-init is printed and swallowed, so the logging setup
        // and the pre-init call below still run.
        try {
            UMConfigure.preInit(app, getUmengAppKey(umengIsTestOn), AppInfoUtil.getChannel(app));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Umeng's own logging uses the "DalvolinData" tag, not TAG, so the two can be switched on
        // separately.
        boolean isDebugLoggable = Logger.isDebugLoggable("DalvolinData");
        // Umeng's SDK logging follows the loggability of the "DalvolinData" tag.
        UMConfigure.setLogEnabled(isDebugLoggable);
        // Umeng gets its channel from AppInfoUtil.getChannel. initReporterAsync reads a separate
        // SDK channel from ChannelHelper, and initReporter passes both channels to
        // DeviceInfo.create.
        String channel = AppInfoUtil.getChannel(app);
        UMConfigure.preInit(app, getUmengAppKey(umengIsTestOn), channel);
    }


    /**
     * 异步初始化数据统计库
     *
     * @param app Application 对象
     */
    public static void initReporterAsync(@NonNull final Application app) {
        // The whole setup runs on a TaskExecutors thread, not the caller's. Umeng is initialized
        // first, so reportOrQueue stops storing events once UMConfigure reports that it is
        // initialized. The HTTP reporter is built after that.
        TaskExecutors.execute(new Runnable() {
            @Override
            public void run() {
                initUmeng(app);
                // The server URL may be null; initReporterSafely and initReporter accept a
                // @Nullable value and hand it straight to HttpEventSender.
                ServerUrl serverUrl = AppSettings.getSdkConfig().getServerUrl();
                String channel = ChannelHelper.getChannelName(app);
                // initUmeng is outside initReporterSafely's try block, so a runtime exception from
                // it ends this task before the HTTP reporter is built.
                initReporterSafely(app, serverUrl, channel);
            }
        });
    }

    /**
     * 安全的初始化数据统计库。
     * 若初始化出错，仅printStackTrace()而不抛出异常
     *
     * @param context   Context
     * @param serverUrl 服务器URL
     */
    public static void initReporterSafely
    (@NonNull Context context, @Nullable ServerUrl serverUrl, @NonNull String sdkChannel) {

        // Only RuntimeException is caught and printed. An Error from initReporter still propagates
        // to the caller.
        try {
            initReporter(context, serverUrl, sdkChannel);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化数据统计库
     *
     * @param context Context 对象
     */
    public static void initUmeng(Context context) {
        // Performs the full Umeng init synchronously on the calling thread; initReporterAsync
        // calls it from its background task.
        Log.d(TAG, "initUmeng");
        String channel = AppInfoUtil.getChannel(context);
        // Registers as a phone device, using the key chosen by getUmengAppKey and the push secret
        // chosen by getUmengChannelKey, both with isTest=false.
        UMConfigure.init(
                context, getUmengAppKey(umengIsTestOn), channel, UMConfigure.DEVICE_TYPE_PHONE, getUmengChannelKey(umengIsTestOn));
        // AUTO page mode lets Umeng record activity pages itself, so activities need no manual
        // page start or end calls.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        if (Logger.isDebugLoggable(TAG)) {
            // Prints, for example, "Umeng channel '<channel>', testKey=false", because
            // umengIsTestOn is false.
            Log.d(TAG, String.format("Umeng channel '%s', testKey=%b", channel, umengIsTestOn));
        }
    }

    /**
     * 通过Context获取渠道名，并初始化数据统计模块
     *
     * @param context   Context
     * @param serverUrl 服务器URL
     */
    public static void initReporter(
            Context context, @Nullable ServerUrl serverUrl, @NonNull String channel) {
        // Repeat calls, including the one from initReporterSafely, return here without rebuilding
        // the sender or changing reporter.
        if (reporterInited) {
            return;
        }
        Log.d(TAG, "initReporter");
        // The flag is set before the sender is built. If DeviceInfo.create or the HttpEventSender
        // constructor throws, later calls still return early and reporter remains the no-op
        // sender.
        reporterInited = true;
        // The device info carries two channels: the SDK channel passed in by the caller, and the
        // Umeng channel read from AppInfoUtil.
        String umengChannel = AppInfoUtil.getChannel(context);
        reporter = new HttpEventSender(serverUrl, DeviceInfo.create(channel, umengChannel));
    }

    /**
     * App被彻底杀死前调用
     *
     * @param context 用来刷出缓存
     */
    public static void onProcessKill(Context context) {
        // Asks Umeng to save its cached data before the process is killed, so it has to run before
        // the process actually ends.
        MobclickAgent.onKillProcess(context);
    }

    /**
     * 报告事件
     *
     * @param context Context 对象
     * @param e       枚举量 StatEvent
     */
    public static void reportEvent(@NonNull Context context, @NonNull StatEvent e) {
        // With a null label and null params, sendUmengEvent takes its name-only branch.
        reportEventWithLabel(context, e, null/*label*/);
    }

    /**
     * 报告带标签的事件
     *
     * @param context Context 对象
     * @param e       枚举量 StatEvent
     * @param label   标签
     */
    public static void reportEventWithLabel(
            @NonNull Context context, @NonNull StatEvent e, @Nullable String label) {
        // The enum is reduced to its lowercase name, for example ACCELERATE_SUCCEED becomes
        // "accelerate_succeed", so enum-based and string-based reports share one path.
        reportEventByName(context, e.getEventName(), label);
    }


    /**
     * 根据普通字符串名报告事件
     *
     * @param context   Context 对象
     * @param eventName 事件名
     * @param label     标签
     */
    public static void reportEventByName(
            @NonNull Context context, @NonNull String eventName, @Nullable String label) {
        // The JSON string is only built when the tag is loggable, so normal runs skip the
        // serialization cost.
        if (Logger.isDebugLoggable(TAG)) {
            Log.d(TAG, UmengEventReporter.buildEventJson(eventName, label, null/*params*/));
        }
        // Umeng delivery or storage happens first for every event. The HTTP submission below
        // applies only to the installed-app event.
        reportOrQueue(context, eventName, label, null/*params*/);
        if (isInstalledAppEvent(eventName)) {
            // wrapMainParam turns the single label into the Map form that buildEvent and
            // EventRecord take, because the HTTP path has no separate label field.
            reporter.submitEvent(buildEvent(eventName, EventSender.EventRecord.wrapMainParam(label)));
        }
    }

    /**
     * 报告带键值对的事件
     *
     * @param context Context 对象
     * @param e       枚举量 StatEvent
     * @param key     参数名
     * @param value   参数值
     */
    public static void reportEventWithKeyValue(
            @NonNull Context context,
            @NonNull StatEvent e,
            @NonNull String key,
            @NonNull String value) {
        // Wraps the one key/value pair in a fresh single-entry map, so the event travels through
        // the same map path as reportEventWithMap.
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        reportEventWithMap(context, e, map);
    }

    /**
     * 报告带字典参数的事件。
     *
     * @param context Context 对象
     * @param e       枚举量 StatEvent
     * @param params  字典参数
     */
    public static void reportEventWithMap(
            @NonNull Context context, @NonNull StatEvent e, @NonNull Map<String, String> params) {
        // Enum reports with parameters use the shared private path, the same one that
        // reportEventByName mirrors for labels.
        logEventMap(context, e.getEventName(), params);
    }

    /**
     * Same two-step flow as reportEventByName, but the label is always null and the params map
     * goes to both Umeng and, for the installed-app event, the HTTP reporter.
     */
    private static void logEventMap(
            @NonNull Context context,
            @NonNull String eventName,
            @NonNull Map<String, String> params) {
        if (Logger.isDebugLoggable(TAG)) {
            Log.d(TAG, UmengEventReporter.buildEventJson(eventName, null/*label*/, params));
        }
        reportOrQueue(context, eventName, null/*label*/, params);
        if (isInstalledAppEvent(eventName)) {
            // The caller's map instance goes into the EventRecord as it is, so changing it after
            // this call may affect a record not yet sent.
            reporter.submitEvent(buildEvent(eventName, params));
        }
    }

    /**
     * Decides between sending now and storing for later, based only on UMConfigure's init status.
     */
    private static void reportOrQueue
            (@NonNull Context context, @NonNull String eventName, @Nullable String label, @Nullable Map<String, String> params) {

        // Before initUmeng has completed, for example for events reported during startup before
        // initReporterAsync's task runs, the event is serialized with its label and params and
        // handed to UmengEventReporter.saveEvent instead of Umeng.
        if (!UMConfigure.getInitStatus()) {
            UmengEventReporter.saveEvent(UmengEventReporter.buildEventJson(eventName, label, params));
            return;
        }
        // Once Umeng is initialized, events go out directly and no longer pass through
        // UmengEventReporter's storage.
        sendUmengEvent(context, eventName, label, params);
    }

    /**
     * Public and does not check init status, so callers that use it directly bypass the storage in
     * reportOrQueue.
     */
    public static void sendUmengEvent(@NonNull Context context, @NonNull String eventName, @Nullable String label, @Nullable Map<String, String> params) {
        boolean isDebug = Logger.isDebugLoggable(TAG);
        //友盟统计
        if (TextUtils.isEmpty(label) && (params == null)) {
            MobclickAgent.onEvent(context, eventName);
        } else if (params == null) {
            MobclickAgent.onEvent(context, eventName, label);
        } else {
            MobclickAgent.onEvent(context, eventName, params);
        }
        if (isDebug) {
            // Logs under UmengEventReporter.TAG, although the check above uses this class's TAG,
            // so logcat filtering needs both tags in mind.
            Log.d(UmengEventReporter.TAG, "Umeng: " + UmengEventReporter.buildEventJson(eventName, label, params));
        }

    }


    @NonNull
    private static EventSender.EventRecord buildEvent(@NonNull String eventName, @Nullable Map<String, String> params) {
        // Stamps the record at build time with the wall-clock milliseconds, then adds the account
        // user id, the short id and user status from UserIdentifier, a null field, the event name
        // and the params map.
        return new EventSender.EventRecord(
                System.currentTimeMillis(),
                AccountManager.getInstance().getUserId(),
                UserIdentifier.getShortId(),
                UserIdentifier.getUserStatus(),
                null,
                eventName,
                params);
    }

    // 统计专用的枚举量
    public enum StatEvent {
        // 主位点统计
        /**
         * 进程启动数（打开app进程数）
         */
        PROCESS_START,
        PROCESS_START_ACTIVATION,

        PROCESS_START_ACTIVATION_RETENTION_2D,
        PROCESS_START_ACTIVATION_RETENTION_7D,
        PROCESS_START_ACTIVATION_RETENTION_14D,
        PROCESS_START_ACTIVATION_RETENTION_30D,

        /**
         * 成功加速游戏数，以展示为标准
         */
        ACCELERATE_START_WAY,
        ACCELERATE_SUCCEED,
        ACCELERATE_FAIL_REASON,
        ACCELERATE_STOP,
        ACCELERATE_STOP_VPNOFF_ABNORMAL,
        /**
         * 登录
         */
        ACCOUNT_LOGIN_SUCCEED,
        ACCOUNT_LOGIN_SUCCEED_PHONE,
        ACCOUNT_LOGIN_SUCCEED_THIRDPARTY,
        ACCOUNT_AUTOLOGIN_AUTHENTICATION,
        /**
         * 登出
         */
        ACCOUNT_SIGN_OUT_ABNORMAL,
        /**
         * 会员中心
         */
        PAGE_VIPCENTER_IN,
        SERVICE_PACKAGE_CLICK,
        SERVICE_PACKAGE_PAY_CLICK,
        SERVICE_PAYMENT_CLICK,
        SERVICE_PAYMENT_SUCCEED,
        SERVICE_PAYMENT_SUCCEED_CDKEY,
        /**
         * 加速模式
         */
        ACCELERATE_START_MODE_BASIS,
        ACCELERATE_START_MODE_STABLE,
        ACCELERATE_START_MODE_EXTREME,
        /**
         * 加速游戏
         */
        GAME_ACCELERATE_START,
        /**
         * 投入固定个数陀螺仪积分
         */
        EVENT_CHECKIN_CLICK,
        /**
         * 使用试用版本抽奖
         */
        EVENT_TRY_EXPIRED_INTEGRAL,
        /**
         * 使用正式版本抽奖
         */
        EVENT_PURCHASE_EXPIRED_INTEGRAL,
        /**
         * 定向流量包兑换成功
         */
        EVENT_GIFT_VIP_EXCHANGE_SUCCEED,
        /**
         * QQ音乐会员兑换成功
         */
        EVENT_GIFT_VIP_EXPENSIVE_EXCHANGE_SUCCEED,
        /**
         * 清理加速器缓存
         */
        OTHERS_CLEANUP_CLICK,
        /**
         * 创建加速器桌面便捷方式
         */
        OTHERS_SHORTCUT_CLICK,
        /**
         * 反馈问题功能
         */
        OTHERS_PROBLEM_CLICK,
        /**
         * 用户分享
         */
        EVENT_SHARE,
        /**
         * 加速成功后点击启动游戏
         */
        ACCELERATE_SUCCEED_STARTGAME_CLICK,
        /**
         * 加速报告生成
         */
        ACCELERATE_REPORT_CREATE,
        /**
         * 邀请有礼
         */
        EVENT_SHARE_H5_INVITE,
        EVENT_SHARE_H5_INVITE_QQ,
        EVENT_SHARE_H5_INVITE_SPACE,
        EVENT_SHARE_H5_INVITE_WECHAT,
        EVENT_SHARE_H5_INVITE_MOMENTS,
        EVENT_SHARE_H5_INVITE_BROWSER,
        /**
         * 绑定
         */
        ACCOUNT_THIRDPARTY_BIND_SUCCEED,
        /**
         * 解绑
         */
        ACCOUNT_THIRDPARTY_UNBIND_SUCCEED,
        /**
         * 更换手机号
         */
        ACCOUNT_PHONE_CHANGE_SUCCEED,
        ACCOUNT_PHONE_CHANGE_FAILED,
        /**
         * 通行证页面
         */
        PAGE_MODE_IN,
        /**
         * 游戏库
         */
        GAME_EDITGAME_ADD_SUCCEED,      /* 添加成功 */
        GAME_EDITGAME_REMOVE,           /* 删除 */
        GAME_EDITGAME_DOWNLOAD_START,   /* 版本更新提醒弹窗-立即更新 */
        GAME_EDITGAME_DOWNLOAD_PAUSE_NET, /* 流量下载弹窗-暂停下载 */
        GAME_EDITGAME_DOWNLOAD_PAUSE_NET_SUCCEED, /* 流量下载弹窗-继续流量下载 */
        GAME_EDITGAME_DOWNLOAD_PAUSE_USER, /* 游戏列表-暂停 */
        GAME_EDITGAME_UPDATE,           /* 游戏更新-立即更新 */
        GAME_EDITGAME_DOWNLOAD_WEB_PROMPT, /* 下载地址打开 */
        GAME_EDITGAME_ACCELERATE_DOWNLOAD_PROMPT, /* 游戏库内游戏点击弹窗展示 */
        GAME_EDITGAME_DOWNLOAD_ACCELERATE_PROMPT, /* 立即下载-加速弹窗展示 */
        GAME_EDITGAME_DOWNLOAD_CANCEL,  /* 取消下载 */
        GAME_EDITGAME_INSTALL,          /* 游戏安装-立即安装 */
        GAME_EDITGAME_DOMESTIC_SLIDE,   /* 游戏库国内游戏数据 */
        GAME_EDITGAME_OVERSEAS_SLIDE,   /* 游戏库海外游戏数据 */
        GAME_EDITGAME_REMOVE_OVERSEAS_PROMPT, /* 删除海外游戏弹窗上报 */
        /**
         * 频道图标的积分展示
         */
        PAGE_INTEGRALEXCHANGE_IN,
        /**
         * 附加游戏统计
         */
        EVENT_FRONTPAGE_PROMPT_SHOW,    // 三方游戏图标（少数游戏才有）：首页活动提示打开弹窗
        EVENT_FRONTPAGE_PROMPT_H5_CLICK,
        EVENT_STARTPAGE_AD_SHOW,        // 第三方游戏开启页广告 广告展现量
        EVENT_STARTPAGE_AD_CLICK,       // 第三方游戏开启页广告 广告点击量 点击加载
        EVENT_STARTPAGE_AD_CLICK_SUCCEED,// 第三方游戏开启页广告 广告点击量 加载成功

        // 辅助位点统计
        /**
         * 服务过期
         */
        SERVICE_VIP_EXPIRED_PUSH_INADVANCE,
        SERVICE_VIP_EXPIRED_PUSH,
        /**
         * 加速游戏时长
         */
        GAME_ACCELERATE_DURATION,
        /**
         * 加速游戏数量
         */
        GAME_ACCELERATE_QUANTITY,
        /**
         * 加速状态转变
         */
        GAME_ACCELERATE_CHANGE,
        PROCESS_START_NOT_ACTIVATION,
        PROCESS_START_RETENTION_2D,
        ACCELERATE_START_ACTIVATION,
        ACCELERATE_SUCCEED_ACTIVATION,
        ACCELERATE_START_NOT_ACTIVATION,
        ACCELERATE_SUCCEED_NOT_ACTIVATION,

        /**
         * 其他统计项目
         */
        OTHERS_INSTALLED_APP,               /* 安装了哪些app */
        OTHERS_INSTALLED_APP_GAME,          /* 安装了哪些game */
        EVENT_CHECKIN_SUCCEED, // 投入积分成功
        PAGE_MODE_IN_FRONTPAGE,
        PAGE_MODE_IN_PROMPT,

        /**
         * 国内版统计项
         */
        PAGE_MODE_ADVANCED_QA_CLICK,            // 推荐给高级用户弹窗 帮助文档
        PAGE_MODE_PROFESSIONAL_QA_CLICK,        // 推荐给专业用户后续点击 帮助文档
        PAGE_MODE_TURN_ON_CLICK_TO_ON,          // 开启电信免流 跳转到文档中的启动页截图
        PAGE_MODE_TURN_ON_CLICK_TO_VIP,         // 开启电信免流 跳转到文档中的会员页面截图
        EVENT_EXCHANGE_WEEKPLAN_2,              // 新人任务-周计划兑换礼品二次确认弹窗

        /*****************
         * UC优化
         */
        /**
         * 页面位点
         */
        PAGE_HOMEPAGE_ACTIVATED_OPERATE_DISTRIBUTION,   /* 首页流量分布弹窗*/
        PAGE_HOMEPAGE_GAMEADD_CLICK,                    /* 首页添加游戏点击*/
        PAGE_HOMEPAGE_LINE_DELAY_QA_CLICK,              /* 首页近期延迟的帮助 */
        PAGE_HOMEPAGE_EXPECTED_DELAY_QA_CLICK,          /* 首页预计延迟的帮助文档 */
        PAGE_HOMEPAGE_START,                            /* 首页开始出现时 */
        PAGE_USERCENTER_GENERAL_SETTINGS_CLICK,         /* 通用设置 */
        PAGE_ABOUTUS_IN_CLICK,                          /* 关于我们 */
        PAGE_ACCOUNT_CLICK,                             /* 用户中心点击账号 */
        PAGE_VIPCENTER_IN_CLICK,                        /* 会员中心 */
        PAGE_INTEGRALEXCHANGE_IN_CLICK,                 /* 积分页面 */
        PAGE_TASK_IN_CLICK,                             /* 用户中心点击任务 */
        PAGE_CDKEY_CLICK,                               /* 用户续费点击CDKEY */
        PAGE_CUSTOMERSERVICE_QQ_CLICK,                  /* 【在线客服】­点击QQ客服 */
        PAGE_CUSTOMERSERVICE_GROUP_CLICK,               /* 【在线客服】点击QQ群 */
        PAGE_CUSTOMERSERVICE_WECHATPUBLIC_CLICK,        /* 【在线客服】点击公众号 */
        PAGE_NEWS_IN_CLICK,                             /* 【通知消息】点击进入 */
        PAGE_LOGIN_WAY_CHOOSE_IN,                       /* 通行证点开时页面*/
        PAGE_LOGIN_IN,                                  /* 登录页面*/
        // 登录
        ACCOUNT_LOGIN_PASSWORD_LOGIN_CLICK,             /* 密码登录 */
        ACCOUNT_LOGIN_FORGETPASSWORD_CLICK,             /* 忘记密码 */
        ACCOUNT_REGISTER_IN,                            /* 注册 */
        ACCOUNT_REGISTER_CLICK,                         /* 注册点击 */
        ACCOUNT_LOGIN_THIRDPARTY_CLICK,                 /* 第三方登录 */
        GAME_ACCELERATE_DOMESTIC,                       /* 国内加速尝试 */
        GAME_ACCELERATE_DOMESTIC_SUCCEED,               /* 国内加速成功-游戏首页 */
        GAME_ACCELERATE_OVERSEAS,                       /* 海外加速尝试 */
        GAME_ACCELERATE_OVERSEAS_SUCCEED,               /* 海外加速成功-游戏首页 */
        PAGE_HOMEPAGE_ICON_SLIDE_CHANGEGAME,

        OTHERS_OPERATOR_SETTING_WIFI_CLICK,       // WiFi 运营商市场 运营商列表栏 设置 设置按钮点击
        OTHERS_OPERATOR_SETTING_4G_CLICK,         // 非WiFi 运营商市场 运营商列表栏 设置 设置按钮点击
        OTHERS_OPERATOR_SETTING_WIFI_BACK,        // WiFi 运营商市场 运营商列表栏 设置 返回
        OTHERS_OPERATOR_SETTING_4G_BACK,          // 4G 运营商市场 运营商列表栏 设置 返回
        OTHERS_OPERATOR_SETTING_ACCCEL_PROMPT,    // 运营商市场 设置加速引导弹窗
        INIT_FAIL_WHEN_APP_START,

        ACCOUNT_LOGIN_SUCCEED_THIRDPARTY_UPDATE,    /* 第三方登录成功后选择角色、更换用户 */
        PAGE_NEWS_CLICK,                            /* 查看新闻 */
        EVENT_NEWS_GO_CLICK,                        /* 新闻的执行 */

        APP_VERIFY,
        MULTI_USER,

        //游戏库搜索框
        GAME_LIST_SEARCH_CLICK,                                         //主页的搜索框点击
        GAME_LIST_SEARCH_INPUT_RESULTS_BACK_CLICK,                      //搜索框输出后结果按返回键或者点击页面
        GAME_LIST_SEARCH_INPUT_RESULTS_ADD_CLICK,                       //搜索结果点击
        GAME_LIST_SEARCH_INPUT_NO_RESULT_BACK_CLICK,                    //搜索框输出后无结果按返回键或者点击页面
        GAME_LIST_ACCELERATE_APPLY_CLICK,                               //搜索结果申请加速    游戏未在海游戏库时
        GAME_LIST_SEARCH_NO_GAME,

        // 首页移动图标逻辑重写
        EVENT_HOMEPAGE_SUSPENSION_SHOW,                                      //悬浮窗点击展示
        EVENT_HOMEPAGE_SUSPENSION_CLICK,                                //悬浮窗展示，游戏图标点击可以跳转游戏

        // 第三方游戏添加到官方游戏库的按钮
        GAME_EDITGAME_ADD_TO_OFFICIAL,
        SERVICE_TRY_PROMPT_MODE,                                //我的会员中心-弹窗             只是加速模式上有 没包含免费3颗星弹窗
        SERVICE_TRY_REQUEST,                                    //激活免费3颗星试用次数
        SERVICE_TRY_REQUEST_FAILED_WEB,                         //激活免费3颗星试用次数失败次数服务器无效 Web验证失败
        // 用户中心重新设计
        PAGE_USERCENTER_GENERAL_SETTINGS_PROGRESS,              //用户中心-通用设置-清除缓存 进度条控件
        PAGE_USERCENTER_GENERAL_SETTINGS_STORAGE,               //用户中心-通用设置-存储权限点击

        // 下载错误页面
        GAME_DOWNLOAD_ABNORMAL_SNACKBAR_SHOW,                   /* 弹窗提示暂停下载 */
        GAME_DOWNLOAD_ABNORMAL_SNACKBAR_CLICK,                  /* 弹窗提示查看详情点击 */
        GAME_DOWNLOAD_ABNORMAL_PAUSE_PROCEED,                   /* 流量下载弹窗点击继续流量下载 */
        GAME_EDITGAME_DOWNLOAD_CLICK,                           /* 游戏列表点击下载 */
        GAME_EDITGAME_DOWNLOAD_SUCCEED,                         /* 下载成功 */
        GAME_EDITGAME_DOWNLOAD_FAILED,                          /* 下载失败 */
        GAME_EDITGAME_UPDATE_CLICK,                             /* 游戏列表点击更新 */
        GAME_EDITGAME_UPDATE_SUCCEED,                           /* 更新成功 */
        GAME_EDITGAME_UPDATE_FAILED,                            /* 更新失败 */
        SERVICE_TRY_SUCCEED,                                    //我的会员中心-弹窗点击“哇，这个真强大”
        NEWUSER_GUIDE_REGISTER_PROMPT,                          // 下载游戏引导注册弹窗         含四种弹窗
        PAGE_PC_DUALLINK_CLICK,                                 // PC双联 入口点击
        PAGE_PC_DUALLINK_SCAN_AVAILABLE,                        // PC双联 启动扫描 设备可用
        PAGE_PC_DUALLINK_SCAN_UNAVAILABLE,                      // PC双联 启动扫描 设备不可用
        PAGE_PC_DUALLINK_SCAN_PAIR_SUCCEED,                     // PC双联 配对成功
        PAGE_PC_DUALLINK_SCAN_PAIR_FAILED,                      // PC双联 配对失败
        PAGE_PC_DUALLINK_SCAN_PAIR_IMPORTANT,                   // PC双联 配对前重要弹窗
        PAGE_PC_DUALLINK_SCAN_PAIR_SAME,                        // PC双联 相同网络弹窗
        PAGE_PC_DUALLINK_SCAN_PAIR_DIFFERENT,                   // PC双联 不同网络弹窗
        PAGE_USERCENTER_GENERAL_SETTINGS_ANDROID6,              // 用户中心-通用设置-开机弹出加速弹窗
        GAME_EDITGAME_DOWNLOAD_APK_AUTODEL_SHOW,                // 游戏下载-缓存安装包自动删除提示框
        PAGE_USERCENTER_GENERAL_SETTINGS_APK_AUTODEL,           // 用户中心-通用设置-缓存安装包自动删除

        // TV问卷
        ACCELERATE_STOP_SCORE_SHOW,                             // 中止加速反馈问卷 展现
        ACCELERATE_STOP_SCORE_5,                                // 中止加速反馈问卷 极佳体验
        ACCELERATE_STOP_SCORE_1234,                             // 中止加速反馈问卷 不满
        ACCELERATE_STOP_SCORE_REASON_GAME_LOGIN,                //  中止加速反馈问卷 不满 选择原因 游戏无法登录
        ACCELERATE_STOP_SCORE_REASON_BOOST_USELESS,             //  中止加速反馈问卷 不满 选择原因 加速无效
        ACCELERATE_STOP_SCORE_REASON_BOOST_WORSE,               //  中止加速反馈问卷 不满 选择原因 加速效果不好
        ACCELERATE_STOP_SCORE_REASON_BOOST_UNSTABLE,            //  中止加速反馈问卷 不满 选择原因 加速断断续
        ACCELERATE_STOP_SCORE_REASON_BOOST_OTHERBOOST,          //  中止加速反馈问卷 不满 选择原因 不在可加速或推荐加速列表
        ACCELERATE_STOP_SCORE_REASON_SELECT_INCONVENIENT,       //  中止加速反馈问卷 不满 选择原因 选择加速不方便
        ACCELERATE_STOP_SCORE_REASON_OTHERS,                    //  中止加速反馈问卷 不满 选择原因 其他
        ACCELERATE_STOP_SCORE_1234_GIFT,                        // 中止加速反馈问卷 不满 提交 领取礼品点击
        ACCELERATE_STOP_SCORE_1234_GIFT_RETRY,                  // 中止加速反馈问卷 不满 提交 收集机会再来一次点
        SCORE_1234_GIFT_REGISTER_SUCCEED,                      // 注册并领取礼品 成功点击
        ACCELERATE_STOP_SCORE_1234_GIFT_GET,                    // 中止加速反馈问卷 不满 提交 收集机会百度网盘到账
        // google 事件追踪
        GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_ADD,
        GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_CANCEL,
        GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_PAUSE,
        GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_CONTINUE,
        GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_INSTALL,
        GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_INSTALLSUCCESS,
        GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_SHOWINSTALL,
        GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_SHOWOPEN,
        GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_SHOWINSTALL_CANCEL,
        GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_SHOWINSTALL_INSTALL,
        GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_SHOWOPEN_CANCEL,
        GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_SHOWOPEN_OPEN,
        GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_SHOW_NOLONGERREMIND,

        PAGE_VIPCENTER_PULLDOWN,        // 下拉刷新
        PAGE_VIPCENTER_SWITCHTAB,       // 会员中心切换标签栏
        PAGE_INTEGRALEXCHANGE_WEEKCARD_EXCHANGE_CLICK,       // 周卡兑换
        PAGE_VIPWEEKCARD_EXCHANGE_CLICK,       // 周卡页面兑换

        OTHERS_OPERATOR_SETTING_GOOGLEAPK_INSTALL_CLICK,    // 运营商市场 设置安装谷歌相关 安装点击
        OTHERS_OPERATOR_SETTING_GOOGLEAPK_INSTALLED_CLICK,  // 运营商市场 设置安装谷歌相关 已安装点击
        OPEN_GOOGLEAPK,                                     // 打开谷歌服务
        CHECK_NOINSTALL_GOOGLESERVICE,                      // 检测没有安装谷歌服务
        OTHERS_CLEARUP_CLICK_BACK,
        OTHERS_CLEARUP_CLICK_KEY,
        OTHERS_CLEARUP_CLICK_APK,
        OTHERS_CLEARUP_APK_CLICK_CLEARUP,
        OTHERS_CLEARUP_APK_CLICK_BACK0,

        // 首页提升网络质量开启WIFI弹窗
        PAGE_MODE_TOAST_OPENWIFI,
        // cpa二次兑换确认弹窗
        PAGE_MODE_NOEFFECT_PROMPT_OPEN4G,   // CPA二次确认弹窗-开启4G
        PAGE_MODE_NOEFFECT_PROMPT_OPEN4G_CLOSE, // CPA二次确认弹窗-关闭
        PAGE_MODE_NOEFFECT_PROMPT_OPEN4GORAUXWIFI,  // CPA二次确认弹窗-开启4G或辅助信号
        PAGE_MODE_NOEFFECT_PROMPT_OPEN4GORAUXWIFI_CLOSE,    // CPA二次确认弹窗-关闭

        PAGE_INTEGRALEXCHANGE_CLICK_GETPOINTS,  // 积分页面点击任务
        PAGE_TASK_IN,                           // 进入任务页面
        PAGE_TASK_CLICK_GETGIFT,                // 任务页面点击礼包

        GAME_LIST_SEARCH_INPUT_ALL,             // 海外游戏和国内游戏搜索

        SERVICE_VIPEXPIRED_IN,                  // 进入会员过期提示页面
        SERVICE_VIPEXPIRED_CLICK,               // 会员过期页面点击
        SERVICE_SMALLPROMPT_CLOSE,              // 过期页面小提示点击
        SERVICE_BIGPROMPT_CLICK,                // 过期页面大提示点击
        SERVICE_VIPWILLEXPIRED,                 // 来自即将到期通知
        SERVICE_VIPEXPIRED,                     // 来自已经过期通知
        SERVICE_VIP_RENEW,

        PAGE_USERCENTER_VIPCARD_CLICK_POINTS,
        GAME_LIST_SEARCH_TELLUS_CLICK,
        GAME_LIST_SEARCH_TELLUSPROMPT_CLICK,

        // -------------一键绑定-------------
        GAME_LIST_SEARCH_TELLUS_MANUALINPUT_SUBMIT_CLICK,   // manual input隐私声明
        GAME_LIST_SEARCH_TELLUS_SELECTAPP_SUBMIT_CLICK,     // select app隐私声明
        ACCOUNT_LOGIN_PREFETCH,
        /**
         * 号码认证或者一键登录
         */
        PAGE_LOGIN_ONECLICK_IN,
        PAGE_LOGIN_ONECLICK_FROM,
        PAGE_LOGIN_ONECLICK_CLICK,
        /**
         * 短信登录
         */
        PAGE_LOGIN_MESSAGE_CLICK,
        /**
         * 密码登录
         */
        PAGE_LOGIN_PASSWORD_CLICK,

        PAGE_HOMEPAGE_GAMEUPDATE,              //更新了“游戏资料库”几款游戏
        PAGE_HOMEPAGE_GAMEUPDATE_SNACKBAR_CLOSE, //更新了“游戏资料库”的弹窗点击关闭
        STARTPAGE_ADVERTISING,                  // 开屏广告点击位点

        // H5加速相关
        NOSCAN_PAGE_IN,     // 未扫码页面进入
        NOSCAN_SCAN_CLICK,  // 未扫码页面扫二维码
        NOSCAN_PAGE_CLOSE, // 未扫码页面上点关闭返回

        ACCELERATING_PAGE_IN,   //加速中页面
        ACCELERATING_DATAWARNING_PROMPT,    //「确定开启流量加速」弹窗
        ACCELERATING_PAIRAGAIN_PROMPT,      // 页面上“长时间未连接弹窗
        ACCELERATING_NETWORK_SNACKBAR,  // 断网弹窗出现
        ACCELERATING_CLOSE, // 引导步骤收起时点击
        ACCELERATING_PAGE_CLOSE,    //加速中页面关闭刚马扫二维码页面

        // 扫码配对
        SCAN_PAGE_IN,
        SCAN_INSTRUCTION_CLICK,
        SCAN_PAGE_CLOSE,
        SCAN_IMPORTANT_NOTE,
        SCAN_PAIR_DIFFERENT,

        /**
         * 分渠道旧版本
         */
        ERROR_SNACKBAR_SHOW,
        /**
         * 安装页面位点
         */
        APKS_INSTALLATION, // 点击立即安装
        APKS_INSTALLATION_ERROR_PROMPT,
        ACTIVITY_INCOME_IN,

        PRIVACYREMINDER_PROMPT_SHOW,             // 隐私政策弹窗出现
        PRIVACYREMINDER_PROMPT_PRIVACY_CLICK,    // 查看隐私政策弹窗--隐私政策
        PRIVACYREMINDER_PROMPT_SERVICE_CLICK,    // 查看隐私政策弹窗--服务协议
        PRIVACYREMINDER_PROMPT_CLICK,            // 隐私政策弹窗--同意/拒绝
        ACCOUNTSETTING_PAGE_IN,                  // 账号与安全页面
        ACCOUNTSETTING_PAGE_SIGNOUT_CLICK,       // 账号与安全页面--退出登录
        ACCOUNTSETTING_PAGE_MORE_CLICK,          // 账号与安全页面--更多账号管理
        ACCOUNTSETTING_PAGE_DELETEACCOUNT_CLICK, // 账号与安全页面--注销账户
        DELETEACCOUNT_PAGE_DONTDELETE_CLICK,     // 注销页面—再等等，在看看
        DELETEACCOUNT_PAGE_CONTINUE_CLICK,       // 注销账户 点击   继续注销
        WELCOMEBACK_PROMPT_SHOW,                 // 欢迎回来弹窗

        STORAGEPERMISSION_APPLY_PROMPT_CLOSE,   // 安装页面申请权限点击暂不开启

        // 周报告
        WEEKREPORT_FULL_PAGE_IN,                 // 会员周报告进入页面
        WEEKREPORT_FULL_GAME_CLICK,              // 会员周报告点击游戏
        WEEKREPORT_FULL_SHARE,                   // 会员周报告点击分享
        WEEKREPORT_FULL_SHARE_SUCCESS_PROMPT,    // 周报告分享成功提示弹窗
        WEEKREPORT_FULL_GET_FAILURE_PROMPT,      // 会员周报告领取失败提示弹窗
        WEEKREPORT_FULL_NETWORK_ERROR_PROMPT,    // 会员周报告加载网络错误弹窗
        WEEKREPORT_FULL_DOWNLOADGAME_CLICK,      // 会员周报告点击下载游戏
        WEEKREPORT_FULL_PAGE_CLOSE,              // 会员周报告关闭
        WEEKREPORT_LOW_PAGE_IN,                  // 非会员周报告进入弹窗
        WEEKREPORT_LOW_GET_CLICK,                // 非会员周报告点击领取礼包
        WEEKREPORT_LOW_DOWNLOADGAME_CLICK,       // 非会员周报告进入挑选喜爱的游戏
        WEEKREPORT_LOW_PROMODE_CLICK,            // 非会员周报告进入立即选择专业模式
        WEEKREPORT_LOW_GET_FAILURE_PROMPT,       // 非会员周报告领取失败提示弹窗
        WEEKREPORT_LOW_NETWORK_ERROR_PROMPT,     // 非会员周报告加载网络错误弹窗
        WEEKREPORT_LOW_PAGE_CLOSE,               // 非会员周报告关闭

        //日报告
        NEXTDAYREPORT_LOGIN_PAGE_IN,             // 日报告登录后弹窗进入
        NEXTDAYREPORT_LOGIN_DOWNLOADGAME_CLICK,  // 日报告登录后弹窗进入挑选喜爱的游戏
        NEXTDAYREPORT_LOGIN_PROMODE_CLICK,       // 日报告登录后弹窗进入挑选喜爱的模式
        NEXTDAYREPORT_LOGIN_COMMENT_CLICK,       // 日报告登录后弹窗评论[前往好评]
        NEXTDAYREPORT_LOGIN_PAGE_CLOSE,          // 日报告登录后弹窗关闭
        NEXTDAYREPORT_NOLOGIN_PAGE_IN,           // 游客登录时的报告进入
        NEXTDAYREPORT_NOLOGIN_PROMODE_CLICK,     // 游客登录时进入挑选喜爱的模式
        NEXTDAYREPORT_NOLOGIN_REGISTER_CLICK,    // 游客登录时进入前往注册
        NEXTDAYREPORT_NOLOGIN_PAGE_CLOSE,        // 游客登录时关闭
        NEXTDAYREPORT_LOGIN_ACCELERATE_CLICK,    // 游客登录后弹窗弹出
        // 换肤
        USERCENTER_BOOKSTORE_CLICK,
        BOOKSTORE_PAGE_IN,
        BOOKSTORE_CLOSE_CLICK,

        GAME_EDITGAME_UNINSTALLED_PROMPT, /* 游戏被卸载让加速 */
        GAME_EDITGAME_TOAST_OPENFAIL, // 游戏被卸载让加速

        ACCELERATION_REPORT_BEFORE_PROMPT_INAPP,        // 加速前宣传弹窗曝光size
        ACCELERATION_REPORT_BEFORE_IN,                  // 加速前宣传弹窗二跳曝光size
        ACCELERATION_REPORT_BEFORE_GETVIP_CLICK,        // 加速前宣传弹窗开通会员
        ACCELERATION_REPORT_BEFORE_SHARE_CLICK,         // 加速前宣传弹窗分享加速码
        ACCELERATION_REPORT_BEFORE_RENEWAL_CLICK,       // 加速前宣传弹窗续费会员
        ACCELERATION_REPORT_BEFORE_MODE_CLICK,          // 加速前宣传弹窗选择专业模式
        NOTIFICATION_NEWS_CLICK,                        // 消息点击

        ACCELERATE_START_TIPS,                          // 「腾讯框架安装提示」弹窗
        ACCELERATE_START_LOGIN_POPUP,                   // 启动加速前的登录弹窗
        ACCELERATE_START_CLICK,                         // 启动加速按钮被点击
        ACCELERATE_TREBLE_CHANNEL_UPGRADE_GIF,          // 强制升级引导动图
        ACCELERATE_TREBLE_CHANNEL_UPGRADE_POPUP,        // 强制升级动画前的引导弹窗
        ACCELERATE_TREBLE_CHANNEL_START,                // 强制升级引导点开始启动加速

        // 第三方后台统计
        STARTPAGE,
        REQUEST_ADVERTISEMENT,
        REQUEST_ADVERTISEMENT_RESULT,

        FREEVIP_PAGE_IN,
        FREEVIP_PAGE_TASK_CLICK,
        FREEVIP_PAGE_RULES_CLICK,
        FREEVIP_PAGE_BACK_CLICK,
        FREEVIP_PAGE_VIDEOAD_PLAY,
        VIDEOAD_CONTINUE_POPUP_EXIT_CLICK,
        VIDEOAD_CONTINUE_POPUP_CONTINUE_CLICK,
        VIDEOAD_CONTINUE_POPUP_EXIT_AUTO,

        FREEVIP_PAGE_TASK_COMPLETE,
        FREEVIP_PAGE_GETAWARD_LOADING,      // 点击免费领取按钮，loading请求
        FREEVIP_PAGE_GETERROR_POPUP_CLOSE,  // 领取失败弹窗关闭，后台请求
        FREEVIP_PAGE_GETSUCCESS_POPUP_CLOSE,

        SELECT_MODE_POPUP_SHOW,
        SELECT_MODE_POPUP_CLOSE,

        SWITCH_ESHOP_ACCELERATE_CLICK,  // 时间切换到eshop加速
        SWITCH_ESHOP_ACCELERATE_SUCCEED, // 申请eshop加速成功，失败可以根据总统计减异常统计得到
        SWITCH_ESHOP_ACCELERATE_CONNECT_SUCCEED, // eshop连接成功
        SWITCH_ESHOP_TUTORIAL_POPUP_CLOSE, // 弹窗界面关闭
        SWITCH_ESHOP_DETAIL_TUTORIAL_IN,    // nintendo switch切换至eshop使用更多的详细教程
        SWITCH_ESHOP_CONNECT_WIFI_POPUP,    // 连接WiFi成功弹窗
        SWITCH_ESHOP_ACCELERATE_DISCONNECT_POPUP,   // nintendo switch连接断开弹窗

        SWITCH_ONLINE_ACCELERATE_CLICK,  // 切换s剑盾联机加速
        SWITCH_ONLINE_ACCELERATE_SUCCEED,    // 切换s剑盾联机加速申请成功
        SWITCH_ONLINE_TUTORIAL_POPUP,   // 切换s剑盾联机教程弹窗
        SWITCH_ONLINE_ACCELERATE_CONNECT_SUCCEED,   // idia与状态打开成功

        HOTSPOT_ON, // 第三方加速安卓开启蓝牙

        USERCENTER_NETWORK_DIAGNOSIS_CLICK, // 使用用户中心网络诊断的用户数
        NETWORK_DIAGNOSIS_BASIC_TESTING_IN, // 基础检测方法被使用网络诊断
        NETWORK_DIAGNOSIS_BASIC_TESTING_COMPLETED, // 基础检测方法完成网络测试
        NETWORK_DIAGNOSIS_SELECT_GAME_POPUP,    // 网络诊断弹窗选择游戏
        NETWORK_DIAGNOSIS_LAG_TESTING_IN,   // 点击卡顿检测
        NETWORK_DIAGNOSIS_TESTING_RESULT_IN,    // 进入测试结果页面
        NETWORK_DIAGNOSIS_TESTING_RESULT_FEEDBACK_CLICK,    // 测试结果点击反馈
        NETWORK_DIAGNOSIS_TESTING_RESULT_RETEST_CLICK,  // 测试结果点击重新检测

        ACCELERATING_NOTIFICATION_CLICK,    // 加速中状态下点击通知栏

        /**
         * 游戏加速页－登录页 2次确认弹窗
         */
        ACCOUNT_LOGIN_SUCCEED_LAUNCH_PAGE,      // 加速弹窗_登录
        GAME_ACCELERATE_START_PAY,              // 启动游戏弹窗_购买
        GAME_ACCELERATE_START_NOPAY,            // 启动游戏弹窗_无需购买

        CHANGE_AVATAR,                          // 更换头像
        CHANGE_NICKNAME,                        // 修改昵称

        /**
         *  外投宣传
         */
        __REGISTER,
        /**
         * Names are only lowercased, so the leading underscores stay: __LOGIN is reported as
         * "__login".
         */
        __LOGIN,
        __FINISH_PAYMENT,

        INFORMATION_LIST_ACCESS_DETAILS_CLICK, // 资讯列表点击进入资讯详情
        INFORMATION_LIST_VIDEO_AUTO_START, // 资讯列表自动播放视频
        INFORMATION_LIST_VIDEO_AUTO_START_FINISH, // 资讯列表自动播放视频完成
        INFORMATION_LIST_VIDEO_AUTO_START_CUT, // 资讯列表自动播放视频播放一半剪切详情
        INFORMATION_LIST_VIDEO_AUTO_START_FINISH_REPEAT, // 资讯列表一个播放结束另一个重播
        INFORMATION_LIST_VIDEO_AUTO_START_WIFI_4G, // 4G：WIFI状态
        INFORMATION_LIST_4G_ACCESS_DETAILS_CLICK, // 非图文4G状态点击进入资讯详情
        ENTER_INFORMATION_PAGE, // 进入资讯页面
        INFORMATION_DETAILS_PLAY_TIMES, // 资讯详情直接播放页数

        QIEHAO_RETURN_DATA_PIC, // 切号接口返回话题与游戏的结果，图文
        QIEHAO_RETURN_DATA_VID, // 切号接口返回话题与游戏的结果，视频

        CONSOLE_USER_GUIDE_POPUP,       // 云主机用户引导界面弹出
        CONSOLE_USER_GUIDE_GO_CLICK,    // 云主机用户引导前往按钮
        CONSOLE_USER_GUIDE_CANCEL_CLICK,    // 云主机用户引导取消按钮
        CONSOLE_APP_DOWNLOAD_COMPLETED, // 云主机成功下载应用

        IMPORTANT_NOTICE,   // 重要通知弹窗点击
        NOTVIP_BOOST_FOREIGN_GAMES,         /*  非会员加速海外游戏 */
        NOTVIP_BOOST_FOREIGN_GAMES_B,         /*  非会员-非加速-尝试加速-海外游戏 */

        // 支付 （Google play）
        SERVICE_PAYMENT_SUCCEED_OCTOBER_ACTIVITY,      // 10月活动

        PAGE_MODE_TURN_ON_CLICK_TO_LOGIN,

        PRIVILEGE_DETAILS,  // pc双联权益页
        ENTER_VIP_PAGE, // 点击进入推送弹窗到会员card

        HOMEPAGE_ADS_DISPLAY,
        HOMEPAGE_ADS_CLICK,

        STARTUP_PAGE_TOAST, // 启动页Toast
        BOOST_TIPS_POPUP_LOL,
        BOOST_TIPS_POPUP_LOL_SHOW,
        PROCESS_START_INSTALLED_GAME_COUNT, // 游戏添加量点击量 非渠道包注意检查
        TOP_GAME_DATA, // top游戏点击量
        INSPECT_OTHER_BOOST_APP, // 内购页面检测第三方加速器弹窗

        OTHER_CHANNEL_DOWNLOAD_POPUP,   // 自动识别非第三方渠道引导弹窗
        OTHER_CHANNEL_HOVER_BUTTON, // 自动识别非第三方渠道悬浮按钮

        LOL_REGISTRATION_BOOST, // 网络诊断界面选择英雄联盟测试

        START_PAGE_LOAD_TIME_COMPLETE, // 启动页加载完成时间

        GAME_AREA_CHOICE, // 游戏选区弹窗

        // 支付 （Google play）
        SERVICE_PAYMENT_SUCCEED_LOL_ACTIVITY,      // 台服英雄联盟玩家活动

        ANDROID_11_PERMISSION_POPUP,
        CLICK_THE_BOTTOM_NAVIGATION_BUTTON,
        INSTALLATION_COMPLETION_GUIDE,

        PAGE_LOGIN_IN_ROUTE,    // 第三方登录选路
        MY_GAME_LIST_PAGE, // 我的游戏列表页进入

        INFORMATION_LIST_HIGHQUALITYPIC_DETAILS_CLICK,      // 【高质量】图文帖列表
        INFORMATION_LIST_HIGHQUALITYVIDEO_AUTO_START,       // 视频列表
        INFORMATION_LIST_HIGHQUALITYSMALLVIDEO_AUTO_START,  // 小视频列表
        INFORMATION_LIST_HIGHQUALITYVIDEO_DETAILS_CLICK,    // 视频列表点击查看详情
        INFORMATION_LIST_HIGHQUALITYSMALLVIDEO_DETAILS_CLICK, // 小视频列表点击查看详情

        PAGE_LOGIN_IN_SUCCESS, // 第三方登录跳转成功

        HUAWEI_LOGIN_ON_HOME_PAGE_POPUP, // 首页弹窗
        HUAWEI_LOGIN_SUCCESSFUL_POPUP, // 登录成功-弹窗
        HUAWEI_LOGIN_ON_VIP_PAGE_POPUP, //查看会员页-弹窗
        HUAWEI_BOOST_INIT, // 华为加速页加圈
        HUAWEI_BOOST, // 华为开始加速
        AGREEMENT_POPUP,
        WATCH_CHUNJIE_MISSION_VIDEO, // 观看春节任务视频
        GET_MISSION_GIFT_SUCCESS,
        GET_MISSION_GIFT_FAIL,
        CLICK_CHUNJIE_VIDEO_BUTTON,

        VIP_IS_ABOUT_TO_EXPIRE_POPUP, // 会员即将过期弹窗
        VIP_HAS_EXPIRED_POPUP,

        SUBMIT_QUESTION, //提交问题
        CLICK_CUSTOMER_SERVICE, //点击客服，
        CLICK_QUESTION_BUTTON, //点击sos问题

        JUDGE_WHETHER_VPN_IS_ON, // 判断VPN状态
        VPN_PERMISSION_POPUP, // vpn授权
        VPN_OPEN_RESULT, // vpn启动权限结果

        PAGE_CODEINPUT_RESULT,
        PAGE_CODEINPUT_IN,
        PAGE_CODEINPUT_CLICK,

        VIP_RECEIVE_WINDOW_SHOW,
        VIP_RECEIVE_WINDOW_CLICK,
        VIP_RECEIVE_FAIL,

        PAGE_LOGIN_CHOOSEWAY_IN,
        PAGE_LOGIN_CHOOSEWAY_CLICK,
        PAGE_LOGIN_CHOOSEWAY_FROM,

        PAGE_LOGIN_OTHERWAY_IN,
        PAGE_LOGIN_OTHERWAY_FROM,
        PAGE_LOGIN_OTHERWAY_CLICK,
        PAGE_LOGIN_OTHERWAY_CODERESULT,
        PAGE_LOGIN_OTHERWAY_SIGNRESULT,

        APP_LAUNCHTIME,
        DEVICE_LOW_MEMORY,
        START_ACC_PROGRESS,

        GUIDANCE_DOWNLOAD_INFORMATION_APPEARS, // 引导页下载网络信息层的出现
        GUIDANCE_DOWNLOAD_INFORMATION_CLICK, // 点击引导页信息层的手动下载
        NO_AUTO_DOWNLOAD_GAME, // 不在自动下载库的游戏添加数据统计位点（所有游戏）
        AUTO_DOWNLOAD, // 下载自动下载库的游戏（所有游戏）
        CLICK_GAME_INSTALL, // 点击安装游戏
        FAKE_ACCEL_GAME, //小游戏刷榜游戏


        SERVICE_CLICK, // 点击进入用户中心客服页面
        PAGE_PEOPLE_SERVICE_CLICK,
        ANTIOFFLINE_SETTING_COURSE_CLICK, // 反断网教程点击

        GUIDE_HOMEPAGE_OPENWIFI4G_SHOW, // 引导层开启定向流量显示
        GUIDE_HOMEPAGE_PUP_ANTIOFFLINE_SHOW, // 设置反断网显示
        GUIDE_HOMEPAGE_PUP_ANTIOFFLINE_CLICK, // 设置反断网-点击
        ANTIOFFLINE_SETTING_COURSE_IN, // 反断网教程进入点击

        ACCELERATE_DETAILS_PAGE_DISPLAY, // 游戏加速总加速页面
        ACCELERATE_DETAILS_PAGE_CLICK, // 游戏加速总加速页面点击
        ACCELERATE_MODE_POPUP_DISPLAY, // 游戏首页标准加速弹窗
        ACCELERATE_MODE_POPUP_CLICK, // 游戏首页标准加速弹窗-点击
        ACCELERATE_SUMMARY_PAGE_DISPLAY, // 加速汇总界面
        ACCELERATE_SUMMARY_PAGE_CLICK, // 加速汇总界面

        /**
         * The semicolon ends the constant list. Adding or renaming a constant changes only that
         * constant's event name, because names come from constant names and not from positions.
         */
        HUAWEI_PAY_NOTIFY_FAIL; // 付费回调接口失败位点，失败提交订单，成功不提交

        /**
         * Holds the event name for each constant, indexed by ordinal and filled once when the enum
         * class initializes.
         */
        private static final String[] eventNames;

        static {
            // 事件名为枚举名的小写形式，同时校验序号与下标一致
            final StatEvent[] events = StatEvent.values();
            // One slot per constant, sized from values() so every ordinal has an entry.
            eventNames = new String[events.length];
            // A fixed locale keeps names the same on every device; under a Turkish default locale,
            // "PROCESS_START" would lowercase with a dotless i and no longer match the names
            // expected elsewhere.
            final Locale locale = Locale.US;
            // Walks from the last constant down to index 0. The order does not affect the result,
            // since each slot is written independently.
            for (int i = events.length - 1; i >= 0; --i) {
                StatEvent e = events[i];
                // If the check fails, the exception is thrown inside the static initializer, so
                // the first use of StatEvent would fail with ExceptionInInitializerError.
                if (e.ordinal() != i) {
                    throw new RuntimeException("Invalid StatisticDefault.Event Defines: " + e);
                }

                // For example, PAGE_VIPCENTER_IN at its ordinal is stored as "page_vipcenter_in".
                eventNames[i] = e.name().toLowerCase(locale);
            }
        }

        /**
         * Returns the precomputed name by array lookup, so no string is built on each report.
         */
        public final String getEventName() {
            final int ordinal = this.ordinal();
            return eventNames[ordinal];
        }

    }

    /**
     * 返回 A/B 测试方案标签
     */
    public static String getPlanTag() {

        // Computed on the first call and then reused, so a scheme change after that first call
        // does not change the tag. For a scheme value S, the tag is "plan_" followed by S.
        if (planName == null) {
            planName = "plan_" + ABTestManager.getScheme();
        }
        return planName;
    }


    /**
     * Both a null and an empty user id count as unbound and give "no bind"; any other string gives
     * "bind".
     */
    public static String getBindStatus(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return "no bind";
        } else {
            return "bind";
        }
    }

    /**
     * Compares the current mode's ordinal with AccelMode ordinals: ORDINARY gives "Standard",
     * STABLE gives "Advanced", and any other ordinal gives "PRO".
     */
    public static String getAccelModeName() {
        int mode = ActivityAccelMode.getCurrentModeOrdinal();
        String modeName;

        if (mode == AccelSettings.AccelMode.ACCEL_MODE_ORDINARY.ordinal()) {
            modeName = "Standard";
        } else if (mode == AccelSettings.AccelMode.ACCEL_MODE_STABLE.ordinal()) {
            modeName = "Advanced";
        } else {
            modeName = "PRO";
        }
        return modeName;
    }

    /**
     * Builds parameters from the current connection type and user status for use with
     * reportEventWithMap. A connection type not listed in the switch adds no "network" entry, so
     * the map may hold only "userStatus".
     */
    public static HashMap<String, String> getStatusParams(Activity activity) {
        HashMap<String, String> formatParams = new HashMap<>();
        // Mobile data is labelled "4g" whatever the actual mobile technology, and dual connections
        // are joined with "+", for example WIFI_AND_MOBILE becomes "wifi+4g".
        switch (NetworkHelper.getConnectionType(activity)) {
            case DISCONNECT:
                formatParams.put("network", "no network connection");
                break;
            case WIFI:
                formatParams.put("network", "wifi");
                break;
            case DUAL_WIFI:
                formatParams.put("network", "wifi+wifi");
                break;
            case MOBILE:
                formatParams.put("network", "4g");
                break;
            case DUAL_WIFI_AND_MOBILE:
                formatParams.put("network", "wifi+wifi+4g");
                break;
            case WIFI_AND_MOBILE:
                formatParams.put("network", "wifi+4g");
                break;
        }
        // %d needs an integral user status, and the value is recorded as its decimal string, so
        // status 2 becomes "2".
        formatParams.put("userStatus", String.format("%d", UserIdentifier.getUserStatus()));
        return formatParams;
    }


    /**
     * Puts a duration in milliseconds into a bucket whose upper bound is inclusive: 1000 gives
     * "0-1s", 1001 gives "1-2s", 4000 gives "3-4s", 4001 gives "over_4s". Zero and negative values
     * fall in "0-1s".
     */
    public static String getDurationRange(long duration) {

        String format;
        if (duration <= 1000) {
            format = "0-1s";
        } else if (duration <= 2000) {
            format = "1-2s";
        } else if (duration <= 3000) {
            format = "2-3s";
        } else if (duration <= 4000) {
            format = "3-4s";
        } else {
            format = "over_4s";
        }
        return format;
    }


}
