package cn.valnetia.gamemaster.security;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.List;

/**
 * 游戏包名列表的保存格式：以逗号分隔
 */
public class GameListFilter {

    /**
     * 以逗号连接；null 视为空列表，结果为 ""
     */
    @NonNull
    public static String join(@Nullable List<String> packageNames) {
        if (packageNames == null || packageNames.isEmpty()) {
            return "";
        }
        return TextUtils.join(",", packageNames);
    }
}
