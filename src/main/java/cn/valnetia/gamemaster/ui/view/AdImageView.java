package cn.valnetia.gamemaster.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * 开屏广告图：铺满显示广告图片，没有图片时不显示内容。
 */
public class AdImageView extends AppCompatImageView {

    public AdImageView(Context context) {
        this(context, null);
    }

    public AdImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /**
     * @param picture 广告图片，null 时清除
     */
    public void setPicture(@Nullable Drawable picture) {
        setImageDrawable(picture);
    }
}
