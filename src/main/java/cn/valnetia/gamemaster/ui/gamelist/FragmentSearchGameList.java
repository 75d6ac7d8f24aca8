/*
 * Search-result grid. The search page pushes results in with setGames, which stores a copy and
 * passes it to updateGames; getGames returns that copy, so refreshAdapterData re-shows the last
 * results. setupAdapter wraps the GameListAdapter2 made by showGames in a TellUsAdapter, so
 * showGames must have run before the adapter is attached.
 */
package cn.valnetia.gamemaster.ui.gamelist;

import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.ui.adapter.gamelist.GameListAdapter2;
import cn.valnetia.gamemaster.ui.adapter.gamelist.TellUsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索结果列表（ActivitySearchGame）。The results end with a "tell us" row (TellUsAdapter) for
 * games that were not found.
 */
public class FragmentSearchGameList extends FragmentGridGameList {

    /** 当前的搜索结果 */
    private List<DisplayGame> games = new ArrayList<>();

    @Override
    void showGames(List<DisplayGame> games) {
        this.dataSource = new GameListAdapter2(getActivity(), getClass().getSimpleName(), getColumnCount(), games, getItemLayout(),
                GameListAdapter2.GameListType.SEARCH_GAME_LIST);
    }

    @Override
    protected void setupAdapter() {
        if (dataSource != null && recyclerView != null) {
            // The TellUsAdapter wraps dataSource and becomes the adapter the RecyclerView actually
            // shows.
            adapter = new TellUsAdapter(dataSource, 1);
            adapter.setHasStableIds(true);
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public List<DisplayGame> getGames() {
        return games;
    }

    @Override
    GameListAdapter2.GameListType getTab() {
        return GameListAdapter2.GameListType.SEARCH_GAME_LIST;
    }

    @Override
    protected int getGameType() {
        // Type 3 is none of createFragment's cases, so GameListFactory never builds this page,
        // though registerFragment would keep it under 3.
        return 3;
    }

    /**
     * 显示搜索结果；null 清空列表
     */
    public void setGames(@Nullable List<DisplayGame> games) {
        // Copied, so later changes to the caller's list don't alter what is shown; null gives an
        // empty list.
        this.games = games == null ? new ArrayList<DisplayGame>() : new ArrayList<>(games);
        updateGames(this.games);
    }

    /**
     * 空结果由搜索页自己显示（ActivitySearchGame.updateViewState），列表的“网络错误 / 重试”不显示
     */
    @Override
    protected void refreshEmptyState() {
    }

    /**
     * 按游戏的当前状态重新显示结果
     */
    public void refreshGames() {
        refreshAdapterData();
    }
}
