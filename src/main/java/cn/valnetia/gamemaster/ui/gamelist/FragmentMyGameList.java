/*
 * Shows "my games" as a single-column linear list, read from
 * DisplayGameListManager.getDisplayGames and rendered by a GameListAdapter with the item_my_game
 * row layout. showGames creates that adapter and hands the same list to GameListManager.setGames,
 * and setupAdapter attaches it, so showGames must run first. While registered, dataListener
 * re-reads the games on every change reported by GameListManager. A long press caught on the
 * RecyclerView flips removeMode, which the adapter reads back through canSelect and reports on
 * through onGameClicked and onChanged.
 */
package cn.valnetia.gamemaster.ui.gamelist;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.data.GameListManager;
import cn.valnetia.gamemaster.ui.adapter.gamelist.GameListAdapter;
import cn.valnetia.gamemaster.ui.adapter.gamelist.GameListAdapter2;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的游戏：下载列表中的游戏在前，其后是已添加的游戏（DisplayGameListManager.getDisplayGames）。
 * <p>
 * A long press on the list switches the rows to remove mode (remove / cancel download buttons);
 * leaving the page switches it off again.
 */
public class FragmentMyGameList extends FragmentGameList implements GameListAdapter.SelectionListener {

    /**
     * Created only in showGames; until then every method below returns early or yields an empty
     * list.
     */
    private GameListAdapter myGameAdapter;

    /** 是否处于删除模式 */
    private boolean removeMode;

    @Override
    GameListAdapter2.GameListType getTab() {
        return GameListAdapter2.GameListType.MY_GAME_LIST;
    }

    @Override
    int getColumnCount() {
        return 1;
    }

    @Override
    int getItemOffset() {
        return 0;
    }

    @Override
    protected int getGameType() {
        // Type 2 is the key GameListFactory.registerFragment stores this page under, and the case
        // createFragment falls to by default.
        return 2;
    }

    @Override
    List<DisplayGame> getGames() {
        return DisplayGameListManager.getInstance().getDisplayGames();
    }

    @Override
    void configureLayout() {
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
    }

    /** 游戏数据变化（列表加载完成等）时刷新我的游戏 */
    private final GameListManager.GameListListener dataListener = new GameListManager.GameListListener() {
        @Override
        public void onChanged() {
            // A change arriving after the fragment was detached is ignored.
            if (isAdded()) {
                refreshAdapterData();
            }
        }
    };

    @Override
    void showGames(List<DisplayGame> games) {
        // The adapter receives its own copy, so later changes to the passed list don't reach it; a
        // null list becomes an empty one.
        myGameAdapter = new GameListAdapter(getActivity(), getClass().getSimpleName(),
                games == null ? new ArrayList<DisplayGame>() : new ArrayList<>(games), R.layout.item_my_game);
        myGameAdapter.setListener(this);
        // GameListManager receives the list exactly as passed, null included.
        GameListManager.getInstance().setGames(games);
    }

    @Override
    protected void registerListener() {
        super.registerListener();
        // Added after the base listeners and removed before them in unregisterListener, so the two
        // stay paired in reverse order.
        GameListManager.getInstance().addItem(dataListener);
    }

    @Override
    protected void unregisterListener() {
        GameListManager.getInstance().removeItem(dataListener);
        super.unregisterListener();
    }

    @Override
    protected void setupAdapter() {
        if (recyclerView == null || myGameAdapter == null) {
            return;
        }
        // Stable ids let RecyclerView match rows across the full rebinds that setRemoveMode
        // triggers.
        myGameAdapter.setHasStableIds(true);
        recyclerView.setAdapter(myGameAdapter);
    }

    @Override
    void onRecyclerViewReady(@NonNull RecyclerView recyclerView) {
        final GestureDetector detector = new GestureDetector(recyclerView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        // Each long press toggles the mode, so a second long press turns it off
                        // again.
                        setRemoveMode(!removeMode);
                    }
                });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                detector.onTouchEvent(e);
                // Returning false never claims the touch stream, so scrolling and item clicks
                // still work; the detector only observes the events.
                return false;
            }
        });
    }

    private void setRemoveMode(boolean enabled) {
        // Setting the current value again does nothing, which spares a full rebind on every pause.
        if (removeMode == enabled) {
            return;
        }
        removeMode = enabled;
        if (myGameAdapter != null) {
            // A full rebind lets every row re-read canSelect and show or hide its remove controls.
            myGameAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected List<DisplayGame> getAdapterGames() {
        // Never returns null, so hasPendingUpdate can pass the result straight on.
        if (myGameAdapter == null || myGameAdapter.getAllItems() == null) {
            return new ArrayList<>();
        }
        return myGameAdapter.getAllItems();
    }

    @Override
    protected void refreshAdapterData() {
        if (myGameAdapter == null || recyclerView == null) {
            return;
        }
        // Re-reads the games, then gives the same list to GameListManager and the adapter before
        // updating the empty view.
        List<DisplayGame> games = getGames();
        GameListManager.getInstance().setGames(games);
        myGameAdapter.setGames(games);
        refreshEmptyState();
    }

    @Override
    protected void reloadAdapter() {
        // Reloading here keeps the adapter and only replaces its data.
        refreshAdapterData();
    }

    @Override
    public void updateGames(List<DisplayGame> games) {
        if (myGameAdapter == null) {
            return;
        }
        // Unlike refreshAdapterData, the given list goes only to the adapter, not to
        // GameListManager.
        myGameAdapter.setGames(games);
        refreshEmptyState();
    }

    /**
     * 重新读取我的游戏列表
     */
    public void refreshData() {
        refreshAdapterData();
    }

    /**
     * @return 我的游戏列表当前是否在屏幕上
     */
    public boolean isMyGameListShown() {
        // True only while attached and marked visible by the pager.
        return isAdded() && getUserVisibleHint();
    }

    /**
     * @return 列表中是否有可更新的游戏
     */
    public boolean hasPendingUpdate() {
        // Looks at the rows currently in the adapter, not at a fresh read from
        // DisplayGameListManager.
        return !DisplayGameListManager.getUpdatePackages(getAdapterGames()).isEmpty();
    }

    @Override
    public void onPaused() {
        // Leaving the page always ends remove mode.
        setRemoveMode(false);
    }

    /**
     * 开始下载的游戏移到下载列表部分
     */
    @Override
    public void onGameClicked(DisplayGame game) {
        if (myGameAdapter != null && game != null) {
            // A game already in the adapter is not added a second time.
            myGameAdapter.addGameIfAbsent(game);
        }
    }

    @Override
    public boolean canSelect() {
        // Rows can be selected only while removeMode is on.
        return removeMode;
    }

    @Override
    public void onChanged() {
        // After a change, the empty view is refreshed and the host page re-checks for updates,
        // told whether this list is on screen. Nothing more happens when no host page is
        // registered.
        refreshEmptyState();
        FragmentAllGameList allGameList = GameListFactory.getAllGameList();
        if (allGameList != null) {
            allGameList.checkGameListUpdate(isMyGameListShown());
        }
    }
}
