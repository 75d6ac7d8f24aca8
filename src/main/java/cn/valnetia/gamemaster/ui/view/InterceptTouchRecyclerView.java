package cn.valnetia.gamemaster.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可以暂时拦截全部触摸的列表：拦截时列表和其中的行都不响应触摸（例如清理进行中）。
 */
public class InterceptTouchRecyclerView extends RecyclerView {

    private boolean isIntercept;

    public InterceptTouchRecyclerView(Context context) {
        super(context);
    }

    public InterceptTouchRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptTouchRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIsIntercept(boolean isIntercept) {
        this.isIntercept = isIntercept;
    }

    public boolean getIsIntercept() {
        return isIntercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return isIntercept || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Consumed without scrolling while intercepting.
        return isIntercept || super.onTouchEvent(e);
    }
}
