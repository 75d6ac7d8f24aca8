/*
 * Callback interface that receives a single string result.
 */
package com.dalvolin.common.intf;

/**
 * 字符串结果的回调
 */
public interface StringCallback {
    void onResult(String result);
}
