/*
 * Reads a whole asset into a byte array through the Context's AssetManager, and closes the stream
 * whether the read succeeds or fails.
 */
package com.dalvolin.common.util;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dalvolin.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读取 assets
 */
public class AssetUtils {

    /**
     * 读出整个文件
     *
     * @throws IOException 文件不存在或读取失败
     */
    @NonNull
    public static byte[] readAsset(@NonNull Context context, @NonNull String name) throws IOException {
        InputStream input = context.getAssets().open(name);
        try {
            // available() only sizes the first buffer, with a minimum of 1024 bytes; the output
            // grows as needed.
            ByteArrayOutputStream output = new ByteArrayOutputStream(Math.max(input.available(), 1024));
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the asset, which ends the loop.
            while ((n = input.read(buffer)) > 0) {
                output.write(buffer, 0, n);
            }
            return output.toByteArray();
        } finally {
            Utils.closeQuietly(input);
        }
    }
}
