/*
 * Adds a rightward slide to the default removal of a RecyclerView row, moving it one row width
 * over the remove duration.
 */
package cn.valnetia.gamemaster.ui.adapter.app;

import android.animation.ObjectAnimator;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 删除行时，行在淡出的同时向右滑出。
 */
public class RemoveItemAnimator extends DefaultItemAnimator {

    @Override
    public void onRemoveStarting(RecyclerView.ViewHolder item) {
        super.onRemoveStarting(item);
        View view = item.itemView;
        // The width is read when removal starts, so a row measured at 0 width does not move.
        ObjectAnimator slide = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, view.getWidth());
        slide.setDuration(getRemoveDuration());
        slide.start();
    }

    @Override
    public void onRemoveFinished(RecyclerView.ViewHolder item) {
        // The holder may be reused for another row, so it goes back into place.
        item.itemView.setTranslationX(0f);
        super.onRemoveFinished(item);
    }
}
