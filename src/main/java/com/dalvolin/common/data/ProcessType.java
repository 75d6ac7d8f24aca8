/*
 * Holds the current process kind in a volatile field; each kind carries a lowercase name string
 * separate from the enum's own name().
 */
package com.dalvolin.common.data;

/**
 * 进程类型
 */
public class ProcessType {

    public enum Kind {
        UI("ui"),
        SERVICE("service"),
        EGUAN("eguan"),
        UM_CHANNEL("um_channel"),
        LEAK_CANARY("leak_canary");

        public final String name;

        Kind(String name) {
            this.name = name;
        }
    }

    /** 当前进程的类型；未识别时为 null */
    public static volatile Kind current;
}
