/*
 * Base popup that wraps a subclass-supplied content view in a wrap-content LinearLayout and shows
 * it relative to an anchor view. The constructor builds the container, sets focus, outside-touch
 * dismissal and background, and applies the animation style. Because of this, createContentView is
 * called from the superclass constructor, before any subclass field initialisers run. showAtAnchor
 * sizes the window from the anchor, measures the container and places it by the location mode set
 * through setLocation.
 */
package cn.valnetia.gamemaster.ui.view.popWindows;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.valnetia.gamemaster.R;

import com.dalvolin.file.DensityUtils;

public abstract class CommonPopWindows extends PopupWindow {
    private Activity activity;
    private View anchor;
    private LinearLayout container;

    public @interface PopLocation {
    }

    @PopLocation
    private int location = 0;

    public void setLocation(@PopLocation int location) {
        this.location = location;
    }

    public CommonPopWindows(@NonNull Activity activity, @NonNull View anchor) {
        super(activity);
        this.activity = activity;
        this.anchor = anchor;
        buildContainer(activity);
        setupWindow();
        setAnimationStyle(R.style.common_pop_windows_anim);
    }

    @NonNull
    public Activity getActivity() {
        return this.activity;
    }

    @NonNull
    public View getAnchor() {
        return this.anchor;
    }

    private void buildContainer(@NonNull Context context) {
        container = new LinearLayout(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(lp);
        container.addView(createContentView());
        setContentView(container);
    }

    private void setupWindow() {
        setFocusable(true);
        setOutsideTouchable(true);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        Drawable background = getActivity().getDrawable(R.drawable.shape_feed_back_chose_list);
        setBackgroundDrawable(background);
    }

    /**
     * 用来规范如何设置写在popWindows主体
     *
     * @return View
     */
    @NonNull
    public abstract View createContentView();

    /**
     * Used only when location is 3; returning null leaves the popup at window position (0, 0).
     */
    @Nullable
    public Point getCustomLocation() {
        return null;
    }

    public void showAtAnchor() {
        final View anchor = getAnchor();
        // The extra 16dp, together with the 8dp left shift in mode 0, makes the popup overhang the
        // anchor by 8dp on each side; other modes keep this width but not the shift.
        setWidth(anchor.getWidth() + DensityUtils.dpToPx(getActivity(), 16.0F));
        // Both specs are 0, i.e. UNSPECIFIED, so the height read next is the content's natural
        // height.
        container.measure(0, 0);
        final int contentViewHeight = container.getMeasuredHeight();
        int left = 0;
        int top = 0;
        final int[] pos = new int[2];
        // Coordinates are relative to the window, matching the offsets that showAtLocation takes
        // with NO_GRAVITY.
        anchor.getLocationInWindow(pos);
        // 0 在锚点上方, 1 锚点位置, 3 自定义位置
        switch (location) {
            case 0:
                left = pos[0] - DensityUtils.dpToPx(getActivity(), 8.0F);
                // Example: anchor top 500, content height 120 gives top 380. The popup's bottom
                // edge then sits on the anchor's top edge.
                top = pos[1] - contentViewHeight;
                break;
            case 3:
                Point point = getCustomLocation();
                if (point != null) {
                    left = point.x;
                    top = point.y;
                }
                break;
            case 1:
                left = pos[0];
                top = pos[1];
                break;
        }
        // Any location value without a case, such as 2, leaves left and top at 0.
        super.showAtLocation(anchor, Gravity.NO_GRAVITY, left, top);
    }
}
