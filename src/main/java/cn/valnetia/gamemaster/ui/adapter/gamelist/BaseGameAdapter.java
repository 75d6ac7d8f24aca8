/*
 * Holds the shared list state for game RecyclerView adapters: items is the slice that getItemCount
 * counts and rows are bound from, allItems is the full source list, and pageSize and itemViewType
 * are defaults that subclasses read or replace. The click hooks do nothing until a subclass
 * overrides them.
 */
package cn.valnetia.gamemaster.ui.adapter.gamelist;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

import cn.valnetia.gamemaster.bean.DisplayGame;

import java.util.List;

public abstract class BaseGameAdapter<T> extends RecyclerView.Adapter {

    @Nullable
    List<T> items;
    @Nullable
    List<T> allItems;
    int pageSize = 10;
    int itemViewType = 1;

    @Override
    public int getItemCount() {
        // A null items list counts as empty, so the list shows no rows.
        return items == null ? 0 : items.size();
    }

    @Nullable
    public List<T> getItems() {
        return items;
    }

    void setItems(@Nullable List<T> items) {
        this.items = items;
    }

    @Nullable
    public List<T> getAllItems() {
        return allItems;
    }

    void setAllItems(List<T> allItems) {
        this.allItems = allItems;
    }

    int getPageSize() {
        return pageSize;
    }

    protected void onGameClicked(DisplayGame displayGame) {
    }

    protected void onGameLongClicked(DisplayGame displayGame) {
    }

}
