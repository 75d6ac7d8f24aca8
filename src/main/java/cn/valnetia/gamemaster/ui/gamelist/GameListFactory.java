/*
 * Process-wide registry for the game-list pages, held in static fields: the host
 * FragmentAllGameList, the list pages in a SparseArray keyed by game type, the H5 page, and a
 * pending extra. Pages register and unregister themselves, and the broadcast methods loop over the
 * registered pages, skipping any not currently added. openGameList stores the extra and raises the
 * pending flag before starting ActivityMain, so both are in place when the host page resumes. The
 * singleton instance serves only hasRedPoint; everything else is static.
 */
package cn.valnetia.gamemaster.ui.gamelist;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import cn.valnetia.gamemaster.ui.ActivityMain;

/**
 * 游戏列表页面的登记处。
 * <p>
 * Holds the game-list host page, the list pages keyed by game type (0 domestic, 1 oversea,
 * 2 my games), the H5 game page, and an extra that asks the host page to do something on its next
 * resume (see FragmentAllGameList.handleLaunchExtra).
 */
public class GameListFactory {

    private static final GameListFactory INSTANCE = new GameListFactory();

    @Nullable
    private static FragmentAllGameList allGameList;

    @Nullable
    private static FragmentH5Game h5GameFragment;

    /**
     * Keyed by getGameType, or by pager position when the type is negative; the initial capacity
     * of 3 matches the three list types.
     */
    private static final SparseArray<FragmentGameList> fragments = new SparseArray<>(3);

    /**
     * Raised by openGameList and otherwise changed only through setExtraPending.
     */
    private static boolean extraPending;

    @Nullable
    private static String extraValue;

    private static boolean searchDirty;

    private GameListFactory() {
    }

    @NonNull
    public static GameListFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @return 游戏列表页是否显示着“我的游戏”红点
     */
    public boolean hasRedPoint() {
        // The static field is read once, so the null check and the call use the same reference.
        FragmentAllGameList fragment = allGameList;
        return fragment != null && fragment.isRedPointShown();
    }

    public static void setAllGameList(@Nullable FragmentAllGameList fragment) {
        allGameList = fragment;
    }

    @Nullable
    public static FragmentAllGameList getAllGameList() {
        return allGameList;
    }

    /**
     * 创建游戏列表页面
     *
     * @param gameType 0 国内，1 海外，2 我的游戏
     */
    @NonNull
    public static FragmentGameList createFragment(int gameType) {
        // Any type other than 0 or 1, including 3 and negatives, produces a my-games page.
        switch (gameType) {
            case 0:
                return new FragmentDomesticGameList();
            case 1:
                return new FragmentOverseaGameList();
            default:
                return new FragmentMyGameList();
        }
    }

    /**
     * The pager reports its pages by position; they are kept by their game type, which is what
     * {@link #getFragment(int)} is asked for (a two-tab pager starts at type 1).
     */
    public static void registerFragment(int position, @NonNull FragmentGameList fragment) {
        int gameType = fragment.getGameType();
        // For example, a two-tab pager reporting the oversea page at position 0 stores it under 1,
        // its type. A later page with the same key replaces the earlier one.
        fragments.put(gameType >= 0 ? gameType : position, fragment);
    }

    public static void unregister(int gameType) {
        // Takes a game type, not a pager position; removing an absent key does nothing.
        fragments.remove(gameType);
    }

    /**
     * @param gameType 0 国内，1 海外，2 我的游戏
     */
    @Nullable
    public static FragmentGameList getFragment(int gameType) {
        return fragments.get(gameType);
    }

    public static void register(@Nullable FragmentH5Game fragment) {
        h5GameFragment = fragment;
    }

    @Nullable
    public static FragmentH5Game getH5GameFragment() {
        return h5GameFragment;
    }

    /**
     * 游戏列表数据已更新：各列表重新加载
     */
    public static void notifyGameListChanged() {
        for (int i = 0; i < fragments.size(); i++) {
            // Each page decides what reloading means; for the my-games page it is the same as
            // refreshAdapterData.
            FragmentGameList fragment = fragments.valueAt(i);
            if (fragment.isAdded()) {
                fragment.reloadAdapter();
            }
        }
    }

    /**
     * 游戏状态已变化：各列表按当前数据重新显示
     */
    public static void refreshAll() {
        for (int i = 0; i < fragments.size(); i++) {
            FragmentGameList fragment = fragments.valueAt(i);
            if (fragment.isAdded()) {
                fragment.refreshAdapterData();
            }
        }
    }

    /**
     * Drops the saved scroll positions, so the lists are rebuilt from their first page.
     */
    public static void resetCache() {
        for (int i = 0; i < fragments.size(); i++) {
            // Stores 0 under each page's class name, the key GameListStateStore uses. Since get
            // also returns 0 for unknown keys, this is the same as forgetting the position.
            GameListStateStore.put(fragments.valueAt(i).getClass().getName(), 0);
        }
    }

    /**
     * 搜索页的结果需要在返回时刷新
     */
    public static void setSearchDirty(boolean dirty) {
        searchDirty = dirty;
    }

    public static boolean hasPendingExtra() {
        return extraPending;
    }

    public static void setExtraPending(boolean pending) {
        extraPending = pending;
    }

    @Nullable
    public static String getExtraValue() {
        return extraValue;
    }

    public static void setExtraValue(@Nullable String value) {
        extraValue = value;
    }

    /**
     * Opens the game-list tab of the main page and leaves the extra for the list page, which
     * handles it when it resumes.
     */
    public static void openGameList(@NonNull Activity activity, @Nullable String extra) {
        // Both values are set before the activity starts, so the host page finds them on its next
        // resume.
        setExtraValue(extra);
        setExtraPending(true);
        Intent intent = new Intent(activity, ActivityMain.class);
        intent.putExtra("cn.valnetia.gamemaster.intent.from.which", "extra_jump_to_my_game");
        // CLEAR_TOP with SINGLE_TOP finishes activities above an existing ActivityMain and
        // delivers this intent to it, instead of stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }
}
