package com.dalvolin.common.msg;

import android.content.Context;

/**
 * 消息的环境
 */
public interface MessageEnvironment {

    /**
     * @return 返回消息的上下文
     */
    Context getContext();

    /**
     * @return 返回消息构建器
     */
    MessageBuilder getBuilder();

}
