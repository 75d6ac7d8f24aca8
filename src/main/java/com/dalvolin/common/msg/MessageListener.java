/*
 * Callback receiving a message string, with or without a parameter name.
 */
package com.dalvolin.common.msg;

/**
 * 用于接受消息的回调
 */
public interface MessageListener {

    void onMessage(String message);

    void onMessageWithParam(String message, String paramName);
}
