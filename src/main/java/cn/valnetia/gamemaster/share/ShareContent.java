/*
 * What a share needs: its source, a link per platform, and the title, text and image.
 */
package cn.valnetia.gamemaster.share;

import android.content.Context;

public interface ShareContent {

    ShareSource getShareSource();

    String getShareUrl(SharePlatform platformId);

    String getTitle(Context context);

    String getContent(Context context);

    String getImageUrl(Context context);

}
