/*
 * Keeps the home screen's acceleration mode in one shared instance. It owns the three mode views,
 * works out the effective mode from login state, VIP status and a stored ordinal, and checks login
 * and VIP before accepting a user's selection. attach must run first: it builds the views, pushes
 * the current mode into them, posts the network checker and registers the VIP listener. detach
 * removes the posted task and the listener. A non-ordinary mode blocked by a check is parked in
 * the accelMode field, and the VIP listener applies it once the status allows. Network check
 * results are cached, so indicator updates after a mode change reuse the last outcome.
 */
package cn.valnetia.gamemaster.popup;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.guidedialog.LoginGuideDialog;
import cn.valnetia.gamemaster.network2.PeriodicAccelChecker;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.ui.accel.mode.AthleticsAccelModeView;
import cn.valnetia.gamemaster.ui.accel.mode.BaseAccelModeView;
import cn.valnetia.gamemaster.ui.accel.mode.OrdinaryAccelModeView;
import cn.valnetia.gamemaster.ui.accel.mode.StableAccelModeView;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.store.ActivityVip;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.network2.NetworkState;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页加速模式控制器
 */
public class AccelModeManager {

    private static AccelModeManager instance;

    /**
     * Filled by initModeItems in athletics, stable, ordinary order. It is cleared first, so a
     * second attach does not duplicate views.
     */
    private List<BaseAccelModeView> modeItems = new ArrayList<>();
    /**
     * Holds a mode the user asked for that was stopped by the login or VIP check. It is null when
     * nothing is pending.
     */
    private AccelSettings.AccelMode accelMode;
    /**
     * Result of the last network check. It starts false, so indicators stay hidden until a check
     * succeeds.
     */
    private boolean networkConnected = false;
    private int savedModeIndex = -1;
    private ModeRefreshTask task;
    private boolean refreshing = false;

    private AccelModeManager() {
    }

    public static AccelModeManager getInstance() {
        if (instance == null) {
            synchronized (AccelModeManager.class) {
                if (instance == null) {
                    instance = new AccelModeManager();
                }
            }
        }
        return instance;
    }

    public void attach(@NonNull Activity activity) {
        initModeItems(activity);
        // The views must exist before this call and before the network checker's result handler
        // iterate over them.
        notifyModeChanged(getAccelMode());
        scheduleNetworkCheck(activity);
    }

    @NonNull
    public List<BaseAccelModeView> getModeItems() {
        return modeItems;
    }

    /**
     * 当前加速模式
     */
    @NonNull
    public AccelSettings.AccelMode getAccelMode() {
        // Being logged out or not VIP-or-free always yields ordinary, whatever is stored. Only
        // after both checks pass is the stored ordinal read.
        if (!AccountManager.isLoggedIn()) {
            // 如果用户未登录，直接普通加速
            return AccelSettings.AccelMode.ACCEL_MODE_ORDINARY;
        }

        if (!UserIdentifier.isVipOrFree()) {
            return AccelSettings.AccelMode.ACCEL_MODE_ORDINARY;
        }

        int savedMode = ConfigManager.getInstance().getUserLastSelectedAccMode();
        if (savedMode == -1) {
            //上一次没有选择加速模式，默认给稳定加速
            return AccelSettings.AccelMode.ACCEL_MODE_STABLE;
        }
        // The stored value is an enum ordinal, written by setAccelMode with ordinal(), so it
        // indexes values() directly.
        return AccelSettings.AccelMode.values()[savedMode];
    }

    /**
     * 设置加速模式
     */
    public void setAccelMode(@NonNull AccelSettings.AccelMode accelMode) {
        // The acceleration switch is updated on every call, even when the checks below stop the
        // ordinal from being stored.
        saveMode(accelMode);

        if (!AccountManager.isLoggedIn()) {
            // 如果用户未登录，直接普通加速
            return;
        }

        if (!UserIdentifier.isVipOrFree()) {
            //用户不是非vip或vip，直接普通加速
            return;
        }

        // Skips the config write when the stored ordinal already matches.
        if (accelMode.ordinal() == ConfigManager.getInstance().getUserLastSelectedAccMode()) {
            return;
        }
        ConfigManager.getInstance().setUserLastSelectedAccMode(accelMode.ordinal());
    }

    public void detach() {
        // task is null if attach never ran, so a task is only removed after one was posted.
        if (null != task) {
            MainHandler.getInstance().removeCallbacks(task);
        }
        UserIdentifier.getInstance().removeListener(vipStateListener);
    }

    public void switchMode(@NonNull Activity activity, @NonNull AccelSettings.AccelMode accelMode) {
        // The old and new effective modes are read around the switch so the Wi-Fi tip fires only
        // on a real change. A request stopped by a check leaves both equal.
        AccelSettings.AccelMode oldMode = getAccelMode();
        applyModeInternal(activity, accelMode);
        AccelSettings.AccelMode newMode = getAccelMode();
        notifyModeChanged(getAccelMode());
        showWifiTipIfNeeded(oldMode, newMode, activity);
        // Passes true only when the resulting effective mode is athletics.
        GameServiceClient.setThreeChannel2(getAccelMode() == AccelSettings.AccelMode.ACCEL_MODE_ATHLETICS);
    }

    public void applyMode(@NonNull AccelSettings.AccelMode accelMode) {
        setAccelMode(accelMode);
        saveMode(accelMode);

        // 更新本地JNI
        AccelSettings.SpeedMode speedMode = null;
        // Stable maps to NORMAL and athletics to FAST. Ordinary leaves speedMode null, so no
        // strategy is sent.
        if (accelMode == AccelSettings.AccelMode.ACCEL_MODE_STABLE) {
            speedMode = AccelSettings.SpeedMode.NORMAL;
        } else if (accelMode == AccelSettings.AccelMode.ACCEL_MODE_ATHLETICS) {
            speedMode = AccelSettings.SpeedMode.FAST;
        }
        // AppSettings.initResult holds the last ordinal sent, so repeating a mode skips the call.
        // For example, choosing athletics twice sends FAST once.
        if ((speedMode != null) && (AppSettings.initResult != accelMode.ordinal())) {
            AppSettings.initResult = accelMode.ordinal();
            GameServiceClient.setWifiAccelStrategy(speedMode.jniParam);
        }
    }

    public boolean isAthleticsMode() {
        return getAccelMode() == AccelSettings.AccelMode.ACCEL_MODE_ATHLETICS;
    }

    public boolean isStableMode() {
        return getAccelMode() == AccelSettings.AccelMode.ACCEL_MODE_STABLE;
    }

    @Nullable
    public AccelSettings.AccelMode modeFromIndex(int index) {
        AccelSettings.AccelMode[] modes = AccelSettings.AccelMode.values();
        // Returns null for any index outside the enum, such as -1 or values().length.
        if((index >= 0) && (modes.length > index)) {
            return modes[index];
        }
        return null;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public int getSavedModeIndex() {
        return savedModeIndex;
    }

    public void setSavedModeIndex(int savedModeIndex) {
        this.savedModeIndex = savedModeIndex;
    }


    /**
     * Finishes a parked selection. When the status becomes VIP-or-free while a non-ordinary mode
     * is pending, the mode is stored, the switch is set and the views are updated. The pending
     * value is then cleared so it applies only once.
     */
    private final UserIdentifier.StatusListener vipStateListener = new UserIdentifier.StatusListener() {
        @Override
        public void onStatusChanged(UserIdentifier.VipStatus user) {
            boolean isLegalState = accelMode != null && accelMode != AccelSettings.AccelMode.ACCEL_MODE_ORDINARY && UserIdentifier.isVipOrFree();
            if (isLegalState) {
                setAccelMode(accelMode);
                saveMode(accelMode);
                notifyModeChanged(accelMode);
                accelMode = null;
            }

        }
    };

    private void initModeItems(@NonNull Activity activity) {
        modeItems.clear();
        modeItems.add(new AthleticsAccelModeView(activity));
        modeItems.add(new StableAccelModeView(activity));
        modeItems.add(new OrdinaryAccelModeView(activity));
    }

    private void scheduleNetworkCheck(@NonNull Activity activity) {
        // A new task is created on each attach and kept so detach can remove it from the handler.
        task = new ModeRefreshTask(activity);
        MainHandler.getInstance().post(task);
        UserIdentifier.getInstance().addListener(vipStateListener);
    }

    /**
     * Network checker bound to the main handler. Its results drive the indicators on the mode
     * views.
     */
    private class ModeRefreshTask extends PeriodicAccelChecker {

        ModeRefreshTask(Activity context) {
            super(context, MainHandler.getInstance(), NetworkInfoProvider.getInstance(), ConfigManager.getInstance());
        }

        @Override
        public void onCheckResult(boolean success) {
            // Cached for commitMode, which refreshes indicators without running a new check.
            networkConnected = success;
            updateItemsEnabled(success);
        }
    }

    private void showWifiTipIfNeeded(AccelSettings.AccelMode mode, AccelSettings.AccelMode newMode, Context activity) {
        // Continues only when the mode actually changed to a non-ordinary one for a logged-in
        // VIP-or-free user.
        if (!(mode != newMode && newMode != AccelSettings.AccelMode.ACCEL_MODE_ORDINARY && AccountManager.isLoggedIn() && UserIdentifier.isVipOrFree())) {
            return;
        }
        // 当网络为3G/4G时
        if (!networkConnected && NetworkState.isMobileDataEnabled(activity) && !NetworkInfoProvider.getInstance().isAvailable()) {
            StatReporter.reportEvent(activity, StatReporter.StatEvent.PAGE_MODE_TOAST_OPENWIFI);
            UiUtils.showToastRes(R.string.toast_alert_open_wifi);
        }
    }

    private void applyModeInternal(@NonNull Activity activity, @NonNull AccelSettings.AccelMode accelMode) {
        // Ordinary needs neither login nor VIP, so it is committed at once. Any mode already
        // parked is left as is.
        if (accelMode == AccelSettings.AccelMode.ACCEL_MODE_ORDINARY) {
            commitMode(activity, accelMode);
            return;
        }

        // Parked before the checks so the VIP listener can apply it after the user logs in or buys
        // VIP.
        this.accelMode = accelMode;

        if (!AccountManager.isLoggedIn()) {
            //如果用户没有登录，弹出登陆提示
            LoginGuideDialog.showLoginGuide(activity);
            showLoginPrompt(activity, accelMode);
            return;
        }

        if (!UserIdentifier.isVipOrFree()) {
            //用户不是非vip或vip，直接进入vip购买页
            UiUtils.startActivity(activity, ActivityVip.class);
            showVipPrompt(activity, accelMode);
            return;
        }

        // Both checks passed, so nothing stays pending.
        this.accelMode = null;

        commitMode(activity, accelMode);
    }

    /**
     * 设置加速模式
     */
    private void commitMode(@NonNull Activity activity, @NonNull AccelSettings.AccelMode mode) {
        // 统计开启对应模式的点击
        showModeTurnOnToast(activity, mode);

        // The statistic is reported before the mode is applied. Indicators are refreshed last,
        // using the cached network result.
        applyMode(mode);

        updateItemsEnabled(networkConnected);
    }


    private void showModeTurnOnToast(@NonNull Context context, @NonNull AccelSettings.AccelMode mode) {
        // Names are indexed 0 basic, 1 stable, 2 extreme. Any mode other than stable or athletics
        // reports index 0.
        final String[] modeNames = getModeNames();
        String name;
        if (AccelSettings.AccelMode.ACCEL_MODE_STABLE == mode) {
            name = modeNames[1];
        } else if (AccelSettings.AccelMode.ACCEL_MODE_ATHLETICS == mode) {
            name = modeNames[2];
        } else {
            name = modeNames[0];
        }

        StatReporter.reportEventWithKeyValue(context.getApplicationContext(), StatReporter.StatEvent.PAGE_MODE_TURN_ON_CLICK_TO_ON, "turn_on_click_to_on_mode", name);
    }

    @NonNull
    private String[] getModeNames() {
        return new String[]{"basic_b", "stable_b", "extreme_b"};
    }

    private void showLoginPrompt(@NonNull Context context, @NonNull AccelSettings.AccelMode mode) {
        final String[] modeNames = getModeNames();
        String name;
        // Any mode other than stable is reported with index 2. applyModeInternal calls this only
        // for non-ordinary modes.
        if (AccelSettings.AccelMode.ACCEL_MODE_STABLE == mode) {
            name = modeNames[1];
        } else {
            name = modeNames[2];
        }
        StatReporter.reportEventWithKeyValue(context, StatReporter.StatEvent.PAGE_MODE_TURN_ON_CLICK_TO_LOGIN, "turn_on_click_to_login_mode", name);
    }

    private void showVipPrompt(@NonNull Context context, @NonNull AccelSettings.AccelMode mode) {
        if (AccelSettings.AccelMode.ACCEL_MODE_ORDINARY == mode) {
            return;
        }
        final String[] modeNames = getModeNames();
        String name;
        if (AccelSettings.AccelMode.ACCEL_MODE_STABLE == mode) {
            name = modeNames[1];
        } else name = modeNames[2];
        StatReporter.reportEventWithKeyValue(context.getApplicationContext(), StatReporter.StatEvent.PAGE_MODE_TURN_ON_CLICK_TO_VIP, "turn_on_click_to_vip_mode", name);
    }

    private void saveMode(@NonNull AccelSettings.AccelMode mode) {
        // Any mode except ordinary counts as acceleration on, for both the config flag and the
        // service switch.
        boolean isAccelOn = mode != AccelSettings.AccelMode.ACCEL_MODE_ORDINARY;
        ConfigManager.getInstance().setCommonFlagBit26(isAccelOn);
        GameServiceClient.setUnionAccelSwitch(isAccelOn, "ActivityAccelMode");
    }

    private void notifyModeChanged(@NonNull AccelSettings.AccelMode accelMode) {
        for (BaseAccelModeView item : modeItems) {
            item.setAccelMode(accelMode);
        }
    }

    /**
     * 根据网络判断结果更新选中项的指示
     */
    private void updateItemsEnabled(boolean enable) {
        for (BaseAccelModeView item : modeItems) {
            // Only the checked view shows its indicator, and only when the last network check
            // succeeded.
            item.setIndicatorVisible(item.isChecked() && enable);
        }
    }
}
