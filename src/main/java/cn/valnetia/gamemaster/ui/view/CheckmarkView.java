/*
 * Draws a checkmark stroke that grows from nothing to full length over half a second once playTick
 * is called. The constructor sets up the paint and a 0-to-1 animator whose updates store progress
 * and redraw. onDraw builds the three-point path once from the view's size, then draws the first
 * progress fraction of its length.
 */
package cn.valnetia.gamemaster.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.View;

import cn.valnetia.gamemaster.R;
import com.dalvolin.file.DensityUtils;

public class CheckmarkView extends View {
    private Path basePath;
    private Path animatedPath;
    private PathMeasure pathMeasure;
    private float progress = 0.0f;
    private ValueAnimator animator;
    private Paint strokePaint;
    /**
     * Field initializers run after super(context), so getContext() already works here; 2dp is
     * converted to pixels.
     */
    private float   strokeWidth = DensityUtils.dpToPx(getContext(),2.0f);
    /**
     * Width used for the path when the view reports zero width; kept so the same fallback applies
     * on every draw.
     */
    private int lastWidth = 0;

    public CheckmarkView(Context context) {
        super(context);
        initPaint();
    }


    private void initPaint() {
        // 使用软件绘制
        setLayerType(
                View.LAYER_TYPE_SOFTWARE, null);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setColor(getResources().getColor(R.color.color_4A81FF));
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true);


        animatedPath = new Path();

        // Progress stays 0 until played, so nothing is drawn before playTick; each update stores
        // the value and redraws.
        animator = ValueAnimator.ofFloat(0,1);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                progress = (Float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);


        // Lazy creation
        if (basePath == null) {
            int width = getWidth();
            int height = getHeight();

            // Set default width when there is no width
            if (width == 0) {
                // With no width yet, a 35dp square is used instead.
                if (lastWidth == 0) {
                    lastWidth = DensityUtils.dpToPx(getContext(),35.0f);
                }
                width = lastWidth;
                height = width;
            } else {
                lastWidth = width;
            }

            // Base path
            basePath = new Path();
            // Integer coordinates, e.g. for 100x100: start (25,50), down to (45,70), up to
            // (85,35). The path is built only once, so later size changes do not reshape it.
            basePath.moveTo(width / 4, height / 2);
            basePath.lineTo(width * 9 / 20, height * 7 / 10);
            basePath.lineTo(width * 17 / 20, height * 7 / 20);

            pathMeasure = new PathMeasure(basePath, false);
        }

        // Cleared each frame; otherwise getSegment would append to the previous frame's stroke.
        animatedPath.reset();
        // With progress 0.5, the stroke covers half the total length of both line segments,
        // starting at the path's start.
        pathMeasure.getSegment(0, pathMeasure.getLength() * progress, animatedPath, true);

        canvas.drawPath(animatedPath, strokePaint);

    }

    public void playTick(long delay) {
        setVisibility(VISIBLE);
        // Calls made while the animation runs are ignored, including their delay; once finished, a
        // new call replays it from 0.
        if (!animator.isRunning()) {
            animator.setStartDelay(delay);
            animator.start();
        }
    }

}
