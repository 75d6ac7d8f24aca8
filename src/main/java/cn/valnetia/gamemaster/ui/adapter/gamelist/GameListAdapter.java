/*
 * Shows a game list whose head, as many rows as selectedGames holds, is a selected block bound
 * from selectedGames with view type 1; the rest is bound from allItems with view type 2. The
 * selection is loaded from DisplayGameListManager's installed games, and the full order is
 * reloaded from its display games whenever a game is toggled. Each row's remove button gets a
 * handler chosen by block and game status: removal from the store, dropping the game from the
 * download list, or cancelling a download. Selection changes are reported through
 * SelectionListener.onChanged, and its canSelect decides whether row buttons are enabled.
 */
package cn.valnetia.gamemaster.ui.adapter.gamelist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.data.DownloadListFile;
import cn.valnetia.gamemaster.data.SupportedGameManager;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.addgame.CancelInstallHandler;
import cn.valnetia.gamemaster.ui.gamelist.FragmentGameList;
import cn.valnetia.gamemaster.ui.gamelist.FragmentMyGameList;
import cn.valnetia.gamemaster.ui.gamelist.GameListFactory;

import com.dalvolin.common.data.GameServerLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前列表的Adapter
 */
public class GameListAdapter extends BaseGameAdapter<DisplayGame> {
    private Activity activity;
    /**
     * Passed unchanged to each holder's bind.
     */
    private String tag;

    /**
     * 选择的列表
     */
    private List<DisplayGame> selectedGames = new ArrayList<>();
    /**
     * 列表项布局
     */

    private int itemLayoutRes;

    /**
     * Optional. Without it, rows get disabled buttons and no change callbacks fire.
     */
    @Nullable
    private SelectionListener listener;

    public GameListAdapter(@Nullable Activity activity,
                           @NonNull String tag,
                           @Nullable List<DisplayGame> games,
                           @StringRes int layoutRes) {
        super();
        // The given list becomes allItems as is and may be null. The selection is loaded from the
        // manager right after.
        this.allItems = games;
        this.itemLayoutRes = layoutRes;
        this.activity = activity;
        this.tag = tag;
        reloadSelected();
    }



    /**
     * Matches by package name rather than by object, so another DisplayGame with the same package
     * counts as already selected. TextUtils.equals also treats two null names as equal.
     */
    private boolean containsPackage (@NonNull DisplayGame game) {
        String packageName = game.getPackageName();
        for (DisplayGame g : selectedGames) {
            if (TextUtils.equals(packageName, g.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(itemLayoutRes, null);
        return createHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int pos) {
        if (!(allItems == null || allItems.isEmpty())) {
            final DisplayGame game;
            int position;
            RemovableGameHolder holder = (RemovableGameHolder) viewHolder;
            // With no selection, every row comes from allItems and gets the store-removal handler.
            if (selectedGames.isEmpty()) {
                position = pos;
                holder.setPosition(position);
                game = allItems.get(position);
                holder.bind(tag, activity, game, GameListAdapter2.GameListType.MY_GAME_LIST);
                holder.setRemoveListener(new RemoveGameHandler());
            } else {
                position = pos;
                // Positions inside the selected block read from selectedGames, not allItems, so
                // the two lists must agree at the head. Games being installed, added or already
                // installed get AddGameHandler; any other status gets the download-cancel handler.
                if (position < selectedGames.size()) {
                    holder.setPosition(position);
                    game = selectedGames.get(position);
                    holder.bind(tag, activity, game, GameListAdapter2.GameListType.MY_GAME_LIST);
                    DisplayGame.GameStatus gameStatus = game.getGameStatus();
                    if (gameStatus == DisplayGame.GameStatus.INSTALL ||
                            gameStatus == DisplayGame.GameStatus.ADD ||
                            gameStatus == DisplayGame.GameStatus.INSTALLED) {
                        holder.setRemoveListener(new AddGameHandler());
                    } else {
                        holder.setRemoveListener(new DownloadCancelHandler());
                    }
                } else {
                    holder.setPosition(position);
                    game = allItems.get(position);
                    holder.bind(tag, activity, game, GameListAdapter2.GameListType.MY_GAME_LIST);
                    holder.setRemoveListener(new RemoveGameHandler());
                }
            }

            // The view type is 1 inside the selected block and 2 outside it, and it decides the
            // row background.
            holder.setBackgroundByType(activity, getItemViewType(position));
            boolean canSelectEnabled = false;
            // A game being unzipped never gets enabled buttons. For other games the listener
            // decides, and without a listener the buttons stay disabled.
            if (game == null || DisplayGame.GameStatus.UNZIPING != game.getGameStatus()) {
                canSelectEnabled = listener != null && listener.canSelect();
            }
            holder.updateButtons(canSelectEnabled);
        }
    }


    @Override
    public int getItemViewType(int index) {
        if (selectedGames.isEmpty()) {
            return 2;
        } else if (index < selectedGames.size()) {
            return 1;
        } else return 2;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (allItems == null || allItems.isEmpty()) {
            return 0;
        } else {
            return allItems.size();
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows the row slot, not the game.
        return position;
    }

    @NonNull
    private RecyclerView.ViewHolder createHolder(View itemView, int tag) {
        // The view type is ignored. Every row uses RemovableGameHolder, and rows differ only in
        // the background and handler set at bind time.
        return new RemovableGameHolder(this, itemView);
    }

    @Override
    protected void onGameClicked(DisplayGame game) {
        // A click and a long click run the same toggle.
        onGameLongClicked(game);
    }

    /**
     * 添加游戏
     * @param game 待添加游戏
     */
    public void addGameIfAbsent(DisplayGame game) {
        // Nothing happens when the list is absent or the package is already selected. Otherwise
        // every row of that package is taken out first, so the game is not shown twice, and then
        // it is appended to the selected block.
        if (null == allItems || containsPackage(game)) {
            return;
        }
        removeAllByPackage(game);
        appendGame(game);
    }

    @Override
    public void onGameLongClicked(DisplayGame game) {
        // Toggles the game: it leaves the selection if it is there, then the full list is reloaded
        // from the manager and notified at the game's new index.
        removeGame(game);
        insertGame(game);
    }

    /**
     * 在合适位置插入游戏
     * @param game 待插入的游戏
     */
    private void insertGame(DisplayGame game) {
        DisplayGameListManager manager = DisplayGameListManager.getInstance();
        // The adapter's list contents are replaced by the manager's display order. If the game is
        // not found there, nothing is notified beyond what removeGame already sent.
        List<DisplayGame> games = manager.getDisplayGames();
        if (allItems == null) {
            allItems = new ArrayList<>(8);
        }
        int oldSize = allItems.size();
        allItems.clear();
        allItems.addAll(games);

        int index = allItems.indexOf(game);
        if (index < 0) {
            return;
        }

        // Rows from the game's index to the end are rebound. Example: 10 rows with the game at 3
        // rebind 7 rows.
        int count = allItems.size() - index;
        // Only a row that removeGame took out comes back as an insertion; a game that was not in
        // the selection keeps its row.
        if (allItems.size() > oldSize) {
            notifyItemInserted(index);
        }
        notifyItemRangeChanged(index, count);
    }

    /**
     * 当选择列表存在的时候才去删除
     * @param game 待删除游戏
     */
    private void removeGame(DisplayGame game) {
        // Only a selected game is removed here. Other games fall through to insertGame, which
        // leaves their row in place.
        if (allItems != null && !allItems.isEmpty() && selectedGames.contains(game)) {
            int index = allItems.indexOf(game);
            // count is taken before removal, so it covers the removed row and every row after it.
            int count = allItems.size() - index;
            allItems.remove(game);
            selectedGames.remove(game);
            notifyItemRemoved(index);
            notifyItemRangeChanged(index, count);
            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    /**
     * 删除指定包的所有游戏
     * 1. 列表不为空
     * 2. 当前待删除的游戏数量不为0
     * @param game 将要删除的游戏
     */

    private void removeAllByPackage(DisplayGame game) {
        if (allItems == null || allItems.isEmpty()) {
            return;
        }

        String packageName = game.getPackageName();
        // Each pass removes the first remaining match, so count passes take out every row of that
        // package. Example: matches at 2 and 5 remove index 2 first, then the second match, which
        // has moved to 4.
        int count = countPackage(packageName);
        if (count == 0) {
            return;
        }

        int itemCount = allItems.size();
        int position = indexOfPackage(packageName);

        for (int i = 0; i < count; i++) {
            int index = indexOfPackage(packageName);
            allItems.remove(index);
            notifyItemRemoved(index);
        }

        // The range starts at the first removed position and uses the size from before removal.
        notifyItemRangeChanged(position, itemCount);
    }

    /**
     * 列表存在的时候才去删除
     * 1. 列表不为空
     * @param game 待删除的游戏
     */
    private void removeFromList(DisplayGame game) {
        if (allItems == null || allItems.isEmpty()) {
            return;
        }

        // The index is read before removal so that the removal notice and the rebind range both
        // start there.
        int pos = allItems.indexOf(game);
        allItems.remove(game);
        notifyItemRemoved(pos);

        int size = allItems.size();
        // Rows from pos to the new end are rebound. When the last row was removed, pos equals size
        // and the range is empty.
        if (pos <= size) {
            notifyItemRangeChanged(pos, size - pos);
        }
    }

    private int indexOfPackage (String packageName) {
        for (int i = 0; i < allItems.size(); i++) {
            if (TextUtils.equals(packageName, allItems.get(i).getPackageName())) {
                return i;
            }
        }

        // -1 means no row has that package.
        return -1;
    }

    /**
     * 获取游戏数量
     * @param packageName 包名
     * @return 游戏数量
     */
    private int countPackage (String packageName) {
        int count = 0;
        for (int i = 0; i < allItems.size(); i++) {
            if (TextUtils.equals(packageName, allItems.get(i).getPackageName())) {
                count++;
            }
        }
        return count;
    }

    private void appendGame(DisplayGame game) {
        if (allItems == null) {
            return;
        }

        // The new game goes at index sz, right after the current selected block. When the list is
        // shorter than the selection, the selected games are copied to its head first. Example: 2
        // selected games and 5 rows put the new game at index 2, and it becomes the third selected
        // game.
        int allSize = allItems.size();
        int sz = selectedGames.size();
        if (allSize < sz) {
            allItems.addAll(0, selectedGames);
            notifyItemRangeInserted(0, sz);
        }
        allItems.add(sz, game);
        selectedGames.add(game);
        notifyItemInserted(sz);
        notifyItemRangeChanged(sz, allItems.size() - sz);
        if (listener != null) {
            listener.onChanged();
        }
    }

    public void setGames(List<DisplayGame> games) {
        if (allItems == null) {
            allItems = new ArrayList<>();
        }

        // The selection is reloaded before the rows are replaced, so the full refresh binds both
        // lists against the manager's current state. The caller's games are copied into the
        // existing list.
        reloadSelected();
        allItems.clear();
        allItems.addAll(games);

        notifyDataSetChanged();
    }

    /**
     * 重新加载选中列表
     */
    private void reloadSelected () {
        DisplayGameListManager manager = DisplayGameListManager.getInstance();
        // Cleared and refilled in place, so the same list object is kept.
        selectedGames.clear();
        selectedGames.addAll(manager.getInstalledGames());
    }

    public int getSelectedCount () {
        return selectedGames.size();
    }

    /**
     * 选择列表监听
     */
    public interface SelectionListener {

        /**
         * 是否可选择
         * @return true 可选择。 false 不可选择
         */
        boolean canSelect();
        /**
         * 选择改变
         */
        void onChanged();
    }

    /**
     * 设置选择监听
     * @param listener 选择监听
     */
    public void setListener (SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * 删除游戏
     */
    private void removeGameFromStore (DisplayGame game) {
        // The row leaves the list before the store is told. The store removal is skipped for a
        // game with an empty package name.
        removeFromList(game);
        StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.GAME_EDITGAME_REMOVE, game.getGameName());
        String packageName = game.getPackageName();
        GameServerLocation serverLocation = game.getGameServerLocation();
        if (!TextUtils.isEmpty(packageName)) {
            SupportedGameManager.getInstance().removeGame(activity, packageName, serverLocation);
        }
    }



    //判断下标是否无效
    private boolean isInvalidIndex (List list,int position) {
        // True for a null or empty list, or for a position outside 0 to size - 1.
        return list == null || list.isEmpty() || position < 0 || position >= list.size();
    }

    //显示删除游戏的弹框
    private void showRemoveDialog (@NonNull Activity activity, DisplayGame game) {
        Resources resources = activity.getResources();
        BaseDialog dialog = new BaseDialog(activity);
        dialog.setTitle(resources.getString(R.string.dialog_remove_game_title));
        dialog.setMessage(resources.getString(R.string.dialog_remove_game_message));
        // Only the positive button removes the game. The negative button and a cancel both log
        // "no" and close the dialog.
        dialog.setPositiveButton(resources.getString(R.string.dialog_remove_game_positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int position) {
                logRemoveChoice("yes");
                di.dismiss();
                removeGameFromStore(game);
            }
        });
        dialog.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int position) {
                logRemoveChoice("no");
                di.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                logRemoveChoice("no");
                di.dismiss();
            }
        });

        // Touching outside does not close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void logRemoveChoice(String choice) {

        StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.GAME_EDITGAME_REMOVE_OVERSEAS_PROMPT, choice);
    }




    private class RemoveGameHandler implements RemovableGameHolder.OnRemoveClickListener {
        @Override
        public void onRemoveClick(int position) {
            // Without an activity nothing is removed, because both the dialog and the store
            // removal use it.
            if (isInvalidIndex(allItems,position) || activity == null) {
                return;
            }
            DisplayGame game = allItems.get(position);
            if (game == null) {
                return;
            }
            ConfigManager manager = ConfigManager.getInstance();
            String packageName = game.getPackageName();

            // The confirmation shows at most once: only while the flag is unset and the package's
            // accel duration is above 1. The flag is set right after showing, whatever the user
            // then picks. In every other case the game is removed at once.
            if (!manager.isHasShowRemoveGameDialog()
                    && SupportedGameManager.getInstance().getAccelDuration(packageName) > 1) {
                showRemoveDialog(activity, game);
                manager.setHasShowRemoveGameDialog(true);
            } else {
                removeGameFromStore(game);
            }
        }
    }


    private class AddGameHandler implements RemovableGameHolder.OnRemoveClickListener {
        @Override
        public void onRemoveClick(int position) {
            // The game is read from allItems at this position; inside the selected block, this
            // matches selectedGames.
            if (isInvalidIndex(allItems,position)) {
                return;
            }
            DisplayGame game = allItems.get(position);
            if (game == null) {
                return;
            }
            String packageName = game.getPackageName();
            // The package's line is dropped from the download list. The toggle then takes the game
            // out of the selection and reinserts it at the manager's position.
            DownloadListFile.removeLine(packageName);
            onGameLongClicked(game);
        }
    }

    private class DownloadCancelHandler implements RemovableGameHolder.OnRemoveClickListener {
        @Override
        public void onRemoveClick(int position) {
            // This handler is set only on rows inside the selected block, so the position indexes
            // selectedGames.
            if (isInvalidIndex(selectedGames,position)) {
                return;
            }
            DisplayGame game = selectedGames.get(position);
            if (game == null) {
                return;
            }
            DisplayGame.GameStatus status = game.getGameStatus();
            // Games still waiting to download or update get the install-cancel state. Any other
            // status gets the download-cancel state from the addgame package, which is named in
            // full because this inner class has the same simple name.
            if (status == DisplayGame.GameStatus.WAITTINGDOWNLOAD || status == DisplayGame.GameStatus.WAITTINGUPDATE) {
                game.setGameState(new CancelInstallHandler(),activity);
            } else {
                game.setGameState(new cn.valnetia.gamemaster.addgame.DownloadCancelHandler(),activity);
            }
            StatReporter.reportEvent(activity, StatReporter.StatEvent.GAME_EDITGAME_DOWNLOAD_CANCEL);
            onGameLongClicked(game);
            // After the toggle, the fragment GameListFactory returns for 2 has its pull refresh
            // set up again when it is a FragmentMyGameList.
            FragmentGameList fragment = GameListFactory.getFragment(2);
            if (fragment instanceof FragmentMyGameList) {
                ((FragmentMyGameList) fragment).setupPullRefresh();
            }
        }
    }
}
