/*
 * Wraps a GameListAdapter2 to show a list that grows page by page. The inner adapter holds the
 * full list, the shown items and the page size, and it creates and binds the normal rows. This
 * adapter adds a loading footer (view type -1) while fewer items are shown than exist.
 * loadNextPage widens the shown slice by one page, and setData and setDataWithPage replace the
 * full list and jump to a page. In a GridLayoutManager the footer spans four columns and normal
 * rows one.
 */
package cn.valnetia.gamemaster.ui.adapter.gamelist;

import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.DisplayGame;

import java.util.List;

public class PagingGameAdapter extends BaseGameAdapter<DisplayGame> {

    /**
     * Owns the item lists; this adapter reads its items, allItems and pageSize fields directly.
     */
    protected GameListAdapter2 innerAdapter;
    private int page;

    static class FootViewHolder extends RecyclerView.ViewHolder {
        private TextView tipsText;

        FootViewHolder(View view) {
            super(view);
            tipsText = (TextView) view.findViewById(R.id.tips);
        }
    }
    
    public PagingGameAdapter(GameListAdapter2 innerAdapter, int page) {
        this.innerAdapter = innerAdapter;
        this.page = page;
        // pageSize is copied from the inner adapter before the starting page is shown.
        pageSize = getPageSize();
        innerAdapter.showPage(page);
    }

    public boolean hasMorePages() {
        return false;
    }

    public void loadNextPage() {
        // The page counter advances on every call, whether or not appendPage accepts the new page;
        // the list is refreshed only on success.
        if(appendPage(++page)){
            notifyDataSetChanged();
        }
    }

    public void setData(List<DisplayGame> gameList) {
        innerAdapter.setAllItems(gameList);
        innerAdapter.showPage(1);
        page = 1;
        notifyDataSetChanged();
    }

    public void setDataWithPage(List<DisplayGame> gameList,int page) {
        innerAdapter.setAllItems(gameList);
        innerAdapter.showPage(page);
        this.page = page;
        notifyDataSetChanged();
    }

    private  boolean appendPage(int page) {
        // For example, with pageSize 20 and 45 items, page 2 gives end 40 and shows the first 40;
        // page 3 gives 60, under 65, so all 45 show; page 4 gives 80 and returns false. A null or
        // empty full list returns false.
        int end = pageSize * page;
        List<DisplayGame> listLeft = getAllItems();
        if(listLeft == null || listLeft.isEmpty()){
            return false;
        }
        int size = listLeft.size();
        if(end < size){
            // subList is a view backed by the full list, not a copy.
            List<DisplayGame> listRes = listLeft.subList(0,end);
            innerAdapter.setItems(listRes);
            return true;
        }else if(end < size + pageSize) {
            innerAdapter.setItems(listLeft);
            return true;
        }else{
            return false;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // -1: 加载更多视图
        if (viewType == -1) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View root = inflater.inflate(R.layout.game_foot, parent, false);
            return new FootViewHolder(root);
        }
        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof FootViewHolder) {
            FootViewHolder holder = (FootViewHolder) viewHolder;
            holder.tipsText.setVisibility(View.VISIBLE);
            holder.tipsText.setText(R.string.text_loading_more);
        } else {
            innerAdapter.onBindViewHolder(viewHolder, position);
        }
    }

    @Override
    public int getItemCount() {
        List<DisplayGame> gameList = getItems();
        List<DisplayGame> allList = getAllItems();
        // No rows until both lists exist and at least one item is shown; once every item is shown
        // the footer is dropped, otherwise one extra row is counted for it.
        if (allList == null || gameList == null || gameList.size() == 0) {
            return 0;
        }
        if (gameList.size() == allList.size()) {
            return innerAdapter.getItemCount();
        }
        return innerAdapter.getItemCount() + 1;
    }

    @Nullable
    @Override
    public List<DisplayGame> getItems() {
        return innerAdapter.items;
    }

    @Override
    @Nullable
    public List<DisplayGame> getAllItems() {
        return innerAdapter.allItems;
    }

    @Override
    public int getPageSize() {
        return innerAdapter.pageSize;
    }


    @Override
    public int getItemViewType(int position) {
        int itemCount = getItemCount();
        List<DisplayGame> gameList = getAllItems();
        if(gameList == null || gameList.size() == 0){
            return 0;
        }
        // The footer sits at the last position, and only when this adapter reports more rows than
        // the inner adapter.
        if (position == itemCount - 1 &&  itemCount > innerAdapter.getItemCount()) {
            return  -1;
        }
        return innerAdapter.getItemViewType(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layout = recyclerView.getLayoutManager();
        if (layout instanceof GridLayoutManager) {
            GridLayoutManager gridLayout = (GridLayoutManager) layout;
            // The lookup is installed only for grid layouts, so that the footer spans four columns
            // there.
            gridLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return spanSizeFor(position);
                }
            });
        }
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // Forwarded to the inner adapter; this adapter's own stable-id flag is not set by this
        // call.
        innerAdapter.setHasStableIds(hasStableIds);
    }

    protected int spanSizeFor(int position) {
        return (getItemViewType(position) == -1) ? 4 : 1;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id.
        return position;
    }
}
