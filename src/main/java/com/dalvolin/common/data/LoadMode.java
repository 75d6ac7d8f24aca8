/*
 * Holds how the code is running, as a volatile mode that defaults to UI.
 */
package com.dalvolin.common.data;

/**
 * 运行方式：本应用（UI）、作为 SDK 嵌入，或作为系统 ROM 组件
 */
public class LoadMode {

    public enum Mode {
        UI, SDK, ROM
    }

    /** 当前运行方式；启动时设置 */
    public static volatile Mode currentMode = Mode.UI;
}
