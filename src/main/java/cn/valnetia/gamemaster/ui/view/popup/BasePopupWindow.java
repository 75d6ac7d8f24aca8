/*
 * Abstract popup base that wraps a subclass-built view in a wrap-content LinearLayout and places
 * it relative to an anchor view. The constructor stores the activity and anchor, builds the
 * content through createContentView, then sets focus, outside-touch closing, background and
 * animation. showAtAnchor widens the window past the anchor, measures the content height, and
 * picks coordinates from positionMode, with getCustomLocation supplying them in mode 3.
 */
package cn.valnetia.gamemaster.ui.view.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cn.valnetia.gamemaster.R;

import com.dalvolin.file.DensityUtils;

public abstract class BasePopupWindow extends PopupWindow {
    private Activity activity;
    // 0: above the anchor, 1: at the anchor's position, 3: custom location
    private int positionMode = 0;
    private View anchorView;
    private LinearLayout contentLayout;

    /**
     * createContentView runs inside this constructor, before any subclass field initializers, so
     * fields a subclass sets in it must have no initializers of their own.
     */
    public BasePopupWindow(@NonNull Activity activity, @NonNull View anchorView) {
        super(activity);
        this.activity = activity;
        this.anchorView = anchorView;
        setupContent(activity);
        setupWindow();
        setAnimationStyle(R.style.common_pop_windows_anim);
    }

    private void setupContent(@NonNull Context context) {
        contentLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(layoutParams);
        View contentView = createContentView();
        contentLayout.addView(contentView);
        setContentView(contentLayout);
    }

    @NonNull
    public abstract View createContentView();

    private void setupWindow() {
        // 指定窗体获取焦点
        setFocusable(true);
        // 点击外部关闭窗体
        setOutsideTouchable(true);
        // 指定输入法的显示模式
        setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
        Drawable drawable = getActivity().getDrawable(R.drawable.shape_feed_back_chose_list);
        setBackgroundDrawable(drawable);
    }


    public void setPositionMode(int positionMode) {
        this.positionMode = positionMode;
    }

    @NonNull
    public Activity getActivity() {
        return activity;
    }

    @NonNull
    public View getAnchorView() {
        return anchorView;
    }

    public void showAtAnchor() {
        View anchorView = getAnchorView();
        // The popup is 16dp wider than the anchor, and mode 0 shifts it 8dp left, so it overhangs
        // 8dp on each side; if dpToPx gives 32 for 16dp and 16 for 8dp, a 300px anchor yields
        // width 332 and x = anchorX - 16.
        int anchorWidth = anchorView.getWidth() + DensityUtils.dpToPx(getActivity(), 16.0F);
        setWidth(anchorWidth);
        // measure(0, 0) passes UNSPECIFIED specs, so the height read next is the content's natural
        // height even though no layout pass has run before showing.
        contentLayout.measure(0, 0);
        int contentViewHeight = contentLayout.getMeasuredHeight();
        int[] anchorLocation = new int[2];
        anchorView.getLocationInWindow(anchorLocation);
        int x = 0;
        int y = 0;
        // Any mode other than 0, 1 and 3, or a null custom point, leaves x and y at 0, the
        // window's top-left corner.
        if (positionMode != 0) {
            if (positionMode != 1) {
                if (positionMode == 3) {
                    Point customPoint = getCustomLocation();
                    if (customPoint != null) {
                        x = customPoint.x;
                        y = customPoint.y;
                    }
                }
            } else {
                x = anchorLocation[0];
                y = anchorLocation[1];
            }
        } else {
            x = anchorLocation[0] - DensityUtils.dpToPx(getActivity(), 8.0F);
            // For example, with anchor top 500 and content height 200, y = 500 - 200 = 300, so
            // the popup's bottom edge sits on the anchor's top edge.
            y = anchorLocation[1] - contentViewHeight;
        }
        // With NO_GRAVITY, x and y are offsets from the window's top-left, matching the
        // getLocationInWindow values used above.
        super.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * Gives the point used in mode 3; subclasses override it, and this default null puts the popup
     * at 0,0.
     */
    @Nullable
    public Point getCustomLocation() {
        return null;
    }

}
