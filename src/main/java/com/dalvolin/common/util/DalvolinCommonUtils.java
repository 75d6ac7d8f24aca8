/*
 * Issues ids that increase strictly across the whole process, starting from the wall clock.
 */
package com.dalvolin.common.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 公共工具
 */
public class DalvolinCommonUtils {

    private static final AtomicLong lastId = new AtomicLong();

    /**
     * 本进程内唯一、递增的 Id：取当前毫秒数，与上一个相同或更小时加一
     */
    public static long getId() {
        long now = System.currentTimeMillis();
        while (true) {
            long last = lastId.get();
            // With last at 1000, a clock reading of 1000 gives 1001, and so does a clock set back
            // to 990. A lost compareAndSet race rereads last and tries again.
            long next = now > last ? now : last + 1;
            if (lastId.compareAndSet(last, next)) {
                return next;
            }
        }
    }
}
