/*
 * Drives the first-use guide as a chain of step pages, swapping the shown page when the VPN,
 * login, token or network state changes. start stores weak references to the activity and main
 * fragment, registers three listeners and shows the first page. stop unregisters those listeners.
 * Every listener decides by the step number of currentPage, which showPage sets before attaching
 * the new page. currentPage and pendingPageTag are static, so every caller shares them.
 */
package cn.valnetia.gamemaster.popup;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.SessionInfo;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.event.VpnStateDispatcher;
import cn.valnetia.gamemaster.ui.FragmentMain;
import cn.valnetia.gamemaster.ui.guide.AccelGuideStep;
import cn.valnetia.gamemaster.ui.guide.AccelOffStep;
import cn.valnetia.gamemaster.ui.guide.AccelOnStep;
import cn.valnetia.gamemaster.ui.autodownload.AutoDownloadStep;
import cn.valnetia.gamemaster.ui.guide.NonWifiTipStep;
import cn.valnetia.gamemaster.ui.guide.VipGuideStep;
import cn.valnetia.gamemaster.ui.guide.WifiTipStep;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.network2.ConnectionType;
import com.dalvolin.common.network2.NetStatusNotifier;

import java.lang.ref.WeakReference;

/**
 * 新手引导页面跳转控制器
 */
public class PageNavigator {

    private static AutoDownloadStep currentPage;
    private static String pendingPageTag;

    private PageNavigator() {
    }

    public AutoDownloadStep getCurrentPage() {
        return currentPage;
    }

    private static PageNavigator instance;

    public static PageNavigator getInstance() {
        if (instance == null) {
            synchronized (PageNavigator.class) {
                if (instance == null) {
                    instance = new PageNavigator();
                }
            }
        }
        return instance;
    }

    public void setPendingPageTag(@Nullable String pageName) {
        PageNavigator.pendingPageTag = pageName;
    }

    public String getPendingPageTag() {
        return pendingPageTag;
    }

    /**
     * 启动新手引导页面
     */
    public void start(@NonNull Activity activity, @NonNull FragmentMain mainFragment) {
        // With this feature flag on, the guide is skipped and no listener is registered.
        if (UiUtils.isFeatureTwoOn()) {
            return;
        }
        activityRef = new WeakReference<>(activity);
        mainRef = new WeakReference<>(mainFragment);

        AccountManager.getInstance().addListener(loginListener);
        NetStatusNotifier.getInstance().addItem(netStatusListener);
        VpnStateDispatcher.getInstance().addItem(networkListener);
        // A clear flag starts the guide at the accel-on page, otherwise at the accel-off page.
        if (ConfigManager.getInstance().isCommonFlag2Bit6Clear()){
            showPage(new AccelOnStep(), activityRef.get());
        }else {
            showPage(new AccelOffStep(), activityRef.get());
        }
    }

    public void showPage(@NonNull AutoDownloadStep page, @NonNull Activity activity) {
        // Set before attach so listeners that fire during attach already see the new step.
        currentPage = page;
        page.attach(activity);
    }

    public void stop() {
        AccountManager.getInstance().removeListener(loginListener);
        NetStatusNotifier.getInstance().removeItem(netStatusListener);
        VpnStateDispatcher.getInstance().removeItem(networkListener);
    }


    private WeakReference<Activity> activityRef;

    private WeakReference<FragmentMain> mainRef;

    public WeakReference<FragmentMain> getMainRef() {
        return mainRef;
    }


    private LoginStateListener networkListener = new LoginStateListener();

    private class LoginStateListener implements VpnStateDispatcher.VpnStateListener {

        @Override
        public void onVpnStateChanged(boolean isOpen) {
            // Opening the VPN advances only from step 1. Closing it returns to the accel-off page
            // from any step.
            if (isOpen && 1 == currentPage.getStep()) {
                showPage(new AccelOnStep(), activityRef.get());
                return;
            } else if (!isOpen) {
                // 用户关闭了加速
                showPage(new AccelOffStep(), activityRef.get());
            }
        }
    }


    private final AccountManager.AccountListener loginListener = new AccountManager.AccountListener() {
        @Override
        public void onUserChanged(UserProfile user) {
            // The pending tag follows the user id and is reset to null on logout.
            setPendingPageTag(null == user ? null : user.getUserId());
            // Logout leads to the accel guide except at steps 1 and 3. Login at step 5 leads to
            // the VIP guide. Any other case keeps the current page.
            if (null == user && 1 != currentPage.getStep() && 3 != currentPage.getStep()) {
                //用户退出登录
                showPage(new AccelGuideStep(), activityRef.get());
            } else if (null != user && 5 == currentPage.getStep()) {
                //如果登录成功，显示开启Vip引导
                showPage(new VipGuideStep(), activityRef.get());
            }

        }

        @Override
        public void onTokenChanged(SessionInfo sessionInfo) {
            // The static flag is cleared before the accel guide is shown, so later token changes
            // at step 4 do nothing.
            if (null != sessionInfo && VipGuideStep.vipPending && 4 == currentPage.getStep()) {
                VipGuideStep.vipPending = false;
                //开通vip成功，引导用户加速
                showPage(new AccelGuideStep(), activityRef.get());
            }
        }
    };


    private final NetStatusNotifier.NetStatusListener netStatusListener = new NetStatusNotifier.NetStatusListener() {
        @Override
        public void onNetStatusChange(ConnectionType.ConnectionKind conn) {
            // Wi-Fi shows its tip only from step 3, and Wi-Fi at any other step changes nothing.
            // Any other connection shows the non-Wi-Fi tip unless the guide is at step 1.
            if (ConnectionType.ConnectionKind.WIFI == conn && 3 == currentPage.getStep()) {
                //如果3g\4g变为wifi，弹出提示
                showPage(new WifiTipStep(), activityRef.get());
            } else if ((ConnectionType.ConnectionKind.WIFI != conn) && 1 != currentPage.getStep()) {
                //如果网络不是wifi，弹出提示
                showPage(new NonWifiTipStep(), activityRef.get());
            }
        }
    };
}
