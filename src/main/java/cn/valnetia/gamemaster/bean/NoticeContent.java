/*
 * Immutable description of a notice's body: a content type, title, media url, text, a turn type
 * and a target url, all set once by the constructor.
 */
package cn.valnetia.gamemaster.bean;

import android.support.annotation.NonNull;

public class NoticeContent {
    @NonNull
    private final String contentType;
    private final String contentTitle;
    private final String url;
    private final String text;
    private final String turnType;
    private final String targetUrl;

    public NoticeContent(@NonNull String contentType, String contentTitle, String url, String text, String turnType, String targetUrl) {
        this.contentType = contentType;
        this.contentTitle = contentTitle;
        this.url = url;
        this.text = text;
        this.turnType = turnType;
        this.targetUrl = targetUrl;
    }

    @NonNull
    public String getContentType() {
        return contentType;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getUrl() {
        return url;
    }

    public String getText() {
        return text;
    }

    public String getTurnType() {
        return turnType;
    }

    public String getTargetUrl() {
        return targetUrl;
    }
}
