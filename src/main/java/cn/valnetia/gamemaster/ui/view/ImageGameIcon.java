package cn.valnetia.gamemaster.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * 游戏图标。记录当前负责加载它的 Glide 目标，迟到的加载结果可据此丢弃。
 */
public class ImageGameIcon extends AppCompatImageView {

    private Object glideTarget;

    public ImageGameIcon(Context context) {
        super(context);
    }

    public ImageGameIcon(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageGameIcon(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Object getGlideTarget() {
        return glideTarget;
    }

    public void setGlideTarget(Object glideTarget) {
        this.glideTarget = glideTarget;
    }
}
