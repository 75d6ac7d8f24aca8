/*
 * IOException subtype whose fixed message says network permission may be disabled, so I/O handlers
 * can tell that case apart.
 */
package com.dalvolin.common.network2;

import java.io.IOException;

/**
 * 自定义表示网络权限被禁用的异常
 */
public class NetworkPermissionException extends IOException {

    public NetworkPermissionException() {
        super("网络权限可能被禁用");
    }

    private static final long serialVersionUID = -6431629986119175685L;

}
