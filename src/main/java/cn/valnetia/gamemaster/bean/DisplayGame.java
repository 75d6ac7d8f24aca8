/*
 * Models a game entry in the list: names, package, icon URL, a bit field of flags, optional
 * download data and search keywords. It also holds mutable UI state such as install status, a
 * cached icon, a retry action and whether the entry came from a web entry point. Entries come
 * either from a JSON array through deserialize, which maps the icon, pkg and keyWords names onto
 * fields, or from createGameForWebDownload, which checks web parameters and builds a portal game
 * set to DOWNLOAD or UPDATE. The visibility and flag checks all read bitFlag, and setGameState
 * passes the game to an AddGameListener.
 */
package cn.valnetia.gamemaster.bean;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.addgame.AddGameListener;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.dalvolin.common.data.GameServerLocation;

import java.util.List;

public class DisplayGame {

    /**
     * 应用绑定的游戏状态
     */
    public enum GameStatus {
        DOWNLOAD,   // 安装包未下载
        INSTALL,    // 已下载安装包但没有安装
        INSTALLED,  // 安装包已安装
        ADD,        // 向折叠区进行预添加
        ADDED,      // 折叠区已经添加该游戏
        UPDATE,     //安装包已安装,但不是最新的

        DOWNLOAD_PAUSE,//下载模式下 暂停
        UPDATE_PAUSE,//更新模式下 暂停
        DOWNLOADING,//下载模式下 正在下载
        UPDATING,//更新模式下 正在处理

        WAITTINGDOWNLOAD, //下载模式下 等待
        WAITTINGUPDATE,//更新模式下 等待

        DOWNLOAD_VERIFYING, //下载模式下 正在校验md5
        UPDATE_VERIFYING, //更新模式下 正在校验md5
        UNZIPING, //下载模式下 正在解压文件
    }


    /**
     * Lowest bit of bitFlag; isForeign tests it.
     */
    private static final int FLAG_FOREIGN = 1;//海外游戏

    /**
     * Region visibility bits. When neither is set in bitFlag, the game counts as visible in both
     * regions.
     */
    public static final int FLAG_DOMESTIC_VISIBLE = 0x100;
    public static final int FLAG_OVERSEA_VISIBLE = 0x200;

    /**
     * Covers both region bits, 0x100 | 0x200.
     */
    private static final int FLAG_REGION_MASK = 0x300;

    /** 有时间限制的免费加速游戏 */
    public static final int FLAG_FREE_TIME_LIMIT = 0x1000;

    @NonNull
    private final String appLabel;

    /** 中文名 */
    @Nullable
    private final String appLabelCn;

    /** 英文名 */
    @Nullable
    private final String appLabelEn;

    @NonNull
    private final String packageName;

    private GameStatus gameStatus = GameStatus.DOWNLOAD;

    /**
     * Transient, so Gson neither writes nor reads it; it is filled at runtime by
     * setGameIconDrawable.
     */
    @Nullable
    private transient Drawable gameIconDrawable;

    @SerializedName("icon")
    @Nullable
    private final String appIconUrl;

    /** 游戏标记，用二进制作为位标记 */
    private final int bitFlag;

    @SerializedName("pkg")
    @Nullable
    private final DownloadAccelGame downloadAccelGame;

    @SerializedName("keyWords")
    @Nullable
    private final PinyinSearchWords pinyinSearchWords;

    @Nullable
    private final String uniqueId;

    /**
     * Transient like the icon: the retry action and the portal marker exist only in memory and are
     * lost on serialization.
     */
    @Nullable
    private transient Runnable retryDownloadRunnable;

    /** 是否为从网页入口创建的游戏 */
    private transient boolean isPortalGame;
    private boolean isInstallApksWork;

    /** 游戏名字 */
    private String gameName;
    /** 游戏描述 */
    private String gameDescription;
    /** 游戏Server服务器位置 */
    @Nullable
    private GameServerLocation gameServerLocation;

    /**
     * Masks the region bits out of bitFlag. Zero means no restriction; otherwise the requested bit
     * must be among them. For example, bitFlag 0x200 gives false for FLAG_DOMESTIC_VISIBLE and
     * true for FLAG_OVERSEA_VISIBLE, while bitFlag 0x1000 gives true for both.
     */
    private boolean isRegionVisible(int flag) {
        int r = bitFlag & FLAG_REGION_MASK;
        return (r == 0) || ((flag & r) != 0);
    }

    public boolean isDomesticVisible() {
        return isRegionVisible(FLAG_DOMESTIC_VISIBLE);
    }

    public boolean isOverseaVisible() {
        return isRegionVisible(FLAG_OVERSEA_VISIBLE);
    }

    /**
     * Tests bit 0x1000 on its own, independent of the region bits.
     */
    public boolean isFreeTimeLimit() {
        return (bitFlag & FLAG_FREE_TIME_LIMIT) != 0;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public boolean isInstallApksWork() {
        return isInstallApksWork;
    }

    public void setInstallApksWork(boolean installApksWork) {
        isInstallApksWork = installApksWork;
    }

    @Nullable
    public PinyinSearchWords getPinyinSearchWords() {
        return pinyinSearchWords;
    }

    public DisplayGame(
            @NonNull String appLabel,
            @Nullable String appLabelCn,
            @Nullable String appLabelEn,
            @NonNull String packageName,
            @Nullable String appIconUrl,
            int bitFlag,
            @Nullable DownloadAccelGame downloadAccelGame,
            @Nullable PinyinSearchWords pinyinSearchWords,
            @Nullable String uniqueId) {
        this.appLabel = appLabel;
        this.appLabelCn = appLabelCn;
        this.appLabelEn = appLabelEn;
        this.packageName = packageName;
        this.appIconUrl = appIconUrl;
        this.bitFlag = bitFlag;
        this.downloadAccelGame = downloadAccelGame;
        this.pinyinSearchWords = pinyinSearchWords;
        this.uniqueId = uniqueId;
    }

    public boolean isPortalGame() {
        return isPortalGame;
    }

    public void setPortalGame(boolean portalGame) {
        isPortalGame = portalGame;
    }

    @NonNull
    public String getAppLabel() {
        return appLabel;
    }

    @NonNull
    public String getPackageName() {
        return packageName;
    }

    @Nullable
    public String getAppIconUrl() {
        return appIconUrl;
    }

    @Nullable
    public Drawable getGameIconDrawable() {
        return gameIconDrawable;
    }

    public void setGameIconDrawable(@Nullable Drawable gameIconDrawable) {
        this.gameIconDrawable = gameIconDrawable;
    }

    public int getBitFlag() {
        return bitFlag;
    }

    @Nullable
    public DownloadAccelGame getDownloadAccelGame() {
        return downloadAccelGame;
    }

    public GameStatus getGameStatus() {
        return gameStatus;
    }

    public void setGameStatus(GameStatus gameStatus) {
        this.gameStatus = gameStatus;
    }

    @Nullable
    public Runnable getRetryDownloadRunnable() {
        return retryDownloadRunnable;
    }

    public void setRetryDownloadRunnable(@Nullable Runnable retryDownloadRunnable) {
        this.retryDownloadRunnable = retryDownloadRunnable;
    }

    /**
     * Calls onDestroy on the listener first, then addGame with the application context instead of
     * the given context, passing this game.
     */
    public void setGameState(@NonNull AddGameListener addGameListener, @NonNull Context context) {
        addGameListener.onDestroy();
        addGameListener.addGame(context.getApplicationContext(), DisplayGame.this);
    }

    public boolean isForeign() {
        return (bitFlag & FLAG_FOREIGN) != 0;
    }

    /**
     * Parses a JSON array into a list through a TypeToken. Any exception, not only a syntax error,
     * is printed and turned into null.
     */
    @Nullable
    public static List<DisplayGame> deserialize(@NonNull String text) {
        try {
            return new Gson().fromJson(text, new TypeToken<List<DisplayGame>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Falls back lazily: when gameName is null or empty, it is overwritten with appLabel and kept.
     * A later setGameName with an empty value is therefore replaced again on the next read.
     */
    public String getGameName() {
        if (TextUtils.isEmpty(gameName))
            gameName = appLabel;
        return gameName;
    }

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public String getGameDescription() {
        return gameDescription;
    }

    public void setGameDescription(String gameDescription) {
        this.gameDescription = gameDescription;
    }

    @Nullable
    public GameServerLocation getGameServerLocation() {
        return gameServerLocation;
    }

    public void setGameServerLocation(@Nullable GameServerLocation gameServerLocation) {
        this.gameServerLocation = gameServerLocation;
    }

    @Nullable
    public String getAppLabelCn() {
        return appLabelCn;
    }

    @Nullable
    public String getAppLabelEn() {
        return appLabelEn;
    }

    /**
     * Returns null unless name, package name and file name are non-empty and the download URL
     * passes UiUtils.isHttpUrl. Icon URL, md5 and versionCode are not checked.
     */
    @Nullable
    public static DisplayGame createGameForWebDownload(String name,
                                                       String packageName,
                                                       String downloadUrl,
                                                       String iconUrl,
                                                       int versionCode,
                                                       String updateType,
                                                       String md5,
                                                       String fileName,
                                                       int bitFlag) {
        if (!TextUtils.isEmpty(name)
                && !TextUtils.isEmpty(packageName)
                && UiUtils.isHttpUrl(downloadUrl)
                && !TextUtils.isEmpty(fileName)) {
            // Builds download data with an empty version name and size 0, then marks it as coming
            // from the web.
            DownloadAccelGame accelGame = new DownloadAccelGame(downloadUrl, versionCode, "", 0, md5, fileName);
            accelGame.setFromWeb(true);
            // Only the exact string "update" selects UPDATE; anything else, null included, gives
            // DOWNLOAD.
            boolean isUpdate = "update".equals(updateType);
            DisplayGame.GameStatus status = isUpdate ? DisplayGame.GameStatus.UPDATE
                    : DisplayGame.GameStatus.DOWNLOAD;
            // The one name fills the label and both language labels, while the keywords and unique
            // id stay null.
            DisplayGame displayGame = new DisplayGame(name, name, name, packageName, iconUrl, bitFlag,
                    accelGame, null, null);
            displayGame.setPortalGame(true);
            displayGame.setGameStatus(status);
            return displayGame;
        }
        return null;
    }
}
