/*
 * Starts another installed app from its package's launch intent and reports success as a boolean.
 */
package cn.valnetia.gamemaster.security;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * 尝试启动指定包名的应用程序
 */
public class AppLauncher {

    public static boolean launchApp(Context context, String pkgName) {
        try {
            final Intent intent = getLaunchIntent(context, pkgName);
            if (intent == null)
                return false;
            context.startActivity(intent);
            return true;
        } catch (Throwable e){
            return false;
        }
    }

    private static Intent getLaunchIntent(Context context, String pkgName){
        final PackageManager pm = context.getPackageManager();
        // Returns null, which launchApp treats as failure, when there is no package manager or the
        // lookup throws.
        if (pm == null) {
            return null;
        }
        try {
            return pm.getLaunchIntentForPackage(pkgName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
