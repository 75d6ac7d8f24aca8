package cn.valnetia.gamemaster.ui.view;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * 把 Glide 加载的图（以及占位图、失败图）设到 {@link ImageGameIcon} 上。
 */
public class ImageGameIconTarget extends ViewTarget<ImageGameIcon, Drawable> {

    public ImageGameIconTarget(@NonNull ImageGameIcon view) {
        super(view);
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        applyDrawable(resource);
    }

    @Override
    public void onLoadStarted(@Nullable Drawable placeholder) {
        super.onLoadStarted(placeholder);
        if (placeholder != null) {
            applyDrawable(placeholder);
        }
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        if (errorDrawable != null) {
            applyDrawable(errorDrawable);
        }
    }

    /**
     * 默认只在图标仍由本目标负责时设图
     */
    protected void applyDrawable(Drawable drawable) {
        if (view.getGlideTarget() == this) {
            view.setImageDrawable(drawable);
        }
    }
}
