/*
 * Singleton holding the feed list behind its own monitor, plus two unsynchronized static fields
 * shared across screens. init empties the list and marks the manager initialized. setNewsList
 * replaces the contents without touching that flag.
 */
package cn.valnetia.gamemaster.news;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.valnetia.gamemaster.ui.news.NewsCardItemView;

/**
 * 资讯管理: the news feed of the news tab and the card whose video is playing.
 * <p>
 * The feed itself came from the Tencent news SDK, which is not part of this build: init starts
 * with an empty feed, and the news tab shows its empty state until cards are set.
 */
public class NewsInfoManager {

    private static final NewsInfoManager instance = new NewsInfoManager();

    /** The card playing a video, stopped when the news tab is left. */
    @Nullable
    public static NewsCardItemView currentNewsCardItemView;

    /** Whether news videos may play on mobile data (set and read by the H5 pages). */
    public static boolean isPlayVideoWhenUsingMobileForH5;

    private final List<NewsDetailInfo> newsList = new ArrayList<>();
    private boolean initialized;

    public static NewsInfoManager getInstance() {
        return instance;
    }

    public synchronized void init() {
        newsList.clear();
        initialized = true;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public synchronized void setNewsList(@NonNull List<NewsDetailInfo> list) {
        // Entries are copied into the owned list, so later changes to the caller's list do not
        // show here.
        newsList.clear();
        newsList.addAll(list);
    }

    @NonNull
    public synchronized List<NewsDetailInfo> getNewsList() {
        // Returns a read-only snapshot, so callers can iterate while another thread calls
        // setNewsList.
        return Collections.unmodifiableList(new ArrayList<>(newsList));
    }
}
