/*
 * Shows a list of ranked games, each row with an icon loaded by Glide, a name and a minutes
 * figure, and highlights one selected row. onCreateViewHolder and onBindViewHolder hand off to
 * createGameHolder and bindGameHolder, which let the holder fill its views from the RankedItem at
 * that position. bindGameHolder then chooses the selected or unselected background by comparing
 * the position to selectedPosition, and installs a click handler that forwards the position to the
 * listener. Icon loads go through a new target registered on the icon view at each bind, so
 * callbacks from an older request on a recycled row are ignored.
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
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.RankedItem;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.AccRepoGameIcon;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

/**
 * 加速统计中带有游戏图标的游戏列表的Adapter
 */
public class AccRepoGameAdapter extends RecyclerView.Adapter<AccRepoGameAdapter.AccRepoViewHolder> {

    /**
     * Glide target that writes into the icon view only while the view still holds this exact
     * target; a later bind registers a new target or null, and from then on every callback of this
     * one is dropped.
     */
    public static class AccRepoIconTarget extends com.bumptech.glide.request.target.ViewTarget<AccRepoGameIcon, Drawable> {

        private final AccRepoGameIcon iconView;

        public AccRepoIconTarget(AccRepoGameIcon iconView) {
            super(iconView);
            this.iconView = iconView;
        }

        private void applyIcon(Drawable drawable) {
            // Identity check, not equals: a request started for a previous item may finish after
            // the row was rebound, and without this check it would overwrite the newer icon.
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
            // The super call keeps ViewTarget's own bookkeeping; the placeholder then goes through
            // the same identity check as the final image.
            super.onLoadStarted(placeholder);
            applyIcon(placeholder);
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            // On failure the error drawable is shown, which bind sets to the same loading icon as
            // the placeholder.
            super.onLoadFailed(errorDrawable);
            applyIcon(errorDrawable);
        }
    }


    /** 用于游戏图标的ViewHolder */
    public static class AccRepoViewHolder extends RecyclerView.ViewHolder {

        /** Context对象，Holder需要从context中取一些资源 */
        private Context context;

        /** 游戏图标 */
        private final AccRepoGameIcon iconView;

        /** 游戏名 */
        private final TextView nameView;

        /** 加速时长 */
        private final TextView timeView;

        /**
         * Views are looked up once per holder and reused on every bind of this recycled row.
         */
        public AccRepoViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            iconView = itemView.findViewById(R.id.game_icon);
            nameView = itemView.findViewById(R.id.game_name);
            timeView = itemView.findViewById(R.id.acc_time);
        }

        public void bind(RankedItem item) {
            // The loading drawable serves three roles: fallback when there is no URL, Glide
            // placeholder and Glide error image.
            Drawable defaultIcon = context.getResources().getDrawable(R.drawable.game_list_loading_icon);

            // In this list the item's summary field carries the icon URL; null or empty means no
            // remote icon.
            String url = item.getSummary();
            if (TextUtils.isEmpty(url)) {
                iconView.setGameIcon(defaultIcon);
                // Clearing the registered target makes any request still running for the previous
                // item fail the identity check in applyIcon.
                iconView.setGlideTarget(null);
            } else {
                RequestOptions options = new RequestOptions().placeholder(defaultIcon).error(defaultIcon);
                AccRepoIconTarget target = new AccRepoIconTarget(iconView);
                // The target is registered before into() so the placeholder callback fired when
                // the load starts already passes the identity check.
                iconView.setGlideTarget(target);
                try {
                    // The URL is trimmed before loading; any RuntimeException thrown by Glide is
                    // dropped, and the name and time are still bound below.
                    Glide.with(context).load(url.trim()).apply(options).into(target);
                } catch (RuntimeException e) {
                }
            }

            nameView.setText(item.getName());
            long sortTime = item.getSortTime();
            // Only a positive time is shown; it is converted by UiUtils.msToMinutes and put into
            // the text_min format, while zero or a negative value clears the text so a recycled
            // row keeps no old value.
            if (sortTime > 0L) {
                String rst = String.format(context.getString(R.string.text_min), UiUtils.msToMinutes(sortTime));
                timeView.setText(rst);
            } else {
                timeView.setText("");
            }
        }
    }

    /** 游戏项目点击事件响应器 */
    public interface OnGameItemClickListener {
        /**
         * 申明游戏项目点击事件
         * @param position 点击的item所在index
         */
        void onItemClick(int position);
    }

    /** 游戏信息数组 */
    @NonNull private List<RankedItem> games;

    /** 用于每个游戏ItemView的布局加载的LayoutInflater */
    @NonNull private final LayoutInflater inflater;

    /** 当前选中项的索引值 */
    private int selectedPosition = 0;

    /** 当前选中效果的背景Drawable */
    private Drawable selectedBackground;

    /** 当前未选中效果的背景Drawable */
    private Drawable unselectedBackground;

    /** 点击事件响应器 */
    private OnGameItemClickListener itemClickListener;

    @Override
    public void onBindViewHolder(@NonNull AccRepoGameAdapter.AccRepoViewHolder viewHolder, int position) {
        AccRepoGameAdapter.this.bindGameHolder(
                viewHolder, position);
    }

    @NonNull
    @Override
    public AccRepoGameAdapter.AccRepoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return AccRepoGameAdapter.this.createGameHolder(
                parent, viewType);
    }

    @NonNull
    public List<RankedItem> getGames() {
        return games;
    }

    /**
     * Only stores the index and does not notify the RecyclerView, so the highlight moves only when
     * rows are bound again.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * Both background drawables are loaded once here and shared by every row.
     */
    public AccRepoGameAdapter(@NonNull Context context, @NonNull List<RankedItem> games) {
        this.inflater = LayoutInflater.from(context);
        this.selectedBackground = context.getDrawable(R.drawable.report_game_bg_selected);
        this.unselectedBackground = context.getDrawable(R.drawable.report_game_bg_unselected);
        this.games = games;
    }

    public void setOnItemClickListener(OnGameItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public AccRepoViewHolder createGameHolder(ViewGroup parent, int viewType) {
        return new AccRepoViewHolder(inflater.inflate(
                R.layout.acc_repo_game_ltem_layout, parent, false));
    }

    /**
     * Binding order is content, then background, then click handler; every bind sets all three, so
     * a recycled row keeps nothing from its previous position.
     */
    public void bindGameHolder(AccRepoViewHolder viewHolder, final int position) {
        viewHolder.bind(games.get(position));
        // Example: with selectedPosition 0, row 0 gets the selected background and rows 1, 2 and
        // on get the unselected one.
        Drawable background = position == selectedPosition ? selectedBackground : unselectedBackground;
        viewHolder.itemView.setBackground(background);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position reported is the one captured at bind time; with no listener
                    // set, clicks do nothing.
                    itemClickListener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return games.size();
    }
}
