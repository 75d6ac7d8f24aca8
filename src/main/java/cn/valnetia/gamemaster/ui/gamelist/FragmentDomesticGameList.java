/*
 * Grid tab for domestic games. It lists the manager's getGames(false) result in an adapter of type
 * DOMESTIC_GAME_LIST and reports game type 0.
 */
package cn.valnetia.gamemaster.ui.gamelist;

import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.ui.adapter.gamelist.GameListAdapter2;

import java.util.List;

public class FragmentDomesticGameList extends FragmentGridGameList {
    @Override
    void showGames(List<DisplayGame> games) {
        this.dataSource = new GameListAdapter2(getActivity(), getClass().getSimpleName(), getColumnCount(), games, getItemLayout(),
                GameListAdapter2.GameListType.DOMESTIC_GAME_LIST);

    }

    @Override
    public List<DisplayGame> getGames() {
        return DisplayGameListManager.getInstance().getGames(false);
    }

    @Override
    GameListAdapter2.GameListType getTab() {
        return GameListAdapter2.GameListType.DOMESTIC_GAME_LIST;
    }

    @Override
    protected int getGameType() {
        return 0;
    }
}
