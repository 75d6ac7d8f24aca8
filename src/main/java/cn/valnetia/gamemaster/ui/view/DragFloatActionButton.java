/*
 * A floating action button the user can drag inside its parent; when released away from an edge,
 * it animates to the left or right edge depending on where the finger lifted. ACTION_DOWN records
 * the starting raw point and the parent size. ACTION_MOVE shifts the button by the finger's delta,
 * clamped to the parent, and ACTION_UP starts the snap animation. isAtEdge decides whether the
 * event also reaches the normal button handling, which is what makes clicks work only while the
 * button rests on an edge.
 */
package cn.valnetia.gamemaster.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * 可拖动的悬浮按钮，松手后吸附到左右边缘
 * 基于{@link FloatingActionButton}
 */
public class DragFloatActionButton extends FloatingActionButton {

    /**
     * Last raw screen point, updated only after a real move so the next delta is measured from
     * there.
     */
    private int lastRawY;
    private int lastRawX;
    /**
     * Parent size captured on each ACTION_DOWN. While either dimension is zero, moves are ignored.
     */
    private int parentHeight;
    private int parentWidth;
    /**
     * True after a move that changed the position. It stays true through ACTION_UP, so a dragged
     * button is never treated as at the edge for that gesture.
     */
    private boolean dragging;

    public DragFloatActionButton(Context context) {
        super(context);
    }

    public DragFloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragFloatActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates are used so the delta is not affected by the button moving under
        // the finger.
        final int rawX = (int) event.getRawX();
        final int rawY = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                setPressed(true);
                dragging = false;
                //告知父布局不要拦截本次触摸消息
                getParent().requestDisallowInterceptTouchEvent(true);
                lastRawX = rawX;
                lastRawY = rawY;
                //记录父布局的高度和宽度
                if (getParent() != null) {
                    ViewGroup parentView = (ViewGroup) getParent();
                    parentHeight = parentView.getHeight();
                    parentWidth = parentView.getWidth();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (parentHeight <= 0 || parentWidth == 0) {
                    dragging = false;
                } else {
                    dragging = true;
                    int dx = rawX - lastRawX;
                    int dy = rawY - lastRawY;
                    //移动的距离为0时不算拖动
                    int distance = (int) Math.sqrt(dx * dx + dy * dy);
                    if (distance == 0) {
                        dragging = false;
                    } else {
                        float x = getX() + dx;
                        float y = getY() + dy;
                        // check bounds  x means left y means top
                        x = x < 0 ? 0 : x > parentWidth - getWidth() ? parentWidth - getWidth() : x;
                        // The first pass looks at the current position: above the top gives 0,
                        // past the bottom gives the bottom limit, otherwise the new y. setY then
                        // clamps the result into [0, parentHeight - height].
                        y = getY() < 0
                                ? 0
                                : getY() + getHeight() > parentHeight
                                ? parentHeight - getHeight()
                                : y;
                        setX(x);
                        setY(y > parentHeight - getHeight() ? parentHeight - getHeight() : (y < 0 ? 0 : y));
                        lastRawX = rawX;
                        lastRawY = rawY;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (!isAtEdge()) {
                    //恢复按压效果
                    setPressed(false);
                    // A release at raw x of half the parent width or more snaps right, e.g. rawX ≥
                    // 540 for a 1080-wide parent. xBy moves by the remaining distance to the right
                    // limit, while the left snap animates x to 0.
                    if (rawX >= parentWidth / 2) {
                        //靠右吸附
                        animate().setInterpolator(new DecelerateInterpolator()).setDuration(500)
                                .xBy(parentWidth - getWidth() - getX()).start();
                    } else {
                        //靠左吸附
                        ObjectAnimator oa = ObjectAnimator.ofFloat(this, "x", getX(), 0.0f);
                        oa.setInterpolator(new DecelerateInterpolator());
                        oa.setDuration(500);
                        oa.start();
                    }
                }
                break;
            default:
                break;
        }
        //不在边缘时总是消耗事件
        return !isAtEdge() || super.onTouchEvent(event);
    }

    /**
     * Exact float comparison with the two resting positions that the snap animations reach. When
     * this is false the touch method consumes the event without calling super, so no click fires.
     * At an edge, the event goes to FloatingActionButton for click handling.
     */
    private boolean isAtEdge() {
        return !dragging && (getX() == 0 || getX() == parentWidth - getWidth());
    }

}
