/*
 * Immutable holder, filled once in the constructor with two strings from a third-party login and
 * the LoginPlatform they came from.
 */
package cn.valnetia.gamemaster.login;

/**
 * 第三方登录得到的用户资料，登录成功后写入用户资料
 */
public class LoginCredentials {
    /** 第三方头像的地址 */
    public final String openId;
    /** 第三方昵称 */
    public final String accessToken;
    public final LoginPlatform platform;

    public LoginCredentials(String openId, String accessToken, LoginPlatform platform) {
        this.openId = openId;
        this.accessToken = accessToken;
        this.platform = platform;
    }
}
