package cn.valnetia.gamemaster.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可以关闭手势滑动的 ViewPager。While scrolling is off, pages change only through
 * setCurrentItem (for example from the tab strip).
 */
public class ContentViewPager extends ViewPager {

    private boolean canScrollable = true;

    public ContentViewPager(Context context) {
        super(context);
    }

    public ContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScrollable(boolean canScrollable) {
        this.canScrollable = canScrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return canScrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScrollable && super.onTouchEvent(ev);
    }
}
