/*
 * Holds the remote settings for installing a package: version, package name, download address,
 * checksum, labels in several languages, icon address and size text. The Builder gathers values,
 * and build hands them to the private constructor, which copies each field. copyOf runs the same
 * path to make an equal, separate instance. Getters return the raw values, except the package name
 * and labels, which fall back to "" or to the default label when unset.
 */
package com.dalvolin.common.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * Google 安装器的远端配置（sundry 配置中 google_installer_* 各项）。
 * Built once per parse with {@link Builder}; instances are immutable and compared by value, so a
 * changed configuration is noticed by equals.
 */
public class GoogleInstallerConfig {

    @Nullable
    private final String versionName;
    private final int versionCode;
    @Nullable
    private final String packageName;
    @Nullable
    private final String downloadUrl;
    @Nullable
    private final String md5;
    @Nullable
    private final String appLabel;
    @Nullable
    private final String appLabelEn;
    @Nullable
    private final String appLabelCn;
    @Nullable
    private final String appIconUrl;
    @Nullable
    private final String size;

    /**
     * Copies every field from the builder, so later setter calls on that builder do not change
     * this instance.
     */
    private GoogleInstallerConfig(@NonNull Builder builder) {
        this.versionName = builder.versionName;
        this.versionCode = builder.versionCode;
        this.packageName = builder.packageName;
        this.downloadUrl = builder.downloadUrl;
        this.md5 = builder.md5;
        this.appLabel = builder.appLabel;
        this.appLabelEn = builder.appLabelEn;
        this.appLabelCn = builder.appLabelCn;
        this.appIconUrl = builder.appIconUrl;
        this.size = builder.size;
    }

    /**
     * @return 与 config 各项相同的副本；config 为 null 时返回 null
     */
    @Nullable
    public static GoogleInstallerConfig copyOf(@Nullable GoogleInstallerConfig config) {
        // A null argument gives null back rather than an empty config.
        if (config == null) {
            return null;
        }
        // Each field goes through its matching setter, so the copy equals the original but is a
        // different object.
        return new Builder()
                .setVersionName(config.versionName)
                .setVersionCode(config.versionCode)
                .setPackageName(config.packageName)
                .setDownloadUrl(config.downloadUrl)
                .setMd5(config.md5)
                .setAppLabel(config.appLabel)
                .setAppEn(config.appLabelEn)
                .setAppCn(config.appLabelCn)
                .setIconUrl(config.appIconUrl)
                .setSize(config.size)
                .build();
    }

    @Nullable
    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    /** Never null, so callers may call equals on it. */
    @NonNull
    public String getPackageName() {
        // An unset package name reads as "", so to callers a missing value and an empty one look
        // the same.
        return packageName == null ? "" : packageName;
    }

    @Nullable
    public String getDownloadUrl() {
        return downloadUrl;
    }

    @Nullable
    public String getMd5() {
        return md5;
    }

    /** Never null: the display game built from it requires a label. */
    @NonNull
    public String getAppLabel() {
        return appLabel == null ? "" : appLabel;
    }

    @Nullable
    public String getAppLabelCn() {
        return appLabelCn;
    }

    @Nullable
    public String getAppLabelEn() {
        return appLabelEn;
    }

    @Nullable
    public String getAppIconUrl() {
        return appIconUrl;
    }

    /** 中文名，为空时用默认名 */
    @NonNull
    public String getChineseLabel() {
        // Falls back when the Chinese label is null or "": with appLabelCn "" and appLabel "A"
        // this gives "A", and with neither set it gives "".
        return TextUtils.isEmpty(appLabelCn) ? getAppLabel() : appLabelCn;
    }

    /** 英文名，为空时用默认名 */
    @NonNull
    public String getEnglishLabel() {
        return TextUtils.isEmpty(appLabelEn) ? getAppLabel() : appLabelEn;
    }

    /** 安装包大小的显示文本，如 "25.3M" */
    @Nullable
    public String getSize() {
        return size;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GoogleInstallerConfig)) {
            return false;
        }
        GoogleInstallerConfig that = (GoogleInstallerConfig) o;
        // Compares all ten fields, and TextUtils.equals counts two nulls as equal.
        return versionCode == that.versionCode
                && TextUtils.equals(versionName, that.versionName)
                && TextUtils.equals(packageName, that.packageName)
                && TextUtils.equals(downloadUrl, that.downloadUrl)
                && TextUtils.equals(md5, that.md5)
                && TextUtils.equals(appLabel, that.appLabel)
                && TextUtils.equals(appLabelEn, that.appLabelEn)
                && TextUtils.equals(appLabelCn, that.appLabelCn)
                && TextUtils.equals(appIconUrl, that.appIconUrl)
                && TextUtils.equals(size, that.size);
    }

    @Override
    public int hashCode() {
        // Hashes only versionCode, packageName, downloadUrl and md5. That subset keeps equal
        // configs at equal hashes, while configs that differ only in labels, icon, version name or
        // size share a hash and are told apart by equals.
        int result = versionCode;
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (downloadUrl != null ? downloadUrl.hashCode() : 0);
        result = 31 * result + (md5 != null ? md5.hashCode() : 0);
        return result;
    }

    /**
     * Collects the google_installer_* values one by one; build() may be called any number of
     * times and each call gives a new config with the values set so far.
     */
    public static class Builder {
        /**
         * Unset fields stay null and versionCode stays 0, and build passes them on as they are.
         */
        private String versionName;
        private int versionCode;
        private String packageName;
        private String downloadUrl;
        private String md5;
        private String appLabel;
        private String appLabelEn;
        private String appLabelCn;
        private String appIconUrl;
        private String size;

        public Builder setVersionName(String versionName) {
            this.versionName = versionName;
            return this;
        }

        public Builder setVersionCode(int versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
            return this;
        }

        public Builder setMd5(String md5) {
            this.md5 = md5;
            return this;
        }

        public Builder setAppLabel(String appLabel) {
            this.appLabel = appLabel;
            return this;
        }

        /**
         * Sets appLabelEn; setAppCn likewise sets appLabelCn.
         */
        public Builder setAppEn(String appEn) {
            this.appLabelEn = appEn;
            return this;
        }

        public Builder setAppCn(String appCn) {
            this.appLabelCn = appCn;
            return this;
        }

        public Builder setIconUrl(String iconUrl) {
            this.appIconUrl = iconUrl;
            return this;
        }

        public Builder setSize(String size) {
            this.size = size;
            return this;
        }

        @NonNull
        public GoogleInstallerConfig build() {
            // Each call creates a new instance from the current values, so one builder can yield
            // several configs.
            return new GoogleInstallerConfig(this);
        }
    }
}
