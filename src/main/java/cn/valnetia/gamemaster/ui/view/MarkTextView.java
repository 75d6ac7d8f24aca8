package cn.valnetia.gamemaster.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * 状态标记文字：警告（红色）或正常（蓝色），点击时回调标记点击监听。
 */
public class MarkTextView extends AppCompatTextView {

    private static final int COLOR_WARNING = Color.parseColor("#FFF5584A");
    private static final int COLOR_NORMAL = Color.parseColor("#FF4F8BFF");

    private boolean warning;

    public MarkTextView(Context context) {
        super(context);
    }

    public MarkTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MarkTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnMarkClickListener(@Nullable OnClickListener listener) {
        setOnClickListener(listener);
    }

    public void markWarning() {
        warning = true;
        setTextColor(COLOR_WARNING);
    }

    public void markNormal() {
        warning = false;
        setTextColor(COLOR_NORMAL);
    }
}
