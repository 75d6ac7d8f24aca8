/*
 * Keeps the app's user settings in memory and writes each change through to a PrefsStore named
 * "settings", or to one passed in for tests. The constructor loads every cached value once from
 * storage, with a default per key. After that, getters return the cached fields, and most setters
 * compare against the cache and call setValue2 only when the value differs. Many yes/no markers
 * are packed as bits of two long bitmaps, changed through setCommonFlag/setCommonFlag2 and
 * updateFlagBitmap. RetentionTracker shares the same store for the activation day and retention
 * milestones, and init or create must run before getInstance returns non-null.
 */
package cn.valnetia.gamemaster.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dalvolin.common.utils.CalendarUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.valnetia.gamemaster.security.DateUtil;
import cn.valnetia.gamemaster.security.EventRecords;

/**
 * 保存用户的配置
 */
public class ConfigManager {

    /**
     * Storage key names. The constructor reads each stored value by these exact strings, so
     * changing a string makes existing installs fall back to that key's default value.
     */
    private static final String KEY_ACTIVATION = "activation";
    private static final String KEY_RETENTION = "retention";
    private static final String KEY_LAST_DAY_ACTIVE = "last_day_statistic_active";
    private static final String KEY_GUID_PAGE_VERSION = "guid_page_version";
    private static final String KEY_COMMON_FLAG = "common_flag";
    private static final String KEY_COMMON_FLAG2 = "common_flag_2";
    private static final String KEY_TO_SEND_USAGE_STATE_NOTIFICATION = "toSendUsageStateNotification";
    private static final String KEY_DAY_OF_SETTING_VALUE_REPORT = "day_setting_value_report";
    private static final String KEY_USE_TEST_UMKEY = "use_test_umkey";
    private static final String KEY_DAY_OF_REMIND_VIP_WILL_EXPIRE = "day_of_remind_vip_will_expired";
    private static final String KEY_USER_LAST_SELECTED_ACC_MODE = "user_last_selected_acc_mode";
    private static final String KEY_CLICK_START_ACCEL_TIMES = "click_start_accel_times";
    private static final String KEY_LAST_DAY_OF_OPEN_SCREEN_DIALOG = "last_day_of_open_screen_dialog";
    private static final String KEY_LAST_START_ACCEL_MILLIS = "last_start_accel_millis";
    private static final String KEY_LAST_DAY_OF_UNLOGIN_AUTO_REMIND_TASK = "last_day_of_unlogin_auto_remind_task";
    private static final String KEY_ACCELERATE_QUANTITY_MAX = "accelerate_quantity_max";
    private static final String KEY_ACCELERATE_QUANTITY_DAY = "accelerate_quantity_day";
    private static final String KEY_SWITCH_ACCEL = "switch_accel";
    private static final String KEY_USER_LOGIN_NAME = "user_login_name";
    private static final String KEY_USER_NICK_NAME = "user_nick_name";
    private static final String KEY_USER_AVATAR = "user_avatar";
    private static final String KEY_UPDATE_UNIONID_NOW_DAY = "key_update_unionid_now_day";
    private static final String KEY_SEARCH_HISTORY_CONTENT = "key_search_history_content";
    private static final String KEY_SEND_AUTO_BUY_TIME = "key_send_auto_buy_time";
    private static final String KEY_SEND_NOTIFICATION_AUTO_BUY_TIME = "key_send_notification_auto_buy_time";
    private static final String KEY_SEND_WILL_AUTO_BUY_TIME = "key_send_will_auto_buy_time";
    private static final String KEY_SUBSCRIBE_TIME = "key_subscribe_time";
    private static final String KEY_USER_HAS_SEEN_MY_GAME = "key_user_has_seen_my_game";
    private static final String KEY_HAS_SHOW_REMOVE_GAME_DIALOG = "key_has_show_remove_game_dialog";
    private static final String KEY_HAS_GAME_DOWNLOAD_FAILED = "key_has_game_download_failed";
    private static final String KEY_HAS_DOWNLOAD_FAILED_NOTIFICATION = "key_has_download_failed_notification";
    private static final String KEY_HAS_CLICK_NO_SHOW_ACC_PREVENT_STOP_TUTORIAL = "key_has_click_no_show_acc_prevent_stop_tutorial";
    private static final String KEY_HAS_SHOW_QUESTIONNAIRE = "key_has_show_questionnaire";
    private static final String KEY_HAS_CHANCE_GET_QUESTION_COUPON = "key_has_chance_get_question_coupon";
    private static final String KEY_ACTIVATE_VERSION_CODE = "key_activate_version_code";
    private static final String KEY_LAST_CLEAN_RAM_TIME = "key_last_clean_ram_time";
    private static final String KEY_LAST_CLEAN_RAM_VALUE = "key_last_clean_ram_value";
    private static final String KEY_TWO_DAY_VIP_EXPIRED_NOTIFY = "key_two_day_vip_expired_notify";
    private static final String KEY_ONE_DAY_VIP_EXPIRED_NOTIFY = "key_one_day_vip_expired_notify";
    private static final String KEY_VIP_EXPIRED_NOTIFY = "key_vip_expired_notify";
    private static final String KEY_LOGIN_WAY = "key_login_way";
    private static final String KEY_H5_GAME_REMIND_CLICK_DAY = "key_h5_game_remind_click_day";
    private static final String KEY_BOOKSTORE_LAST_SHOW_TITLE = "key_bookstore_last_show_title";
    private static final String KEY_BOOKSTORE_TILE_LAST_UPDATE_TIME = "key_bookstore_tile_last_update_time";
    private static final String KEY_BOOKSTORE_HAS_CLICKED = "key_bookstore_has_clicked";
    private static final String KEY_LOGINED = "key_logined";
    private static final String KEY_TOURIST_USER_ID = "key_tourist_user_id";
    private static final String KEY_COMPLETE_FREE_VIP_TASK_TIMES = "key_complete_free_vip_task_times";
    private static final String KEY_MY_GAME_UPDATE_GAMES = "key_my_game_update_games";
    private static final String KEY_LOG_CATCH_LOG_FILE_NAME = "key_log_catch_log_file_name";
    private static final String KEY_SHOW_IMPORTANT_NOTICE_TIME = "key_show_important_notice_time";
    private static final String KEY_IMPORTANT_NOTICE_VERSION = "key_important_notice_version";
    private static final String KEY_HOME_PAGE_AD_RED_POINT_DETAIL = "key_home_page_ad_red_point_detail";
    private static final String KEY_LAST_SELECT_GAME_AREA = "key_last_select_game_area";
    private static final String KEY_DEBUG_VPN_PROXY_MODE = "key_debug_vpn_proxy_mode";
    private static final String KEY_LAST_LOCALE = "key_last_locale";
    private static final String KEY_ACC_PLAY_MODE_ANIM_STATUS = "key_acc_play_mode_anim_status";
    private static final String KEY_LOCATION_RATIONALE_SHOWN = "key_location_rationale_shown";

    /**
     * Shared instance, null until init or create runs. create replaces it unconditionally, while
     * init refuses to build a second one.
     */
    private static ConfigManager instance = null;

    /**
     * Backing store for every persisted field. Setters write through it with setValue2, and the
     * inner RetentionTracker reads and writes through it too.
     */
    private final PrefsStore settings;

    private boolean activated;
    /**
     * Built in the constructor only after settings is assigned, because the tracker's own
     * constructor reads KEY_RETENTION from that store.
     */
    private RetentionTracker retention;
    /**
     * Day value persisted under KEY_LAST_DAY_ACTIVE. getSessionState returns it and
     * setLastDayStatistic changes it.
     */
    private int lastDayStatistic;
    private int guidPageVersion;
    /**
     * Bitmap of single-bit markers, addressed by mask. Its stored default 0x200 is bit 9, so
     * hasCommonFlagBit9 reads true on an install that has never stored the bitmap.
     */
    private long commonFlag;
    /**
     * Second bitmap with default 0, changed only through setCommonFlag2 so that every change is
     * persisted.
     */
    private long commonFlag2;
    private int dayOfSettingValueReport;
    /**
     * In-memory only: no setter writes it to storage. It starts at -1 on every construction and is
     * what getLastDayOfOpenScreenDialogAlias returns.
     */
    private int sessionState = -1;
    private boolean useTestUmkey;
    private int dayOfRemindVipWillExpire;
    /**
     * -1 when no mode has ever been stored.
     */
    private int userLastSelectedAccMode;
    private long lastStartAccelMillis;
    private int clickStartAccelTimes;

    private int lastDayOfOpenScreenDialog;
    private int lastDayOfUnloginAutoRemindTask;

    /**
     * Immutable pair. setAccelerateQuota swaps in a new object rather than editing this one.
     */
    private AccelerateQuota accelerateQuota;

    private boolean switchAccel;

    private boolean toSendUsageStateNotification;

    private String userLoginName;
    private String userNickName;
    private String userAvatar;
    private int keyUpdateUnionidNowDay;
    private String searchHistoryContent;
    /**
     * These send times and subscribeTime all load with -1 when nothing is stored, which callers
     * can treat as never recorded.
     */
    private long sendAutoBuyTime;
    private long sendNotificationAutoBuyTime;
    private long sendWillAutoBuyTime;
    private long subscribeTime;

    // 用户是否看过游戏圈
    private boolean userHasSeenMyGame;
    // 是否显示过移除游戏对话框
    private boolean hasShowRemoveGameDialog;
    private boolean gameDownloadFailed;
    private boolean hasDownloadFailedNotification;

    private boolean hasClickNoShowAccPreventStopTutorial;
    private boolean hasShowQuestionnaire;
    private boolean hasChanceGetQuestionCoupon;
    private int activateVersionCode;

    // 存储，上次进行内存清理的时间
    private long lastCleanRamTime;
    private int lastCleanRamValue;

    // VIP 到期提示相关
    private String twoDayVipExpiredNotify;
    /**
     * Each of these three record strings is built by EventRecords.upsertRecord and tested by
     * EventRecords.containsRecord, keyed by a user id and a time string.
     */
    private String oneDayVipExpiredNotify;
    private String vipExpiredNotify;

    private String loginWay;

    // h5游戏提醒
    private int h5GameRemindClickDay; // 点击h5游戏提醒的日期

    // 读书首页
    private String bookstoreLastShowTitle;
    private boolean bookstoreHasClicked;
    private long bookstoreTileLastUpdateTime;
    /**
     * Only setLogined changes this, and it can only turn it from false to true.
     */
    private boolean logined;
    private String touristUserId;

    // 完成免费任务的次数
    private int completeFreeVipTaskTimes;

    private String myGameUpdateGames;
    // 日志抓取时，记录创建的日志文件名
    private String logCatchLogFileName;
    /**
     * Set to -1 in the constructor, then immediately replaced by the stored value or 0, so -1 does
     * not survive construction.
     */
    private long showImportantNoticeTime; // 重要公告最后一次显示的时间
    private int importantNoticeVersion; // 本地对应的重要公告版本号
    // 首页广告红点标志
    private String homePageAdRedPointDetail;

    // 最后选中的游戏所在地区
    private String lastSelectGameArea;

    /**
     * Written unconditionally by setDebugVpnProxyMode; 0 when nothing is stored.
     */
    private int debugVpnProxyMode;

    /**
     * Loads every cached field from storage. A null testStorage means the store named "settings"
     * opened on the application context. Fields are read one by one with per-key defaults, and an
     * install that has never been activated gets commonFlag bit 45 set and persisted before
     * construction ends.
     */
    private ConfigManager(@NonNull Context context, @Nullable PrefsStore testStorage) {
        // Of these -1 starts, sessionState keeps its -1, while the other two are overwritten from
        // storage further down.
        this.sessionState = -1;
        this.showImportantNoticeTime = -1L;
        this.importantNoticeVersion = -1;
        if (testStorage == null) {
            testStorage = new PrefsStore(context.getApplicationContext(), "settings");
        }
        // Must be assigned before the RetentionTracker below is created, since that tracker reads
        // from settings inside its constructor.
        this.settings =  testStorage;
        // 从设置中读取激活状态
        this.activated = settings.getBoolean(KEY_ACTIVATION, false);
        // 留存率
        this.retention = new RetentionTracker();
        // 最后统计活跃的日期
        this.lastDayStatistic = settings.getInt(KEY_LAST_DAY_ACTIVE, 0);
        this.guidPageVersion = settings.getInt(KEY_GUID_PAGE_VERSION, 0);
        // The default 0x200 is bit 9. Once any bit change stores the bitmap, the stored value is
        // used instead.
        this.commonFlag = settings.getLong(KEY_COMMON_FLAG, 0x200);
        this.commonFlag2 = settings.getLong(KEY_COMMON_FLAG2,0L);

        // The default passed is the field's own current value, which is still false here because
        // Java zero-initialises boolean fields.
        this.toSendUsageStateNotification = settings.getBoolean(KEY_TO_SEND_USAGE_STATE_NOTIFICATION, toSendUsageStateNotification);

        this.dayOfSettingValueReport = settings.getInt(KEY_DAY_OF_SETTING_VALUE_REPORT, 0);

        this.useTestUmkey = settings.getBoolean(KEY_USE_TEST_UMKEY, false);

        this.dayOfRemindVipWillExpire = settings.getInt(KEY_DAY_OF_REMIND_VIP_WILL_EXPIRE, 0);

        this.userLastSelectedAccMode = settings.getInt(KEY_USER_LAST_SELECTED_ACC_MODE, -1);

        this.clickStartAccelTimes = settings.getInt(KEY_CLICK_START_ACCEL_TIMES, 0);

        this.lastDayOfOpenScreenDialog = settings.getInt(KEY_LAST_DAY_OF_OPEN_SCREEN_DIALOG, 0);

        this.lastStartAccelMillis = settings.getLong(KEY_LAST_START_ACCEL_MILLIS, 0L);
        this.lastDayOfUnloginAutoRemindTask = settings.getInt(KEY_LAST_DAY_OF_UNLOGIN_AUTO_REMIND_TASK, 0);

        // 读取加速额度
        {
            // Both quota numbers default to 0 when absent and are kept together in one
            // AccelerateQuota object.
            int qm = settings.getInt(KEY_ACCELERATE_QUANTITY_MAX, 0);
            int qd = settings.getInt(KEY_ACCELERATE_QUANTITY_DAY, 0);
            this.accelerateQuota = new AccelerateQuota(qm, qd);
        }

        this.switchAccel = settings.getBoolean(KEY_SWITCH_ACCEL, false);

        // 如果用户没有激活过, 那么在这里设置用户的 FLAG bit45
        if (!this.activated) {
            // setCommonFlag persists through updateFlagBitmap, which writes only if bit 45 was not
            // already set. Until activate() stores true, every construction repeats this check.
            this.setCommonFlag(1L << 45, true);
        }

        // user_login_name, 默认为空字符串
        this.userLoginName = settings.getString(KEY_USER_LOGIN_NAME, "");

        this.userNickName = settings.getString(KEY_USER_NICK_NAME, "");
        this.userAvatar = settings.getString(KEY_USER_AVATAR, "");

        this.keyUpdateUnionidNowDay = settings.getInt(KEY_UPDATE_UNIONID_NOW_DAY, 0);
        this.searchHistoryContent = settings.getString(KEY_SEARCH_HISTORY_CONTENT, "");

        // A -1 default marks a time as never recorded for the auto-buy times and subscribeTime.
        this.sendAutoBuyTime = settings.getLong(KEY_SEND_AUTO_BUY_TIME, -1);
        this.sendNotificationAutoBuyTime = settings.getLong(KEY_SEND_NOTIFICATION_AUTO_BUY_TIME, -1);
        this.sendWillAutoBuyTime = settings.getLong(KEY_SEND_WILL_AUTO_BUY_TIME, -1);
        this.subscribeTime = settings.getLong(KEY_SUBSCRIBE_TIME,-1);
        this.userHasSeenMyGame = settings.getBoolean(KEY_USER_HAS_SEEN_MY_GAME, false);
        this.hasShowRemoveGameDialog = settings.getBoolean(KEY_HAS_SHOW_REMOVE_GAME_DIALOG, false);
        this.gameDownloadFailed = settings.getBoolean(KEY_HAS_GAME_DOWNLOAD_FAILED, false);
        this.hasDownloadFailedNotification = settings.getBoolean(KEY_HAS_DOWNLOAD_FAILED_NOTIFICATION, false);

        this.hasClickNoShowAccPreventStopTutorial =
                settings.getBoolean(KEY_HAS_CLICK_NO_SHOW_ACC_PREVENT_STOP_TUTORIAL, false);
        this.hasShowQuestionnaire = settings.getBoolean(KEY_HAS_SHOW_QUESTIONNAIRE, false);
        this.hasChanceGetQuestionCoupon = settings.getBoolean(KEY_HAS_CHANCE_GET_QUESTION_COUPON, false);
        this.activateVersionCode = settings.getInt(KEY_ACTIVATE_VERSION_CODE, 0);
        this.lastCleanRamTime = settings.getLong(KEY_LAST_CLEAN_RAM_TIME, 0L);
        this.lastCleanRamValue = settings.getInt(KEY_LAST_CLEAN_RAM_VALUE, 0);
        // VIP 保存到期提醒
        this.twoDayVipExpiredNotify = settings.getString(KEY_TWO_DAY_VIP_EXPIRED_NOTIFY, "");
        this.oneDayVipExpiredNotify = settings.getString(KEY_ONE_DAY_VIP_EXPIRED_NOTIFY, "");
        this.vipExpiredNotify = settings.getString(KEY_VIP_EXPIRED_NOTIFY, "");

        // 登录方式
        this.loginWay = settings.getString(KEY_LOGIN_WAY, "");

        // h5游戏提醒
        this.h5GameRemindClickDay = settings.getInt(KEY_H5_GAME_REMIND_CLICK_DAY, 0);

        // 读书首页
        this.bookstoreLastShowTitle = settings.getString(KEY_BOOKSTORE_LAST_SHOW_TITLE, "");
        this.bookstoreTileLastUpdateTime = settings.getLong(KEY_BOOKSTORE_TILE_LAST_UPDATE_TIME, 0L);
        this.bookstoreHasClicked = settings.getBoolean(KEY_BOOKSTORE_HAS_CLICKED, false);
        this.logined = settings.getBoolean(KEY_LOGINED, false);
        this.touristUserId = settings.getString(KEY_TOURIST_USER_ID, "");

        // 完成免费任务的次数
        this.completeFreeVipTaskTimes = settings.getInt(KEY_COMPLETE_FREE_VIP_TASK_TIMES, 0);

        this.myGameUpdateGames = settings.getString(KEY_MY_GAME_UPDATE_GAMES, "");
        this.logCatchLogFileName = settings.getString(KEY_LOG_CATCH_LOG_FILE_NAME, "");
        // Replaces the -1 assigned at the top with the stored time, or 0 when none is stored.
        this.showImportantNoticeTime = settings.getLong(KEY_SHOW_IMPORTANT_NOTICE_TIME, 0L);
        // -1 when no notice version has been stored yet.
        this.importantNoticeVersion = settings.getInt(KEY_IMPORTANT_NOTICE_VERSION, -1);
        this.homePageAdRedPointDetail = settings.getString(KEY_HOME_PAGE_AD_RED_POINT_DETAIL, "");
        this.lastSelectGameArea = settings.getString(KEY_LAST_SELECT_GAME_AREA, "");
        this.debugVpnProxyMode = settings.getInt(KEY_DEBUG_VPN_PROXY_MODE,0);
    }

    /**
     * Production entry point. It throws IllegalStateException if an instance already exists, and
     * otherwise delegates to create with the default store.
     */
    public static void init(@NonNull Context ctx) {
        if (instance != null) {
            throw new IllegalStateException("ConfigManager instance already exists");
        }
        create(ctx, null);
    }

    /**
     * 创建实例。
     * <p>应用正常运行时，应使用此方法，
     * 或更通常的 {@link #init(Context)} 方法。
     * <p>但是测试代码中，能用此方法指定 storage.
     * @param ctx 不能为 null. 之所以传入 Context, 是因为要从其得到其中的 app context
     * @param testStorage 测试时，传递一个 storage 对象。
     *                    传入 null, 则使用默认的 "settings" 存储
     */
    public static void create(@NonNull Context ctx, @Nullable PrefsStore testStorage) {
        // Unlike init, overwrites any existing instance. References obtained earlier from
        // getInstance keep pointing at the old object and its cached values.
        ConfigManager.instance = new ConfigManager(ctx, testStorage);
    }

    /**
     * Returns null until init or create has run.
     */
    public static ConfigManager getInstance() {
        return instance;
    }

    public void save() {
        this.settings.clear();
    }

    /**
     * 判断是否已经激活
     */
    public boolean isActivated() {
        return this.activated;
    }

    /**
     * 激活. 一旦激活, 就不能再设置回未激活状态了.
     */
    public void activate() {
        // The guard makes activation one-way, so only the first call records a day.
        if (!this.activated) {
            // setRetentionValue replaces the whole retention word with today's day number masked
            // to 24 bits. Any milestone bits recorded before activation are therefore cleared. For
            // example, day 19000 leaves retentionBits equal to 19000.
            this.retention.setRetentionValue(CalendarUtils.todayDayNumber());
            this.activated = true;
            // Written after the retention day has been saved, so storage shows activated only once
            // a day value exists for getMilestone.
            this.settings.setValue2(KEY_ACTIVATION, this.activated);
        }
    }

    /**
     * 应用设置：权限获得后的首次完整启动即激活，之后的调用不再改变状态
     */
    public void applySettings() {
        activate();
    }

    /**
     * 定位权限说明对话框只显示一次：第一次调用返回 true 并记下已显示，之后返回 false
     */
    public boolean isLocationRationaleDialogEnabled() {
        // Reads storage directly on each call rather than a cached field.
        boolean enabled = !this.settings.getBoolean(KEY_LOCATION_RATIONALE_SHOWN, false);
        if (enabled) {
            // Storing true before returning means the caller gets true only once per store. Every
            // later call returns false, whether or not the dialog was actually shown.
            this.settings.setValue2(KEY_LOCATION_RATIONALE_SHOWN, true);
        }
        return enabled;
    }

    /**
     * 获取激活时记录的日期值（以天为单位）
     */
    public int getRetention() {
        // Returns only the low 24-bit day value; milestone bits 24–27 are masked away.
        return this.retention.getRetentionValue();
    }

    /**
     * 获取留存率时间跟踪器
     */
    @NonNull
    public RetentionTracker getRetentionTracker() {
        return this.retention;
    }

    /**
     * 获取最后统计活跃的日期
     */
    public int getSessionState() {
        // Returns lastDayStatistic, persisted under KEY_LAST_DAY_ACTIVE. The in-memory
        // sessionState field is returned by getLastDayOfOpenScreenDialogAlias instead.
        return this.lastDayStatistic;
    }

    /**
     * 设置最后统计活跃的日期
     * @param sessionState 跟 {@link #getSessionState()} 返回值含义一样
     */
    public void setLastDayStatistic(int sessionState) {
        // Writes only on change, so reporting the same day again costs no storage write.
        if (this.lastDayStatistic != sessionState) {
            this.lastDayStatistic = sessionState;
            this.settings.setValue2(KEY_LAST_DAY_ACTIVE, this.lastDayStatistic);
        }
    }

    public String getBookstoreLastShowTitle() {
        return bookstoreLastShowTitle;
    }

    public void setBookstoreLastShowTitle(String bookstoreLastShowTitle) {
        // Writes only when the new title differs from the cached one.
        if (!this.bookstoreLastShowTitle.equals(bookstoreLastShowTitle)) {
            this.bookstoreLastShowTitle = bookstoreLastShowTitle;
            this.settings.setValue2(KEY_BOOKSTORE_LAST_SHOW_TITLE, this.bookstoreLastShowTitle);
        }
    }

    public long getBookstoreTileLastUpdateTime() {
        return bookstoreTileLastUpdateTime;
    }

    public void setBookstoreTileLastUpdateTime(long bookstoreTileLastUpdateTime) {
        // Skips the write when the timestamp is unchanged.
        if (this.bookstoreTileLastUpdateTime != bookstoreTileLastUpdateTime) {
            this.bookstoreTileLastUpdateTime = bookstoreTileLastUpdateTime;
            this.settings.setValue2(KEY_BOOKSTORE_TILE_LAST_UPDATE_TIME, this.bookstoreTileLastUpdateTime);
        }
    }

    public boolean isBookstoreClicked() {
        return bookstoreHasClicked;
    }

    /**
     * Writes on every call, even if the flag is already true. There is no path back to false here.
     */
    public void markBookstoreClicked() {
        this.bookstoreHasClicked = true;
        this.settings.setValue2(KEY_BOOKSTORE_HAS_CLICKED, this.bookstoreHasClicked);
    }

    public boolean isLogined() {
        return logined;
    }

    public void setLogined() {
        // One-way: once true, later calls return early without touching storage.
        if (logined) {
            return;
        }
        this.logined = true;
        this.settings.setValue2(KEY_LOGINED, this.logined);
    }

    public String getTouristUserId() {
        return touristUserId;
    }

    public void setTouristUserId(String userId) {
        // Null or empty ids are ignored, so the stored id cannot be cleared through this method. A
        // non-empty id is written even if it equals the cached one.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        this.touristUserId = userId;
        this.settings.setValue2(KEY_TOURIST_USER_ID, this.touristUserId);
    }

    /**
     * 获取存储的“产品介绍页”的版本号
     */
    public int getGuidPageVersion() {
        return this.guidPageVersion;
    }

    /**
     * 设置“产品介绍页”的版本号
     */
    public void setGuidPageVersion(int value) {
        // Writes only on change, like most setters here.
        if (this.guidPageVersion != value) {
            this.guidPageVersion = value;
            this.settings.setValue2(KEY_GUID_PAGE_VERSION, this.guidPageVersion);
        }
    }

    /**
     * Sets or clears every bit of the mask bitIndex (a mask, not a bit position) in commonFlag.
     * updateFlagBitmap persists the bitmap if it changed, and the return value tells whether it
     * did. synchronized keeps two callers on this instance from interleaving the
     * read-compute-assign of the field.
     */
    private synchronized boolean setCommonFlag(long bitIndex, boolean flag) {
        final long new_value = this.updateFlagBitmap(KEY_COMMON_FLAG,
                this.commonFlag, bitIndex, flag);
        if (this.commonFlag != new_value) {
            this.commonFlag = new_value;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same as setCommonFlag, but for commonFlag2 and its own storage key; it is synchronized on
     * the same instance monitor.
     */
    private synchronized boolean setCommonFlag2(long bitIndex, boolean flag) {
        final long new_value = this.updateFlagBitmap(KEY_COMMON_FLAG2,
                this.commonFlag2, bitIndex, flag);
        if (this.commonFlag2 != new_value) {
            this.commonFlag2 = new_value;
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置某个 bit 标记
     *
     * @param key      bitmap 的 key
     * @param old_map  原 bitmap
     * @param bitIndex 要设置的标记位掩码
     * @param value    新标记值
     * @return 返回更新后的 bitmap
     */
    private long updateFlagBitmap(String key, long old_map, long bitIndex,
                                  boolean value) {
        // Takes the old map as a parameter instead of reading a field, so one routine serves both
        // bitmaps.
        long new_map;
        if (value) {
            // Example: old_map 0x200 with mask 0x4000 and value true gives 0x4200. With value
            // false, the same mask leaves 0x200 unchanged.
            new_map = old_map | bitIndex;
        } else {
            new_map = old_map & (~bitIndex);
        }
        // Stores only a changed bitmap, so setting an already-set bit costs no write.
        if (old_map != new_map) {
            this.settings.setValue2(key, new_map);
        }
        return new_map;
    }

    /**
     * 获取最后一次上报设置值的日期
     */
    public int getDayOfSettingValueReport() {
        return this.dayOfSettingValueReport;
    }

    /**
     * 设置最后一次上报设置值的日期
     */
    public void setDayOfSettingValueReport(int value) {
        // Writes only on change.
        if (this.dayOfSettingValueReport != value) {
            this.dayOfSettingValueReport = value;
            this.settings.setValue2(KEY_DAY_OF_SETTING_VALUE_REPORT,
                    this.dayOfSettingValueReport);
        }
    }

    /**
     * Returns the in-memory sessionState, -1 by default, not the persisted
     * lastDayOfOpenScreenDialog.
     */
    public int getLastDayOfOpenScreenDialogAlias() {
        return this.sessionState;
    }

    /**
     * Not persisted, so the value is lost when the process restarts and construction sets -1
     * again.
     */
    public void setSessionState(int value) {
        this.sessionState = value;
    }

    public void resetSessionState() {
        // Back to the same -1 the constructor uses.
        this.sessionState = -1;
    }

    public boolean isUseTestUmkey() {
        return this.useTestUmkey;
    }

    /**
     * Returns true only when the value actually changed and was written.
     */
    public boolean setUseTestUmkey(boolean value) {
        if (this.useTestUmkey != value) {
            this.useTestUmkey = value;
            this.settings.setValue2(KEY_USE_TEST_UMKEY, this.useTestUmkey);
            return true;
        }
        return false;
    }

    public boolean hasCommonFlagBit9() {
        // 0x200 is bit 9. It is true on a fresh install because of the constructor's stored
        // default.
        return 0 != (this.commonFlag & 0x200);
    }

    public boolean hasCommonFlagBit14() {
        // 0x4000 is bit 14.
        return 0 != (this.commonFlag & 0x4000);
    }

    public void setCommonFlagBit14(boolean value) {
        this.setCommonFlag(0x4000, value);
    }

    public int getDayOfRemindVipWillExpire() {
        return this.dayOfRemindVipWillExpire;
    }

    public int getUserLastSelectedAccMode() {
        return this.userLastSelectedAccMode;
    }

    public void setUserLastSelectedAccMode(int value) {
        if (this.userLastSelectedAccMode != value) {
            this.userLastSelectedAccMode = value;
            this.settings.setValue2(KEY_USER_LAST_SELECTED_ACC_MODE,
                    this.userLastSelectedAccMode);
        }
    }

    public void setCommonFlagBit26(boolean value) {
        // 1 << 26 is an int shift but stays positive, so widening it to long sets only bit 26.
        // Bits 31 and above use 1L, because an int 1 << 31 is negative and would widen to a mask
        // with bits 31–63 all set.
        this.setCommonFlag(1 << 26, value);
    }

    public boolean hasCommonFlagBit26() {
        return 0 != (this.commonFlag & (1 << 26));
    }

    public void setClickStartAccelTimes(int value) {
        // Writes only on change; the value is the count set by the caller, not an increment.
        if (this.clickStartAccelTimes != value) {
            this.clickStartAccelTimes = value;
            this.settings.setValue2(KEY_CLICK_START_ACCEL_TIMES, value);
        }
    }

    public boolean hasCommonFlagBit31() {
        return 0 != (this.commonFlag & (1L << 31));
    }

    /**
     * Takes no value and always passes true, so this bit is only ever set. The setters for bits
     * 32, 41, 44, 47–51, 59–61 and 63 work the same way.
     */
    public void setCommonFlagBit31() {
        this.setCommonFlag(1L << 31, true);
    }

    /**
     * 1L keeps bit 32 inside the long; an int 1 << 32 would wrap to 1 << 0.
     */
    public boolean hasCommonFlagBit32() {
        return 0 != (this.commonFlag & (1L << 32));
    }

    public void setCommonFlagBit32() {
        this.setCommonFlag(1L << 32, true);
    }

	public boolean hasCommonFlagBit59() {
        return 0 != (this.commonFlag & (1L << 59));
    }

    public void setCommonFlagBit59() {
        this.setCommonFlag(1L << 59, true);
    }

	public boolean hasCommonFlagBit47() {
        return 0 != (this.commonFlag & (1L << 47));
    }

    public void setCommonFlagBit47() {
        this.setCommonFlag(1L << 47, true);
    }

	public boolean hasCommonFlagBit48(){
       return 0 != (this.commonFlag & (1L << 48));
   }

   public void setCommonFlagBit48() {
        this.setCommonFlag(1L << 48, true);
   }

	public boolean hasCommonFlagBit49(){
       return 0 != (this.commonFlag & (1L << 49));
   }

   public void setCommonFlagBit49() {
        this.setCommonFlag(1L << 49, true);
   }

	public boolean hasCommonFlagBit50(){
       return 0 != (this.commonFlag & (1L << 50));
   }

   public void setCommonFlagBit50() {
        this.setCommonFlag(1L << 50, true);
   }

	public boolean hasCommonFlagBit51(){
       return 0 != (this.commonFlag & (1L << 51));
   }

   public void setCommonFlagBit51() {
        this.setCommonFlag(1L << 51, true);
   }

	public boolean hasCommonFlagBit52(){
       return 0 != (this.commonFlag & (1L << 52));
   }

    /**
     * Unlike the set-only methods, bits 52, 57 and 58, like 14 and 26, take a value and can be
     * cleared.
     */
    public void setCommonFlagBit52(boolean value) {
        this.setCommonFlag(1L << 52, value);
    }

    public boolean hasCommonFlagBit57(){
       return 0 != (this.commonFlag & (1L << 57));
   }

    public void setCommonFlagBit57(boolean value) {
        this.setCommonFlag(1L << 57, value);
    }

   public boolean hasCommonFlagBit58() {
        return 0 != (this.commonFlag & (1L << 58));
   }

    public void setCommonFlagBit58(boolean value) {
        this.setCommonFlag(1L << 58, value);
    }

    public boolean hasCommonFlagBit60(){
       return 0 != (this.commonFlag & (1L << 60));
   }

    public void setCommonFlagBit60() {
        this.setCommonFlag(1L << 60, true);
    }

    public boolean hasCommonFlagBit61(){
        return 0 != (this.commonFlag & (1L << 61));
    }

    public void setCommonFlagBit61() {
        this.setCommonFlag(1L << 61, true);
    }

    public int getLastDayOfOpenScreenDialog() {
        return this.lastDayOfOpenScreenDialog;
    }

    public void setLastDayOfOpenScreenDialog(final int value) {
        // Writes only on change; the value is a day number set by the caller.
        if (this.lastDayOfOpenScreenDialog != value) {
            this.lastDayOfOpenScreenDialog = value;
            this.settings.setValue2(KEY_LAST_DAY_OF_OPEN_SCREEN_DIALOG,
                    this.lastDayOfOpenScreenDialog);
        }
    }

    public long getLastStartAccelMillis() {
        return this.lastStartAccelMillis;
    }

    public void setLastStartAccelMillis(long value) {
        // Writes only on change.
        if (this.lastStartAccelMillis != value) {
            this.lastStartAccelMillis = value;
            this.settings.setValue2(KEY_LAST_START_ACCEL_MILLIS,
                    this.lastStartAccelMillis);
        }
    }

    public void setCommonFlagBit42(boolean value) {
        this.setCommonFlag(1L << 42, value);
    }

    public boolean hasCommonFlagBit41() {
        return 0 != (this.commonFlag & (1L << 41));
    }

    public void setCommonFlagBit41() {
        this.setCommonFlag(1L << 41, true);
    }

    @NonNull
    public AccelerateQuota getAccelerateQuota() {
        return this.accelerateQuota;
    }

    public void setAccelerateQuota(final int value_max, final int value_day) {
        // Replaces the quota only if either number differs, writing the day value and then the max
        // value as two separate calls. References from earlier getAccelerateQuota calls keep the
        // old numbers, since the object is replaced.
        if (value_max != this.accelerateQuota.maxQuantity
                || value_day != this.accelerateQuota.dayQuantity) {
            this.accelerateQuota = new AccelerateQuota(value_max, value_day);
            this.settings.setValue2(KEY_ACCELERATE_QUANTITY_DAY, value_day);
            this.settings.setValue2(KEY_ACCELERATE_QUANTITY_MAX, value_max);
        }
    }

    /**
     * 只有 commonFlag 的 Bit45 置位（Bit44 未置位）的情况
     */
    public boolean isCommonFlagBit45Only() {
        // Example: with bit 45 set and bit 44 clear, the masked value equals 1L << 45 and the
        // method returns true. After setCommonFlagBit44, both bits are present and it returns
        // false. A never-activated install gets bit 45 from the constructor.
        final long MASK = (0x1L << 44) | (0x1L << 45);
        return (0x1L << 45) == (this.commonFlag & MASK);
    }

    public void setCommonFlagBit44() {
        this.setCommonFlag(1L << 44, true);
    }

    public boolean isSwitchAccel() {
        return this.switchAccel;
    }

    public boolean isCommonFlagBit63Clear() {
        // 1L << 63 is the long sign bit, so a set bit makes commonFlag negative. The masked test
        // against 0 works here as for any other bit.
        final long MASK = 1L << 63;
        return 0 == (this.commonFlag & MASK);
    }

    public void setCommonFlagBit63() {
        final long MASK = 1L << 63;
        this.setCommonFlag(MASK, true);
    }

    public boolean isCommonFlag2Bit1Unset(){
       // 0x02 is bit 1 of commonFlag2.
       return 0 == (this.commonFlag2 & 0x02);
   }

    public void setCommonFlag2Bit1() {
        this.setCommonFlag2(0x02, true);
    }

    public void setUserLoginName(String login_name) {
        // Calls equals on the cached name, which loads as an empty string when nothing is stored.
        if (!this.userLoginName.equals(login_name)) {
            this.userLoginName = login_name;
            this.settings.setValue2(KEY_USER_LOGIN_NAME, this.userLoginName);
        }
    }

    public void setUserNickName(String nickName) {
        String old = userNickName;
        // TextUtils.equals treats two nulls as equal and does not throw on null, so either value
        // may be null.
        if (!TextUtils.equals(old, nickName)) {
            userNickName = nickName;
            this.settings.setValue2(KEY_USER_NICK_NAME, userNickName);
        }
    }

    public String getUserNickName(){
        return userNickName;
    }

    public void setUserAvatar(String avatar) {
        String old = userAvatar;
        if (!TextUtils.equals(old, avatar)) {
            userAvatar = avatar;
            this.settings.setValue2(KEY_USER_AVATAR, userAvatar);
        }
    }

    public String getUserAvatar(){
        return userAvatar;
    }

    public String getUserLoginName() {
        return this.userLoginName;
    }

    // unionid 检查
    public void setKeyUpdateUnionidNowDay(int day) {
        // Stores the day value only when it changes.
        if (keyUpdateUnionidNowDay != day) {
            keyUpdateUnionidNowDay = day;
            this.settings.setValue2(KEY_UPDATE_UNIONID_NOW_DAY, keyUpdateUnionidNowDay);
        }
    }

    public int getKeyUpdateUnionidNowDay() {
        return keyUpdateUnionidNowDay;
    }

    /**
     * 添加搜索记录
     */
    public void addSearchHistory(final String content) {
        // History is one string in which each entry is followed by ';'. Example: history "a;b;c;"
        // with content "b" finds b at index 1, shifts c left, and puts b last, giving "a;c;b;". A
        // new entry is appended, and the oldest is dropped once more than 10 remain.
        String new_content = content;
        // 根据已有的搜索历史和 content 将搜索记录加进去
        List<String> list = new ArrayList<>(Arrays.asList(searchHistoryContent.split(";")));
        // Content longer than 16 characters becomes its first 15 plus "...". A 20-character query
        // is stored as 18 characters, while one of exactly 16 stays whole. Duplicate checks
        // compare this shortened form.
        if (content.length() > 16) {
            new_content = content.substring(0, 15) + "...";
        }
        if (list.contains(new_content)) {
            int size = list.size();
            int index = list.indexOf(new_content);
            // Each later entry moves one place left over the duplicate, and the duplicate is
            // written last. The size is unchanged, so the 10-entry limit needs no recheck.
            for (int i = index; i < size - 1; i++) {
                list.set(i, list.get(i + 1));
            }
            list.set(size - 1, new_content);
        } else {
            list.add(new_content);
            // 仅仅保存用户10条搜索记录
            if (list.size() > 10) {
                // Index 0 is the oldest entry, so the newest ten are kept.
                list.remove(0);
            }
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            String aList = list.get(i);
            // Skips empty entries, such as the one produced by splitting an empty history.
            if (!TextUtils.isEmpty(aList)) {
                text.append(aList).append(";");
            }
        }
        searchHistoryContent = text.toString();
        // The whole rebuilt string is written on every call, even when a repeated query only moved
        // position.
        this.settings.setValue2(KEY_SEARCH_HISTORY_CONTENT, searchHistoryContent);
    }

    /**
     * 清除本地存储的历史纪录
     */
    public void clearSearchHistory() {
        // Stored as the empty string rather than removed, matching the constructor's default.
        searchHistoryContent = "";
        this.settings.setValue2(KEY_SEARCH_HISTORY_CONTENT, searchHistoryContent);
    }

    public String getSearchHistory() {
        return searchHistoryContent;
    }

    public void setLastLocale(String localeStr) {
        // Not cached: written straight to storage, and getLastLocale reads it back on each call
        // with an empty-string default.
        this.settings.setValue2(KEY_LAST_LOCALE, localeStr);
    }

    public String getLastLocale() {
        return this.settings.getString(KEY_LAST_LOCALE, "");
    }

    /**
     *获取订阅消息时间
     */
    public long getSubscribeTime() {
        // -1 when no time has been stored.
        return this.subscribeTime;
    }

    public void setSendAutoBuyTime(long time) {
        // Writes only on change.
        if (sendAutoBuyTime != time) {
            sendAutoBuyTime = time;
            this.settings.setValue2(KEY_SEND_AUTO_BUY_TIME, sendAutoBuyTime);
        }
    }

    /**
     *获取发送消息时间
     */
    public long getSendAutoBuyTime() {
        return this.sendAutoBuyTime;
    }

    public void setSendNotificationAutoBuyTime(long time) {
        if (sendNotificationAutoBuyTime != time) {
            sendNotificationAutoBuyTime = time;
            this.settings.setValue2(KEY_SEND_NOTIFICATION_AUTO_BUY_TIME, sendNotificationAutoBuyTime);
        }
    }

    public long getSendNotificationAutoBuyTime() {
        return this.sendNotificationAutoBuyTime;
    }

    public void setSendWillAutoBuyTime(long time) {
        if (sendWillAutoBuyTime != time) {
            sendWillAutoBuyTime = time;
            this.settings.setValue2(KEY_SEND_WILL_AUTO_BUY_TIME, sendWillAutoBuyTime);
        }
    }

    public long getSendWillAutoBuyTime() {
        return this.sendWillAutoBuyTime;
    }

    // 用户是否看过游戏圈
    public void  setUserHasSeenMyGame(boolean hasSeen){
        // Writes only on change.
        if (userHasSeenMyGame != hasSeen){
            userHasSeenMyGame = hasSeen;
            this.settings.setValue2(KEY_USER_HAS_SEEN_MY_GAME,userHasSeenMyGame);
        }
    }

    public boolean isUserHasSeenMyGame() {
        return userHasSeenMyGame;
    }

    // 是否显示过移除游戏对话框
    public void setHasShowRemoveGameDialog(boolean hasShowed) {
        boolean old = hasShowRemoveGameDialog;
        // Writes only on change.
        if (old != hasShowed){
            hasShowRemoveGameDialog = hasShowed;
            this.settings.setValue2(KEY_HAS_SHOW_REMOVE_GAME_DIALOG, hasShowed);
        }
    }

    public boolean isHasShowRemoveGameDialog() {
        return hasShowRemoveGameDialog;
    }

    public void setGameDownloadFailed(boolean isFailed){
        boolean old = gameDownloadFailed;
        if (old != isFailed){
            gameDownloadFailed = isFailed;
            this.settings.setValue2(KEY_HAS_GAME_DOWNLOAD_FAILED, isFailed);
        }
    }

    public boolean isGameDownloadFailed(){
        return gameDownloadFailed;
    }

    public void setHasDownloadFailedNotification(boolean hasDownloaded){
        boolean old = hasDownloadFailedNotification;
        if (old != hasDownloaded){
            hasDownloadFailedNotification = hasDownloaded;
            this.settings.setValue2(KEY_HAS_DOWNLOAD_FAILED_NOTIFICATION, hasDownloaded);
        }
    }

    public boolean isHasDownloadFailedNotification() {
        return hasDownloadFailedNotification;
    }

    public void setHasClickNoShowAccPreventStopTutorial(boolean value) {
        if (this.hasClickNoShowAccPreventStopTutorial != value) {
            this.hasClickNoShowAccPreventStopTutorial = value;
            this.settings.setValue2(KEY_HAS_CLICK_NO_SHOW_ACC_PREVENT_STOP_TUTORIAL, value);
        }
    }

    public boolean isHasClickNoShowAccPreventStopTutorial() {
        return hasClickNoShowAccPreventStopTutorial;
    }

    public void setHasShowQuestionnaire(boolean value) {
        if (this.hasShowQuestionnaire != value) {
            this.hasShowQuestionnaire = value;
            this.settings.setValue2(KEY_HAS_SHOW_QUESTIONNAIRE, value);
        }
    }

    public boolean isHasShowQuestionnaire() {
        return hasShowQuestionnaire;
    }

    public void setHasChanceGetQuestionCoupon(boolean value) {
        if (this.hasChanceGetQuestionCoupon != value) {
            this.hasChanceGetQuestionCoupon = value;
            this.settings.setValue2(KEY_HAS_CHANCE_GET_QUESTION_COUPON, value);
        }
    }

    public boolean isHasChanceGetQuestionCoupon() {
        return hasChanceGetQuestionCoupon;
    }

    public void setActivateVersionCode(int versionCode) {
        if (this.activateVersionCode != versionCode) {
            this.activateVersionCode = versionCode;
            this.settings.setValue2(KEY_ACTIVATE_VERSION_CODE, this.activateVersionCode);
        }
    }

    public boolean matchesActivateVersionCode(int versionCode) {
        return this.activateVersionCode == versionCode;
    }

    public void setLastCleanRamTime(long value) {
        if (this.lastCleanRamTime != value) {
            this.lastCleanRamTime = value;
            this.settings.setValue2(KEY_LAST_CLEAN_RAM_TIME, this.lastCleanRamTime);
        }
    }

    public long getLastCleanRamTime() {
        return this.lastCleanRamTime;
    }

    public void setLastCleanRamValue(int value) {
        if (this.lastCleanRamValue != value) {
            this.lastCleanRamValue = value;
            this.settings.setValue2(KEY_LAST_CLEAN_RAM_VALUE, this.lastCleanRamValue);
        }
    }

    public int getLastCleanRamValue() {
        return this.lastCleanRamValue;
    }

    // vip 到期时间提醒
    public void updateTwoDayVipExpiredNotify(@NonNull String userId, @NonNull String time) {
        // upsertRecord's result replaces the whole record string, which is written on every call,
        // even if unchanged.
        this.twoDayVipExpiredNotify = EventRecords.upsertRecord(this.twoDayVipExpiredNotify, userId, time);
        this.settings.setValue2(KEY_TWO_DAY_VIP_EXPIRED_NOTIFY, this.twoDayVipExpiredNotify);
    }

    public boolean matchesTwoDayVipExpiredNotify(@NonNull String userId, @NonNull String time){
        // Checks the cached string only; no storage read happens.
        return EventRecords.containsRecord(this.twoDayVipExpiredNotify, userId, time);
    }

    public void updateOneDayVipExpiredNotify(@NonNull String userId, @NonNull String time) {
        this.oneDayVipExpiredNotify = EventRecords.upsertRecord(this.oneDayVipExpiredNotify, userId, time);
        this.settings.setValue2(KEY_ONE_DAY_VIP_EXPIRED_NOTIFY, this.oneDayVipExpiredNotify);
    }

    public boolean matchesOneDayVipExpiredNotify(@NonNull String userId, @NonNull String time){
        return EventRecords.containsRecord(this.oneDayVipExpiredNotify, userId, time);
    }

    public void updateVipExpiredNotify(@NonNull String userId, @NonNull String time) {
        this.vipExpiredNotify = EventRecords.upsertRecord(this.vipExpiredNotify, userId, time);
        this.settings.setValue2(KEY_VIP_EXPIRED_NOTIFY, this.vipExpiredNotify);
    }

    public boolean matchesVipExpiredNotify(@NonNull String userId, @NonNull String time){
        return EventRecords.containsRecord(this.vipExpiredNotify, userId, time);
    }

    public void setLoginWay(String loginWay) {
        // Null or empty ways are ignored, so once set the login way cannot be cleared here.
        // Storage is written before the cached field is updated.
        if (!TextUtils.isEmpty(loginWay) && !loginWay.equals(this.loginWay)) {
            this.settings.setValue2(KEY_LOGIN_WAY, loginWay);
            this.loginWay = loginWay;
        }
    }

    public String getLoginWay() {
        return this.loginWay;
    }

    public void saveAccPlayModeAnimStatus() {
        // Stores the current DateUtil.getIdString() value. isAccPlayModeAnimStatusChanged compares
        // a fresh call of the same method against it.
        String mark = DateUtil.getIdString();
        this.settings.setValue2(KEY_ACC_PLAY_MODE_ANIM_STATUS, mark);
    }

    public boolean isAccPlayModeAnimStatusChanged() {
        // With no stored mark it reports a change. Otherwise it is true whenever the current id
        // string differs from the saved one.
        if (this.settings.contains(KEY_ACC_PLAY_MODE_ANIM_STATUS)) {
            String status = this.settings.getString(KEY_ACC_PLAY_MODE_ANIM_STATUS, "");
            String mark = DateUtil.getIdString();
            return !mark.equals(status);
        }
        return true;
    }

    public String getLogCatchLogFileName() {
        return logCatchLogFileName;
    }

    public void setLogCatchLogFileName(@Nullable String logCatchLogFileName) {
        // Always writes, even when unchanged. A null or empty name makes hasLogCatchLogFileName
        // return false.
        this.logCatchLogFileName = logCatchLogFileName;
        this.settings.setValue2(KEY_LOG_CATCH_LOG_FILE_NAME, this.logCatchLogFileName);
    }

    public boolean hasLogCatchLogFileName() {
        return !TextUtils.isEmpty(logCatchLogFileName);
    }

    public String getMyGameUpdateGames() {
        return myGameUpdateGames;
    }

    public void setMyGameUpdateGames(String myGameUpdateGames) {
        // Null is ignored, and only a different non-null string is stored; storage is written
        // before the field.
        if (myGameUpdateGames != null && !myGameUpdateGames.equals(this.myGameUpdateGames)) {
            this.settings.setValue2(KEY_MY_GAME_UPDATE_GAMES, myGameUpdateGames);
            this.myGameUpdateGames = myGameUpdateGames;
        }
    }

    public void setCommonFlag2Bit2(boolean value) {
        // 0x01 << 2 is the int 4, widened to a long mask for setCommonFlag2.
        this.setCommonFlag2(0x01 << 2, value);
    }

    public boolean isCommonFlag2Bit2Set() {
        return 0 != (this.commonFlag2 & (0x01 << 2));
    }

    public void setShowImportantNoticeTime(long time) {
        // Writes only on change.
        if (this.showImportantNoticeTime != time) {
            this.showImportantNoticeTime = time;
            this.settings.setValue2(KEY_SHOW_IMPORTANT_NOTICE_TIME, this.showImportantNoticeTime);
        }
    }

    public long getShowImportantNoticeTime() {
        return showImportantNoticeTime;
    }

    public void setImportantNoticeVersion(int version) {
        // Writes only on change.
        if (this.importantNoticeVersion != version) {
            this.importantNoticeVersion = version;
            this.settings.setValue2(KEY_IMPORTANT_NOTICE_VERSION, version);
        }
    }

    public int getImportantNoticeVersion() {
        return importantNoticeVersion;
    }

    public String getHomePageAdRedPointDetail() {
        return this.homePageAdRedPointDetail;
    }

    public void setHomePageAdRedPointDetail(@NonNull String newDetail) {
        // TextUtils.equals keeps a null cached value from throwing.
        if (!TextUtils.equals(this.homePageAdRedPointDetail, newDetail)) {
            this.homePageAdRedPointDetail = newDetail;
            this.settings.setValue2(KEY_HOME_PAGE_AD_RED_POINT_DETAIL, newDetail);
        }
    }

    @NonNull
    public String getLastSelectGameArea() {
        return this.lastSelectGameArea;
    }

    public void setLastSelectGameArea(@NonNull String lastSelectGameArea) {
        // Writes only on change.
        if (!TextUtils.equals(this.lastSelectGameArea, lastSelectGameArea)) {
            this.lastSelectGameArea = lastSelectGameArea;
            this.settings.setValue2(KEY_LAST_SELECT_GAME_AREA, this.lastSelectGameArea);
        }
    }

    public void setCommonFlag2Bit3() {
        // Set-only, like the commonFlag setters that take no value.
        this.setCommonFlag2(0x01 << 3, true);
    }

    public boolean isCommonFlag2Bit3Set() {
        return 0 != (this.commonFlag2 & (0x01 << 3));
    }

    public void setCommonFlag2Bit4(boolean value) {
        this.setCommonFlag2(0x01 << 4, value);
    }

    public boolean isCommonFlag2Bit4Set() {
        return 0 != (this.commonFlag2 & (0x01 << 4));
    }

    public boolean isCommonFlag2Bit5Set() {
        // The 1L mask here and the int mask in setCommonFlag2Bit5 both name bit 5, since 1 << 5
        // stays positive when widened.
        final long MASK = (0x1L << 5);
        return 0 != (this.commonFlag2 & MASK);
    }

    public void setCommonFlag2Bit5(boolean value) {
        this.setCommonFlag2((0x01 << 5), value);
    }

    /**
     * True while bit 6 is clear, which setCommonFlag2Bit6Inverse(true) produces.
     */
    public boolean isCommonFlag2Bit6Clear() {
        return 0 == (this.commonFlag2 & (0x01 << 6));
    }

    // 注意：这里跟 Bit4,5 的命名逻辑相反！
    public void setCommonFlag2Bit6Inverse(boolean value) {
        // Example: value true clears bit 6, so isCommonFlag2Bit6Clear then returns true. Value
        // false sets the bit.
        this.setCommonFlag2((0x01 << 6), !value);
    }

    public void setDebugVpnProxyMode(int value) {
        // Writes unconditionally, unlike most setters here.
        this.debugVpnProxyMode = value;
        this.settings.setValue2(KEY_DEBUG_VPN_PROXY_MODE, value);
    }

    public int getDebugVpnProxyMode() {
        return this.debugVpnProxyMode;
    }

    /**
     * Milestone markers in bits 24–27 of the retention word, above the 24-bit activation day, so
     * both fit in one int.
     */
    public enum RetentionDay {
        DAY_2(0x01 << 24),
        DAY_7(0x01 << 25),
        DAY_14(0x01 << 26),
        DAY_30(0x01 << 27);

        /**
         * Single-bit mask that addMilestone ORs into retentionBits and getMilestone tests.
         */
        final int mask;

        RetentionDay(int mask) {
            this.mask = mask;
        }
    }

    /**
     * 留存率时间信息的管理器
     */
    public class RetentionTracker {

        /**
         * The low 24 bits hold the activation day number, and bits 24–27 hold the milestones
         * already recorded. The whole int is persisted under KEY_RETENTION.
         */
        private int retentionBits;

        /**
         * A non-static inner class, so it reads through the enclosing ConfigManager's settings and
         * can only be built after that field is set.
         */
        RetentionTracker() {
            this.retentionBits = settings.getInt(KEY_RETENTION, 0);
        }

        private void saveRetentionBits() {
            // Persists the whole word, day and milestone bits together.
            settings.setValue2(KEY_RETENTION, this.retentionBits);
        }

        /**
         * 获取记录的激活日期值（低 24 位，以天为单位）
         */
        int getRetentionValue() {
            // Example: retentionBits 0x0200_4A38 (day 0x4A38 with DAY_7 recorded) returns 0x4A38.
            return this.retentionBits & 0x00FF_FFFF;
        }

        /**
         * 设置激活日期值（只保留低 24 位）
         */
        void setRetentionValue(int value) {
            // Day values above 0xFFFFFF, that is 16,777,215, lose their high bits. Assigning the
            // masked value also drops any milestone bits.
            value &= 0x00FF_FFFF;
            if (value != this.retentionBits) {
                this.retentionBits = value;
                this.saveRetentionBits();
            }
        }

        /**
         * 获取与当前日期相关的里程碑
         * @param todayValue 当前日期，以天为单位
         * @return 获取成功时，返回其值，否则返回 null
         */
        @Nullable
        public RetentionDay getMilestone(int todayValue) {
            // Example: activation day 19000 and today 19006 give a difference of 6, which maps to
            // DAY_7. Any difference other than 1, 6, 13 or 29 returns null, including a negative
            // one.
            todayValue -= this.getRetentionValue();
            final RetentionDay rd;
            switch (todayValue) {
                case 1:
                    rd = RetentionDay.DAY_2;
                    break;
                case 6:
                    rd = RetentionDay.DAY_7;
                    break;
                case 13:
                    rd = RetentionDay.DAY_14;
                    break;
                case 29:
                    rd = RetentionDay.DAY_30;
                    break;
                default:
                    return null;
            }
            // Returns the milestone only if its bit is not yet recorded. A caller that records it
            // with addMilestone therefore gets each milestone at most once per activation.
            if ((rd.mask & this.retentionBits) == 0) {
                return rd;
            }
            return null;
        }

        public void addMilestone(@NonNull RetentionDay value) {
            // OR-ing leaves the day bits and other milestones intact, and the word is saved only
            // when the bit is new.
            int new_value = this.retentionBits | value.mask;
            if (new_value != this.retentionBits) {
                this.retentionBits = new_value;
                this.saveRetentionBits();
            }
        }

    }

    public static class AccelerateQuota {

        /**
         * Both fields are final, so a quota never changes after construction. The package-private
         * constructor means code outside this package can read quotas but not create them.
         */
        public final int maxQuantity;
        public final int dayQuantity;

        AccelerateQuota(int maxQuantity, int dayQuantity) {
            this.maxQuantity = maxQuantity;
            this.dayQuantity = dayQuantity;
        }
    }

}
