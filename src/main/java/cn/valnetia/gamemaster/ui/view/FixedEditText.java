/*
 * An EditText that can paint an extra string to the right of its left drawable, and that reports
 * taps on its right compound drawable to a separate listener instead of the normal editing
 * handling.
 */
package cn.valnetia.gamemaster.ui.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FixedEditText extends AppCompatEditText {
    private int drawableResId;
    private String text;
    /**
     * Taken once at construction from the compound drawable padding and used as the gap before the
     * drawn string.
     */
    private final int drawablePadding;
    private OnClickListener clickListener;

    public FixedEditText(Context context) {
        super(context);
        drawablePadding = getCompoundDrawablePadding();
    }

    public FixedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawablePadding = getCompoundDrawablePadding();
    }

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!TextUtils.isEmpty(text)) {
            // The string starts after the left padding, the drawable width and the gap. Its
            // baseline is textSize * 7/8 plus half the leftover height, e.g. height 100 and text
            // size 40 give 35 + 30 = 65.
            canvas.drawText(text, getPaddingLeft() + getDrawableWidth() + drawablePadding,
                    getTextSize() * 7f / 8 + (getMeasuredHeight() - getTextSize()) / 2, getPaint());
        }
    }

    /**
     * Decodes the resource again on every call and returns the decoded bitmap's pixel width.
     */
    private int getDrawableWidth() {
        return BitmapFactory.decodeResource(getResources(), drawableResId).getWidth();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 of getCompoundDrawables is the right-hand drawable. The check applies only when
        // both it and a listener exist.
        if (clickListener != null && getCompoundDrawables()[2] != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // A tap counts when x lies within the drawable's intrinsic width from the right
                // edge, e.g. view width 600 and drawable 48 means x > 552. The down event is then
                // consumed, so that tap does not reach the EditText.
                boolean touchable = event.getX() > (getMeasuredWidth() - getCompoundDrawables()[2].getIntrinsicWidth());
                if (touchable) {
                    clickListener.onClick(this);
                    return true;
                }

            }
        }
        return super.onTouchEvent(event);
    }
}
