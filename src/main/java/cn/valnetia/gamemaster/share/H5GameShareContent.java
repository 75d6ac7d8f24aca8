/*
 * Share content for H5 games. The title, text and image come from the game ad config, and each
 * falls back to the DefaultShareContent default when empty. The link logic, custom URL or else
 * invite URL, is inherited from InviteShareContent.
 */
package cn.valnetia.gamemaster.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.config.GameConfigLoader;

public class H5GameShareContent extends InviteShareContent {

    H5GameShareContent(@Nullable String customUrl) {
        this(ShareSource.SHARE_FROM_H5_GAME, customUrl);
    }

    H5GameShareContent(@NonNull ShareSource shareSource, @Nullable String customUrl) {
        super(shareSource, customUrl);
    }

    @Override
    public String getTitle(Context context) {
        String title = GameConfigLoader.getAdConfig().getTitle();
        if (TextUtils.isEmpty(title)) {
            // Calls getDefaultTitle directly, so the AdShareConfig title that super.getTitle would
            // try first is skipped.
            title = getDefaultTitle(context);
        }
        return title;
    }

    @Override
    public String getContent(Context context) {
        String content = GameConfigLoader.getAdConfig().getContent();
        if (TextUtils.isEmpty(content)) {
            content = getDefaultContent(context);
        }
        return content;
    }

    @Override
    public String getImageUrl(Context context) {
        String iamgeUrl = GameConfigLoader.getAdConfig().getIconUrl();
        if (TextUtils.isEmpty(iamgeUrl)) {
            iamgeUrl = getDefaultImageUrl();
        }
        return iamgeUrl;
    }

}
