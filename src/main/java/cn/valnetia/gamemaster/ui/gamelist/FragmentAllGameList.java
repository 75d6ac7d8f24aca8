/*
 * Hosts the game-list tabs. It first shows a loading layout, then runs a delayed runnable that
 * asks the shared DisplayGameListManager for the list. The static DownloadCallback builds the
 * ViewPager and tabs once a success or error result arrives. A page requested before the pager
 * exists is kept in pendingPage and applied by the next selectPageInternal call. Lifecycle and
 * visibility callbacks drive the red-point badge for the fragment GameListFactory holds at index
 * 2, consume launch extras stored in GameListFactory, and pair analytics page start and end. The
 * fragment registers itself with GameListFactory in onCreateView and clears that in onDestroy.
 */
package cn.valnetia.gamemaster.ui.gamelist;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.addgame.DownloadDialogs;
import cn.valnetia.gamemaster.addgame.InstallLauncher;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.config.GameConfigLoader;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.data.GameListManager;
import cn.valnetia.gamemaster.gamelist.MiscHelper;
import cn.valnetia.gamemaster.security.GameListFilter;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.ActivitySearchGame;
import cn.valnetia.gamemaster.ui.FragmentMain;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.snackbarutils.SnackbarHelper;
import cn.valnetia.gamemaster.ui.view.ContentViewPager;
import cn.valnetia.gamemaster.ui.view.PagerTab;

import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class FragmentAllGameList extends Fragment implements View.OnClickListener {

    /**
     * Set only by a successful load (onLoaded). When it is non-null, onDestroy resets the shared
     * manager; fallback and error outcomes leave it null.
     */
    @Nullable
    private DisplayGameListManager dataManager;
    /**
     * Read by DownloadCallback so a result that arrives after onDestroy does not touch the views.
     */
    private boolean destroyed;
    private boolean resumed;
    protected boolean dataLoaded = false;
    /**
     * Mirrors the last value passed to setRedPointVisible, even when no view existed to update.
     */
    private boolean redPointShown;
    /**
     * Set by the extra_from_h5_fragment launch extra and cleared by backFromH5. While it is true,
     * updateTabVisibility hides the tabs and shows the H5 title with its back button.
     */
    private boolean fromH5Page;
    /**
     * Kept so onDestroy can cancel the post if it has not run yet.
     */
    private Runnable loadRunnable;
    /**
     * 本地加载图，用于网络请求之前页面的显示，并且作为初始化界面的容器。
     */
    private View loadingView;
    private View h5TitleContainer;
    private View h5TitleBack;
    private ContentViewPager gameViewPager;
    private View tabContainer;
    private PagerTab pagerTab;
    private View searchButton;
    /**
     * -1 means no page is waiting. Any other value overrides the page passed to the next
     * selectPageInternal call that finds the pager and adapter ready.
     */
    private int pendingPage = -1;//需要跳转的页面的下标

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // initViews later looks up the pager, tabs and title views inside this same layout, so it
        // has to hold both the loading display and the content.
        loadingView = inflater.inflate(R.layout.fragment_gamelist_loading_ui, container, false);
        // Cleared so that callbacks for this newly created view are not ignored.
        destroyed = false;

        // A new runnable each time, so onDestroy removes the one actually posted. Once any load
        // result has been handled, a recreated view posts without the delay so the stored result
        // is replayed onto it.
        loadRunnable = createLoadRunnable();
        MainHandler.getInstance().postDelayed(loadRunnable, dataLoaded ? 0L : 1000L);
        // Lets other code reach this fragment through GameListFactory until onDestroy unregisters
        // it.
        GameListFactory.setAllGameList(this);
        return loadingView;

    }

    /**
     * Each run installs a fresh callback on the singleton manager. It then starts a request if
     * none has been made, or replays a finished result through notifyCallback. For REQUESTING, the
     * switch does nothing beyond installing the callback.
     */
    private Runnable createLoadRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                // The application context is used so the callback and request do not hold on to
                // the activity.
                Context context = getContext().getApplicationContext();
                DisplayGameListManager.GameListCallback callback = new DownloadCallback(context, FragmentAllGameList.this);
                DisplayGameListManager dataManager = DisplayGameListManager.getInstance();
                dataManager.setCallback(callback);
                DisplayGameListManager.RequestState downloadState = dataManager.getRequestState();
                Log.d("DalvolinGame", "FragmentAllGameList downloadState " + downloadState);
                switch (downloadState) {
                    case NO_REQUEST:
                        dataManager.requestGameList(context);
                        break;
                    case SUCCESS:
                    case NETWORK_ERROR:
                    case SERVICE_ERROR:
                        dataManager.notifyCallback();
                        break;
                }
            }
        };

    }

    /**
     * Called by every load outcome. The adapter must be set before pagerTab.setViewPager.
     * selectDefaultPage needs gameViewPager to be assigned, otherwise it returns early. Finally
     * the flipper advances to its next child to move from the loading display to the content.
     */
    private void initViews() {
        tabContainer = loadingView.findViewById(R.id.fragment_game_page_tab_container);
        pagerTab = (PagerTab) loadingView.findViewById(R.id.pager_tab);
        gameViewPager = (ContentViewPager) loadingView.findViewById(R.id.vp_games);
        gameViewPager.setAdapter(new TabPagerAdapter(getActivity(), getChildFragmentManager()));
        // With a limit of 2, pages up to two positions away stay created. So with three tabs every
        // tab fragment is kept, and GameListFactory.getFragment(2) is normally available.
        gameViewPager.setOffscreenPageLimit(2);
        pagerTab.setViewPager(gameViewPager);
        setupPageListener();
        searchButton = loadingView.findViewById(R.id.bt_search);
        searchButton.setOnClickListener(this);
        h5TitleContainer = loadingView.findViewById(R.id.fragment_game_h5_title_container);
        h5TitleBack = loadingView.findViewById(R.id.fragment_game_h5_title_back);
        h5TitleBack.setOnClickListener(this);
        // Goes through selectPageInternal, so a page stored earlier in pendingPage wins over 1.
        // For example, pendingPage 2 from a launch extra with three tabs ends on item 2.
        selectDefaultPage();
        ViewFlipper flipper = (ViewFlipper) loadingView.findViewById(R.id.view_flipper_custom);
        flipper.showNext();

    }

    private void setupPageListener() {
        pagerTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any scroll movement pauses the index-2 fragment, whichever page is involved.
                FragmentGameList fragment = GameListFactory.getFragment(2);
                if (fragment != null) {
                    fragment.onPaused();
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Only a selection of pager position 2 is reported to statistics.
                if (position == 2) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.MY_GAME_LIST_PAGE,
                            "no_h5_game_list_page");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public boolean isFromH5Page() {
        return fromH5Page;
    }

    /**
     * There are three cases. Coming from H5: tabs and search are hidden, the H5 title and back
     * button are shown, and swiping is off. Entry config on: the H5 title is shown without a back
     * button, and swiping is off. Otherwise: tabs and search are visible, the H5 title is hidden,
     * and swiping is on.
     */
    public void updateTabVisibility() {
        int mainTabVisibility = View.GONE;
        int h5TitleVisibility = View.VISIBLE;
        int h5TitleBackVisibility = View.GONE;
        boolean pagerScrollable;
        if (fromH5Page) {
            h5TitleBackVisibility = View.VISIBLE;
            pagerScrollable = false;
        } else if (GameConfigLoader.shouldShowEntry(getContext())) {
            pagerScrollable = false;
        } else {
            mainTabVisibility = View.VISIBLE;
            h5TitleVisibility = View.GONE;
            pagerScrollable = true;
        }
        UiUtils.setVisibilityIfChanged(tabContainer, mainTabVisibility);
        UiUtils.setVisibilityIfChanged(searchButton, mainTabVisibility);
        UiUtils.setVisibilityIfChanged(h5TitleContainer, h5TitleVisibility);
        UiUtils.setVisibilityIfChanged(h5TitleBack, h5TitleBackVisibility);
        setPagerScrollable(pagerScrollable);
    }

    private void setPagerScrollable(boolean pagerScrollable) {
        if (gameViewPager != null) {
            gameViewPager.setCanScrollable(pagerScrollable);
        }
    }

    /**
     * Becomes true once updateTabVisibility has run in the fromH5Page case, since only that branch
     * makes the back button visible.
     */
    public boolean isH5TitleVisible() {
        return h5TitleBack != null && h5TitleBack.getVisibility() == View.VISIBLE;
    }

    /**
     * Switches ActivityMain to tab 0 and clears the flag. It does not call updateTabVisibility
     * itself.
     */
    public void backFromH5() {
        resetMainTab();
        fromH5Page = false;
    }

    /**
     * 根据我的游戏列表的变化，决定是否显示 tag 红点
     *
     * @param myGameShown 是否显示我的游戏列表
     */
    public void checkGameListUpdate(boolean myGameShown) {
        // Compares the installed packages against the comma-joined list saved as seen.
        List<String> packageNames = DisplayGameListManager.getPackageNames(
                DisplayGameListManager.getInstance().getInstalledGames());
        boolean hasNewGames = hasNewGames(packageNames);
        boolean userHasSeenMyGame = ConfigManager.getInstance().isUserHasSeenMyGame();
        boolean myGameListChanged = DisplayGameListManager.getInstance().isMyGameListChanged();
        // && binds tighter than ||. The badge is hidden when this page is visible with the my-game
        // list showing, or when nothing changed and no new package exists.
        if (getUserVisibleHint() && myGameShown || !myGameListChanged && !hasNewGames) {
            setRedPointVisible(false);
            // While a request is in flight, the badge is hidden but the seen flag and package list
            // are not saved.
            if (DisplayGameListManager.getInstance().getRequestState() != DisplayGameListManager.RequestState.REQUESTING) {
                ConfigManager.getInstance().setUserHasSeenMyGame(true);
                ConfigManager.getInstance().setMyGameUpdateGames(GameListFilter.join(packageNames));
            }
        } else if ((!userHasSeenMyGame || hasNewGames) && (!myGameShown || !getUserVisibleHint())) {
            setRedPointVisible(true);
        }
    }

    /**
     * 是否有尚未查阅过的游戏（已查阅的包名以逗号分隔保存）
     */
    private boolean hasNewGames(List<String> packageNames) {
        String seenPackages = ConfigManager.getInstance().getMyGameUpdateGames();
        // If nothing was saved, any installed package counts as new, and an empty installed list
        // gives false.
        if (TextUtils.isEmpty(seenPackages)) {
            return !packageNames.isEmpty();
        }
        // Example: saved "a,b" and installed [a, c] returns true because "c" has no exact match.
        List<String> seenList = Arrays.asList(seenPackages.split(","));
        for (String packageName : packageNames) {
            if (!seenList.contains(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static, and holds the fragment weakly, so a pending request does not keep the fragment
     * alive. Every outcome builds the views and sets dataLoaded. Only onLoaded stores the manager
     * and updates the main fragment.
     */
    private static class DownloadCallback extends DisplayGameListManager.GameListCallback {
        private Context appContext;
        //避免Fragment的泄露问题
        private WeakReference<FragmentAllGameList> listenerRef;

        private DownloadCallback(Context context, FragmentAllGameList fragment) {
            this.appContext = context;
            listenerRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onLoaded(@NonNull DisplayGameListManager manager) {
            FragmentAllGameList fragment = listenerRef.get();
            if (fragment != null && !fragment.destroyed) {
                fragment.dataManager = manager;
                fragment.initViews();
                // Set after initViews; from now on onCreateView posts the load without delay. The
                // cast that follows requires the host to be ActivityMain.
                fragment.dataLoaded = true;
                ((ActivityMain) fragment.getActivity()).updateMainFragment(false);
            }
        }

        @Override
        protected void onFallback(@NonNull DisplayGameListManager manager) {
            FragmentAllGameList fragment = listenerRef.get();
            if (fragment != null && !fragment.destroyed) {
                fragment.initViews();

                // The toast appears only while this page is the one the user sees.
                if (fragment.getUserVisibleHint()) {
                    UiUtils.showToast("网络异常，请检查后下拉页面重试");
                }
                fragment.dataLoaded = true;
            }
        }

        @Override
        protected void onLoadedWithError(@NonNull DisplayGameListManager manager, int errorCode) {
            FragmentAllGameList fragment = listenerRef.get();
            if (fragment != null && !fragment.destroyed) {
                fragment.initViews();
                if (fragment.getUserVisibleHint()) {
                    // The server error code is shown inside the message.
                    UiUtils.showToast(String.format("服务器异常(%d)，请稍后下拉页面重试", errorCode));
                }
                fragment.dataLoaded = true;
            }
        }
    }

    /**
     * Tab titles come from one of two string arrays, picked by feature flag and locale. The array
     * length decides the page count and the index shift in getItem.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        @NonNull
        private final String[] tabNames;

        private TabPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            if (UiUtils.isFeatureTwoOn() && !UiUtils.isChineseLocale(context)) {
                tabNames = context.getResources().getStringArray(R.array.game_tab_names_oversea);
            } else {
                tabNames = context.getResources().getStringArray(R.array.custom_add_game_tab_names);
            }
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The superclass returns a fragment that the FragmentManager already holds when one
            // exists. So restored fragments are registered too, keyed by pager position.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // 将ViewPager实例化的Fragment缓存到GameListFactory
            if (fragment instanceof FragmentGameList) {
                GameListFactory.registerFragment(position, (FragmentGameList) fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabNames.length;
        }

        @Override
        public Fragment getItem(int position) {
            // With two tabs, positions 0 and 1 create factory types 1 and 2; otherwise position
            // equals type. selectPageInternal applies the reverse shift.
            return GameListFactory.createFragment(tabNames.length == 2 ? position + 1 : position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabNames[position];
        }
    }

    public boolean isRedPointShown() {
        return redPointShown;
    }

    /**
     * Leaves the badge unchanged when this page is visible and the my-game list is showing, or
     * when the index-2 fragment does not exist yet. Otherwise it clears the seen flag and shows
     * the badge.
     */
    public void refreshOnVisible() {

        FragmentMyGameList myGameList = (FragmentMyGameList) GameListFactory.getFragment(2);
        if (getUserVisibleHint() && (myGameList == null || myGameList.isMyGameListShown())) {
            return;
        }
        // 重置“是否已经查阅过我的游戏列表”的标志
        ConfigManager.getInstance().setUserHasSeenMyGame(false);
        setRedPointVisible(true);
    }

    public void setRedPointVisible(boolean visible) {
        // The flag is stored first, so isRedPointShown is accurate even before the view exists.
        redPointShown = visible;

        if (loadingView != null) {
            View redPoint = loadingView.findViewById(R.id.tab_my_game_red_point);
            if (redPoint != null) {
                redPoint.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            // The limited-time-free label is recomputed on every call: shown when the manager
            // reports all games foreign and feature two is off.
            loadingView.findViewById(R.id.limit_time_free_label).setVisibility(
                    (DisplayGameListManager.getInstance().isAllForeign() && !UiUtils.isFeatureTwoOn())
                            ? View.VISIBLE : View.GONE);
            FragmentActivity activity = getActivity();
            // The badge state is forwarded to the main activity's tab only when the host is
            // ActivityMain.
            if (activity instanceof ActivityMain) {
                ((ActivityMain) activity).updateTabState(visible);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        ConfigManager configManager = ConfigManager.getInstance();
        // The download-failure toast is shown once, because the flag is cleared right after.
        if (configManager.isGameDownloadFailed()) {
            UiUtils.showToast(UiUtils.getStringRes(getContext(), R.string.upgrade_fail_dialog_content_exception_single));
            configManager.setGameDownloadFailed(false);
        }
        // A pending launch extra takes priority. The Google installer check runs here only when no
        // extra is pending.
        if (GameListFactory.hasPendingExtra()) {
            handleLaunchExtra();
        } else if (DownloadDialogs.autoDeleteEnabled) {
            FragmentActivity activity = getActivity();
            if (DownloadDialogs.shouldShowGoogleInstaller(activity, DownloadDialogs.autoDeleteForeign, true)) {
                DownloadDialogs.showGoogleInstallerDialog(activity);
            }
        }
        if (getUserVisibleHint()) {
            MobclickAgent.onPageStart("GameList");
        }
        // Cleared after either branch, so the installer dialog check runs at most once per
        // enabling.
        DownloadDialogs.autoDeleteEnabled = false;
    }

    private void handleLaunchExtra() {
        // Pending is cleared before the value is read, so a repeated onResume does not handle the
        // extra again.
        GameListFactory.setExtraPending(false);
        String extraValue = GameListFactory.getExtraValue();
        if (!TextUtils.isEmpty(extraValue)) {
            switch (extraValue) {
                case "extra_to_download_google_installer":
                    DisplayGame currentGame = DisplayGameListManager.getInstance().getCurrentGame();
                    // When the current game cannot be installed directly, its download is started
                    // instead.
                    if (currentGame != null && !DownloadDialogs.tryInstallGame(getActivity(), currentGame, true)) {
                        DownloadDialogs.startDownloadChecked(getActivity(), currentGame, true, false);
                    }
                    break;

                case "extra_to_update_game":
                    // The package to update comes from a static field on FragmentMain.
                    if (!TextUtils.isEmpty(FragmentMain.pendingPackageName)) {
                        DisplayGame game = DisplayGameListManager.getInstance().findGame(FragmentMain.pendingPackageName);
                        if (InstallLauncher.isInstallingOrUnzipping(game)) {
                            InstallLauncher.launchInstall(getActivity(), game, false);
                        } else {
                            DownloadDialogs.startDownload(getActivity(), game, true, true);
                        }

                    }
                    break;

                case "extra_snack_bar_to_update_games":
                    GameListManager.getInstance().refreshGameList(getActivity());
                    break;

                case "extra_from_h5_fragment":
                    // Set before selectPage so the updateTabVisibility run inside
                    // selectPageInternal sees it. If the pager is not built yet, the page waits in
                    // pendingPage and initViews applies it.
                    fromH5Page = true;
                    selectPage(2);
                    break;

                // Any unrecognised extra value also opens page 2.
                default:
                    selectPage(2);
            }
            // The value is cleared only after a non-empty extra was handled.
            GameListFactory.setExtraValue(null);
        } else if (DownloadDialogs.autoDeleteEnabled) {
            FragmentActivity activity = getActivity();
            if (DownloadDialogs.shouldShowGoogleInstaller(activity, DownloadDialogs.autoDeleteForeign, false)) {
                DownloadDialogs.showGoogleInstallerDialog(activity);
            }
        } else {
            selectPage(2);
        }
    }

    @Override
    public void onPause() {
        // Analytics page end is sent only if the page was visible, matching the start in onResume.
        super.onPause();
        resumed = false;
        notifyMyGamePaused();
        if (getUserVisibleHint()) {
            MobclickAgent.onPageEnd("GameList");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set first so any callback still on its way is ignored.
        destroyed = true;
        if (gameViewPager!=null){
            gameViewPager.destroyDrawingCache();
        }
        //重置管理器
        if (dataManager != null) {
            dataManager.reset();
            dataManager = null;
        }
        // Removes the load post if it has not run yet.
        if (loadRunnable != null) {
            MainHandler.getInstance().removeCallbacks(loadRunnable);
        }
        GameListFactory.setAllGameList(null);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming visible refreshes the shared list and the my-game tab, and consumes an add-game
        // extra. When the index-2 fragment exists, it also recomputes the badge and snackbar
        // state.
        if (isVisibleToUser) {
            // 该页可见，刷新数据
            DisplayGameListManager.getInstance().refresh(getContext());
            refreshMyGameList();
            handleAddGameExtra();
            FragmentMyGameList fragment = (FragmentMyGameList) GameListFactory.getFragment(2);
            if (fragment != null) {
                boolean myGameShown = fragment.isMyGameListShown();
                checkGameListUpdate(myGameShown);
                showSnackbarTip(myGameShown);
            }
            MobclickAgent.onPageStart("GameList");
        } else {
            // 该页不可见，通知我的游戏列表暂停
            notifyMyGamePaused();
            MobclickAgent.onPageEnd("GameList");
        }
    }

    /**
     * Consumes only extra_to_add_game. Other pending extras stay for onResume to handle.
     */
    private void handleAddGameExtra() {
        // 处理完成后清空extra
        if (GameListFactory.hasPendingExtra() && "extra_to_add_game".equals(GameListFactory.getExtraValue())) {
            selectDefaultPage();
            GameListFactory.setExtraPending(false);
            GameListFactory.setExtraValue(null);
        }
    }

    private void refreshMyGameList() {
        // When this config bit is set, the my-game tab is not refreshed on visibility.
        if (ConfigManager.getInstance().hasCommonFlagBit47()) {
            return;
        }
        FragmentMyGameList fragment = (FragmentMyGameList) GameListFactory.getFragment(2);
        if (fragment != null) {
            fragment.refreshData();
        }
    }

    /**
     * 处于“我的游戏列表”界面时，清除下载失败的提示
     *
     * @param visible 是否显示我的游戏列表
     */
    private void showSnackbarTip(boolean visible) {
        // Only when the my-game list is showing are the download-failure flag and snackbar cleared
        // and pending updates handled.
        if (visible) {
            ConfigManager.getInstance().setHasDownloadFailedNotification(false);
            SnackbarHelper.dismissDownloadErrorIfShown();
            MiscHelper.handlePendingUpdate(getContext());
        }
    }

    private void notifyMyGamePaused() {
        FragmentMyGameList fragment = (FragmentMyGameList) GameListFactory.getFragment(2);
        if (fragment != null) {
            fragment.onPaused();
        }
    }

    /**
     * Search opens the search screen after reporting a click event; the H5 back button returns to
     * tab 0.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_search:
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    StatReporter.reportEvent(activity, StatReporter.StatEvent.GAME_LIST_SEARCH_CLICK);
                    UiUtils.startActivity(activity, ActivitySearchGame.class);
                }
                break;
            case R.id.fragment_game_h5_title_back:
                backFromH5();
                break;
            default:
                break;
        }
    }

    private void resetMainTab() {
        FragmentActivity activity = getActivity();
        if (activity instanceof ActivityMain) {
            ((ActivityMain) activity).setCurrentTab(0);
        }
    }

    /**
     * 默认选中下标为1的页面
     */
    private void selectDefaultPage() {
        // Skipped until initViews has created the pager.
        if (gameViewPager == null) {
            return;
        }
        selectPage(1);
    }

    /**
     * 选择页面，手动跳转时
     *
     * @param page 页面下标
     */
    public void selectPage(int page) {
        selectPageInternal(page, false);
    }

    /**
     * 选择页面
     *
     * @param page   页面下标
     * @param smooth 是否在跳转时显示滚动动画。
     */
    public void selectPageInternal(int page, boolean smooth) {
        // Before the views are built, the request is only remembered.
        if (gameViewPager == null) {
            pendingPage = page;
            return;
        }
        PagerAdapter adapter = gameViewPager.getAdapter();
        if (adapter == null) {
            pendingPage = page;
            return;
        }
        // A remembered page wins over the requested one and is consumed here.
        int actualPage = (pendingPage == -1) ? page : pendingPage;
        pendingPage = -1;
        int size = adapter.getCount();
        // Example with two tabs: page 2 becomes item 1, page 1 becomes item 0, and page 0 becomes
        // -1 and is ignored.
        if (size == 2) {//只有2个Tab时，页面下标整体前移一位（与TabPagerAdapter.getItem对应）
            actualPage--;
        }
        // An out-of-range page is dropped silently, and tab visibility is then left unchanged.
        if (actualPage >= 0 && actualPage < size) {
            gameViewPager.setCurrentItem(actualPage, smooth);
            updateTabVisibility();

        }
    }
}
