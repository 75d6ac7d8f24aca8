/*
 * String helpers that accept null. Each one treats null as empty, as "null" or as an empty list,
 * instead of throwing.
 */
package com.dalvolin.common.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isEmpty(@Nullable CharSequence s) {
        return s == null || s.length() == 0;
    }

    @NonNull
    public static String emptyIfNull(@Nullable String s) {
        return s == null ? "" : s;
    }

    /**
     * 用于日志显示：null 显示为 "null"，字符串加上引号
     */
    @NonNull
    public static String toDisplayString(@Nullable String s) {
        // "a" becomes "a" wrapped in double quotes; quotes already inside the string are not
        // escaped.
        return s == null ? "null" : "\"" + s + "\"";
    }

    /**
     * 去掉首尾空白，并去掉控制字符；null 变为 ""
     */
    @NonNull
    public static String sanitize(@Nullable String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        // Trimming runs first and removes only characters up to the space at either end. Control
        // characters inside are then dropped, so " a\tb\n" gives "ab" while inner spaces stay.
        String trimmed = s.trim();
        for (int i = 0; i < trimmed.length(); ++i) {
            char c = trimmed.charAt(i);
            if (!Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 以逗号分隔，去掉每项首尾空白并跳过空项；null 给出空列表
     */
    @NonNull
    public static List<String> splitList(@Nullable String s) {
        List<String> result = new ArrayList<>();
        if (s == null) {
            return result;
        }
        // split drops trailing empty pieces and the loop drops blank ones, so " a, ,b," gives [a,
        // b] and "" gives an empty list.
        for (String item : s.split(",")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) {
                result.add(trimmed);
            }
        }
        return result;
    }
}
