/*
 * Share targets passed to ShareHelper and ShareContent, plus a SHARE_CANCEL value.
 */
package cn.valnetia.gamemaster.share;

public enum SharePlatform {

    /**
     * 平台分享渠道
     */
    SHARE_TO_BROWSER,

    SHARE_TO_SINA,

    SHARE_TO_WEIXIN,

    SHARE_TO_QQ,

    SHARE_TO_FRIENDS,

    SHARE_TO_ZONE,

    SHARE_CANCEL,
}
