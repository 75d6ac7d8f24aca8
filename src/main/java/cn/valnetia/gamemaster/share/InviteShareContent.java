/*
 * Invite share content. Title, text and image come from AdShareConfig when non-empty and otherwise
 * from DefaultShareContent. The link is the custom URL if set, or else the web share URL tagged
 * with the logged-in user's id.
 */
package cn.valnetia.gamemaster.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.ad.AdShareConfig;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.UserProfile;
import cn.valnetia.gamemaster.ui.view.Web;

public class InviteShareContent extends DefaultShareContent {

    InviteShareContent(String customUrl) {
        super(ShareSource.SHARE_FROM_INVITE, customUrl);
    }

    InviteShareContent(@NonNull ShareSource shareSource, @Nullable String customUrl) {
        super(shareSource, customUrl);
    }

    @Override
    public String getTitle(Context context) {
        String title = AdShareConfig.getTitle();
        if (TextUtils.isEmpty(title)) {
            // super here resolves to DefaultShareContent's resource-string title.
            // H5GameShareContent overrides this method and never passes through it.
            title = super.getTitle(context);
        }
        return title;
    }

    @Override
    public String getContent(Context context) {
        String content = AdShareConfig.getContent();
        if (TextUtils.isEmpty(content)) {
            content = super.getContent(context);
        }
        return content;
    }

    @Override
    public String getImageUrl(Context context) {
        String url = AdShareConfig.getImageUrl();
        if (TextUtils.isEmpty(url)) {
            url = super.getImageUrl(context);
        }
        return url;
    }

    @Override
    public String getShareUrl(SharePlatform shareType) {
        // The platform argument is not used, so every platform gets the same link.
        String shareRootUrl;
        if (!TextUtils.isEmpty(this.customUrl)) {
            shareRootUrl = this.customUrl;
        } else {
            UserProfile userProfile = AccountManager.getInstance().getUserSession();
            // Both checks are needed: a logged-in state with no session profile falls back to the
            // plain URL. For example, base "X?a=1" with user id 42 gives "X?a=1&sharedUserId=42".
            if (AccountManager.isLoggedIn() && userProfile != null) {
                shareRootUrl = String.format("%s&sharedUserId=%s", Web.getShareUrl(), userProfile.getUserId());
            } else {
                shareRootUrl = Web.getShareUrl();
            }
        }
        return shareRootUrl;
    }

}
