/*
 * Keeps one process-wide PlatformHook in a static holder, installed through a synchronized setter
 * that replaces any earlier instance.
 */
package com.dalvolin.common;

public interface PlatformHook {

    class Holder {
        private static PlatformHook instance;

        public static synchronized void setInstance(PlatformHook hook) {
            Holder.instance = hook;
        }
    }
}
