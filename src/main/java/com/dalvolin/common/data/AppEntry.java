/*
 * Immutable record of one app in the accelerator engine: its uid, package name and label, with
 * neither string allowed to be null.
 */
package com.dalvolin.common.data;

import android.support.annotation.NonNull;

/**
 * 加速引擎中的一个应用条目
 */
public class AppEntry {
    public final int uid;
    @NonNull
    public final String packageName;
    @NonNull
    public final String appLabel;

    public AppEntry(int uid, @NonNull String packageName, @NonNull String appLabel) {
        this.uid = uid;
        this.packageName = packageName;
        this.appLabel = appLabel;
    }
}
