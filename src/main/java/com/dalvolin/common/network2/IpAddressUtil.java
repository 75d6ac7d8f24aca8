/*
 * Converts IPv4 addresses between native-order ints and dotted-quad strings for logs, using the
 * byte order detected once when the class loads.
 */
package com.dalvolin.common.network2;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalvolin.common.data.Defines;

import java.nio.ByteOrder;

public class IpAddressUtil {

    /**
     * 是否为LittleEndian
     */
    public static final boolean littleEndian;

    static {
        littleEndian = ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * 如果当前CPU是用LittleEndian，IPv4类型的目前大多数都是这样，则反向IP地址
     *
     * @return 转换后的地址
     */
    public static int toBigEndian(int address) {
        // On a little-endian CPU, 0x0100A8C0 becomes 0xC0A80001, which intToIpString prints as
        // 192.168.0.1.
        return littleEndian ? Integer.reverseBytes(address) : address;
    }

    /**
     * 把一个IPv4地址转换为可以在日志里直观查看的字串
     *
     * @param address int格式的IPv4地址
     * @return 字串
     */
    public static String intToIpString(int address) {
        // Expects big-endian order, so the highest byte prints first; masking with 0xff stops sign
        // extension.
        return String.format(Defines.LOCALE, "%d.%d.%d.%d",
                (address >> 24) & 0xff, (address >> 16) & 0xff, (address >> 8) & 0xff, address & 0xff);
    }

    @NonNull
    public static String bytesToIpString(@Nullable byte[] bytes) {
        // A null array, or one that is not four bytes long such as an IPv6 address, gives an empty
        // string.
        if (bytes != null && bytes.length == 4) {
            return String.format(Defines.LOCALE, "%d.%d.%d.%d", bytes[0] & 0xff, bytes[1] & 0xff, bytes[2] & 0xff, bytes[3] & 0xff);
        }
        return "";
    }

}
