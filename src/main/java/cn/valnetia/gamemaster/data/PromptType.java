/*
 * Kinds of prompt: login and register guides, the open-screen ad, an important notice, VIP expiry
 * states and the game-update snack bar.
 */
package cn.valnetia.gamemaster.data;

/**
 * Prompt 的类型
 */
public enum PromptType {
    /**
     * 登录引导
     */
    LOGIN_GUIDER,
    /**
     * 注册引导
     */
    REGISTER_GUIDER,
    /**
     * 显示开屏广告
     */
    OPEN_SCREEN_AD,
    /**
     * 显示特殊通知
     */
    IMPORTANT_NOTICE,

    VIP_EXPIRED,

    CHAT_ACC_OS,

    VIP_ONE_DAY_EXPIRE,

    /*
     * 游戏更新SnackBar
     */
    GAME_UPDATE_SNACK_BAR
}
