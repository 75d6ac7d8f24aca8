/*
 * Shows NewsDetailInfo items in a RecyclerView, choosing a header layout or one of two body
 * layouts from each item's getHolderType value. Binding gives the item to the row's card view and
 * sets a click handler that passes the item and card view to the single OnNewsClickListener, if
 * one is set. The list is null until setNewsList is called; until then getItemCount reports zero
 * rows and getItemViewType returns the default type.
 */
package cn.valnetia.gamemaster.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.news.NewsDetailInfo;
import cn.valnetia.gamemaster.ui.news.NewsCardHeaderView;
import cn.valnetia.gamemaster.ui.news.NewsCardItemView;
import cn.valnetia.gamemaster.ui.news.NewsCardView;

import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter {

    public interface OnNewsClickListener {
        void onClick(@NonNull NewsDetailInfo newsInfo, @NonNull NewsCardView cardView);
    }

    /**
     * Kept by reference, so changes made by the caller need a new setNewsList or a notify call to
     * appear.
     */
    private List<NewsDetailInfo> newsList;

    private OnNewsClickListener clickListener;

    public void setClickListener(OnNewsClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // view types come from NewsDetailInfo#getHolderType()
        switch (viewType) {
            // Type 1 gets the header layout, type 2 the first-body layout, and any other value,
            // including the default 0, the plain body layout; types 2 and other both use
            // NewsItemViewHolder, so they bind the same way.
            case 1:
                return new NewsHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_news_card_header_item, parent, false));
            case 2:
                return new NewsItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_news_card_first_body_item, parent, false));
            default:
                return new NewsItemViewHolder(LayoutInflater.from(context).inflate(R.layout.item_news_card_body_item, parent, false));
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Safe while newsList is null, since getItemCount is then zero and no row is bound.
        NewsDetailInfo newsInfo = newsList.get(position);
        if (holder instanceof NewsAdapter.NewsItemViewHolder) {
            NewsAdapter.NewsItemViewHolder itemViewHolder = (NewsItemViewHolder) holder;
            itemViewHolder.cardView.setNewsInfo(newsInfo);
            // The handler is set again on every bind and captures this position's item, so a
            // recycled card always reports the item it currently shows.
            itemViewHolder.cardView.setOnCardClickListener(view -> dispatchItemClick(newsInfo, itemViewHolder, view));
        } else if (holder instanceof NewsHeaderViewHolder) {
            NewsHeaderViewHolder headerViewHolder = (NewsHeaderViewHolder) holder;
            headerViewHolder.headerView.setNewsInfo(newsInfo);
            headerViewHolder.headerView.setOnCardClickListener(view -> dispatchHeaderClick(newsInfo, headerViewHolder, view));
        }
    }

    /**
     * Reports the holder's card view as the clicked card, whatever view inside it received the
     * click.
     */
    private void dispatchItemClick(NewsDetailInfo newsInfo, NewsItemViewHolder holder, View view) {
        notifyClick(newsInfo, holder.cardView);
    }

    private void dispatchHeaderClick(NewsDetailInfo newsInfo, NewsHeaderViewHolder holder, View view) {
        notifyClick(newsInfo, holder.headerView);
    }

    private void notifyClick(@NonNull NewsDetailInfo newsInfo, @NonNull NewsCardView newsCardItemInfo) {
        // Clicks made before setClickListener is called are dropped.
        if (this.clickListener != null) {
            this.clickListener.onClick(newsInfo, newsCardItemInfo);
        }
    }

    @Override
    public int getItemCount() {
        return newsList == null ? 0 : newsList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions beyond the list fall back to RecyclerView's default type 0, which
        // onCreateViewHolder maps to the plain body layout.
        if (newsList != null && newsList.size() > position) {
            return this.newsList.get(position).getHolderType();
        }
        return super.getItemViewType(position);
    }

    public void setNewsList(@NonNull List<NewsDetailInfo> newsList) {
        this.newsList = newsList;
        notifyDataSetChanged();
    }

    class NewsItemViewHolder extends RecyclerView.ViewHolder {

        NewsCardItemView cardView;

        NewsItemViewHolder(@NonNull View itemView) {
            super(itemView);
            // Both body layouts must contain a NewsCardItemView with id item_news_card_item, or
            // this cast fails.
            cardView = (NewsCardItemView) itemView.findViewById(R.id.item_news_card_item);
        }
    }

    class NewsHeaderViewHolder extends RecyclerView.ViewHolder {

        NewsCardHeaderView headerView;
        NewsHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            headerView = (NewsCardHeaderView) itemView.findViewById(R.id.header_item_news_card_header_item);
        }
    }
}
