package cn.valnetia.gamemaster.permission;

/**
 * These are the states handed to PermissionRequest.handleResult. NOT_FOUND lets the subclass
 * decide through onPermissionNotFound.
 */
enum PermissionState {

    /** 权限被授予 */
    GRANTED,

    /** 权限请求被拒绝 */
    DENIED,

    /** 权限不在当前SDK的 Manifest.permission 中 */
    NOT_FOUND

}
