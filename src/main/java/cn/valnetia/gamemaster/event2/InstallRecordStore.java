/*
 * Keeps per-user install timestamps in SharedPreferences and answers whether a package was
 * installed within the last 24 hours. As an EventObserver it records a time when a game-installed
 * event arrives and deletes an entry when a package is removed; the static helpers let other code
 * record or query directly. Every path first needs a logged-in account, because the preference
 * file name includes the user id. When logged out, writes are skipped and queries return false.
 */
package cn.valnetia.gamemaster.event2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.gamelist.GameItem;
import cn.valnetia.gamemaster.gamelist.GameListManager;

import com.dalvolin.common.data.AppScanner;
import com.dalvolin.common.data.AppScanner.AppInfo;

import java.util.List;

/**
 * 按用户记录新安装包的安装时间
 */
public class InstallRecordStore extends EventObserver  {

    @Override
    public void onGameInstalled(AppInfo app) {
        // The entry key is whatever getLabel returns for the installed app.
        saveInstallTime(app.getLabel());
    }

    private static void saveInstallTime(String pkg) {
        SharedPreferences sp = getPrefs();
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(pkg, currentTime());
        // commit writes synchronously, so the value is stored before the callback returns.
        editor.commit();
    }

    private static SharedPreferences getPrefs() {
        if (!AccountManager.isLoggedIn()) {
            return null;
        }
        String name = "NewGameInstalledInfos" + AccountManager.getInstance().getUserId();
        return AppMain.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static long currentTime() {
        return System.currentTimeMillis();
    }

    @Override
    public void onPackageRemoved(String pkg) {
        SharedPreferences sp = getPrefs();
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor edit = sp.edit();
        // The key to delete comes from the game list's app key for this package. Nothing is
        // removed when the package is not in the game list or its key is empty.
        GameItem game = GameListManager.getInstance().getGameByPackage(pkg);
        if (game == null) {
            return;
        }
        String key = game.getAppKey();
        if (TextUtils.isEmpty(key)) {
            return;
        }
        edit.remove(key);
        edit.commit();
    }

    /**
     * 判定指定的包是否在24小时内新安装
     *
     * @param pkg 要判定的包
     * @return 返回 true，表示有记录且安装时间未超过24小时
     */
    public static boolean isRecentlyInstalled(String pkg) {
        SharedPreferences sp = getPrefs();
        if (sp == null) {
            return false;
        }
        long recordTime = sp.getLong(pkg, 0L);
        // Zero doubles as "no record", since getLong returns the 0 default for a missing key.
        if (recordTime == 0L) {
            return false;
        }
        final long TIME_OF_BOUNDS = 24L * 3600L * 1000L;    // 24小时
        long now = currentTime();
        // The bound is inclusive, 86,400,000 ms. A record at 1,000 checked at 86,401,000 differs
        // by exactly 86,400,000 and still counts as recent.
        return now - recordTime <= TIME_OF_BOUNDS;
    }

    /**
     * 若指定的包已安装，则记录其安装时间
     *
     * @param context Context对象
     * @param pkg     需要被记录的包
     */
    public static void recordIfInstalled(Context context, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        // Scans installed apps and records a time only for the first entry whose label equals pkg;
        // an empty or null scan records nothing.
        List<AppInfo> ais = AppScanner.getInstalledApps(context);
        if (ais == null || ais.isEmpty()) {
            return;
        }
        for (AppInfo ai : ais) {
            if (pkg.equals(ai.getLabel())) {
                saveInstallTime(pkg);
                break;
            }
        }
    }
}
