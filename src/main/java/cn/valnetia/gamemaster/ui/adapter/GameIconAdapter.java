/*
 * Shows a list of games as icon frames and reports icon clicks to a single listener shared by all
 * rows. The adapter creates each holder with that listener and binds the GameServerItem at each
 * position. The holder applies the static icon size from FragmentMain when both dimensions are
 * set, then loads the icon by Glide from the item's title, with the item's own drawable as
 * placeholder, error image and fallback. As in the other adapters, a per-bind target registered on
 * the frame makes late results for a recycled row drop out. The click callback carries no
 * position; a caller can read the bound item through getGame.
 */
package cn.valnetia.gamemaster.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.GameServerItem;
import cn.valnetia.gamemaster.ui.FragmentMain;
import cn.valnetia.gamemaster.ui.view.GameIconFrame;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

/**
 * RecyclerView的Adapter，用于显示一个游戏列表
 *
 */
public class GameIconAdapter extends RecyclerView.Adapter<GameIconAdapter.IconViewHolder> {

    /**
     * 点击事件响应器
     */
    public interface OnIconClickListener {

        /**
         * 用户点击了图标、游戏名等
         * @param iconClickType 点击类型
         */
        void onIconClick(@NonNull IconClickType iconClickType);

        enum IconClickType {

            /** 用户点击了游戏图标 */
            GAME_ICON,

            /** 用户点击了游戏名 */
            GAME_NAME
        }
    }

    /**
     * 单项ViewHolder。其实例的来源是由本Adapter创建的。
     */
    public static class IconViewHolder extends RecyclerView.ViewHolder
                                implements View.OnClickListener {
        /**
         * The frame receives clicks and shows the icon, the listener may be absent, and game holds
         * the item last bound, or null.
         */
        private final @NonNull GameIconFrame iconFrame;
        private final @Nullable OnIconClickListener clickListener;
        private @Nullable GameServerItem game;

        /**
         * The holder registers itself as the frame's click listener, so every click on the frame
         * goes to onClick below.
         */
        IconViewHolder(View itemView, @Nullable OnIconClickListener clickListener) {
            super(itemView);
            this.clickListener = clickListener;
            this.iconFrame = itemView.findViewById(R.id.game_icon_frame);
            iconFrame.setOnClickListener(this);
        }

        /**
         * 返回本单元格所承载的游戏的描述信息
         * @return 游戏信息。可能为null
         */
        @Nullable
        public GameServerItem getGame() {
            return game;
        }

        /** 响应点击事件的方法 */
        @Override
        public void onClick(View v) {
            // Only clicks on the icon frame are handled, so this holder only ever reports
            // GAME_ICON.
            if (v.getId() != R.id.game_icon_frame) {
                return;
            }
            OnIconClickListener.IconClickType clickType = OnIconClickListener.IconClickType.GAME_ICON;
            OnIconClickListener listener = this.clickListener;
            if (listener != null) {
                listener.onIconClick(clickType);
            }
        }

        /**
         * 显示游戏描述
         * @param game 游戏描述。为null则清空显示
         */
        public void bindGame(GameServerItem game) {
            // The static size is applied only when both dimensions are nonzero; otherwise the
            // frame keeps the size from its layout. The cast requires the frame's parent to be a
            // LinearLayout.
            if (FragmentMain.iconWidth != 0 && FragmentMain.iconHeight != 0) {
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)iconFrame.getLayoutParams();
                layout.width = FragmentMain.iconWidth;
                layout.height = FragmentMain.iconHeight;
                iconFrame.setLayoutParams(layout);
            }
            // The item is stored before the null check, so after binding null getGame also returns
            // null.
            this.game = game;
            if (game == null) {
                // For null the icon is cleared and the method returns before any Glide request is
                // made.
                iconFrame.setGameIcon(null);
                return;
            }
            Context context = iconFrame.getContext();
            loadIcon(context, game);
        }

        private void loadIcon(@NonNull Context context, @NonNull GameServerItem game) {
            // The item's own drawable is the fallback when there is no URL, and also the Glide
            // placeholder and error image.
            Drawable defaultIcon = game.getIcon();
            // Here the item's title field carries the icon URL; null or empty means no remote
            // load.
            String url = game.getTitle();
            if (TextUtils.isEmpty(url)) {
                // Clearing the target first makes a request still running for an earlier item fail
                // the identity check in IconTarget.
                iconFrame.setGlideTarget(null);
                iconFrame.setGameIcon(defaultIcon);
            } else {
                RequestOptions options = new RequestOptions().placeholder(defaultIcon).error(defaultIcon);
                IconTarget target = new IconTarget(iconFrame);
                // Registering before into() lets the placeholder callback pass the identity check;
                // exceptions from Glide are dropped and the frame keeps what it already shows.
                iconFrame.setGlideTarget(target);
                try {
                    Glide.with(context).load(url.trim()).apply(options).into(target);
                } catch (RuntimeException e) {
                }
            }
        }
    }

    /**
     * Glide target that updates the frame only while the frame still holds this exact target
     * instance.
     */
    private static class IconTarget extends com.bumptech.glide.request.target.ViewTarget<GameIconFrame, Drawable> {

        private final GameIconFrame iconView;

        IconTarget(GameIconFrame iconView) {
            super(iconView);
            this.iconView = iconView;
        }

        private void applyIcon(Drawable drawable) {
            // Identity comparison, so a late result for an item no longer bound to this frame is
            // ignored.
            if (iconView.getGlideTarget() == this) {
                iconView.setGameIcon(drawable);
            }
        }

        @Override
        public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
            applyIcon(resource);
        }

        @Override
        public void onLoadStarted(@Nullable Drawable placeholder) {
            super.onLoadStarted(placeholder);
            applyIcon(placeholder);
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            super.onLoadFailed(errorDrawable);
            applyIcon(errorDrawable);
        }
    }

    /** 显示的游戏信息集合 */
    private final @NonNull List<GameServerItem> games;

    /**
     * View生成器。用它来生成Item视图
     */
    private final @NonNull LayoutInflater inflater;

    /**
     * 各项的点击事件响应器。这里面将回调给外界
     */
    private final @Nullable
    OnIconClickListener listener;

    /**
     * 构造本类的实例。
     *
     * @param context  上下文。
     * @param games    游戏信息集合
     * @param listener 点击事件响应器。若没有，可传空。
     */
    public GameIconAdapter(
            @NonNull Context context,
            @NonNull List<GameServerItem> games, @Nullable OnIconClickListener listener) {
        // The list is kept by reference; its size at call time decides getItemCount.
        inflater = LayoutInflater.from(context);
        this.games = games;
        this.listener = listener;
    }

    @NonNull
    @Override
    public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return GameIconAdapter.this.createIconHolder(parent, viewType);
    }

    /**
     * Every holder receives the same adapter-wide listener, so clicks are told apart only by
     * holder, not by position.
     */
    public IconViewHolder createIconHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_game_icon_item, parent, false);
        return new IconViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(IconViewHolder viewHolder, int position) {
        GameIconAdapter.this.bindIconHolder(
                viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    /**
     * Delegates fully to the holder, which also handles the null item case.
     */
    public void bindIconHolder(IconViewHolder viewHolder, int position) {
        viewHolder.bindGame(games.get(position));
    }
}
