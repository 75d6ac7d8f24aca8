/*
 * Base card for the news feed. Construction inflates the subclass's layout into this FrameLayout
 * and looks up the title, source and image views. setNewsInfo then fills them from a
 * NewsDetailInfo and keeps it for getNewsInfo. A layout may leave out the source or image view,
 * but not the title.
 */
package cn.valnetia.gamemaster.ui.news;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.news.NewsDetailInfo;

/**
 * One news card: title, source and picture of a NewsDetailInfo; the whole card is clickable.
 */
public abstract class NewsCardView extends FrameLayout {

    private TextView titleView;
    private TextView sourceView;
    private ImageView imageView;
    /**
     * Null until setNewsInfo is first called; NewsCardItemView.stopVideo checks for that.
     */
    @Nullable
    private NewsDetailInfo newsInfo;

    public NewsCardView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public NewsCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // attachToRoot true makes the inflated views children of this card; because this runs from
        // the constructor, getLayoutId must not depend on subclass fields.
        LayoutInflater.from(context).inflate(getLayoutId(), this, true);
        titleView = (TextView) findViewById(R.id.news_card_title);
        sourceView = (TextView) findViewById(R.id.news_card_source);
        imageView = (ImageView) findViewById(R.id.news_card_image);
    }

    @LayoutRes
    protected abstract int getLayoutId();

    public void setNewsInfo(@NonNull NewsDetailInfo info) {
        newsInfo = info;
        // titleView is used without a null check, so every card layout must contain
        // news_card_title.
        titleView.setText(info.getTitle());
        if (sourceView != null) {
            sourceView.setText(info.getSource());
        }
        if (imageView != null) {
            // A null or empty URL hides the image, so a card bound again with news that has no
            // picture does not keep showing the old one.
            if (TextUtils.isEmpty(info.getImageUrl())) {
                imageView.setVisibility(GONE);
            } else {
                imageView.setVisibility(VISIBLE);
                try {
                    Glide.with(getContext()).load(info.getImageUrl()).into(imageView);
                } catch (RuntimeException ignored) {
                    // the card stays without its picture
                }
            }
        }
    }

    @Nullable
    public NewsDetailInfo getNewsInfo() {
        return newsInfo;
    }

    /**
     * The listener goes on the card root, so any tap that no clickable child consumes reaches it;
     * null clears the listener.
     */
    public void setOnCardClickListener(@Nullable View.OnClickListener listener) {
        setOnClickListener(listener);
    }
}
