package cn.valnetia.gamemaster.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager 的标签栏：每页一个标签，标题取自 PagerAdapter.getPageTitle，当前页的标签加粗。
 * <p>
 * A tab tap selects its page; {@link #getTabSelectType()} tells a page listener how the current
 * change came about (tap, swipe, or the first selection when the pager is attached).
 */
public class PagerTab extends LinearLayout {

    public enum TabSelectType {
        /** setViewPager 时的初始选中 */
        INIT_SELECT,
        /** 点击标签 */
        CLICK_SELECT,
        /** 滑动页面 */
        SCROLL_SELECT
    }

    @Nullable
    private ViewPager viewPager;

    @Nullable
    private ViewPager.OnPageChangeListener pageChangeListener;

    @Nullable
    private TabSelectType tabSelectType;

    private final ViewPager.OnPageChangeListener innerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (tabSelectType == null) {
                tabSelectType = TabSelectType.SCROLL_SELECT;
            }
            updateTabs(position);
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };

    public PagerTab(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public PagerTab(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Builds one tab per page of the pager's adapter and follows its page changes.
     */
    public void setViewPager(@Nullable ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(innerListener);
        }
        viewPager = pager;
        removeAllViews();
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(innerListener);
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            addView(createTab(i, adapter.getPageTitle(i)), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        tabSelectType = TabSelectType.INIT_SELECT;
        updateTabs(pager.getCurrentItem());
    }

    private View createTab(final int position, @Nullable CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setGravity(Gravity.CENTER);
        tab.setText(title);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPager != null && viewPager.getCurrentItem() != position) {
                    tabSelectType = TabSelectType.CLICK_SELECT;
                    viewPager.setCurrentItem(position);
                }
            }
        });
        return tab;
    }

    private void updateTabs(int selected) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setSelected(i == selected);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(null, i == selected ? Typeface.BOLD : Typeface.NORMAL);
            }
        }
    }

    public void setOnPageChangeListener(@Nullable ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    @Nullable
    public TabSelectType getTabSelectType() {
        return tabSelectType;
    }

    public void setTabSelectType(@Nullable TabSelectType tabSelectType) {
        this.tabSelectType = tabSelectType;
    }
}
