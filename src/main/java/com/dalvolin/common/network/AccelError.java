/*
 * An AccelProbe that only reports failure: queryAccel always throws a SocketBinder.BindException
 * carrying the code given at construction, and execute does nothing.
 */
package com.dalvolin.common.network;

import android.content.Context;

import com.dalvolin.common.data.Constants;

public class AccelError implements AccelProbe {

    private final int errorCode;

    /**
     * 构造器
     * @param errorCode 错误码
     */
    public AccelError(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public int queryAccel(Context context) throws SocketBinder.BindException {
        throw new SocketBinder.BindException(this.errorCode);
    }

    @Override
    public String toString() {
        return String.format(Constants.LOCALE, "[WiFiAccelError #%d]", this.errorCode);
    }

    @Override
    public void execute() {
    }


}
