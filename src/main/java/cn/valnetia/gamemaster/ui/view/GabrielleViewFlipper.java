package cn.valnetia.gamemaster.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * 下载控制台中切换显示内容的 ViewFlipper。窗口分离时系统可能在 ViewFlipper 内部抛出
 * IllegalArgumentException（接收器未注册），这里忽略该异常。
 */
public class GabrielleViewFlipper extends ViewFlipper {

    public GabrielleViewFlipper(Context context) {
        super(context);
    }

    public GabrielleViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException ignored) {
            stopFlipping();
        }
    }
}
