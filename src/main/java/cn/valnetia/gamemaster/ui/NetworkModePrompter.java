/*
 * Decides when to warn that the network does not suit the chosen accel mode. checkAndPrompt
 * records the check, skips the ordinary mode and calls showModeNotice when forced or when
 * isAccelAvailableAt says no. showModeNotice picks the 4G or the dual Wi-Fi upgrade dialog from
 * the mobile data state. showDualWifiDialog is a separate explanation dialog that leads to the
 * Wi-Fi settings. One shared instance carries the checked flag.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.dialog.AccelUpgradeDialog;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.network2.PeriodicAccelChecker;
import cn.valnetia.gamemaster.ui.image.SettingsLauncher;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.network2.NetworkState;

/**
 * 加速模式的网络提示：稳定/竞技模式需要的网络条件不满足时，提示用户打开 4G 或双 WiFi。
 */
public class NetworkModePrompter {

    /**
     * Created lazily by getInstance with a second check under the class lock, so concurrent first
     * calls share one object.
     */
    private static NetworkModePrompter instance;

    /**
     * Set once the accel mode page has checked the network, so it prompts only once per create.
     */
    private boolean checked;

    private NetworkModePrompter() {
    }

    public static NetworkModePrompter getInstance() {
        if (instance == null) {
            synchronized (NetworkModePrompter.class) {
                if (instance == null) {
                    instance = new NetworkModePrompter();
                }
            }
        }
        return instance;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * 给定模式（AccelMode 序号）在当前网络下能否加速。普通模式总是可以；稳定和竞技模式需满足
     * {@link PeriodicAccelChecker#canAccelerate} 的条件。
     */
    public static boolean isAccelAvailableAt(int modeOrdinal, Context context) {
        if (context == null) {
            // A null context counts as not available, even for the ordinary mode.
            return false;
        }
        // The ordinary mode never needs the checker.
        if (modeOrdinal == AccelSettings.AccelMode.ACCEL_MODE_ORDINARY.ordinal()) {
            return true;
        }
        return PeriodicAccelChecker.canAccelerate(context,
                NetworkInfoProvider.getInstance(), ConfigManager.getInstance());
    }

    /**
     * 检查当前模式的网络条件，不满足时提示。
     *
     * @param force true 时即使条件满足也提示
     */
    public void checkAndPrompt(@NonNull Activity activity, boolean force, @NonNull AccelSettings.AccelMode mode) {
        // Set before any early return, so the ordinary mode counts as checked too.
        checked = true;
        if (mode == AccelSettings.AccelMode.ACCEL_MODE_ORDINARY) {
            return;
        }
        // force skips the availability test, so the dialog shows even on a network that works.
        if (force || !isAccelAvailableAt(mode.ordinal(), activity)) {
            showModeNotice(activity, mode, force);
        }
    }

    /**
     * 显示模式的网络提示：移动数据未打开时提示打开 4G，否则提示打开双 WiFi。
     *
     * @param always false 时只在该模式当前不可用时提示
     */
    public void showModeNotice(@NonNull Activity activity, @NonNull AccelSettings.AccelMode mode, boolean always) {
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        // With always false this tests availability again, so a direct call shows nothing on a
        // network that works.
        if (!always && isAccelAvailableAt(mode.ordinal(), activity)) {
            return;
        }
        // With mobile data off the dialog asks for 4G; with mobile data already on, the remaining
        // step is dual Wi-Fi.
        AccelUpgradeDialog.UpgradeType type = NetworkState.isMobileDataEnabled(activity)
                ? AccelUpgradeDialog.UpgradeType.DUAL_WIFI
                : AccelUpgradeDialog.UpgradeType.NETWORK_4G;
        AccelUpgradeDialog.getInstance(activity).showUpgradeDialog(activity, type);
    }

    /**
     * 双 WiFi 说明，确定后打开（厂商的双 WiFi）WiFi 设置页。
     */
    public void showDualWifiDialog(Activity activity) {
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        BaseDialog dialog = new BaseDialog(activity);
        dialog.setTitle(R.string.dialog_acc_upgrade_new_right_bt_open_double_wifi);
        dialog.setMessage(R.string.dialog_dual_wifi_content);
        dialog.setPositiveButton(R.string.dialog_dual_wifi_go_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is closed before the settings page opens.
                dialog.dismiss();
                SettingsLauncher.openWifiSettings(activity);
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }
}
