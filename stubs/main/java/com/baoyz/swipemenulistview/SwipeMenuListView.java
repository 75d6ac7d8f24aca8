/*
 * Small working replacement for SwipeMenuListView (com.baoyz.swipemenulistview), which is not served here.
 * Only the members this app calls.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/** A ListView whose rows slide aside on a horizontal swipe to reveal the menu that the creator built. */
public class SwipeMenuListView extends ListView {
    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = -1;

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private int direction = DIRECTION_LEFT;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean swiping;
    private RowLayout touchedRow;
    private RowLayout openRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void setSwipeDirection(int direction) {
        this.direction = direction;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    private void open(RowLayout row) {
        if (openRow != null && openRow != row) {
            openRow.scrollTo(0, 0);
        }
        // Jumps straight to the open offset, as every scrollTo call here does; the library slides
        // its rows open and shut with a scroller animation.
        row.scrollTo(direction * row.menuWidth(), 0);
        openRow = row;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop
                && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
            return true;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            onTouchEvent(ev);
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                int position = pointToPosition((int) downX, (int) downY);
                View child = getChildAt(position - getFirstVisiblePosition());
                touchedRow = child instanceof RowLayout ? (RowLayout) child : null;
                if (openRow != null && openRow != touchedRow) {
                    openRow.scrollTo(0, 0);
                    openRow = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                }
                if (swiping && touchedRow != null) {
                    int base = touchedRow == openRow ? direction * touchedRow.menuWidth() : 0;
                    int scroll = base - (int) dx;
                    int max = touchedRow.menuWidth();
                    scroll = direction == DIRECTION_LEFT ? Math.max(0, Math.min(max, scroll)) : Math.min(0, Math.max(-max, scroll));
                    touchedRow.scrollTo(scroll, 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping && touchedRow != null) {
                    if (Math.abs(touchedRow.getScrollX()) > touchedRow.menuWidth() / 2) {
                        open(touchedRow);
                    } else {
                        touchedRow.scrollTo(0, 0);
                        if (openRow == touchedRow) {
                            openRow = null;
                        }
                    }
                    swiping = false;
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** One row: the adapter's view, and beside it the menu that slides in. */
    private class RowLayout extends ViewGroup {
        private View content;
        private final ViewGroup menuView;
        private SwipeMenu menu;
        private int position;

        RowLayout(Context context) {
            super(context);
            menuView = new android.widget.LinearLayout(context);
            addView(menuView);
        }

        void bind(View content, SwipeMenu menu, int position) {
            if (this.content != content) {
                if (this.content != null) {
                    removeView(this.content);
                }
                this.content = content;
                addView(content, 0);
            }
            this.position = position;
            if (this.menu != menu) {
                this.menu = menu;
                menuView.removeAllViews();
                List<SwipeMenuItem> items = menu.getMenuItems();
                for (int i = 0; i < items.size(); i++) {
                    final int index = i;
                    SwipeMenuItem item = items.get(i);
                    TextView view = new TextView(getContext());
                    view.setGravity(Gravity.CENTER);
                    view.setText(item.getTitle());
                    view.setTextColor(item.getTitleColor());
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                    if (item.getBackground() != 0) {
                        view.setBackgroundResource(item.getBackground());
                    }
                    view.setLayoutParams(new android.widget.LinearLayout.LayoutParams(item.getWidth(),
                            LayoutParams.MATCH_PARENT));
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean keepOpen = menuItemClickListener != null
                                    && menuItemClickListener.onMenuItemClick(RowLayout.this.position, RowLayout.this.menu, index);
                            if (!keepOpen) {
                                scrollTo(0, 0);
                                if (openRow == RowLayout.this) {
                                    openRow = null;
                                }
                            }
                        }
                    });
                    menuView.addView(view);
                }
            }
            scrollTo(0, 0);
        }

        int menuWidth() {
            int width = 0;
            for (SwipeMenuItem item : menu.getMenuItems()) {
                width += item.getWidth();
            }
            return width;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            int height = content.getMeasuredHeight();
            menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            content.layout(0, 0, width, b - t);
            int menuLeft = direction == DIRECTION_LEFT ? width : -menuWidth();
            menuView.layout(menuLeft, 0, menuLeft + menuWidth(), b - t);
        }
    }

    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowLayout row = convertView instanceof RowLayout ? (RowLayout) convertView : new RowLayout(parent.getContext());
            View content = adapter.getView(position, row.content, row);
            // The creator runs on every getView here, and because each menu is new, bind rebuilds
            // the menu views every time; the library builds a menu only for a new row and keeps it
            // when the row is recycled.
            SwipeMenu menu = new SwipeMenu(parent.getContext());
            if (menuCreator != null) {
                menuCreator.create(menu);
            }
            row.bind(content, menu, position);
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // Always 0, with one view type, so rows of all the wrapped adapter's view types share
            // one recycler and a convertView may come from another type; the library's adapter
            // passes the wrapped adapter's types through.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
