/*
 * Runs a share request and maps share platforms to UI channels. share reads the link, title, text
 * and image from the ShareContent, but acts only on the browser platform, opening the link with an
 * ACTION_VIEW intent. A statistics event is reported only for browser shares whose source is the
 * invite. The instance is created lazily on the first getInstance call and also holds a
 * ShareDialog callback for package code to read.
 */
package cn.valnetia.gamemaster.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.dialog.ShareDialog;
import cn.valnetia.gamemaster.ui.image.UiUtils;

public class ShareHelper {

    private static ShareHelper instance;
    private ShareDialog.ShareCallback callback;

    private ShareHelper() {
    }

    public static ShareHelper getInstance() {
        if (instance == null) {
            instance = new ShareHelper();
        }
        return instance;
    }

    /**
     * WEIXIN and QQ each take two platforms, and SINA takes SINA. Browser, cancel and null give
     * null.
     */
    public static UiUtils.ShareChannel toUiPlatform(SharePlatform platformID) {
        if (platformID == null) {
            return null;
        }
        switch (platformID) {
            case SHARE_TO_FRIENDS:
            case SHARE_TO_WEIXIN:
                return UiUtils.ShareChannel.WEIXIN;
            case SHARE_TO_QQ:
            case SHARE_TO_ZONE:
                return UiUtils.ShareChannel.QQ;
            case SHARE_TO_SINA:
                return UiUtils.ShareChannel.SINA;
            default:
                return null;
        }
    }

    public void setCallback(@Nullable ShareDialog.ShareCallback callback) {
        this.callback = callback;
    }

    @Nullable
    ShareDialog.ShareCallback getCallback() {
        return callback;
    }

    public void share(@NonNull Activity activity, @NonNull ShareContent shareContent, @NonNull SharePlatform shareType) {
        String shareUrl = shareContent.getShareUrl(shareType);
        String title = shareContent.getTitle(activity);
        String content = shareContent.getContent(activity);
        String imageUrl = shareContent.getImageUrl(activity);
        StatReporter.StatEvent eventId = null;
        ShareSource shareSourceType = shareContent.getShareSource();
        // Other platforms match no case, so eventId stays null and nothing is opened or reported.
        switch (shareType) {
            case SHARE_TO_BROWSER:
                eventId = StatReporter.StatEvent.EVENT_SHARE_H5_INVITE_BROWSER;
                openBrowser(activity, shareUrl);
                break;
        }
        if (shareSourceType == ShareSource.SHARE_FROM_INVITE && eventId != null) {
            StatReporter.reportEvent(activity, eventId);
        }
    }

    public void onShareComplete(@NonNull final Activity activity, @NonNull ShareContent shareContent, @NonNull SharePlatform shareType) {
    }

    private static void openBrowser(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // startActivity throws ActivityNotFoundException when no app can handle the URL.
        context.startActivity(intent);
    }
}
