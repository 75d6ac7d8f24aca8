/*
 * Base fragment for a paged, pull-to-refresh game list. Subclasses supply the games, the tab type,
 * the column count and the layout. onCreateView binds the views, calls the subclass's showGames,
 * wraps dataSource in a PagingGameAdapter sized from the last saved scroll position, and toggles
 * an empty-state panel. onActivityCreated then wires pull-to-refresh, the retry link and a
 * SupportedGameManager listener. Refreshes go through DisplayGameListManager, whose callbacks stop
 * the header, reload the adapter and re-evaluate the empty state, while a static timestamp
 * throttles manual refreshes across all subclasses.
 */
package cn.valnetia.gamemaster.ui.gamelist;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.addgame.ActiveDownloadRegistry;
import cn.valnetia.gamemaster.addgame.GameListTracker;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.config.GameConfigLoader;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.data.GameServerItem;
import cn.valnetia.gamemaster.data.SupportedGameManager;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.adapter.gamelist.GameListAdapter2;
import cn.valnetia.gamemaster.ui.adapter.gamelist.PagingGameAdapter;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.pullrefresh.PtrDalvolinFrameLayout;
import cn.valnetia.gamemaster.ui.view.UnderlineTextView;

import com.dalvolin.common.data.GameServerLocation;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏列表的父类
 */
public abstract class FragmentGameList extends Fragment {

    /**
     * 上次刷新的时间
     */
    protected static long lastRefreshTime;

    /**
     * Counts next-page loads triggered by the scroll listener; this class only ever increments it
     * and exposes it through getPageIndex.
     */
    protected int pageIndex;
    /**
     * Last visible adapter position, updated on every scroll event and read when scrolling stops
     * to decide whether the end of the list was reached.
     */
    private int lastVisiblePosition = 0;

    RecyclerView.OnScrollListener scrollListener;
    /**
     * Set true at the end of onCreateView and cleared by onResume, so the first resume after
     * building the view skips a server reload while later resumes trigger one.
     */
    private boolean viewCreated;

    @Nullable
    protected PagingGameAdapter adapter;

    @Nullable
    protected GameListAdapter2 dataSource;

    @Nullable
    protected RecyclerView recyclerView;

    /**
     * Only set when the subclass's layout manager is a LinearLayoutManager (GridLayoutManager
     * included, as it extends it); while null, scroll tracking and position saving are skipped.
     */
    private LinearLayoutManager layoutManager;

    private PtrDalvolinFrameLayout refreshLayout;

    private View noGameLayout;

    private TextView noGameText;

    private UnderlineTextView refreshLink;

    private GameListChangeListener changeListener;
    /**
     * Simple class name used as the key for ActiveDownloadRegistry and GameListTracker, so every
     * instance of one subclass shares the same key.
     */
    private String tag = getClass().getSimpleName();

    abstract GameListAdapter2.GameListType getTab();

    abstract int getColumnCount();

    abstract List<DisplayGame> getGames();

    abstract void configureLayout();

    protected void onViewCreated(View contentView) {

    }

    public void onGameClicked(DisplayGame game){}

    abstract void showGames(List<DisplayGame> games);

    protected abstract int getGameType();

    public void onShow() {
    }

    /**
     * 页面被切走或不再可见时调用，子类可重写
     */
    public void onPaused() {
    }

    /**
     * Must run before the pull-refresh and retry setup in onActivityCreated, since those
     * dereference refreshLayout, refreshLink and noGameLayout found here.
     */
    private void bindViews(View view, List<DisplayGame> games) {
        noGameLayout = view.findViewById(R.id.layout_no_game);
        noGameText = (TextView) view.findViewById(R.id.text_no_game_waring);
        refreshLink = (UnderlineTextView) view.findViewById(R.id.text_game_net_refresh);
        refreshLayout = (PtrDalvolinFrameLayout) view.findViewById(R.id.swipeRefresher);
        refreshLayout.setRatioOfHeaderHeightToRefresh(0.8f);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_list_games);
        if (recyclerView!=null){
            // configureLayout runs first so the subclass can install the layout manager that is
            // inspected right after.
            configureLayout();
            RecyclerView.LayoutManager mgr = recyclerView.getLayoutManager();
            if(mgr instanceof LinearLayoutManager){
                layoutManager = (LinearLayoutManager) mgr;
            }

            // Disabling the view cache and the remove/change animations keeps setData refreshes
            // from animating rows or showing stale cached ones.
            recyclerView.setItemViewCacheSize(0);
            recyclerView.getItemAnimator().setRemoveDuration(0);
            recyclerView.getItemAnimator().setChangeDuration(0);
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

            // showGames is called before setupAdapter, which only builds an adapter if dataSource
            // is already non-null at that point.
            showGames(games);

            setupAdapter();

            recyclerView.setHasFixedSize(true);

            refreshEmptyState();
            setupScrollListener();
            onRecyclerViewReady(recyclerView);
        }
    }

    /**
     * Subclass override this to do some job on recycler view
     */
    void onRecyclerViewReady(@NonNull RecyclerView recyclerView){
    }

    /**
     * Without both dataSource and recyclerView, adapter stays null and updateGames, reloadAdapter,
     * refreshAdapterData and the scroll listener all return early.
     */
    protected void setupAdapter() {
        if(dataSource!=null){
            if(recyclerView!=null){
                final int delta = getPreloadCount();
                // Pages shown up front come from the first visible position saved in onPause: with
                // 10 saved and 2 columns, 10 / 2 + 2 = 7 pages; with nothing saved (0), just 1
                // page.
                final int initialPages = delta > 0 ? (delta / getColumnCount() + 2) : 1;
                adapter = new PagingGameAdapter(dataSource, initialPages);
                // Stable IDs are enabled before setAdapter, because RecyclerView rejects this
                // change once an observer is attached.
                adapter.setHasStableIds(true);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    protected void setupScrollListener() {
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The end-of-list check runs once per stop rather than on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (adapter == null) {
                        return;
                    }

                    final int itemCount = adapter.getItemCount();
                    if (!adapter.hasMorePages()) {
                        // A page is requested when the adapter's hasMorePages() returns false and
                        // the last visible row is one of the final two; with 20 items, positions
                        // 18 or 19 qualify.
                        if (lastVisiblePosition + 1 == itemCount || lastVisiblePosition + 2 == itemCount) {
                            pageIndex++;
                            adapter.loadNextPage();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (layoutManager != null) {
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition(); // 用来标记是否正在向最后一个滑动
                }
            }
        };
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Games are fetched before inflating so bindViews can pass them straight to showGames.
        final List<DisplayGame> games = getGames();
        View view = inflater.inflate(R.layout.fragment_game_recycleview, container, false);
        bindViews(view, games);
        onViewCreated(view);
        //下面几行代码是记录VIEW状态一直到resume，而不是走onResume去加载数据。
        viewCreated = true;
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These run after onCreateView, once the views they configure have been bound.
        setupPullRefresh();
        setupRetryButton();
        registerListener();
    }

    @Override
    public void onDestroy() {
        // Releases the listener added in registerListener and the registrations keyed by tag and
        // game type.
        unregisterListener();
        ActiveDownloadRegistry.unregister(tag);
        GameListTracker.track(tag);
        GameListFactory.unregister(getGameType());
        super.onDestroy();
    }

    void stopRefreshing() {
        refreshLayout.refreshComplete();
    }

    /**
     * 设置下拉刷新
     */
    public void setupPullRefresh() {
        // 设置下拉刷新监听
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                long nowTime = System.currentTimeMillis();
                // lastRefreshTime is static, so the five-minute window (300000 ms) is shared by
                // every game list fragment.
                long spaceTime = nowTime - lastRefreshTime;
                List<DisplayGame> adapterGameList = getAdapterGames();
                // The throttle applies only while the adapter holds games; an empty list always
                // refetches.
                if (spaceTime <= 1000 * 60 * 5 && null!=adapterGameList && !adapterGameList.isEmpty()) {
                    UiUtils.showToastRes(R.string.toast_game_list_5_minutes_later);
                    // When throttled, the header is closed after 500 ms instead of immediately, so
                    // the refreshing state stays visible briefly.
                    MainHandler.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.refreshComplete();
                        }
                    }, 500);
                } else {
                    // A real refresh re-downloads the game list, the misc config and the game
                    // config before fetching portal data with toasts enabled.
                    GameServiceClient.downloadAccGameList2();
                    GameServiceClient.downloadMiscConfig2();
                    GameConfigLoader.load(getContext(), false);
                    requestServerList(true);
                }
                // The timestamp is updated in both branches, so a blocked pull restarts the
                // window: refresh at minute 0, pull at minute 4 is blocked, and a pull at minute 8
                // is blocked again because only 4 minutes passed since the last attempt.
                lastRefreshTime = nowTime;
            }
        });
    }


    public void setupRetryButton() {
        refreshLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the views hidden by refreshEmptyState before forcing a refresh with the
                // header shown.
                refreshLayout.setVisibility(View.VISIBLE);
                noGameLayout.setVisibility(View.GONE);
                refreshGameList(true);
            }
        });
    }

    private void showErrorAndReload(final String message) {
        // After refreshComplete the header may still report isRefreshing; in that case the toast
        // and empty-state update wait 1500 ms. A null message skips the toast but still updates
        // the empty state.
        stopRefreshing();
        if (refreshLayout.isRefreshing()) {
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (message != null) {
                        UiUtils.showToast(message);
                    }
                    refreshEmptyState();
                }
            }, 1500);
        } else {
            if (message != null) {
                UiUtils.showToast(message);
            }
            refreshEmptyState();
        }
    }

    public void refreshGameList(final boolean autoRefresh) {
        if (refreshLayout == null) {
            return;
        }

        // Posted with a 100 ms delay. autoRefresh drives the header through onRefreshBegin and so
        // is subject to the five-minute throttle; false fetches quietly without touching the
        // header or lastRefreshTime.
        refreshLayout.postDelayed(new Runnable() {
            public void run() {
                if(autoRefresh){
                    refreshLayout.autoRefresh();
                }else{
                    requestServerList(false);
                }
            }
        }, 100);
    }

    private void requestServerList(final boolean showToast) {
        DisplayGameListManager.getInstance().fetchPortalData(getContext(), new DisplayGameListManager.GameListCallback() {
            @Override
            protected void onReady() {
                // Each callback returns when the fragment is detached, because getString,
                // getActivity and view updates need an attached fragment.
                if (!isAdded()) {
                    return;
                }
                stopRefreshing();
                if (showToast) {
                    UiUtils.showToastRes(R.string.toast_game_list_refreshed);
                }
                // Other registered lists are told the data changed; this list's own adapter is
                // reloaded in onFinished.
                GameListFactory.notifyGameListChanged();
                if (getActivity() instanceof ActivityMain) {
                    ((ActivityMain) getActivity()).updateMainFragment(false);
                }
            }

            @Override
            protected void onFinished() {
                if (!isAdded()) {
                    return;
                }
                stopRefreshing();
                FragmentGameList.this.reloadAdapter();
            }

            @Override
            protected void onCodeError(int code) {
                if (!isAdded()) {
                    return;
                }
                // The error toast is built only for user-initiated refreshes, with the server code
                // inserted into the server-error string.
                showErrorAndReload(showToast ? String.format(getString(R.string.text_download_game_list_server_error), code) : null);
                FragmentGameList.this.reloadAdapter();
            }

            @Override
            protected void onNetworkFailed() {
                if (!isAdded()) {
                    return;
                }
                showErrorAndReload(showToast ? getString(R.string.toast_message_net_error) : null);
                FragmentGameList.this.reloadAdapter();
            }
        });
    }

    /**
     * Replaces the adapter data without recomputing pages or updating the empty state; ignored
     * before the adapter exists.
     */
    public void updateGames(List<DisplayGame> games) {
        if (adapter == null) {
            return;
        }
        GameListTracker.track(tag);
        adapter.setData(games);
    }

    /**
     * Never returns null: an empty list stands for no adapter, which refreshEmptyState treats as
     * no games.
     */
    protected List<DisplayGame> getAdapterGames() {
        if (adapter == null) {
            return new ArrayList<>();
        }
        return adapter.getAllItems();
    }

    /**
     * 更新“加载失败”组件的可见性
     */
    protected void refreshEmptyState() {
        if (recyclerView == null) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        List<DisplayGame> gamesData = getAdapterGames();
        if (null == gamesData || gamesData.isEmpty()) {
            noGameLayout.setVisibility(View.VISIBLE);
            final String notFoundText = getString(R.string.text_string_not_find_game);
            final String networkErrorText = getString(R.string.toast_message_net_error);
            // The my-games tab shows the not-found text without a retry link; other tabs show the
            // network-error text with the retry link.
            noGameText.setText(getTab().equals(GameListAdapter2.GameListType.MY_GAME_LIST) ? notFoundText : networkErrorText);
            refreshLink.setVisibility(getTab().equals(GameListAdapter2.GameListType.MY_GAME_LIST) ? View.GONE : View.VISIBLE);
            // The list and refresh header are hidden while empty, which is why the retry click
            // makes refreshLayout visible again.
            recyclerView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.GONE);
        } else {
            noGameLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }

    private void saveLastPosition(int position) {
        // Keyed by concrete class name, so each subclass keeps its own position across instances.
        GameListStateStore.put(getClass().getName(), position);
    }

    protected int getPreloadCount() {
        return GameListStateStore.get(getClass().getName());
    }

    public int getPageIndex() {
        return pageIndex;
    }

    protected void registerListener() {
        // Unregistering first keeps a repeated onActivityCreated from adding a second listener.
        unregisterListener();
        changeListener = new GameListChangeListener();
        SupportedGameManager.getInstance().addItem(changeListener);
    }

    protected void unregisterListener() {
        if (changeListener!=null){
            SupportedGameManager.getInstance().removeItem(changeListener);
            changeListener = null;
        }
    }

    abstract int getItemOffset();

    @Override
    public void onResume() {
        super.onResume();
        if (!viewCreated) {
            // Uses a non-toast fetch, so returning to the screen refreshes silently.
            refreshGameList(false);
        }
        viewCreated = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (layoutManager != null) {
            // The first visible position is stored so the next adapter load can size its page
            // count to reach it.
            saveLastPosition(layoutManager.findFirstVisibleItemPosition());
        }
    }

    protected void reloadAdapter() {
        if (adapter == null) {
            return;
        }

        // Same page-count formula as setupAdapter, so a reload after a refresh keeps enough pages
        // to cover the saved position.
        final int delta = getPreloadCount();
        final int initialPages = delta > 0 ? (delta / getColumnCount() + 2) : 1;
        adapter.setDataWithPage(getGames(), initialPages);
        refreshEmptyState();
    }

    protected void refreshAdapterData() {
        if (adapter == null) {
            return;
        }
        if (recyclerView == null) {
            return;
        }

        // Unlike reloadAdapter, this keeps the current page count instead of recomputing it.
        adapter.setData(getGames());
        refreshEmptyState();
    }

    /**
     * Only onGameRemoved reacts; updates, time ticks and location changes are ignored by this
     * list.
     */
    private class GameListChangeListener implements SupportedGameManager.GameListListener {

        private void refreshList() {
            refreshAdapterData();
        }

        @Override
        public void onUpdated() {
        }

        @Override
        public void onGameRemoved(@NonNull GameServerItem game) {
            refreshList();
        }

        @Override
        public void onTimeTick(int remainTime) {

        }

        @Override
        public void onLocationChanged(@NonNull String gameID, @Nullable GameServerLocation gsl, boolean vipOnly) {

        }
    }
}
