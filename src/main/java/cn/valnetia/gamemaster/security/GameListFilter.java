/*
 * Static helper that flattens a list of package names into one comma-separated string for storage.
 */
package cn.valnetia.gamemaster.security;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * 游戏包名列表与保存用文本之间的转换。
 */
public class GameListFilter {

    private GameListFilter() {
    }

    /**
     * 以逗号连接各包名，例如 [a, b] 得到 "a,b"；空列表得到 ""
     */
    @NonNull
    public static String join(@Nullable List<String> packageNames) {
        if (packageNames == null || packageNames.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String packageName : packageNames) {
            // The separator depends on the builder's length, so leading empty names add no comma:
            // ["", b] gives "b" while [a, "", b] gives "a,,b"; a null element is appended as the
            // text null.
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(packageName);
        }
        return sb.toString();
    }
}
