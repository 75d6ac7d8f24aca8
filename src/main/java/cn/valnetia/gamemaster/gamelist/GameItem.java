/*
 * Pairs an installed app's scanned info with the accelerator catalog entry that matched it, and
 * exposes one read-only view of the two. Identity data (package name, UID, the label used as the
 * index key, the icon and the installed flag) comes from the scanned AppInfo. Display names,
 * description, keywords, server locations, flags, tips and the ad id come from the AccelGame. Both
 * references are final and set once in the constructor, so every getter reads straight through
 * with no copy or cache.
 */
package cn.valnetia.gamemaster.gamelist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvolin.common.data.AccelGame;
import com.dalvolin.common.data.AppScanner;
import com.dalvolin.common.data.GameServerLocation;

import java.util.List;

public class GameItem {

    @NonNull
    private final AppScanner.AppInfo gameInfo;
    @NonNull
    private final AccelGame accelGame;

    public GameItem(@NonNull AppScanner.AppInfo gameInfo, @NonNull AccelGame accelGame) {
        this.gameInfo = gameInfo;
        this.accelGame = accelGame;
    }


    @Nullable
    public String getAppIconUrl() {
        return accelGame.appIconUrl;
    }

    public String getPackageName() {
        return gameInfo.getPackageName();
    }

    /**
     * 获取 APP 的 UID
     */
    public int getAppId() {
        return gameInfo.getUid();
    }

    /**
     * 获取用于索引游戏的 key（即 App 的 label）
     */
    public String getAppKey() {
        return gameInfo.getLabel();
    }

    /**
     * 获取 APP 的显示名
     *
     * @see #getAppKey()
     */
    public String getAppLabel() {
        return accelGame.appLabel;
    }

    public AccelGame getAccelGame() {
        return accelGame;
    }

    @Nullable
    public Drawable getAppIcon(Context context) {
        return gameInfo.getIcon(context);
    }

    /**
     * 判断是否启用
     */
    public boolean isEnabledFlag() {
        return accelGame.isFlagEnabled();
    }

    /**
     * 获取版本号
     *
     * @return 版本号
     */
    public int getVersion() {
        return accelGame.getVersion();
    }

    @Override
    public String toString() {
        // Gives the package name then the scanned label in brackets, e.g. "[pkg Label]".
        return String.format("[%s %s]", getPackageName(), getAppKey());
    }

    public boolean isEnabled() {
        return accelGame.isEnabled();
    }

    /**
     * 获取应用名（中文）
     */
    @Nullable
    public String getAppLabelCn() {
        return accelGame.appLabelCn;
    }

    /**
     * 获取应用名（英文）
     */
    @Nullable
    public String getAppLabelEn() {
        return accelGame.appLabelEn;
    }

    /**
     * 获取应用介绍
     */
    @Nullable
    public String getDescription() {
        return accelGame.description;
    }

    /**
     * 获取关键词
     */
    @Nullable
    public String getKeywords() {
        return accelGame.keywords;
    }

    /**
     * 获取服务器位置列表
     */
    @Nullable
    public List<GameServerLocation> getServerLocations() {
        return accelGame.serverLocations;
    }

    /**
     * 获取加速标示
     */
    public int getIsAccel() {
        return accelGame.isAccel;
    }

    /**
     * 获取加速提示语
     */
    public String getTips() {
        return accelGame.tips;
    }

    /**
     * 判断游戏安装标志
     */
    public boolean isInstalled() {
        return gameInfo.isSdk();
    }

    /**
     * 判断是否为新游戏
     */
    public boolean isNew() {
        return accelGame.isNew();
    }

    /**
     * 获取flags
     */
    public int getFlags() {
        return accelGame.flags;
    }

    /**
     * 获取广告信息
     */
    @Nullable
    public String getAdId(){
        return accelGame.adId;
    }
}
