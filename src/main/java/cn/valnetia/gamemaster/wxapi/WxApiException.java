/*
 * Checked exception thrown by WxApi.get when no AppID can be read.
 */
package cn.valnetia.gamemaster.wxapi;

/**
 * 微信 SDK 无法使用（未配置 AppID 等）
 */
public class WxApiException extends Exception {

    public WxApiException(String message) {
        super(message);
    }
}
