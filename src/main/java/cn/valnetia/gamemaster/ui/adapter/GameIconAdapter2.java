/*
 * Binds a list of icon URL strings to RecyclerView rows, each showing an AccRepoGameIcon loaded
 * through Glide. Each bind creates a new GameIconTarget and records it on the view with
 * setGlideTarget. The target passes placeholder, result and error drawables to the view only while
 * it is still the recorded target, so a late result for a recycled row is dropped. Empty URLs skip
 * Glide and show the loading drawable directly.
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

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.view.AccRepoGameIcon;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.List;

public class GameIconAdapter2 extends RecyclerView.Adapter<GameIconAdapter2.GameIconViewHolder> {

    @NonNull
    private final LayoutInflater inflater;

    @NonNull
    private List<String> iconUrls;

    public GameIconAdapter2(@NonNull Context context, @NonNull List<String> iconUrls) {
        this.inflater = LayoutInflater.from(context);
        this.iconUrls = iconUrls;
    }

    @NonNull
    @Override
    public GameIconViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GameIconViewHolder(this.inflater.inflate(R.layout.acc_repo_game_icon_ltem_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull GameIconViewHolder holder, int position) {
        holder.loadIcon(iconUrls.get(position));
    }

    @Override
    public int getItemCount() {
        return iconUrls.size();
    }

    private static class GameIconTarget extends ViewTarget<AccRepoGameIcon, Drawable> {

        GameIconTarget(AccRepoGameIcon icon) {
            super(icon);
            this.icon = icon;
        }

        @Override
        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
            applyIcon(resource);
        }

        @Override
        public void onLoadStarted(@Nullable Drawable drawable) {
            super.onLoadStarted(drawable);
            // The drawable given here is the placeholder set in loadIcon, so the loading icon
            // appears as soon as the request begins.
            applyIcon(drawable);
        }

        @Override
        public void onLoadFailed(@Nullable Drawable drawable) {
            super.onLoadFailed(drawable);
            // The error drawable is the same loading drawable, so a failed load leaves the loading
            // icon in place.
            applyIcon(drawable);
        }

        @SuppressWarnings("FieldCanBeLocal")
        private final AccRepoGameIcon icon;

        private void applyIcon(Drawable icon) {
            // For example, a row bound to URL A is recycled and bound to URL B, which replaces A's
            // target on the view; when A finishes, this check fails and A's image is discarded.
            if (this.icon.getGlideTarget() == this) {
                this.icon.setGameIcon(icon);
            } // else: 本控件的目标已被重新设置，所以不处理
        }
    }

    public static class GameIconViewHolder extends RecyclerView.ViewHolder {

        private final AccRepoGameIcon iconView;
        private Context context;

        public GameIconViewHolder(View view) {
            super(view);
            this.context = view.getContext();
            this.iconView = (AccRepoGameIcon) view.findViewById(R.id.acc_repo_game_icon);
        }

        public void loadIcon(String iconUrl) {
            // This one drawable serves as the placeholder, as the error image and as the icon for
            // an empty URL.
            Drawable loadingIcon = this.context.getResources().getDrawable(R.drawable.game_list_loading_icon);
            if (TextUtils.isEmpty(iconUrl)) {
                this.iconView.setGameIcon(loadingIcon);
                // Clearing the target makes any request still pending for this view fail the
                // identity check, so it cannot overwrite the loading icon.
                this.iconView.setGlideTarget(null);
            } else {
                RequestOptions requestOptions = new RequestOptions().placeholder(loadingIcon).error(loadingIcon);
                GameIconTarget target = new GameIconTarget(this.iconView);
                // Set before into() so that callbacks arriving as soon as the load begins already
                // pass the identity check in applyIcon.
                this.iconView.setGlideTarget(target);
                try {
                    // The URL is trimmed of surrounding spaces, and any RuntimeException from
                    // Glide while starting the load is caught so that binding this row does not
                    // throw.
                    Glide.with(this.context).load(iconUrl.trim()).apply(requestOptions).into(target);
                } catch (RuntimeException e) {
                    // 忽略该异常
                }
            }
        }
    }

}
