/*
 * Callback with no activity, so getCurrentContext always gives the application context; the
 * no-argument form keeps the plain toasting ErrorHandler.
 */
package cn.valnetia.gamemaster.token;

import android.support.annotation.Nullable;

/**
 * 不属于某个界面的请求回调
 */
public abstract class HttpCallback extends ActivityCallback {

    public HttpCallback() {
        super(null, new ErrorHandler(null));
    }

    public HttpCallback(@Nullable ErrorHandler errorHandler) {
        super(null, errorHandler);
    }
}
