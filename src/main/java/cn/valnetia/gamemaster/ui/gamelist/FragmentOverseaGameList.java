/*
 * Oversea grid list. getGames reads DisplayGameListManager.getGames(true), and showGames wraps the
 * given games in a GameListAdapter2 kept in dataSource, sized by the grid's column count and item
 * layout.
 */
package cn.valnetia.gamemaster.ui.gamelist;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.ui.adapter.gamelist.GameListAdapter2;

import java.util.List;

/**
 * 海外游戏列表（GameListFactory 类型 1）。Adapter type and getTab both use OVERSEA_GAME_LIST.
 */
public class FragmentOverseaGameList extends FragmentGridGameList {
    @Override
    void showGames(List<DisplayGame> games) {
        this.dataSource = new GameListAdapter2(getActivity(), getClass().getSimpleName(), getColumnCount(), games, getItemLayout(),
                GameListAdapter2.GameListType.OVERSEA_GAME_LIST);
    }

    @Override
    public List<DisplayGame> getGames() {
        return DisplayGameListManager.getInstance().getGames(true);
    }

    @Override
    GameListAdapter2.GameListType getTab() {
        return GameListAdapter2.GameListType.OVERSEA_GAME_LIST;
    }

    @Override
    protected int getGameType() {
        // Type 1 is the case GameListFactory.createFragment builds this page for and the key it is
        // registered under.
        return 1;
    }
}
