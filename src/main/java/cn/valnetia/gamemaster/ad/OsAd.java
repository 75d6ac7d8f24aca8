/*
 * AdItem variant carrying a priority, a display mode and a link url, and reporting AD_TYPE_OS.
 */
package cn.valnetia.gamemaster.ad;

public class OsAd extends AdItem {

    /** 优先级 */
    private int priority;

    /** 展示方式 */
    private int displayMode;

    /** 跳转地址 */
    private String linkUrl;

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }


    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Overrides the base AD_TYPE_TUIA so callers can tell these ads apart.
     */
    @Override
    public AdType getType() {
        return AdType.AD_TYPE_OS;
    }
}
