/*
 * Share content whose fields are fixed at construction, either parsed from a server JSON string or
 * passed in directly for push messages. Every getter returns a stored field and ignores its
 * context or platform argument.
 */
package cn.valnetia.gamemaster.share;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerShareContent implements ShareContent {

    @Nullable
    protected final String json;
    @NonNull
    private final ShareSource shareSource;
    private String title;
    private String content;
    private String iconUrl;
    private String shareUrl;
    private boolean useOriginPic = false;

    public ServerShareContent(@NonNull ShareSource shareSource, @Nullable String json) {
        this.shareSource = shareSource;
        this.json = json;
        // parseJson reads five required keys in order. A missing or mistyped key throws
        // JSONException, which is caught there and leaves that field and all later ones null or
        // false. A null json leaves every field unset.
        parseJson();
    }

    public ServerShareContent(@NonNull String title, @NonNull String content, @NonNull String shareUrl) {
        this.json = null;
        // Push messages get a fixed icon and useOriginPic set to true.
        this.shareSource = ShareSource.SHARE_FROM_PUSH_MESSAGE;
        this.title = title;
        this.content = truncateContent(content);
        this.iconUrl = "http://www.app-site.example/d/256.png";
        this.shareUrl = shareUrl;
        this.useOriginPic = true;
    }

    private void parseJson() {
        try {
            if (json != null) {
                JSONObject map = new JSONObject(json);
                this.title = map.getString("title");
                this.content = truncateContent(map.getString("content"));
                this.iconUrl = map.getString("iconUrl");
                this.shareUrl = map.getString("shareUrl");
                this.useOriginPic = map.getBoolean("useOriginPic");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String truncateContent(String oristr) {
        // Content longer than 1024 characters is cut to its first 1023. A 2000-character text
        // becomes 1023 long, while a 1024-character one is kept whole.
        return oristr.length() > 1024 ? oristr.substring(0, 1023) : oristr;
    }

    @Override
    public ShareSource getShareSource() {
        return shareSource;
    }

    @Override
    public String getTitle(Context context) {
        return title;
    }

    @Override
    public String getContent(Context context) {
        return content;
    }

    @Override
    public String getImageUrl(Context context) {
        return iconUrl;
    }

    @Override
    public String getShareUrl(SharePlatform shareType) {
        return shareUrl;
    }

}
