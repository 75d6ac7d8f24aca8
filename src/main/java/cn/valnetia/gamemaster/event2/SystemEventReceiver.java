/*
 * Listens for system broadcasts about package installs and removals, connectivity, WiFi state and
 * mounted storage, and turns them into app-level updates. register attaches the single instance
 * once, and onReceive then routes by action. Installs update the game list, may show a toast and
 * an install guide, and post a game-installed event. Removals drop the game and post a removal.
 * Network changes are compared with the last known kind, so EventDispatcher only hears about real
 * changes. WiFi toggles and media mounts go through delayed work on MainHandler.
 */
package cn.valnetia.gamemaster.event2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.addgame.InstallManager;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.gamelist.GameItem;
import cn.valnetia.gamemaster.gamelist.GameListManager;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.ui.ActivityInstallGuide;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.data.AppScanner;
import com.dalvolin.common.data.AppScanner.AppInfo;
import com.dalvolin.common.network2.ConnectionType.ConnectionKind;
import com.dalvolin.common.network2.NetworkInfoProvider;

import java.util.List;

/**
 * 动态注册的广播接收者，接收应用安装、卸载、网络变化等系统事件。
 */
public class SystemEventReceiver extends BroadcastReceiver {

    /**
     * One instance, so register's guard flag and the remembered network kind are shared by every
     * caller.
     */
    private static final SystemEventReceiver instance = new SystemEventReceiver();

    private boolean registered;
    private ConnectionKind networkType;

    private SystemEventReceiver() {
    }

    public static SystemEventReceiver getInstance() {
        return instance;
    }

    public static void register(Context context) {

        // Later calls return early, so registration happens once per process. The flag is set
        // before any registerReceiver call, so a failing registration is not retried.
        if (instance.registered) {
            return;
        }

        instance.registered = true;

        IntentFilter filterForPackageChange = new IntentFilter();
        filterForPackageChange.addAction(Intent.ACTION_PACKAGE_ADDED);
        filterForPackageChange.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so the filter needs this scheme to match them.
        filterForPackageChange.addDataScheme("package");
        filterForPackageChange.setPriority(1000);

        context.registerReceiver(instance, filterForPackageChange);

        IntentFilter filterForNetworkChange = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(instance, filterForNetworkChange);

        // Baseline for onNetworkChanged: a connectivity broadcast reporting the same kind as at
        // registration posts nothing.
        instance.networkType = NetworkInfoProvider.getInstance().getConnectionKind();

        IntentFilter filterForHotspotChange = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
        context.registerReceiver(instance, filterForHotspotChange);

        IntentFilter filterForWifiStateChange = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(instance, filterForWifiStateChange);

        //监听SD卡
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media-mounted broadcasts carry a file: URI, so this filter needs the file scheme to
        // match them.
        filter.addDataScheme("file");
        context.registerReceiver(instance, filter);
    }

    private void onPackageAdded(String pkg, Context context) {

        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        // 安装包名的格式如：package:com.baidu.superroot，需要处理一下
        String[] ss = pkg.split(":");
        if (ss.length < 2) {
            return;
        }
        checkInstalledGame(ss[1], context);
    }

    /**
     * 处理新安装的包：更新游戏列表，并对新识别出的游戏进行提示和引导
     */
    public void checkInstalledGame(String packageName, Context context) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        if (null == context) {
            return;
        }

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            // Throws NameNotFoundException when the package is not present, which skips the list
            // update and the event below.
            appInfo = packageManager.getApplicationInfo(packageName, 0);
            AppInfo info = new AppInfo(appInfo, appInfo.loadLabel(packageManager).toString(),
                    AppScanner.hasSdkPermission(packageManager, packageName));


            // Membership is sampled before launchGame, so the lookup after it shows whether this
            // install added a new game.
            boolean isCurrentExistsGame = GameListManager.getInstance().getGameByPackage(packageName) != null;
            GameListManager.getInstance().launchGame(context, info);
            GameItem gameOfListManager = GameListManager.getInstance().getGameByPackage(packageName);
            // 现有列表内没有，新装的游戏进行引导
            if (false == isCurrentExistsGame && gameOfListManager != null) {
                notifyInstallSuccess(context, packageName);
                String tips = String.format(context.getString(R.string.toast_new_installed_game), gameOfListManager.getAppKey());
                showInstallGuide(context, gameOfListManager);

                UiUtils.showToastString(tips, Toast.LENGTH_LONG);
            } else if (false == isCurrentExistsGame) {
                notifyInstallSuccess(context, packageName);
            }

            EventDispatcher.getInstance().postGameInstalled(info);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void showInstallGuide(@NonNull Context context, @NonNull GameItem installedGame) {
        List<String> toInstallPackageNames = InstallManager.getPendingInstallPackages();
        if (toInstallPackageNames.isEmpty()) {
            return;
        }
        Activity activity = ActivityBase.getCurrentActivity();
        // The guide opens only when the package was in the pending list and the current activity
        // is still alive. The package leaves the list InstallManager returned whether or not the
        // guide is shown.
        if (toInstallPackageNames.remove(installedGame.getPackageName())) {
            if(!UiUtils.isActivityGone(activity)){
                ActivityInstallGuide.setGame(installedGame);

                UiUtils.startActivity(context, ActivityInstallGuide.class);
            }
        }
    }

    private void notifyInstallSuccess(Context context, @NonNull String packageName) {
        // The install stat counts only when the package is the one DisplayGameListManager
        // currently marks.
        if (DisplayGameListManager.getInstance().isCurrentPackage(packageName)) {
            StatReporter.reportEvent(context, StatReporter.StatEvent.GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_INSTALLSUCCESS);
        }
    }


    private void onPackageRemoved(Context context, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        String[] ss = pkg.split(":");
        if (ss.length < 2) {
            return;
        }
        String packageName = ss[1];
        GameListManager.getInstance().removeGame(context, packageName);
        EventDispatcher.getInstance().postPackageRemoved(packageName);
    }

    private void onNetworkChanged() {
        ConnectionKind nt = NetworkInfoProvider.getInstance().getConnectionKind();
        // Only a change of kind is posted. Message 15 is cleared on every change and re-sent after
        // 2999 ms only when the new kind is 2G, so leaving 2G before the delay cancels it.
        if (nt != networkType) {
            networkType = nt;
            EventDispatcher.getInstance().postNetworkChanged(nt);
            MainHandler mh = MainHandler.getInstance();
            mh.removeMessages(15);
            if (nt == ConnectionKind.MOBILE_2G) {
                MainHandler.getInstance().sendEmptyMessageDelayed(15, 2999);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A receiver registered without a handler runs on the main thread, so each branch stays
        // short and defers slower work to MainHandler.
        String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // 应用安装
            onPackageAdded(intent.getDataString(), context);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // 应用卸载
            onPackageRemoved(context, intent.getDataString());
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // 网络切换
            onNetworkChanged();
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // WiFi 开关状态变化
            scheduleNetworkCheck();
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            // Hands off to MainHandler with a 5000 ms delay; what runs then is decided there.
            MainHandler.getInstance().scheduleAfterDelay(5000L);
        }
    }

    private void scheduleNetworkCheck() {
        // Rechecks the connection kind 5000 ms after a WiFi switch. The change check in
        // onNetworkChanged keeps this from posting twice when a connectivity broadcast already
        // recorded the new kind.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                onNetworkChanged();
            }
        }, 5000L);
    }
}
