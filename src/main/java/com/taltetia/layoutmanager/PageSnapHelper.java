/*
 * Turns a RecyclerView laid out by ViewPagerLayoutManager into a pager. attachToRecyclerView must
 * run first: it registers the scroll listener and this fling listener, creates the Scroller that
 * onFling uses, and snaps to the current item. A fling becomes a whole-item jump through
 * smoothScrollToPosition, and when movement settles to idle the listener snaps back to the current
 * item. The shared snapping flag stops the idle that follows a snap from starting another.
 */
package com.taltetia.layoutmanager;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * 实现分页的helper
 */
public class PageSnapHelper extends RecyclerView.OnFlingListener {
    RecyclerView recyclerView;
    Scroller scroller;
    private boolean snapping = false;

    /**
     * 监听scrollstate，当为scroll_state_idel下自动滚到currentview
     */
    private final RecyclerView.OnScrollListener scrollListener =
            new RecyclerView.OnScrollListener() {
                // Set by any non-zero scroll and cleared on idle, so idle events with no movement
                // in between are ignored.
                boolean hasScrolled = false;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    ViewPagerLayoutManager layoutManager = (ViewPagerLayoutManager) recyclerView.getLayoutManager();
                    ViewPagerLayoutManager.PageChangeListener pageChangeListener = layoutManager.pageChangeListener;
                    if (pageChangeListener != null) {
                        pageChangeListener.onScrollStateChanged(newState);
                    }
                    // A new drag cancels any pending snap so the next idle snaps again.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        snapping = false;
                    }
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && hasScrolled) {
                        hasScrolled = false;
                        // The first idle after user movement starts a snap. The idle that ends the
                        // snap's own smooth scroll finds snapping true and only resets it, so
                        // snaps do not chain.
                        if (!snapping) {
                            snapping = true;
                            scrollToCurrentItem(layoutManager, pageChangeListener);
                        } else {
                            snapping = false;
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (!(dx == 0 && dy == 0)) {
                        hasScrolled = true;
                    }
                }
            };

    /**
     * 根据fling的速度计算目标位置并平滑滚动过去
     */
    @Override
    public boolean onFling(int velocityX, int velocityY) {
        ViewPagerLayoutManager layoutManager = (ViewPagerLayoutManager) recyclerView
                .getLayoutManager();
        // Returning false leaves the fling to RecyclerView's default handling.
        if (layoutManager == null) {
            return false;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            return false;
        }
        // Without looping, a fling at the first or last item is not turned into a page jump.
        if (!layoutManager.isLoopEnabled()&&(layoutManager.currentPosition == layoutManager.getFirstItemPosition()|| layoutManager.currentPosition == layoutManager.getLastItemPosition())) {
            return false;
        }
        int minFlingVelocity = recyclerView.getMinFlingVelocity();

        // Starting at 0 with unbounded limits makes the final X or Y the projected travel for this
        // velocity.
        scroller.fling(0, 0, velocityX, velocityY,
                Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);

        if (layoutManager.orientation == RecyclerView.VERTICAL
                && Math.abs(velocityY) > minFlingVelocity) {
            int currentPosition = layoutManager.getCurrentPosition();
            // Travel is converted to whole items and truncated. A final Y of 1500 with
            // itemInterval 500 and distance ratio 1 moves 3 items forward, or 3 back when the
            // layout is reversed.
            int targetPosition = currentPosition + (int) (scroller.getFinalY() / layoutManager.itemInterval / layoutManager
                    .getDistanceRatio());
            if (layoutManager.getReverseLayout()) {
                targetPosition = currentPosition - (int) (scroller.getFinalY() / layoutManager.itemInterval / layoutManager
                        .getDistanceRatio());
            }
            recyclerView.smoothScrollToPosition(targetPosition);
            return true;
        }
        if (layoutManager.orientation == RecyclerView.HORIZONTAL
                && Math.abs(velocityX) > minFlingVelocity) {
            int currentPosition = layoutManager.getCurrentPosition();
            int targetPosition = currentPosition + (int) (scroller.getFinalX() / layoutManager.itemInterval / layoutManager
                    .getDistanceRatio());
            if (layoutManager.getReverseLayout()) {
                targetPosition = currentPosition - (int) (scroller.getFinalX() / layoutManager.itemInterval / layoutManager
                        .getDistanceRatio());
            }
            recyclerView.smoothScrollToPosition(targetPosition);
        }
        // If the velocity along the layout axis does not exceed the minimum, no scroll starts but
        // the fling is still reported as handled.
        return true;
    }


    public void attachToRecyclerView(@Nullable RecyclerView recyclerView)
            throws IllegalStateException {
        // Re-attaching the same view does nothing; registering again would throw because this
        // helper is already its fling listener.
        if (this.recyclerView == recyclerView) {
            return;
        }
        if (this.recyclerView != null) {
            unregisterListeners();
        }
        this.recyclerView = recyclerView;
        if (this.recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView
                    .getLayoutManager();
            if (!(layoutManager instanceof ViewPagerLayoutManager)) {
                // The view is remembered, but no listeners or scroller are set up for other layout
                // managers.
                return;
            }
            registerListeners();
            scroller = new Scroller(this.recyclerView.getContext(),
                    new DecelerateInterpolator());
            ViewPagerLayoutManager pagerLayoutManager = (ViewPagerLayoutManager) layoutManager;
            scrollToCurrentItem(pagerLayoutManager,
                    pagerLayoutManager.pageChangeListener);
        }
    }

    void scrollToCurrentItem(ViewPagerLayoutManager layoutManager,
                             ViewPagerLayoutManager.PageChangeListener pageChangeListener) {
        // A zero offset means no scroll will follow, so snapping is cleared here instead of by the
        // next idle.
        int delta = layoutManager.getOffsetToCurrentItem();
        if (delta != 0) {
            if (layoutManager.getOrientation() == RecyclerView.VERTICAL) {
                recyclerView.smoothScrollBy(0, delta);
            } else {
                recyclerView.smoothScrollBy(delta, 0);
            }
        } else {
            snapping = false;
        }
        // onPageSelected fires on every call, including at attach time and when no scroll was
        // needed.
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(layoutManager
                    .getCurrentPosition());
        }
    }

    void registerListeners() throws IllegalStateException {
        // A RecyclerView holds one OnFlingListener; an existing one makes attaching fail.
        if (recyclerView.getOnFlingListener() != null) {
            throw new IllegalStateException(
                    "An instance of OnFlingListener already set.");
        }
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setOnFlingListener(this);
    }

    void unregisterListeners() {
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.setOnFlingListener(null);
    }
}
