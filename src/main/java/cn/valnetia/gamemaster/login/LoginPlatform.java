/*
 * The stored value is the explicit code, 1 to 4, not the ordinal, so the order of the constants
 * does not change saved data.
 */
package cn.valnetia.gamemaster.login;

/**
 * 第三方登录平台；code 保存在用户资料中（thirdPartCode）
 */
public enum LoginPlatform {
    QQ(1),
    WEIBO(2),
    WEIXIN(3),
    HUAWEI(4);

    private final int code;

    LoginPlatform(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
