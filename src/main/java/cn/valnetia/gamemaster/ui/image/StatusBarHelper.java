/*
 * Static helpers for the system-bar colours that only act from Lollipop on; older versions and a
 * null activity return without change. The colour setters pass the colour through darken, then set
 * the window flags the system needs before it will paint a bar colour. setTranslucent instead lays
 * content out under a transparent status bar, and getStatusBarHeight gives the height to offset
 * such content by.
 */
package cn.valnetia.gamemaster.ui.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏与导航栏颜色。alpha（0-255）为盖在颜色上的黑色半透明度，0 表示原色。
 */
public class StatusBarHelper {

    private StatusBarHelper() {
    }

    public static void setStatusBarColor(Activity activity, @ColorInt int color) {
        // An alpha of 0 leaves the colour exactly as given.
        setStatusBarColor(activity, color, 0);
    }

    public static void setStatusBarColor(Activity activity, @ColorInt int color, int alpha) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        // The bar background must be drawn by the window and the translucent flag cleared,
        // otherwise setStatusBarColor has no visible effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(darken(color, alpha));
    }

    /**
     * @see #setStatusBarColor(Activity, int, int)
     */
    public static void setStatusBarTint(Activity activity, @ColorInt int color, int alpha) {
        setStatusBarColor(activity, color, alpha);
    }

    public static void setNavigationBarColor(Activity activity, @ColorInt int color, int alpha) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(darken(color, alpha));
    }

    /**
     * 内容延伸到状态栏下，状态栏透明
     */
    public static void setTranslucent(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decor = window.getDecorView();
        // OR-ing keeps the flags already set. LAYOUT_FULLSCREEN places content under the status
        // bar, and LAYOUT_STABLE keeps the insets steady as bars show or hide.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    public static int getStatusBarHeight(Context context) {
        if (context == null) {
            return 0;
        }
        // Looks up the platform's own status_bar_height dimension by name; an id of 0 means it
        // wasn't found, and the height is then 0.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    private static int darken(@ColorInt int color, int alpha) {
        // Zero or negative alpha returns the colour untouched.
        if (alpha <= 0) {
            return color;
        }
        // Alpha above 255 is clamped, and 255 gives black. For example, alpha 128 gives a ≈ 0.498,
        // so a red channel of 200 becomes (int)(99.6 + 0.5) = 100.
        float a = 1 - Math.min(alpha, 255) / 255f;
        int red = (int) (Color.red(color) * a + 0.5);
        int green = (int) (Color.green(color) * a + 0.5);
        int blue = (int) (Color.blue(color) * a + 0.5);
        // The colour's own alpha channel is kept; only red, green and blue are darkened.
        return Color.argb(Color.alpha(color), red, green, blue);
    }
}
