/*
 * Holds script data as a raw byte array, filled through the ScriptBase setData hook and exposed by
 * getData, under the fixed script name "com.dalvolin.gamemaster.script".
 */
package com.dalvolin.common.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * 以二进制形态保存Script data数据
 */

public class ScriptBytes extends ScriptBase {

    private byte[] data;

    /**
     * 取得script data的二进制形态。
     *
     * <p>如果没有可用的数据，那么返回null
     */
    @Nullable
    public byte[] getData() {
        return data;
    }

    @Override
    protected void setData(@NonNull byte[] data) {
        // Keeps the caller's array reference without copying, so later changes to that array show
        // through getData.
        this.data = data;
    }

    /**
     * 返回脚本的名称。
     */
    @NonNull
    @Override
    protected String getScriptName() {
        return "com.dalvolin.gamemaster.script";
    }

}
