/*
 * Lets layout code measure along an abstract main axis and cross axis. The static factories return
 * anonymous subclasses over a RecyclerView.LayoutManager: the horizontal helper maps the main axis
 * to width, the vertical one to height, and each InOther method reads the opposite dimension.
 * Callers pick a helper once through createOrientationHelper and then query padding start,
 * decorated child sizes with margins, and usable space without branching on orientation.
 */
package com.taltetia.layoutmanager;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 处理LayoutManager的不同Orientation
 */
public abstract class OrientationHelper {
    private int lastTotalSpace = Integer.MIN_VALUE;

    protected final RecyclerView.LayoutManager layoutManager;

    final Rect tempRect = new Rect();

    /**
     * Private, so instances come only from the factories below, whose anonymous subclasses may
     * call it.
     */
    private OrientationHelper(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public static OrientationHelper createOrientationHelper(
            RecyclerView.LayoutManager layoutManager, int orientation) {
        switch (orientation) {
            case RecyclerView.HORIZONTAL:
                return createHorizontalHelper(layoutManager);
            case RecyclerView.VERTICAL:
                return createVerticalHelper(layoutManager);
        }
        // Any value other than RecyclerView.HORIZONTAL or VERTICAL is rejected here.
        throw new IllegalArgumentException("invalid orientation");
    }

    public static OrientationHelper createHorizontalHelper(
            RecyclerView.LayoutManager layoutManager) {
        return new OrientationHelper(layoutManager) {
            @Override
            public int getStartAfterPadding() {
                return layoutManager.getPaddingLeft();
            }

            @Override
            public int getDecoratedMeasurement(View view) {
                // Views must carry RecyclerView.LayoutParams, or this cast throws
                // ClassCastException.
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view
                        .getLayoutParams();
                // Margins are added to the decorated size. For example, a decorated width of 100
                // with 8px left and right margins gives 116.
                return layoutManager.getDecoratedMeasuredWidth(view)
                        + params.leftMargin + params.rightMargin;
            }

            @Override
            public int getDecoratedMeasurementInOther(View view) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view
                        .getLayoutParams();
                return layoutManager.getDecoratedMeasuredHeight(view)
                        + params.topMargin + params.bottomMargin;
            }

            @Override
            public int getTotalSpace() {
                // Space between the paddings: a width of 1080 with 16px padding on each side
                // leaves 1048.
                return layoutManager.getWidth() - layoutManager.getPaddingRight()
                        - layoutManager.getPaddingLeft();
            }

            @Override
            public int getTotalSpaceInOther() {
                return layoutManager.getHeight() - layoutManager.getPaddingBottom()
                        - layoutManager.getPaddingTop();
            }
        };
    }

    public static OrientationHelper createVerticalHelper(
            RecyclerView.LayoutManager layoutManager) {
        return new OrientationHelper(layoutManager) {
            @Override
            public int getStartAfterPadding() {
                return layoutManager.getPaddingTop();
            }

            @Override
            public int getDecoratedMeasurement(View view) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view
                        .getLayoutParams();
                return layoutManager.getDecoratedMeasuredHeight(view)
                        + params.topMargin + params.bottomMargin;
            }

            @Override
            public int getDecoratedMeasurementInOther(View view) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view
                        .getLayoutParams();
                return layoutManager.getDecoratedMeasuredWidth(view)
                        + params.leftMargin + params.rightMargin;
            }

            @Override
            public int getTotalSpace() {
                return layoutManager.getHeight() - layoutManager.getPaddingBottom()
                        - layoutManager.getPaddingTop();
            }

            @Override
            public int getTotalSpaceInOther() {
                return layoutManager.getWidth() - layoutManager.getPaddingRight()
                        - layoutManager.getPaddingLeft();
            }
        };
    }

    /**
     * Main-axis coordinate where content begins, which is the left or top padding.
     */
    public abstract int getStartAfterPadding();

    /**
     * Child extent along the main axis, decorations and margins included.
     */
    public abstract int getDecoratedMeasurement(View view);

    public abstract int getDecoratedMeasurementInOther(View view);

    /**
     * Usable extent across the main axis, with padding excluded.
     */
    public abstract int getTotalSpaceInOther();

    /**
     * Usable extent along the main axis, with padding excluded.
     */
    public abstract int getTotalSpace();
}
