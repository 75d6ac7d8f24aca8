/*
 * Collects static helpers: quiet closing, reading a stream into bytes, and pulling the first run
 * of ASCII digits out of a byte range. It also has a port range test, null-tolerant equality for
 * objects and lists, URL encoding that never throws, and a membership check against two fixed GUID
 * strings.
 */
package com.dalvolin.common;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.List;

public class Utils {

    /**
     * Shared SecureRandom instance exposed for callers across the program.
     */
    public static final SecureRandom random = new SecureRandom();

    /**
     * 不抛异常的方式关闭 {@link Closeable}
     *
     * @param x 可关闭对象。如果 null，则直接返回
     */
    public static void closeQuietly(Closeable x) {
        if (x != null) {
            try {
                x.close();
            }
            catch (RuntimeException | IOException ignored) {
            }
        }
    }

    /**
     * 将{@link InputStream}的内容全部读入，转换为byte[]返回。
     *
     * @param is 输入流
     * @return 字节数组。如果 is 是 null，返回null
     * @throws IOException 读数据发生错误时抛出
     */
    public static byte[] readStream(InputStream is) throws IOException, RuntimeException {
        if (is == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
        byte[] buf = new byte[1024];
        while (true) {
            // A read of 0 or -1 ends the loop. The stream is left open for the caller to close.
            int got = is.read(buf, 0, buf.length);
            if (got <= 0) {
                return bos.toByteArray();
            }
            bos.write(buf, 0, got);
        }
    }

    /**
     * 将byte[]的指定范围内的字符解析成long
     *
     * @param x     byte[]，包含待解析的内容
     * @param start 开始解析的位置
     * @param end   字符串右边界
     * @param def   解析失败时的返回值
     * @return 解析后的long，或者 def（解析失败时）
     */
    public static long parseLong(byte[] x, int start, int end, long def) {
        // Clamping end to the array length keeps reads inside it; a start at or beyond end simply
        // yields def.
        if (end > x.length) {
            end = x.length;
        }
        // Non-digit bytes, including a minus sign, are skipped until the first digit, and that
        // digit run is parsed and returned. For example, "ab42c" over 0..5 gives 42, and a range
        // with no digit gives def. Values past the long range wrap around unchecked.
        for (; start < end; ++start) {
            int c = x[start];
            if (Character.isDigit(c)) {
                long result = c - (int) '0';
                while (true) {
                    ++start;
                    if (start >= end) {
                        break;
                    }
                    c = x[start];
                    if (Character.isDigit(c)) {
                        result = result * 10 + (c - (int) '0');
                    }
                    else {
                        break;
                    }
                }
                return result;
            }
        }
        return def;
    }

    /**
     * 端口号对100000取模后是否在10000~19999的范围内
     *
     * @param port 端口号
     * @return boolean
     */
    public static boolean isInRange(int port) {
        // Java's remainder keeps the sign, so negative ports never pass. 112345 becomes 12345 and
        // passes; 20000 fails.
        int subPort = port % 100000;
        return (subPort >= 10000 && subPort <= 19999);
    }

    /**
     * 用安全的方式比较两个对象是否相等。可能返回 false，但永远不会抛空指针。
     *
     * @param alpha 第一个比较对象
     * @param beta  第二个比较对象
     * @return 两个是否相等
     */
    public static <T> boolean safeEquals(T alpha, T beta) {
        // The identity test covers the case where both are null before the null checks run.
        if (alpha == beta) {
            return true;
        }
        if (alpha == null || beta == null) {
            return false;
        }
        return alpha.equals(beta);
    }

    public static boolean listEquals(List alpha, List beta) {
        if (alpha == beta) {
            return true;
        }
        if (alpha == null || beta == null) {
            return false;
        }
        // Sizes must match; then elements are compared pairwise in order with safeEquals.
        if (alpha.size() != beta.size()) {
            return false;
        }
        for (int i = 0, size = alpha.size(); i < size; ++i) {
            if (!safeEquals(alpha.get(i), beta.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * URL编码
     *
     * @param text 待编码的字符串
     * @return 编码后的字符串。不会抛异常
     */
    public static String urlEncode(String text) {
        return urlEncodeWithCharset(text, "UTF-8");
    }

    /**
     * 用指定的字符编码对字符串进行URL编码
     *
     * @param text    待编码字符串
     * @param charset 字符编码。只应使用合法取值
     * @return 编码后的字符串。不会抛异常
     */
    public static String urlEncodeWithCharset(String text, String charset) {
        // Null or empty input yields an empty string.
        if (text == null || text.length() == 0) {
            return "";
        }
        try {
            // URLEncoder uses form encoding, so a space becomes '+'. If the charset is
            // unsupported, the original text is returned unchanged.
            text = URLEncoder.encode(text, charset);
        }
        catch (UnsupportedEncodingException ignored) {
            // charset不正确？这不应当发生
            // 但由于只应使用合法的静态字符串（如"UTF-8"），这种情形也不应发生
        }
        return text;
    }

    /**
     * 判断给定的GUID是否是已知的
     *
     * @return 已知返回true，其它情形返回false
     */
    public static boolean isKnownGuid(String guid) {
        return "827006BE-64F7-4082-B252-33ACF328A3A5".equals(guid) ||
                "84CC36C0-839F-4D72-8D6A-4B80D45BCD1C".equals(guid);
    }

}
