package cn.valnetia.gamemaster.ui.view;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * 忽略快速重复点击的复选框：距上次点击不足 {@link #MIN_CLICK_INTERVAL_MS} 的点击不改变勾选状态。
 */
public class UnrepeatbaleClickCheckBox extends AppCompatCheckBox {

    public static final long MIN_CLICK_INTERVAL_MS = 500L;

    private long lastClickTime;

    public UnrepeatbaleClickCheckBox(Context context) {
        super(context);
    }

    public UnrepeatbaleClickCheckBox(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public UnrepeatbaleClickCheckBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean performClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < MIN_CLICK_INTERVAL_MS) {
            return false;
        }
        lastClickTime = now;
        return super.performClick();
    }
}
