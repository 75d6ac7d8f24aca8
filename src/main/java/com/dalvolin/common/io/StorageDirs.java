/*
 * Holds one process-wide storage directory chosen by initDir: a private app directory in SDK and
 * ROM modes, the app files directory otherwise. getDir and getFile read that shared field, so
 * initDir must run first; until then getDir returns null.
 */
package com.dalvolin.common.io;

import android.content.Context;

import com.dalvolin.common.data.LoadMode;

import java.io.File;

/**
 * 存储目录统一保存
 */
public class StorageDirs {

    private static File dir;

    public static File initDir(Context context, LoadMode.Mode rtPolicy) {
        if (rtPolicy == LoadMode.Mode.SDK || rtPolicy == LoadMode.Mode.ROM) {
            dir = context.getDir("cn.valnetia.sdk.game.data", Context.MODE_PRIVATE);
        } else {
            dir = context.getFilesDir();
        }
        return dir;
    }

    public static File getDir() {
        return dir;
    }

    public static File getFile(String filename) {
        return new File(dir, filename);
    }

}
