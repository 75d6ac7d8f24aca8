/*
 * Describes one file queued for deletion: the owning app's name and package, the file's path,
 * version, size and kind, two optional icon sources and a notify flag. Every field is set once in
 * the constructor except installed. Installed starts false and changes only through setInstalled,
 * so code that builds these objects must set it afterwards when it matters. toString writes out
 * every field for logging.
 */
package cn.valnetia.gamemaster.data;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class PendingDeleteInfo {
    /**
     * May be null; appName, iconDrawable and iconUrl are all optional, so display code has to
     * handle each being absent.
     */
    @Nullable
    private final String appName;
    @Nullable
    private final Drawable iconDrawable;
    @Nullable
    private final String iconUrl;

    @NonNull
    private final String packageName;
    @NonNull
    private final String filePath;
    @NonNull
    private final String versionName;
    private final int versionCode;
    private final long size;
    /**
     * The only mutable field and not a constructor argument; it stays false until
     * setInstalled(true) is called.
     */
    private boolean installed;
    @NonNull
    private final FileType type;

    /**
     * Stored and exposed through isNeedNotifyDownloadGameList only; nothing in this class reads
     * it.
     */
    private final boolean needNotifyDownloadGameList;

    //构造方法
    public PendingDeleteInfo(
            @Nullable String appName,
            @NonNull String packageName,
            @NonNull String filePath,
            @Nullable String versionName,
            int versionCode,
            long size,
            @NonNull FileType type,
            @Nullable Drawable iconDrawable,
            @Nullable String iconUrl,
            boolean needNotifyDownloadGameList
    ) {
        this.appName = appName;
        this.packageName = packageName;
        this.filePath = filePath;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.size = size;
        this.type = type;
        this.iconDrawable = iconDrawable;
        this.iconUrl = iconUrl;
        this.needNotifyDownloadGameList = needNotifyDownloadGameList;
    }

    @Nullable
    public String getAppName() {
        return appName;
    }

    @NonNull
    public String getPackageName() {
        return packageName;
    }

    @NonNull
    public String getFilePath() {
        return filePath;
    }

    @Nullable
    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public long getSize() {
        return size;
    }

    @NonNull
    public FileType getType() {
        return type;
    }

    @Nullable
    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    @Nullable
    public String getIconUrl() {
        return iconUrl;
    }

    public boolean isNeedNotifyDownloadGameList() {
        return needNotifyDownloadGameList;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    @Override
    public String toString() {
        // Ends with installed and prints the Drawable through its own toString, so the output
        // changes after setInstalled.
        return "PendingDeleteDataInfo{" +
                "appName='" + appName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", filePath='" + filePath + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", size=" + size +
                ", type=" + type +
                ", iconDrawable=" + iconDrawable +
                ", iconUrl='" + iconUrl + '\'' +
                ", needNotifyDownloadGameList=" + needNotifyDownloadGameList +
                ", installed=" + installed +
                '}';
    }

    /**
     * The required kind of the file at filePath; getType returns whatever non-null value the
     * caller passed in.
     */
    public enum FileType {APK, XAPK, OBB, OTHER, DOWNLOAD_INCOMPLETE};

}
