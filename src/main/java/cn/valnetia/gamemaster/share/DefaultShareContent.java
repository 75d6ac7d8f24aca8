/*
 * Supplies the share title, text, image and link when no special source applies, and picks the
 * ShareContent implementation for a source. create sends invite and H5 game sources to their
 * subclasses. For information shares it passes customUrl to a ServerShareContent as its JSON
 * payload; every other source uses this class. Resource strings give the title and text.
 * Subclasses override the public getters and reuse the protected getDefault methods as fallbacks.
 */
package cn.valnetia.gamemaster.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.R;

public class DefaultShareContent implements ShareContent {

    @NonNull
    private final ShareSource shareSource;
    @Nullable
    protected final String customUrl;

    DefaultShareContent(@NonNull ShareSource shareSource, @Nullable String customUrl) {
        this.shareSource = shareSource;
        this.customUrl = customUrl;
    }

    @Override
    public ShareSource getShareSource() {
        return shareSource;
    }

    @Override
    public String getTitle(Context context) {
        return getDefaultTitle(context);
    }

    @Override
    public String getContent(Context context) {
        return getDefaultContent(context);
    }

    @Override
    public String getImageUrl(Context context) {
        return getDefaultImageUrl();
    }

    @Override
    public String getShareUrl(SharePlatform shareType) {
        // A non-empty custom URL wins for every platform.
        if (TextUtils.isEmpty(customUrl)) {
            return getDefaultShareUrl(shareType);
        }
        return customUrl;
    }

    protected String getDefaultTitle(Context context) {
        return context.getResources().getString(R.string.share_title_content);
    }

    protected String getDefaultContent(Context context) {
        return context.getResources().getString(R.string.share_content);
    }

    protected String getDefaultShareUrl(SharePlatform shareType) {
        String shareChannelMsg = "";
        // shareType must not be null, because switching on a null enum throws
        // NullPointerException. SHARE_TO_BROWSER and SHARE_CANCEL match no case and leave the tag
        // empty, so the URL ends in "g_share_". SHARE_TO_FRIENDS, for example, gives
        // "...ver=g_share_weixin2".
        switch (shareType) {
            case SHARE_TO_SINA:
                shareChannelMsg = "weibo";
                break;
            case SHARE_TO_WEIXIN:
                shareChannelMsg = "weixin";
                break;
            case SHARE_TO_QQ:
                shareChannelMsg = "qq";
                break;
            case SHARE_TO_FRIENDS:
                shareChannelMsg = "weixin2";
                break;
            case SHARE_TO_ZONE:
                shareChannelMsg = "qzone";
                break;
        }
        return "http://www.app-site.example/?c=download&ver=g_share_" + shareChannelMsg;
    }

    public static ShareContent create(ShareSource shareSource, String customUrl) {
        if (ShareSource.SHARE_FROM_INVITE == shareSource) {
            return new InviteShareContent(customUrl);
        } else if (ShareSource.SHARE_FROM_H5_GAME == shareSource) {
            return new H5GameShareContent(customUrl);
        } else if (ShareSource.SHARE_FROM_INFORMATION == shareSource) {
            // Here customUrl is parsed as JSON by ServerShareContent rather than used as a link.
            return new ServerShareContent(shareSource, customUrl);
        } else {
            return new DefaultShareContent(shareSource, customUrl);
        }
    }

    protected String getDefaultImageUrl() {
        return "http://www.app-site.example/d/256.png";
    }

}
