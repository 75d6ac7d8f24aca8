/*
 * A view that draws a game icon as a rounded rectangle. setGameIcon stores the icon. Each draw
 * renders it into a bitmap scaled by iconScale, wraps that in a clamped BitmapShader and fills the
 * view bounds with rounded corners. The corner radius comes from a styled attribute or a 35dp
 * default, but a nonzero FragmentMain.radiusLevel replaces it at draw time. glideTarget is only
 * stored for callers and plays no part in drawing.
 */
package cn.valnetia.gamemaster.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.FragmentMain;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.file.DensityUtils;

public class GameIconFrame extends View {

    private Drawable gameIcon;
    private Paint paint;
    private float cornerRadius;
    private float iconScale;
    private BitmapShader shader;
    private Object glideTarget;

    public GameIconFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GameIconFrame);
        // Reads indices 1 and 0 of the GameIconFrame styleable. The defaults are a scale of 1.3
        // and 35dp converted to pixels.
        iconScale = typedArray.getFloat(1, 1.3f);
        cornerRadius = typedArray.getFloat(0, DensityUtils.dpToPx(context, 35f));
        typedArray.recycle();
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable iconDrawable = gameIcon;
        if (null == iconDrawable) {
            // With no icon, the layout editor preview shows a bundled drawable; at runtime nothing
            // is drawn.
            if (isInEditMode()) {
                iconDrawable = getResources().getDrawable(R.drawable.xunyou_gamemaster);
            } else {
                return;
            }
        }
        if (FragmentMain.radiusLevel != 0) {
            // The field is overwritten, so the radius stays at the last computed value even if
            // radiusLevel later returns to 0. For example, a radiusLevel of 160 gives 35.
            cornerRadius = FragmentMain.radiusLevel * 0.21875f;
        }
        Bitmap origBitmap = UiUtils.drawToBitmap(iconDrawable, getWidth(), getHeight(), iconScale, iconScale, 360);
        // When no bitmap can be made, nothing is drawn for this frame.
        if (origBitmap == null) {
            return;
        }
        shader = new BitmapShader(origBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        RectF rectF = new RectF(0f, 0f, getWidth(), getHeight());
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
    }

    public void setGameIcon(Drawable gameIcon) {
        // The icons are compared by identity, so the view is redrawn only when a different object
        // is set.
        if (this.gameIcon != gameIcon) {
            this.gameIcon = gameIcon;
            invalidate();
        }
    }

    public Object getGlideTarget() {
        return glideTarget;
    }

    public void setGlideTarget(Object target) {
        this.glideTarget = target;
    }
}
