/*
 * Extends the ultra-ptr MaterialHeader with a resource-based color setter and a reset call, each
 * also reachable under other names. setColorScheme and initColors forward to setRefreshColors.
 * resetIndicator, stopRefresh and release all call onUIReset with the given frame. Callers pass a
 * context and resource ids rather than color values.
 */
package cn.valnetia.gamemaster.ui.pullrefresh;

import android.content.Context;
import android.support.annotation.ArrayRes;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * 下拉刷新的 Material 风格进度头（ultra-ptr 的 MaterialHeader），也单独用作加载动画：
 * onUIRefreshBegin 开始转动，onUIReset 停止。
 */
public class MaterialHeader extends in.srain.cube.views.ptr.header.MaterialHeader {

    public MaterialHeader(Context context) {
        super(context);
    }

    public MaterialHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置进度条颜色（颜色数组资源）和背景色
     */
    public void setRefreshColors(Context context, @ArrayRes int colorsRes, @ColorRes int backgroundRes) {
        // getIntArray reads an integer array resource, and each element becomes one color of the
        // indicator's color sequence.
        setColorSchemeColors(context.getResources().getIntArray(colorsRes));
        // ContextCompat.getColor resolves the color resource through the context's theme on every
        // API level.
        setBackgroundColor(ContextCompat.getColor(context, backgroundRes));
    }

    /**
     * @see #setRefreshColors(Context, int, int)
     */
    public void setColorScheme(Context context, @ArrayRes int colorsRes, @ColorRes int backgroundRes) {
        setRefreshColors(context, colorsRes, backgroundRes);
    }

    /**
     * @see #setRefreshColors(Context, int, int)
     */
    public void initColors(Context context, @ArrayRes int colorsRes, @ColorRes int backgroundRes) {
        setRefreshColors(context, colorsRes, backgroundRes);
    }

    /**
     * 停止动画，回到初始状态（同 onUIReset）
     */
    public void resetIndicator(PtrFrameLayout frame) {
        onUIReset(frame);
    }

    /**
     * @see #resetIndicator(PtrFrameLayout)
     */
    public void stopRefresh(PtrFrameLayout frame) {
        onUIReset(frame);
    }

    /**
     * @see #resetIndicator(PtrFrameLayout)
     */
    public void release(PtrFrameLayout frame) {
        onUIReset(frame);
    }
}
