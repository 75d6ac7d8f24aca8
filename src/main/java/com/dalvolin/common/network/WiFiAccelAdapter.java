package com.dalvolin.common.network;

import com.dalvolin.common.Task;

/**
 * Wi-Fi加速实现需要实现的接口。
 */
interface WiFiAccelAdapter extends Task {

    /**
     * 进行Wi-Fi加速的流程。
     *
     * @param accelReq Wi-Fi加速参数
     * @param accelCallback Wi-Fi加速状态回调
     */
    Object execute(WiFiAccel.AccelRequest accelReq, WiFiAccel.AccelCallback accelCallback) throws WiFiAccel.AccelException;

    /**
     * 使用完毕Wi-Fi加速之后，调用本函数。
     * @param networkObj 上面 {@link #execute(WiFiAccel.AccelRequest, WiFiAccel.AccelCallback)} 的返回值
     */
    void release(Object networkObj);
}
