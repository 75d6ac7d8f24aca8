/*
 * Accumulates bytes read from streams into a growable array; toByteArray copies out exactly the
 * bytes stored.
 */
package com.dalvolin.common.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * 流缓存
 */
public class StreamBuffer {
    private byte[] data;
    private int size;       // 实际存储的字节数

    /**
     * 构造函数
     */
    public StreamBuffer(int initialCapacity) {
        data = new byte[initialCapacity];
    }

    /**
     * 从给定的流中读取指定长度的字节到本对象的私有缓存。
     * 流读取的时候，如果发现即将超出私有缓存的长度，则会自动扩容。
     *
     * @param stream 给定的输入流
     * @param want   从流中要读取的字节数
     * @return 返回真正读取到的字节数
     * @throws IOException 如果发生I/O错误
     */
    public int readFrom(InputStream stream, int want) throws IOException {
        int rest = (data.length - size);
        if (want > rest) {
            // Grows by at least half the current length. With length 8, size 6 and want 5, rest is
            // 2, delta is max(4, 3) = 4, giving length 12.
            int delta = Math.max(data.length / 2, want - rest);
            byte[] newData = new byte[data.length + delta];
            System.arraycopy(data, 0, newData, 0, size);
            data = newData;
        }
        int readCount = stream.read(data, size, want);
        // A return of -1 at end of stream, or 0, leaves size unchanged, yet it is still returned
        // so the caller can stop.
        if (readCount > 0) {
            size += readCount;
        }
        return readCount;
    }

    /**
     * 获得存储在本对象的私有缓存中的字节数组
     */
    public byte[] toByteArray() {
        byte[] result = new byte[size];
        if (size > 0) {
            System.arraycopy(data, 0, result, 0, size);
		}
        return result;
	}

}
