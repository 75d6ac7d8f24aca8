/*
 * Turns comma-separated text into lists of strings and rewrites dash-separated pairs into comma
 * form. splitInto strips spaces and then hands the text to parseCommaList.
 */
package cn.valnetia.gamemaster.app;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * 处理逗号分隔的字串的工具
 */
public class CommaListUtils {

    /***
     * 把多个用英文逗号分隔的字串，拆分成多个字串（先去掉所有空格）
     *
     * @param text           逗号分隔的字串，可能包含空格
     * @param appendWhereTo 返回值： 存储拆分后的结果
     */
    public static void splitInto(@NonNull String text, @NonNull ArrayList<String> appendWhereTo) {
        // Only the plain space character is removed, not tabs or newlines, so "a, b ,c" becomes
        // "a,b,c".
        text = text.replaceAll(" ", "");
        parseCommaList(text, appendWhereTo);
    }

    /***
     * 把多个用英文逗号分隔的字串，拆分成多个字串
     *
     * @param text           逗号分隔的字串
     * @param appendWhereTo 返回值： 存储拆分后的结果
     */
    public static void parseCommaList(@NonNull String text, @NonNull ArrayList<String> appendWhereTo) {
        // The target list is cleared first, so after the call it holds only this call's result,
        // even when the input is empty.
        appendWhereTo.clear();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        String[] array = text.split(",");
        for (String s : array) {
            // Empty pieces from doubled, leading or trailing commas are dropped, so ",a,,b,"
            // yields [a, b].
            if (!TextUtils.isEmpty(s)) {
                appendWhereTo.add(s);
            }
        }
    }

    /**
     * 把一组含有减号分隔的字串转换成逗号的形式
     *
     * @param text 一组以减号相分隔的字串，形如 [10-30, 545, 1-9]
     * @return 返回以逗号相分隔的字串，形如 [10,30, 545, 1,9]
     */
    @NonNull
    public static ArrayList<String> normalizeDashes(@NonNull ArrayList<String> text) {
        final ArrayList<String> result = new ArrayList<>();
        for (String s : text) {
            // Each element is trimmed at its ends, and every dash becomes a comma: " 10-30 "
            // becomes "10,30", and "1-2-3" becomes "1,2,3".
            result.add(s.trim().replaceAll("-", ","));
        }
        return result;
    }
}
