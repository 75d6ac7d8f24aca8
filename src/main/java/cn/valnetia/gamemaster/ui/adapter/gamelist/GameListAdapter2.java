/*
 * Adapter that shows a page-limited prefix of a DisplayGame list, binding each row to a
 * DownloadAnimationHolder. allItems holds the full list, and showPage sets items to its first
 * pageSize × page entries. Only items is counted and bound. Each bind passes the source name,
 * activity, game and list type to the holder.
 */
package cn.valnetia.gamemaster.ui.adapter.gamelist;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.valnetia.gamemaster.bean.DisplayGame;

import java.util.List;

public class GameListAdapter2 extends BaseGameAdapter<DisplayGame> {

    /**
     * List kinds handed to each holder on bind; the number for each kind is read through getType.
     */
    public enum GameListType {
        // 我的游戏
        MY_GAME_LIST(1),
        // 搜索页
        SEARCH_GAME_LIST(2),
        // 国内游戏
        DOMESTIC_GAME_LIST(3),
        // 海外游戏
        OVERSEA_GAME_LIST(4);

        public final int type;

        private GameListType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    protected Activity activity;
    private String sourceName;
    private int itemLayoutRes;
    private GameListType listType;

    public GameListAdapter2(Activity activity,
                            @NonNull String sourceName,
                            @Nullable List<DisplayGame> allItems,
                            int itemLayoutRes) {
        this.allItems = allItems;
        this.itemLayoutRes = itemLayoutRes;
        this.activity = activity;
        this.sourceName = sourceName;
    }

    /**
     * A pageSize of zero or less keeps the default of 10 from BaseGameAdapter.
     */
    public GameListAdapter2(Activity activity,
                            @NonNull String sourceName,
                            int pageSize,
                            @Nullable List<DisplayGame> allItems,
                            @StringRes int itemLayoutRes,
                            @NonNull GameListType gameListType) {
        this(activity, sourceName, allItems, itemLayoutRes);
        // listType is set only by this constructor. createHolder also handles a null listType.
        this.listType = gameListType;
        if (pageSize > 0) {
            this.pageSize = pageSize;
        }
    }

    /**
     * Shows the first pageSize × page entries. With the default size 10, page 3 shows entries 0 to
     * 29, or all of them if there are fewer. A null or empty full list is used as is.
     */
    void showPage(int page) {
        if (allItems == null || allItems.size() == 0) {
            items = allItems;
            return;
        }
        limitItems(pageSize * page);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the layout parameters declared on the XML root.
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutRes, null);
        return createHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions past the current items are skipped, and the holder stays unbound.
        if (items != null && position < items.size()) {
            GameViewHolder viewHolder = (GameViewHolder) holder;
            viewHolder.setPosition(position);
            DisplayGame game = this.items.get(position);
            viewHolder.bind(sourceName, activity, game, listType);
        }
    }

    public int getItemViewType(int position) {
        return itemViewType;
    }

    /**
     * Ids are positions, so an id follows the slot, not the game, when the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    private RecyclerView.ViewHolder createHolder(View view) {
        RecyclerView.ViewHolder holder = null;
        if (listType == null) {
            return new DownloadAnimationHolder(view);
        }
        // Every list type gets a holder here.
        switch (listType) {
            case MY_GAME_LIST: // 我的游戏
            case DOMESTIC_GAME_LIST: // 国内游戏
            case SEARCH_GAME_LIST:  //  搜索游戏
            case OVERSEA_GAME_LIST: //  海外游戏
                holder = new DownloadAnimationHolder(view);
                break;
            default:
                holder = null;
                break;
        }
        return holder;
    }

    private void limitItems(int size) {
        if (allItems == null || size >= allItems.size()) {
            items = allItems;
        } else {
            // subList is a view backed by allItems, so changes to allItems show through items. A
            // structural change to allItems makes this view unusable.
            items = allItems.subList(0, size);
        }
    }
}
