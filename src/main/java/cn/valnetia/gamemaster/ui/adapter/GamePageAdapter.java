/*
 * Splits a game list into pages of nine, each shown as a three-column GridView inside a ViewPager.
 * The page count is computed once at construction, so later changes to the list's size do not
 * change getCount. instantiateItem builds a grid from the factory, attaches the current click
 * listener and a page adapter built from that page's slice of the list, and adds the grid to the
 * container. destroyItem removes that grid again, and isViewFromObject works because the object
 * returned for a page is the grid itself.
 */
package cn.valnetia.gamemaster.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import cn.valnetia.gamemaster.data.GameServerItem;
import cn.valnetia.gamemaster.ui.adapter.shortcut.factory.ShortcutGridFactory;

import java.util.ArrayList;
import java.util.List;

public class GamePageAdapter extends PagerAdapter {

    private final int pageCount;
    private final int columnCount;
    private final int itemsPerPage;

    @NonNull
    private final List<GameServerItem> games;

    private ShortcutGridFactory gridFactory;
    private AdapterView.OnItemClickListener itemClickListener;

    public GamePageAdapter(
        @NonNull List<GameServerItem> games,
        @NonNull ShortcutGridFactory gridFactory
    ) {
        // Three columns and nine items per page are passed here, while pageCountOf uses its own
        // literal 9, so both values must be changed together.
        this(
            pageCountOf(games.size()),
            3,
            9,
            games,
            gridFactory
        );
    }

    /** 每页9项，向上取整得出页数 */
    private static int pageCountOf(int itemCount) {
        // Ceiling division: 20 items give (20 + 8) / 9 = 3 pages, 9 give 1, and an empty list
        // gives 0 pages.
        return (itemCount + 9 - 1) / 9;
    }

    private GamePageAdapter(
        int pageCount,
        int columnCount,
        int itemsPerPage,
        @NonNull List<GameServerItem> games,
        @NonNull ShortcutGridFactory gridFactory
    ) {
        this.pageCount = pageCount;
        this.columnCount = columnCount;
        this.itemsPerPage = itemsPerPage;
        this.games = games;

        this.gridFactory = gridFactory;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener clickEar) {
        itemClickListener = clickEar;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The page's grid is removed with removeViewInLayout, which does not request a new layout
        // pass.
        container.removeViewInLayout((View) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        GridView view = gridFactory.createGridView(container.getContext());
        view.setNumColumns(columnCount);
        view.setGravity(Gravity.CENTER);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The listener is read when the page is created; pages already on screen keep the listener
        // they got then.
        view.setOnItemClickListener(itemClickListener);
        BaseAdapter adapter = createPageAdapter(position);
        view.setAdapter(adapter);

        container.addView(view);
        return view;
    }

    @NonNull
    private BaseAdapter createPageAdapter(int pageIndex) {
        // Example with 20 games: page 2 starts at 18 and ends at min(27, 20) = 20, so it holds two
        // games; earlier pages hold nine each.
        int startIndex = pageIndex * itemsPerPage;
        int endIndex = Math.min(
                itemsPerPage * (1 + pageIndex), games.size()
        );
        // The slice is copied into a new list, so each page's adapter works on its own list.
        List<GameServerItem> pageGames = new ArrayList<>(endIndex - startIndex);
        for (int i = startIndex; i < endIndex; ++i) {
            pageGames.add(games.get(i));
        }
        return gridFactory.createAdapter(pageGames);
    }

    public int getPageCount() {
        return pageCount;
    }
}
