/*
 * Immutable value for one news card: a title, an optional source, image, link and video address,
 * and a holder type chosen by the caller.
 */
package cn.valnetia.gamemaster.news;

import android.support.annotation.Nullable;

/**
 * 资讯条目: one card of the news feed.
 */
public class NewsDetailInfo {

    /** Holder type of the header card (the first, large one). */
    public static final int HOLDER_TYPE_HEADER = 1;
    /** Holder type of the first body card. */
    public static final int HOLDER_TYPE_FIRST_BODY = 2;
    /** Holder type of every other card. */
    public static final int HOLDER_TYPE_BODY = 3;

    private final String title;
    @Nullable
    private final String source;
    @Nullable
    private final String imageUrl;
    @Nullable
    private final String url;
    @Nullable
    private final String videoUrl;
    /**
     * Not checked against the HOLDER_TYPE constants; any int is stored as given.
     */
    private final int holderType;

    public NewsDetailInfo(String title, @Nullable String source, @Nullable String imageUrl, @Nullable String url,
                          @Nullable String videoUrl, int holderType) {
        this.title = title;
        this.source = source;
        this.imageUrl = imageUrl;
        this.url = url;
        this.videoUrl = videoUrl;
        this.holderType = holderType;
    }

    public String getTitle() {
        return title;
    }

    @Nullable
    public String getSource() {
        return source;
    }

    @Nullable
    public String getImageUrl() {
        return imageUrl;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean hasVideo() {
        // Both null and an empty videoUrl count as no video, so getVideoUrl may return a non-null
        // value even when this is false.
        return videoUrl != null && !videoUrl.isEmpty();
    }

    public int getHolderType() {
        return holderType;
    }
}
