/*
 * Supplies the header layout id to NewsCardView, which inflates it while the card is being built
 * and then binds title, source and picture; this class adds no behaviour.
 */
package cn.valnetia.gamemaster.ui.news;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import cn.valnetia.gamemaster.R;

/**
 * The large first card of the news feed.
 */
public class NewsCardHeaderView extends NewsCardView {

    public NewsCardHeaderView(@NonNull Context context) {
        super(context);
    }

    public NewsCardHeaderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        // Read by NewsCardView.init from the super constructor, before any field of this subclass
        // is initialised, so it must return a constant.
        return R.layout.layout_news_card_header;
    }
}
