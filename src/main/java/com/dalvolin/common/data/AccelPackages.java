/*
 * Holds package name lists as constants; the private constructor keeps the class from being
 * instantiated.
 */
package com.dalvolin.common.data;

/**
 * Package lists shared by the accelerator and the game list.
 */
public final class AccelPackages {

    /**
     * 已经支持网游加速，且允许使用网维IP库的游戏包名。The app's own speed diagnosis uses the first
     * one as its default game.
     */
    public static final String[] IP_LIB_PACKAGES = {
            "com.tencent.tmgp.sgame"
    };

    private AccelPackages() {
    }
}
