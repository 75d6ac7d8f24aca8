package com.dalvolin.common.msg;

/**
 * 消息必须要有id标识
 */
public interface Identifiable {

    /**
     * 返回消息的id标识
     *
     * @return 消息的id
     */
    int getId();
}
