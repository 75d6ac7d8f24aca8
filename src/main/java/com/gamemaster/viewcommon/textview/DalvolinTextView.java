/*
 * Adds no behaviour to AppCompatTextView. The three constructors pass straight through, so the
 * view can be created in code or inflated from a layout, with or without a default style.
 */
package com.gamemaster.viewcommon.textview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * 应用通用的文字控件（布局中使用的 TextView）。
 */
public class DalvolinTextView extends AppCompatTextView {

    public DalvolinTextView(Context context) {
        super(context);
    }

    public DalvolinTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DalvolinTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
