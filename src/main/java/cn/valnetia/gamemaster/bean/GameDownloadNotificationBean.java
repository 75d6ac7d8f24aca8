/*
 * Pairs an Android Notification with its notice id, a type from NotificationType and two times,
 * for tracking a game download notification through the before, in-progress and after stages. The
 * notification, currentTime and type can be replaced through setters; the id and build time are
 * fixed after construction.
 */
package cn.valnetia.gamemaster.bean;

import android.app.Notification;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

public class GameDownloadNotificationBean {
    @NonNull
    private Notification notification;
    private int noticeId;
    private Long currentTime;
    private long buildTime;
    private int notificationType;

    @IntDef({NotificationType.BEFORE_DOWNLOAD, NotificationType.IN_DOWNLOAD, NotificationType.AFTER_DOWNLOAD})
    public @interface NotificationType {
        int BEFORE_DOWNLOAD = 1;
        int IN_DOWNLOAD = 2;
        int AFTER_DOWNLOAD = 3;
    }

    public GameDownloadNotificationBean(@NonNull Notification notification, Long currentTime, int noticeId, @NotificationType int notificationType) {
        this.notification = notification;
        // The time argument goes into buildTime, unboxed from Long, so passing null throws
        // NullPointerException; currentTime stays null until setCurrentTime is called.
        this.buildTime = currentTime;
        this.noticeId = noticeId;
        this.notificationType = notificationType;
    }

    @NonNull
    public Notification getNotification() {
        return notification;
    }

    public void setNotification(@NonNull Notification notification) {
        this.notification = notification;
    }

    public int getNoticeId() {
        return noticeId;
    }

    /**
     * Returns null when setCurrentTime has not been called.
     */
    public Long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public long getBuildTime() {
        return buildTime;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(@NotificationType int notificationType) {
        this.notificationType = notificationType;
    }
}
