package com.dalvolin.common.network;

import android.content.Context;

/**
 * Callers get either a result code or an AccelException that carries an error code.
 */
public interface WiFiAccelProvider {

    /**
     * 查询Wi-Fi加速
     * @return 结果码
     * @throws WiFiAccel.AccelException 错误
     */
    int queryAccel(Context context) throws WiFiAccel.AccelException;
}
