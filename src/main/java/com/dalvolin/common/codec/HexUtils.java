/*
 * Encodes bytes as two hex digits each, high nibble first, in the letter case the caller picks.
 */
package com.dalvolin.common.codec;

import android.support.annotation.NonNull;

/**
 * 十六进制编码
 */
public class HexUtils {

    @NonNull
    public static String toHexString(@NonNull byte[] data, boolean upperCase) {
        char[] digits = (upperCase ? "0123456789ABCDEF" : "0123456789abcdef").toCharArray();
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; ++i) {
            // The & 0x0f drops the sign bits that >> 4 copies in: byte 0xA5 (-91) shifts to -6 and
            // masks to 10, so with low nibble 5 it gives "a5" or "A5". An empty array gives "".
            out[i * 2] = digits[(data[i] >> 4) & 0x0f];
            out[i * 2 + 1] = digits[data[i] & 0x0f];
        }
        return new String(out);
    }
}
