/*
 * Plain stand-in for the QR-capture library's viewfinder (com.yzq.zxinglibrary, not served here): it draws the
 * scan frame in the configured colour. Only the members this app calls.
 */
package com.yzq.zxinglibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.yzq.zxinglibrary.bean.ZxingConfig;

public class ViewfinderView extends View {
    protected ZxingConfig config;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setZxingConfig(ZxingConfig config) {
        this.config = config;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = Math.min(getWidth(), getHeight()) * 2 / 3;
        int left = (getWidth() - size) / 2;
        int top = (getHeight() - size) / 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        paint.setColor(config != null && config.getReactColor() != 0
                ? getResources().getColor(config.getReactColor()) : Color.GREEN);
        canvas.drawRect(left, top, left + size, top + size, paint);
    }
}
