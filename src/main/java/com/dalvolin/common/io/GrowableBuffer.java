/*
 * Byte array that grows as stream data is appended; length counts only bytes actually read.
 * getBuffer returns the backing array, which may be longer than getLength and is replaced when it
 * grows.
 */
package com.dalvolin.common.io;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 自动增长的字节数组
 */
public class GrowableBuffer {

	private byte[] buffer;
	private int length;

	public GrowableBuffer() {
		this(0);
	}

	public GrowableBuffer(int initialCapacity) {
		this.buffer = new byte[Math.max(32, initialCapacity)];
	}

	/**
	 * 从Stream读取数据
	 */
	public int readFrom(@NonNull InputStream input, int count) throws IOException {
		this.ensureCapacity(this.length + count);
		int rc = input.read(buffer, length, count);
		if (rc > 0) {
			this.length += rc;
		}
		return rc;
	}

	public byte[] getBuffer() {
		return this.buffer;
	}

	public int getLength() {
		return this.length;
	}

	private void ensureCapacity(int newCapacity) {
		if (this.buffer.length < newCapacity) {
			// Grows by half or to the needed size, whichever is larger: 32 becomes 48, or 100 when
			// 100 bytes are needed.
			int size = Math.max(this.buffer.length * 3 / 2, newCapacity);
			this.buffer = Arrays.copyOf(this.buffer, size);
		}
	}
}
