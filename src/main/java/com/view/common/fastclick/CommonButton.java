/*
 * Throttles clicks on each button by wrapping every listener passed to setOnClickListener. The
 * wrapper drops a click that comes within MIN_CLICK_INTERVAL_MS of the last accepted click.
 * lastClickTime belongs to the button, so it carries over when the listener is replaced. The
 * elapsedRealtime clock is not affected by changes to the wall clock.
 */
package com.view.common.fastclick;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;

/**
 * 防止快速重复点击的按钮：两次点击间隔不足 {@link #MIN_CLICK_INTERVAL_MS} 时，后一次被忽略。
 */
public class CommonButton extends AppCompatButton {

    public static final long MIN_CLICK_INTERVAL_MS = 500L;

    private long lastClickTime;

    public CommonButton(Context context) {
        super(context);
    }

    public CommonButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnClickListener(@Nullable final OnClickListener listener) {
        // null clears the listener instead of being wrapped.
        if (listener == null) {
            super.setOnClickListener(null);
            return;
        }
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                long now = SystemClock.elapsedRealtime();
                // A dropped click does not move lastClickTime: taps at 1000, 1300 and 1600 ms run
                // the first and the third.
                if (now - lastClickTime < MIN_CLICK_INTERVAL_MS) {
                    return;
                }
                lastClickTime = now;
                listener.onClick(v);
            }
        });
    }
}
