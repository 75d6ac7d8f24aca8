/*
 * Single shared broadcast receiver. It registers for package add/remove, connectivity, Wi-Fi
 * state, hotspot state and media-mount broadcasts, and in onReceive handles the package,
 * connectivity, Wi-Fi and media-mount actions. Installs record the installed state, update the
 * game repository, toast for newly added games and notify EventDispatcher; removals drop the game
 * and notify likewise. Network handling keeps the last seen type and reacts only to a real change,
 * re-arming a delayed 2G check on GlobalHandler.
 */
package cn.valnetia.gamemaster.event;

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

import cn.valnetia.gamemaster.GlobalHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.game.GameInfo;
import cn.valnetia.gamemaster.game.GameRepository;
import cn.valnetia.gamemaster.core.AppConfigManager;
import cn.valnetia.gamemaster.core.GoogleApkManager;
import cn.valnetia.gamemaster.statistic.EventTracker;
import cn.valnetia.gamemaster.ui.util.ActivityUtils;

import com.dalvolin.common.data.InstalledApps;
import com.dalvolin.common.net.NetManager;
import com.dalvolin.common.net.NetTypeDetector;

/**
 * <p><b>文件描述：</b></p>
 * <p>
 *     动态注册的Receiver
 * </p>
 */
public class DynamicReceiver extends BroadcastReceiver {

    /**
     * The same instance is registered with every filter, so all these broadcasts reach one
     * onReceive and share registered and lastNetworkType.
     */
    private static final DynamicReceiver INSTANCE = new DynamicReceiver();
    /**
     * Set on the first register call; every later call returns at once, so no filter is registered
     * twice.
     */
    private boolean registered;
    /**
     * Baseline for change detection. It is seeded in register so that a first connectivity
     * broadcast reporting the same type does not notify listeners.
     */
    private NetTypeDetector.NetType lastNetworkType;

    private DynamicReceiver() {}

    public static DynamicReceiver getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the singleton once, with one separate registerReceiver call per filter.
     */
    public static void register(Context context) {
        if (INSTANCE.registered) return;
        INSTANCE.registered = true;

        //包安装广播
        IntentFilter filter= new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this scheme the filter would not
        // match them.
        filter.addDataScheme("package");
        filter.setPriority(1000);
        context.registerReceiver(INSTANCE, filter);
        //网络状态广播
        IntentFilter filterNetwork = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(INSTANCE, filterNetwork);
        //初始化网络状态值
        INSTANCE.lastNetworkType = NetManager.getInstance().getCurrentNetType();
        //热点状态变更
        IntentFilter wifiApFilter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
        context.registerReceiver(INSTANCE, wifiApFilter);
        //wifi状态变更
        IntentFilter wifiFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(INSTANCE, wifiFilter);
        //sdcard状态变更
        IntentFilter sdcardFilter = new IntentFilter();
        sdcardFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // Media-mount broadcasts carry a file: URI, so the filter needs the file scheme to match.
        sdcardFilter.addDataScheme("file");
        context.registerReceiver(INSTANCE, sdcardFilter);
    }

    /**
     * Data looks like "package:com.example.game"; splitting on ':' gives elements[1] =
     * "com.example.game". Empty data or data without a ':' is ignored.
     */
    private void onPackageAddedData(String data, Context context) {
        if (TextUtils.isEmpty(data)) return;
        String[] elements = data.split(":");
        if (elements.length < 2) return;
        onPackageInstalled(elements[1], context);
    }

    /**
     * Also callable directly, for example after an install detected elsewhere. If the package
     * cannot be looked up, nothing is recorded and only the stack trace is printed.
     */
    public void onPackageInstalled(String packageName, Context context) {
        if(TextUtils.isEmpty(packageName) || context == null) return;

        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = pm.getApplicationInfo(packageName, 0);
            InstalledApps.AppItem appInfo = new InstalledApps.AppItem(applicationInfo,
                    applicationInfo.loadLabel(pm).toString(),
                    InstalledApps.getPackageDetail(pm, packageName));
            AppConfigManager.getInstance().setInstalled(context, packageName, true);
            // Must be read before saveApp, because after saving, a game entry would exist and
            // every install would look like an existing one.
            boolean alreadyExisted = GameRepository.getInstance().getGame(packageName) != null;
            GameRepository.getInstance().saveApp(context, appInfo);
            GameInfo gameInfo = GameRepository.getInstance().getGame(packageName);
            // A package that was absent before but has a game entry after saving counts as a new
            // game. A package that was absent and still has none counts as a plain new install and
            // only gets the Google APK report.
            if (!alreadyExisted && gameInfo != null) { // 游戏新安装
                reportGoogleApkInstalled(context, packageName);
                // Overseas games get a fixed message; others have their name formatted into the
                // string.
                String msg = gameInfo.isOverseas() ?
                        context.getString(R.string.toast_new_installed_overseas_game) :
                        String.format(context.getString(R.string.toast_new_installed_game), gameInfo.getName());
                ActivityUtils.showToast(msg, Toast.LENGTH_LONG);
            } else if (!alreadyExisted) { // 新安装
                reportGoogleApkInstalled(context, packageName);
            }
            // Dispatched for every successful lookup, including packages that were already known.
            EventDispatcher.getInstance().onAppInstalled(appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tracks an event only for packages that GoogleApkManager reports as installed.
     */
    private void reportGoogleApkInstalled(Context context, @NonNull String packageName) {
        if (GoogleApkManager.getInstance().isInstalled(packageName)) {
            // 日志：玩法页-编辑管理 下载apk-安装成功
            EventTracker.track(context, EventTracker.TrackEvent.GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_INSTALLSUCCESS);
        }
    }

    /**
     * Parses the data string the same way as installs do, then removes the game and notifies
     * listeners of the package name.
     */
    private void onPackageRemoved(Context context, String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }

        String[] elements = data.split(":");
        if (elements.length < 2) {
            return;
        }

        String packageName = elements[1];
        GameRepository.getInstance().removeGame(context, packageName);
        EventDispatcher.getInstance().onAppRemoved(packageName);
    }

    /**
     * Acts only when the type differs from lastNetworkType. For example, WIFI to MOBILE_2G
     * notifies, cancels any pending message 15 and posts a new one after 2999 ms. MOBILE_2G to
     * MOBILE_2G does nothing, so an already pending check stays in place.
     */
    private void onNetworkChanged() {
        NetTypeDetector.NetType networkType = NetManager.getInstance().getCurrentNetType();
        if (networkType != lastNetworkType) {
            lastNetworkType = networkType;
            EventDispatcher.getInstance().onNetworkTypeChanged(networkType);

            // 取消2G延迟检测
            GlobalHandler.getInstance().removeMessages(15);
            // 如果切换到 2G
            if (networkType == NetTypeDetector.NetType.MOBILE_2G) {
                // 约3秒后检测网络
                GlobalHandler.getInstance().sendEmptyMessageDelayed(15, 2999L);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The hotspot action matches none of these branches, so those broadcasts cause no work
        // here.
        final String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            String dataString = intent.getDataString();
            onPackageAddedData(dataString, context);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            String dataString = intent.getDataString();
            onPackageRemoved(context, dataString);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            onNetworkChanged();
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // Wi-Fi changes re-check the network 5 seconds later instead of at once. Because of
            // the comparison in onNetworkChanged, listeners are not notified again if a
            // connectivity broadcast already recorded the new type.
            scheduleNetworkCheck();
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            // Asks GlobalHandler to refresh 5000 ms after storage is mounted.
            GlobalHandler.getInstance().scheduleRefresh(5000L);
        }
    }

    /**
     * Each call posts a new runnable without cancelling earlier ones, so bursts of Wi-Fi
     * broadcasts lead to several checks. Each check notifies only if the type has changed since
     * the previous one.
     */
    private void scheduleNetworkCheck() {
        GlobalHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                onNetworkChanged();
            }
        }, 5000L);
    }

}
