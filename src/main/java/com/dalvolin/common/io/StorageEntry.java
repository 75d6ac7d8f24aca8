/*
 * Abstraction of a file or directory. It offers existence checks, deletion, child lookup,
 * whole-content reads, and input, output and append streams; listChildren and readAllBytes may
 * return null.
 */
package com.dalvolin.common.io;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 代表文件或目录
 */
public interface StorageEntry {

    boolean isFile();

    boolean exists();

    boolean delete();

    String getName();

    /**
     * Never null; the file-backed version may create this entry's directories as a side effect.
     */
    @NonNull
    StorageEntry child(String fileName);

    @Nullable
    byte[] readAllBytes() throws IOException;

    /** 用于输出 */
    @NonNull
    OutputStream openOutput() throws IOException;

    /** 用于输入 */
    @NonNull
    InputStream openInput() throws IOException;

    /** 用于追加写入 */
    @NonNull
    OutputStream openAppend() throws IOException;

    String getAbsolutePath();

    @Nullable
    Iterable<StorageEntry> listChildren();
}
