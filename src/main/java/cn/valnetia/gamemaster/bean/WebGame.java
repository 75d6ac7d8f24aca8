/*
 * Immutable value object whose public final field names become the JSON keys, so renaming a field
 * changes what the page receives; the constructor stores each argument unchanged.
 */
package cn.valnetia.gamemaster.bean;

/**
 * 推送给 H5 页面的本地游戏信息（pushLocalGameList），由 Gson 按字段名序列化。
 */
public class WebGame {

    /** 游戏包名 */
    public final String packageName;

    /** 游戏名 */
    public final String appLabel;

    /** 游戏标志位，同 DisplayGame 的 bitFlag */
    public final int bitFlag;

    /** 本地（已安装或已下载）的版本号 */
    public final int verCode;

    /** DisplayGame.GameStatus 的序号 */
    public final int status;

    public WebGame(String packageName, String appLabel, int bitFlag, int verCode, int status) {
        this.packageName = packageName;
        this.appLabel = appLabel;
        this.bitFlag = bitFlag;
        this.verCode = verCode;
        this.status = status;
    }
}
