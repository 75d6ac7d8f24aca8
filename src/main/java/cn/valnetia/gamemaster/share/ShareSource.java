/*
 * Where a share starts. DefaultShareContent.create picks the content class from it.
 */
package cn.valnetia.gamemaster.share;

public enum ShareSource {

    SHARE_FROM_USER_CENTER,

    SHARE_FROM_REPORT,

    SHARE_FROM_INVITE,

    SHARE_FROM_UM,

    SHARE_FROM_H5_GAME,

    SHARE_FROM_INFORMATION,

    SHARE_FROM_PUSH_MESSAGE
}
