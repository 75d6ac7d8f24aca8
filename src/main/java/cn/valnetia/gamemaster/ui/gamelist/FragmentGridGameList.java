/*
 * Grid layout shared by the grid-style game lists. It fixes four columns and derives a
 * density-scaled item spacing. In configureLayout it installs a GridLayoutManager and a decoration
 * that pads every item by that spacing.
 */
package cn.valnetia.gamemaster.ui.gamelist;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.valnetia.gamemaster.R;

/**
 * 网格样式的游戏列表（国内、海外、搜索结果）。
 */
public abstract class FragmentGridGameList extends FragmentGameList {

    @Override
    int getColumnCount() {
        return 4;
    }

    /**
     * 网格项之间的间距（像素）
     */
    @Override
    int getItemOffset() {
        // Converts 4 dp to whole pixels, and the cast truncates: at density 2.75 this gives 11 px.
        return (int) (4 * getResources().getDisplayMetrics().density);
    }

    /**
     * 网格项的布局
     */
    int getItemLayout() {
        return R.layout.item_game_grid;
    }

    @Override
    void configureLayout() {
        // Before the view exists this does nothing, so neither the layout manager nor the
        // decoration is added.
        if (recyclerView == null) {
            return;
        }
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), getColumnCount()));
        final int offset = getItemOffset();
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every side gets the offset, so two neighbouring items end up two offsets apart.
                outRect.set(offset, offset, offset, offset);
            }
        });
    }
}
