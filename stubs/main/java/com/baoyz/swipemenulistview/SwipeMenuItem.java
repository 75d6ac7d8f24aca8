/*
 * Small working replacement for SwipeMenuListView (com.baoyz.swipemenulistview), which is not served here.
 * Only the members this app calls.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Color;

public class SwipeMenuItem {
    private final Context context;
    private int backgroundRes;
    private int width;
    private CharSequence title;
    private int titleColor = Color.WHITE;
    private int titleSize = 14;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(int resId) {
        backgroundRes = resId;
    }

    /**
     * Gives the stored resource id, while the library's SwipeMenuItem loads a Drawable in
     * setBackground and returns that Drawable here.
     */
    public int getBackground() {
        return backgroundRes;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public void setTitle(int resId) {
        title = context.getString(resId);
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitleColor(int color) {
        titleColor = color;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleSize(int sp) {
        titleSize = sp;
    }

    public int getTitleSize() {
        return titleSize;
    }
}
