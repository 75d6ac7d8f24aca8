/*
 * Converts dp to pixels using the density in the Context's DisplayMetrics, and reports the display
 * size in pixels from those same metrics.
 */
package com.dalvolin.file;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

/**
 * dp 与像素的换算
 */
public class DensityUtils {

    public static float dpToPxFloat(@NonNull Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** 四舍五入到整数像素 */
    public static int dpToPx(@NonNull Context context, float dp) {
        // Math.round rounds halves up: density 2.75 and 10 dp give 27.5, which becomes 28.
        return Math.round(dpToPxFloat(context, dp));
    }

    /** 屏幕宽高（像素） */
    @NonNull
    public static Point getScreenSize(@NonNull Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
