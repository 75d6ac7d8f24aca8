/*
 * Groups three optional string lists used for search suggestions: hot search words, full pinyin
 * forms and short pinyin forms. The constructor stores the list references directly, without
 * copying them.
 */
package cn.valnetia.gamemaster.bean;

import android.support.annotation.Nullable;

import java.util.List;

public class PinyinSearchWords {
    @Nullable
    private final List<String> hotSearch;
    @Nullable
    private final List<String> fullPinyin;
    @Nullable
    private final List<String> shortPinyin;

    @Nullable
    public List<String> getHotSearch() {
        return hotSearch;
    }

    @Nullable
    public List<String> getFullPinyin() {
        return fullPinyin;
    }

    @Nullable
    public List<String> getShortPinyin() {
        return shortPinyin;
    }

    /**
     * Any of the three lists can be absent, so callers of the getters must check for null.
     */
    public PinyinSearchWords(@Nullable List<String> hotSearch, @Nullable List<String> fullPinyin
            , @Nullable List<String> shortPinyin) {
        this.hotSearch = hotSearch;
        this.fullPinyin = fullPinyin;
        this.shortPinyin = shortPinyin;
    }
}
