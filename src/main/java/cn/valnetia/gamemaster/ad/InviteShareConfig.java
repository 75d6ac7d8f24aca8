/*
 * Collects the invite-share title, content and icon url from key/value pairs.
 */
package cn.valnetia.gamemaster.ad;

import android.support.annotation.NonNull;

/**
 * 邀请分享配置
 */
public class InviteShareConfig {
    private String title;
    private String content;
    private String iconUrl;

    public InviteShareConfig() {
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setByKey(@NonNull String key, String value) {
        // Unknown keys are ignored; a null key throws NullPointerException, because switching on a
        // String dereferences it.
        switch (key) {
            case "invite_share_title":
                this.title = value;
                break;
            case "invite_share_content":
                this.content = value;
                break;
            case "invite_share_icon_url":
                this.iconUrl = value;
                break;
        }

    }
}
