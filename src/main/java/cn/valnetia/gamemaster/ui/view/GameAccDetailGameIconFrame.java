/*
 * An image view that draws its drawable as a circle. onMeasure forces a square size. On every draw
 * the drawable is rendered to a bitmap by UiUtils.drawToBitmap and wrapped in a clamped
 * BitmapShader. The shader's matrix maps that bitmap onto the view, and the shader fills a circle
 * of half the side. setImageDrawable always switches to FIT_XY, so the bitmap is normally
 * stretched to the view bounds. clearIcon drops the paint and the matrix, and onDraw recreates
 * them on the next draw.
 */
package cn.valnetia.gamemaster.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import cn.valnetia.gamemaster.ui.image.UiUtils;

public class GameAccDetailGameIconFrame extends AppCompatImageView {

    /**
     * Set to null by clearIcon and recreated at the start of onDraw when missing.
     */
    private Paint paint;
    /**
     * May be null after clearIcon, or after updateShader meets a bitmap with a zero side. onDraw
     * recreates it.
     */
    private Matrix shaderMatrix;
    /**
     * 组件的宽,高
     */
    private int size;

    /**
     * 绘图区域的半径
     */
    private int radius;

    public GameAccDetailGameIconFrame(Context context) {
        this(context, null);
    }

    public GameAccDetailGameIconFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMatrix();
        initPaint();
    }

    private void initMatrix() {
        shaderMatrix = new Matrix();
    }

    private void initPaint() {
        paint = new Paint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measureMode = MeasureSpec.getMode(widthMeasureSpec);
        int measureSize = MeasureSpec.getSize(widthMeasureSpec);
        // With an exact width the side equals that width, e.g. 120 gives a radius of 60. Otherwise
        // the side is the smaller of the measured width and height, and the height is forced to
        // match.
        if (measureMode == MeasureSpec.EXACTLY) {
            size = measureSize;
            radius = size / 2;
        } else {
            size = Math.min(getMeasuredWidth(), getMeasuredHeight());
            radius = size / 2;
        }
        setMeasuredDimension(size, size);
    }

    private void updateShader() {
        Drawable drawable = getDrawable();
        if (null == drawable) {
            return;
        }

        // 将着色器和画笔绑定
        Bitmap origBitmap = UiUtils.drawToBitmap(drawable, getWidth(), getHeight(), 1.3f, 1.3f, 360);
        if (origBitmap == null) {
            return;
        }
        BitmapShader shader = new BitmapShader(origBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        int currentViewWidth = getWidth();
        int currentViewHeight = getHeight();

        int imageWidth = origBitmap.getWidth();
        int imageHeight = origBitmap.getHeight();

        int min = Math.min(imageWidth, imageHeight);
        if (imageWidth > 0 && imageHeight > 0) {
            drawable.setBounds(0, 0, imageWidth, imageHeight);
            // CENTER shifts the bitmap to the middle, e.g. a 120 view and a 100 bitmap give an
            // offset of 10. Any other scale type scales the bitmap to the view size.
            if (ScaleType.CENTER == getScaleType()) {
                shaderMatrix.setTranslate(Math.round((currentViewWidth - imageWidth) * 0.5f), Math.round((currentViewHeight - imageHeight) * 0.5f));
            } else {
                // 改用缩放到当前view大小,绘制
                shaderMatrix.setScale(currentViewWidth * 1.0f / imageWidth, currentViewHeight * 1.0f / imageHeight);
            }
        } else {
            drawable.setBounds(0, 0, currentViewWidth, currentViewHeight);
            // This path leaves the matrix null, and onDraw creates a fresh one on the next pass.
            shaderMatrix = null;
        }

        // FIT_XY sets the view-to-bitmap scale again, e.g. a 120 view and a 240 bitmap give 0.5 on
        // both axes.
        if (ScaleType.FIT_XY == getScaleType() && shaderMatrix != null) {
            shaderMatrix.setScale(currentViewWidth * 1.0f / imageWidth, currentViewHeight * 1.0f / imageHeight);
        }
        shader.setLocalMatrix(shaderMatrix);
        paint.setShader(shader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (null == getDrawable()) {
            return;
        }
        if (null == paint) {
            initPaint();
        }
        if (null == shaderMatrix) {
            initMatrix();
        }
        paint.setAntiAlias(true);
        // The shader is rebuilt on every frame from the current drawable and size. The circle is
        // centred at (radius, radius), which relies on the square side set in onMeasure.
        updateShader();
        // 如上述设置的着色器
        canvas.drawCircle(radius, radius, radius, paint);
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        // Every drawable set here, including null, switches the scale type to FIT_XY, which
        // selects the stretching branch in updateShader.
        setScaleType(ScaleType.FIT_XY);
        super.setImageDrawable(drawable);
    }

    public void clearIcon() {
        // After this, the null drawable makes onDraw return early until a new drawable is set.
        paint.setShader(null);
        paint = null;
        shaderMatrix = null;
        setImageDrawable(null);
    }

}
