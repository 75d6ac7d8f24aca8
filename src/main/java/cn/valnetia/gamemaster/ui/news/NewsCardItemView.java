/*
 * Adds video-play state to a news body card, shared between cards through the static
 * NewsInfoManager.currentNewsCardItemView. startVideo stops the card recorded there, records this
 * card and hides the video mark. stopVideo clears the record only if it still points here, and
 * shows the mark again for news that has a video. As long as playback starts through startVideo,
 * only one card is marked as playing at a time.
 */
package cn.valnetia.gamemaster.ui.news;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.news.NewsInfoManager;

/**
 * A body card of the news feed; a video card marks itself as the playing card while its video
 * plays.
 */
public class NewsCardItemView extends NewsCardView {

    private boolean playing;

    public NewsCardItemView(@NonNull Context context) {
        super(context);
    }

    public NewsCardItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.layout_news_card_item;
    }

    /**
     * Marks the video of this card as playing; another card's video stops.
     */
    public void startVideo() {
        NewsCardItemView previous = NewsInfoManager.currentNewsCardItemView;
        // Skips the stop when this card starts again while already recorded, so its own state and
        // mark are not switched off and back on.
        if (previous != null && previous != this) {
            previous.stopVideo();
        }
        playing = true;
        NewsInfoManager.currentNewsCardItemView = this;
        View mark = findViewById(R.id.news_card_video_mark);
        if (mark != null) {
            mark.setVisibility(GONE);
        }
    }

    public void stopVideo() {
        playing = false;
        // Clears the shared record only when it is this card, so a card stopped after another has
        // taken over does not erase the new owner.
        if (NewsInfoManager.currentNewsCardItemView == this) {
            NewsInfoManager.currentNewsCardItemView = null;
        }
        View mark = findViewById(R.id.news_card_video_mark);
        // The mark reappears only for news with a video, while startVideo hides it for any card;
        // news that was never set counts as having no video.
        if (mark != null && getNewsInfo() != null && getNewsInfo().hasVideo()) {
            mark.setVisibility(VISIBLE);
        }
    }
}
