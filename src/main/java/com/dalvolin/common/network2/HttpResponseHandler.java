/*
 * Turns an HTTP outcome into a call to onComplete, logging failures first. handleResponse maps a
 * missing response to code -3. handleResult sends a 2xx status with a body to onSuccess and sends
 * anything else to fail. onIoError reports -2 and onInternalError reports -4. Each failure path
 * logs the request tag with the code, or "io"/"internal", through the optional callback before
 * calling onComplete. The success path calls only onSuccess, so completion there is left to the
 * subclass.
 */
package com.dalvolin.common.network2;

import android.support.annotation.Nullable;

import com.dalvolin.common.msg.ReportConfig;

public abstract class HttpResponseHandler {

    @Nullable
    private final ReportConfig.Callback callback;

    /**
     * timeoutMillis and retryLimit are only stored here for subclasses to read.
     */
    protected final int timeoutMillis;
    protected final int retryLimit;

    public HttpResponseHandler(@Nullable ReportConfig.Callback callback, int timeoutMillis, int retryLimit) {
        this.callback = callback;
        this.timeoutMillis = timeoutMillis;
        this.retryLimit = retryLimit;
    }

    /**
     * 处理服务端响应
     *
     * @param response {@link HttpClient.HttpResponse}对象
     */
    public final void handleResponse(HttpClient.HttpResponse response) {
        if (response == null) {
            fail(-3, null);
        } else {
            handleResult(response.code, response.body);
        }
    }

    protected abstract void onSuccess(int code, byte[] body);

    /**
     * Example: 204 with a null body goes to fail(-4, null), while 404 goes to fail(404, body) and
     * keeps the error body.
     */
    public final void handleResult(int code, byte[] body) {
        if (isSuccessCode(code)) {
            if (body != null) {
                onSuccess(code, body);
            } else {
                fail(-4, null);
            }
        } else {
            fail(code, body);
        }
    }

    protected final void fail(int code, byte[] body) {
        if (this.callback != null) {
            String codeAsString = Integer.toString(code);
            this.callback.onLog(this.getRequestTag(), codeAsString);
        }
        onComplete(code, body);
    }

    public final void onIoError() {
        if (this.callback != null) {
            this.callback.onLog(this.getRequestTag(), "io");
        }
        onComplete(-2, null);
    }

    public final void onInternalError() {
        if (this.callback != null) {
            this.callback.onLog(this.getRequestTag(), "internal");
        }
        onComplete(-4, null);
    }

    protected abstract String getRequestTag();

    protected abstract void onComplete(int code, byte[] body);

    /**
     * The range is half-open: 200 through 299 succeed, and 300 does not.
     */
    public static boolean isSuccessCode(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }
}
