/*
 * Gives every RecyclerView item the same padding in pixels on all four sides, taken either as a
 * number or from a dimension resource.
 */
package cn.valnetia.gamemaster.app;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 滚动列表中，每个item间的间隔。
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int space;

    public SpaceItemDecoration(int space){
        this.space = space;
    }

    public SpaceItemDecoration(Context context,@DimenRes int spaceId){
        this(context.getResources().getDimensionPixelSize(spaceId));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Every side gets space, so neighbouring items end up 2*space apart while the outer edges
        // get only space; for example, space 8 gives 16 px between items and 8 px at the edges.
        outRect.set(space,space,space,space);
    }
}
