/*
 * Immutable pair of display number and text; SuggestAdapter prints the index exactly as stored, so
 * numbering is set by whoever builds the list.
 */
package cn.valnetia.gamemaster.ui.view.detectInternet;

/**
 * 一条诊断建议：序号（从 1 开始）和内容。
 */
public class SuggestItem {

    private final int index;
    private final String content;

    public SuggestItem(int index, String content) {
        this.index = index;
        this.content = content;
    }

    public int getIndex() {
        return index;
    }

    public String getContent() {
        return content;
    }
}
