/*
 * Immutable record of an available upgrade: its name, version code, package URL, an optional MD5
 * and a size. VersionTask's toResult fills the name with "" when the server sent none, and builds
 * one only when it has a URL.
 */
package com.dalvolin.versions.upgrade;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * 可升级到的新版本
 */
public class UpgradeInfo {
    /** 版本名 */
    @NonNull
    public final String name;
    public final int versionCode;
    /** 安装包地址 */
    @NonNull
    public final String url;
    /** 安装包的 MD5（32 位十六进制）；没有时为 null */
    @Nullable
    public final String md5;
    /** 安装包大小（字节），未知时为 0 */
    public final int size;

    public UpgradeInfo(@NonNull String name, int versionCode, @NonNull String url, @Nullable String md5, int size) {
        this.name = name;
        this.versionCode = versionCode;
        this.url = url;
        this.md5 = md5;
        this.size = size;
    }
}
