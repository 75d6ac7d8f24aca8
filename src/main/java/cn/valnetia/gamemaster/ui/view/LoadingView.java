package cn.valnetia.gamemaster.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 检测状态图标：检测中（旋转的圆弧）、成功（对勾）、失败（叉）。
 */
public class LoadingView extends View {

    public static final int STATE_LOADING = 0;
    public static final int STATE_SUCCESS = 1;
    public static final int STATE_FAILED = 2;

    private static final int COLOR_LOADING = Color.parseColor("#FF4F8BFF");
    private static final int COLOR_SUCCESS = Color.parseColor("#FF2DC26B");
    private static final int COLOR_FAILED = Color.parseColor("#FFF5584A");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final Path path = new Path();
    private final ValueAnimator rotation;
    private int state = STATE_LOADING;
    private float angle;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics()));
        rotation = ValueAnimator.ofFloat(0f, 360f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    /**
     * 回到检测中状态
     */
    public void reset() {
        setState(STATE_LOADING);
    }

    /**
     * @param state {@link #STATE_LOADING}、{@link #STATE_SUCCESS} 或 {@link #STATE_FAILED}
     */
    public void setState(int state) {
        this.state = state;
        if (state == STATE_LOADING) {
            if (isAttachedToWindow() && !rotation.isRunning()) {
                rotation.start();
            }
        } else {
            rotation.cancel();
        }
        invalidate();
    }

    public int getState() {
        return state;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (state == STATE_LOADING) {
            rotation.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        rotation.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        if (size <= 0) {
            return;
        }
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        bounds.set(left, top, left + size, top + size);
        switch (state) {
            case STATE_SUCCESS:
                paint.setColor(COLOR_SUCCESS);
                canvas.drawOval(bounds, paint);
                path.reset();
                path.moveTo(left + size * 0.28f, top + size * 0.52f);
                path.lineTo(left + size * 0.44f, top + size * 0.68f);
                path.lineTo(left + size * 0.73f, top + size * 0.36f);
                canvas.drawPath(path, paint);
                break;
            case STATE_FAILED:
                paint.setColor(COLOR_FAILED);
                canvas.drawOval(bounds, paint);
                canvas.drawLine(left + size * 0.33f, top + size * 0.33f,
                        left + size * 0.67f, top + size * 0.67f, paint);
                canvas.drawLine(left + size * 0.67f, top + size * 0.33f,
                        left + size * 0.33f, top + size * 0.67f, paint);
                break;
            default:
                paint.setColor(COLOR_LOADING);
                canvas.drawArc(bounds, angle - 90, 270, false, paint);
                break;
        }
    }
}
