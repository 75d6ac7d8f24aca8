package com.dalvolin.common.data;

import java.util.Locale;

/**
 * 公共常量
 */
public class Defines {

    /** 格式化日志、IP 等与语言无关的文本时使用的 Locale */
    public static final Locale LOCALE = Locale.US;
}
