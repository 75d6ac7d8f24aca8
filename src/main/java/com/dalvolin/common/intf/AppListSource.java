/*
 * Supplies the installed applications for a context, optionally from a cache; the result may be
 * null.
 */
package com.dalvolin.common.intf;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * 已安装应用列表的来源
 */
public interface AppListSource {

    @Nullable
    Iterable<InstalledApplication> getInstalledApplications(@NonNull Context context, boolean useCache);
}
