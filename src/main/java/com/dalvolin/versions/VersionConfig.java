package com.dalvolin.versions;

import android.support.annotation.Nullable;

import com.dalvolin.versions.upgrade.UpgradeInfo;

/**
 * 版本查询得到的可升级版本
 */
public class VersionConfig {

    /** 最近一次查询到的新版本；没有新版本或尚未查询时为 null */
    @Nullable
    public static volatile UpgradeInfo current;
}
