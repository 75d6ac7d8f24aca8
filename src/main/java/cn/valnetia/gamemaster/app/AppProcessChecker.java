/*
 * Works out which of the app's own processes the caller is running in, or null if it can't tell.
 * It finds the running-process entry whose pid equals the current pid and whose name starts with
 * the package name. It then maps the part of the name after the package name to a
 * ProcessType.Kind.
 */
package cn.valnetia.gamemaster.app;

import android.app.ActivityManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvolin.common.data.ProcessType;

import java.util.List;

/**
 * 检查App进程的工具
 */
public class AppProcessChecker {

    @Nullable
    public static ProcessType.Kind getProcessType(@NonNull Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // With no ActivityManager there is no process list to search, so the result is unknown.
        if (am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        // A null or empty process list gives null rather than a guess.
        if (list == null || list.size() == 0) {
            return null;
        }
        final int myPid = android.os.Process.myPid();
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo info : list) {
            // Check Current Process
            boolean found = false;
            // The length check keeps the substring below in range.
            if (info.pid == myPid && info.processName != null && info.processName.length() >= packageName.length()) {
                if (info.processName.startsWith(packageName)) {
                    found = true;
                }
            }
            if (!found) {
                continue;
            }
            // A name equal to the package name is the default process, reported as UI.
            if (packageName.length() == info.processName.length()) {
                return ProcessType.Kind.UI;
            }
            // The part after the package name, e.g. ":remote" from "cn.valnetia.gamemaster:remote".
            String extra = info.processName.substring(packageName.length());
            // For example, ":remote" gives SERVICE. An unknown suffix breaks out of the switch,
            // the loop goes on, and if nothing else matches the method returns null.
            switch (extra) {
                case ":monitorService":
                    return ProcessType.Kind.EGUAN;
                case ":channel":
                    return ProcessType.Kind.UM_CHANNEL;
                case ":remote":
                    return ProcessType.Kind.SERVICE;
                case ":leakcanary":
                    return ProcessType.Kind.LEAK_CANARY;
                default:
                    break;
            }
        }
        return null;
    }
}
