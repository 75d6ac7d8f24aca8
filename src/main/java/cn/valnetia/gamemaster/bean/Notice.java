/*
 * Immutable holder for one notice: numeric id, title, tag, online and offline times, a visible
 * status string and its NoticeContent body. All fields are final and set only by the constructor,
 * which accepts null for every reference argument.
 */
package cn.valnetia.gamemaster.bean;

public class Notice {
    private final long mid;
    private final String title;
    private final long tag;
    private final long onlineTime;
    private final long offlineTime;
    private final String visibleStatus;
    /**
     * getContent returns the same NoticeContent instance the constructor received.
     */
    private final NoticeContent content;

    public Notice(long mid, String title, long tag, long onlineTime
            , long offlineTime, String visibleStatus, NoticeContent content) {
        this.mid = mid;
        this.title = title;
        this.tag = tag;
        this.onlineTime = onlineTime;
        this.offlineTime = offlineTime;
        this.visibleStatus = visibleStatus;
        this.content = content;
    }

    public long getMid() {
        return mid;
    }

    public String getTitle() {
        return title;
    }

    public long getTag() {
        return tag;
    }

    public long getOnlineTime() {
        return onlineTime;
    }

    public long getOfflineTime() {
        return offlineTime;
    }

    public String getVisibleStatus() {
        return visibleStatus;
    }

    public NoticeContent getContent() {
        return content;
    }
}
