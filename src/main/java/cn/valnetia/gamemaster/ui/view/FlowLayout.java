/*
 * Lays out children left to right and starts a new row when the next child plus its margins would
 * pass the width inside the padding. Each row is aligned left, center or right. onMeasure runs
 * this wrapping to total the row heights and the widest row when a size is not EXACTLY. onLayout
 * repeats it with the final width and records each row's views, height and width in the protected
 * lists. It then positions the rows top to bottom. Children are cast to MarginLayoutParams, which
 * the generateLayoutParams overrides supply.
 */
package cn.valnetia.gamemaster.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.valnetia.gamemaster.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 流式布局
 * 横向填充满,然后换行显示
 */
public class FlowLayout extends ViewGroup {
    /**
     * Rebuilt on every onLayout; index i in lineViews, lineHeights and lineWidths describes the
     * same row.
     */
    protected List<List<View>> lineViews = new ArrayList<>();
    protected List<Integer> lineHeights = new ArrayList<>();
    protected List<Integer> lineWidths = new ArrayList<>();
    /**
     * Row currently being filled in onLayout; a new list is created when a row closes, so each
     * stored row owns its own list.
     */
    private List<View> views = new ArrayList<>();
    private int gravity;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
        // 对齐方式: -1 左对齐, 0 居中, 1 右对齐
        gravity = typedArray.getInt(3, -1);
        // Under a right-to-left default locale, left alignment (-1) becomes right (1), and any
        // other value, center included, becomes left (-1).
        if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL) {
            //如果当前默认语言是RTL，默认布局方向也是RTL
            gravity = (gravity == -1 ? 1 : -1);
        }
        typedArray.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {//测量
        //指定高度，宽度，测量模式
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int childCount = getChildCount();
        // 记录如果是wrap_content，设置的宽和高
        int width = 0;
        int height = 0;

        int lineWidth = 0;//一行中所有子控件的宽度
        int lineHeight = 0;//一行中所有子控件的高度

        MarginLayoutParams lp;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            // GONE children are not measured and take no space; if the last child is GONE, the
            // open row is totalled here, because the end-of-row totalling below is then skipped.
            if (child.getVisibility() == View.GONE) {
                // 如果是最后一个，则将当前记录的最大值给height
                if (i == childCount - 1) {
                    width = Math.max(lineWidth, width);
                    height += lineHeight;
                }

                continue;
            }

            //测量子控件
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            //子控件margin参数
            lp = (MarginLayoutParams) child.getLayoutParams();
            //子控件占用的宽度,高度
            int childWidth = child.getMeasuredWidth() + lp.leftMargin
                    + lp.rightMargin;
            // Sizes include margins. E.g. with 300 available, a row at 250 and a child of 80: 330
            // > 300, so 250 is compared into width, the row's height is added, and a new row
            // starts at 80. A first child wider than the space closes an empty row of height 0 and
            // then sits alone.
            int childHeight = child.getMeasuredHeight() + lp.topMargin
                    + lp.bottomMargin;
            //换行计算
            //需要换行
            if (lineWidth + childWidth > widthSize - getPaddingLeft() - getPaddingRight()) {
                //width取当前最大行宽
                width = Math.max(width, lineWidth);
                //lineWidth重置，换行宽度初始为当前子控件宽度(lineHeight类似)
                lineWidth = childWidth;
                //累计高度
                height += lineHeight;
                lineHeight = childHeight;
            } else {
                //不需要换行
                //累计行宽度
                lineWidth += childWidth;
                // The row's height is its tallest child, margins included.
                lineHeight = Math.max(lineHeight, childHeight);
            }
            //如果是最后一个控件
            if (i == childCount - 1) {
                //width取当前最大行宽
                width = Math.max(lineWidth, width);
                //累计高度
                height += lineHeight;
            }
        }

        //如果是wrap_content设置为我们计算的值
        //否则：直接设置为需要显示的宽高
        setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ? widthSize
                : width + getPaddingLeft() + getPaddingRight(), heightMode == MeasureSpec.EXACTLY ? heightSize
                : height + getPaddingTop() + getPaddingBottom());

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {//摆放子控件
        // Layout can run many times, so the row records start empty each pass.
        lineViews.clear();
        lineHeights.clear();
        lineWidths.clear();
        views.clear();
        //当前ViewGroup的宽度
        int width = getWidth();

        int lineWidth = 0;
        int lineHeight = 0;
        MarginLayoutParams lp;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            int visibility = child.getVisibility();
            if (visibility == GONE) {
                continue;
            }
            lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // 如果需要换行
            if (lineWidth + childWidth + lp.leftMargin + lp.rightMargin > width - getPaddingLeft() - getPaddingRight()) {
                // 记录lineHeight
                lineHeights.add(lineHeight);
                // A row is closed before the child that does not fit is added; that child opens
                // the next row.
                lineViews.add(views);
                lineWidths.add(lineWidth);
                // 记录lineWidth,lineHeight,重新初始化
                lineWidth = 0;
                lineHeight = childHeight + lp.topMargin + lp.bottomMargin;
                views = new ArrayList<>();
            }
            lineWidth += childWidth + lp.leftMargin + lp.rightMargin;
            lineHeight = Math.max(lineHeight, childHeight + lp.topMargin
                    + lp.bottomMargin);
            views.add(child);
        }
        // 记录最后一行
        lineHeights.add(lineHeight);
        // The last row is always recorded, even when no child is visible (one row of width and
        // height 0).
        lineWidths.add(lineWidth);
        lineViews.add(views);

        // Rows start inside the padding; top then advances by each row's height.
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int lineNum = lineViews.size();
        for (int i = 0; i < lineNum; i++) {
            views = lineViews.get(i);
            lineHeight = lineHeights.get(i);
            lineWidth = lineWidths.get(i);
            // 自动定义 起点排列
            switch (gravity) {
                case -1: // 左对齐
                    left = getPaddingLeft();
                    break;
                case 0: // 居中
                    // E.g. width 400, row 300, left padding 10: (400 - 300) / 2 + 10 = 60.
                    left = (width - lineWidth) / 2 + getPaddingLeft();
                    break;
                case 1: // 右对齐
                    // E.g. width 400, row 300, paddings 10 and 10: 400 - 310 - 10 = 80. The row
                    // list is reversed in place, so its last child is placed leftmost.
                    left = width - (lineWidth + getPaddingLeft()) - getPaddingRight();
                    Collections.reverse(views);
                    break;
            }

            for (int j = 0; j < views.size(); j++) {
                View child = views.get(j);
                if (child.getVisibility() == View.GONE) {
                    continue;
                }
                lp = (MarginLayoutParams) child.getLayoutParams();
                // Each child sits after its left margin; the cursor then moves past its width and
                // both margins.
                int lc = left + lp.leftMargin;
                int tc = top + lp.topMargin;
                int rc = lc + child.getMeasuredWidth();
                int bc = tc + child.getMeasuredHeight();

                child.layout(lc, tc, rc, bc);

                left += child.getMeasuredWidth() + lp.leftMargin
                        + lp.rightMargin;
            }
            // The next row begins below this row's tallest child plus margins.
            top += lineHeight;
        }

    }

    /**
     * 与当前ViewGroup对应的LayoutParams
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // XML children get their margins from attributes, which the casts in measure and layout
        // depend on.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // Only the width and height of p are taken over when params of another type are converted.
        return new MarginLayoutParams(p);
    }

}
