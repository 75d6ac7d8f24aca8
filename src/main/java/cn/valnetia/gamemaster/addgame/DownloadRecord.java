/*
 * Plain field holder that DownloadRecord.of fills from the game and its package at the start of
 * each download job. The fields are public and there is a no-argument constructor so Gson can
 * write and read it.
 */
package cn.valnetia.gamemaster.addgame;

import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.DownloadAccelGame;

/**
 * 下载记录，以 JSON 保存在每个下载目录的 record.info 中（Gson 按字段名读写）。
 * It keeps what is needed to show a downloaded or half-downloaded game again when the game list
 * does not hold it, see DisplayGameListManager.readDownloadRecord.
 */
public class DownloadRecord {

    public String gameName;

    public String packageName;

    public int versionCode;

    public String iconUrl;

    public String downloadUrl;

    public long fileSize;

    /** "download" 或 "update" */
    public String status;

    public String uniqueId;

    public int flags;

    public String md5;

    public String fileName;

    public DownloadRecord() {
    }

    @NonNull
    static DownloadRecord of(@NonNull DisplayGame game, @NonNull DownloadAccelGame pkg, boolean isUpdate) {
        DownloadRecord record = new DownloadRecord();
        record.gameName = game.getAppLabel();
        record.packageName = game.getPackageName();
        record.versionCode = pkg.getVersionCode();
        record.iconUrl = game.getAppIconUrl();
        record.downloadUrl = pkg.getDownloadUrl();
        record.fileSize = pkg.getApkSize();
        // Same words as the middle part of the directory name built by
        // ApkNameConfig.getDownloadDir.
        record.status = isUpdate ? "update" : "download";
        record.uniqueId = game.getUniqueId();
        record.flags = game.getBitFlag();
        record.md5 = pkg.getMd5();
        // The package's own file name, which may be null or empty; the fallback name that
        // ApkNameConfig derives is not stored.
        record.fileName = pkg.getFileName();
        return record;
    }
}
