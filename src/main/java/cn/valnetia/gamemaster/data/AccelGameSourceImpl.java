/*
 * Implements AccelGameStore's label lookup by asking PackageManager for an installed package's
 * ApplicationInfo and loading its label; any lookup failure becomes null rather than an exception.
 */
package cn.valnetia.gamemaster.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvolin.common.data.AccelGameStore;

/**
 * 从本机已安装的应用取应用名，供加速游戏列表按应用名匹配。
 */
class AccelGameSourceImpl implements AccelGameStore.AccelGameSource {

    @NonNull
    private final Context context;

    AccelGameSourceImpl(@NonNull Context context) {
        // Holds the application context where there is one, so the source does not retain an
        // Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Nullable
    @Override
    public String getAppLabel(@NonNull String packageName) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            CharSequence label = info.loadLabel(pm);
            return label == null ? null : label.toString();
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            // NameNotFoundException means the package is not installed; a RuntimeException from
            // the lookup also gives null.
            return null;
        }
    }
}
