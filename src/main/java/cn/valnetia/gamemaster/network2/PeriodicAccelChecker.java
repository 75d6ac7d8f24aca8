/*
 * Checks every 2 seconds whether acceleration is allowed and passes each result to a subclass's
 * onCheckResult. Each run checks, reports, and then posts itself again on the given handler. The
 * loop ends once the activity has been garbage-collected or is finishing. canAccelerate is static
 * and can be called on its own, with no checker.
 */
package cn.valnetia.gamemaster.network2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.dalvolin.common.network.NetworkConnectivity;
import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.network2.NetworkState;

import java.lang.ref.WeakReference;

/**
 * 周期性的检测是否满足加速条件的基类， 检测到可否加速后， 会回调{@link #onCheckResult(boolean)}
 */
public abstract class PeriodicAccelChecker implements Runnable {

    private final Handler handler;
    /**
     * A weak reference, so pending posts of this Runnable do not keep the activity alive.
     */
    private final WeakReference<Activity> activityRef;
    private final ConfigManager configManager;
    private final NetworkInfoProvider networkInfoProvider;

    public PeriodicAccelChecker(Activity activity, Handler handler, NetworkInfoProvider networkInfoProvider, ConfigManager configManager) {
        this.activityRef = new WeakReference<>(activity);
        this.handler = handler;
        this.networkInfoProvider = networkInfoProvider;
        this.configManager = configManager;
    }

    @Override
    public void run() {
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            // Returning here without posting again is what ends the polling loop.
            return;
        }
        // The result is reported on every run, even when it has not changed.
        onCheckResult(canAccelerate(activity, this.networkInfoProvider, this.configManager));
        // With a null handler the check runs only once.
        if (handler != null) {
            handler.postDelayed(this, 2000);
        }
    }

    /**
     * @param result true if can accelerate,
     *               false otherwise
     */
    public abstract void onCheckResult(boolean result);

    /**
     * 检查是否可以加速的条件，若以下条件有其一，则无法加速：<br>
     * 1) 非会员
     * 2）网络信息未就绪
     * 3) 移动数据开关打开
     * 4) 移动网络与WiFi并存，参考{@link NetworkConnectivity#isMobileNetwork()}{@link NetworkConnectivity#isWifiNetwork()}
     * 5) 用户上次选择的加速模式既非未选择，也非稳定或竞技模式
     */
    public static boolean canAccelerate(Context context, NetworkInfoProvider networkInfoProvider, ConfigManager configManager) {
        // A missing dependency counts as not allowed.
        if (networkInfoProvider == null || configManager == null) {
            return false;
        }
        if (!UserIdentifier.isVipOrFree()) {
            return false;
        }
        if (!networkInfoProvider.isReady()) {
            return false;
        }
        // If the mobile data switch is on, acceleration is refused even when Wi-Fi is the active
        // network.
        boolean mobileDataEnabled = NetworkState.isMobileDataEnabled(context);
        if (mobileDataEnabled) {
            return false;
        }
        //当网络类型为双网并存时，无法加速
        if(NetworkConnectivity.isMobileNetwork()
                && NetworkConnectivity.isWifiNetwork()){
            return false;
        }

        // -1 stands for no mode chosen, and any other value must equal the ordinal of STABLE or
        // ATHLETICS. For example, the ordinal of some third mode gives false.
        return configManager.getUserLastSelectedAccMode() == -1
                || AccelSettings.AccelMode.ACCEL_MODE_STABLE.ordinal() ==
                configManager.getUserLastSelectedAccMode()
                || AccelSettings.AccelMode.ACCEL_MODE_ATHLETICS.ordinal() ==
                configManager.getUserLastSelectedAccMode();
    }
}
