package cn.valnetia.gamemaster.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

/**
 * 首页模式入口旁的提示标签：显示文字时从左向右展开并淡入，动画开始和结束时回调。
 */
public class LabelAnimView extends AppCompatTextView {

    private static final long ANIM_DURATION_MS = 600L;

    private AnimStatusListener animStatusListener;
    private AnimatorSet animatorSet;

    public interface AnimStatusListener {
        void onAnimationStart();

        void onAnimationEnd();
    }

    public LabelAnimView(Context context) {
        super(context);
    }

    public LabelAnimView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LabelAnimView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextMsg(String msg) {
        setText(msg);
    }

    public void setAnimStatusListener(AnimStatusListener listener) {
        this.animStatusListener = listener;
    }

    /**
     * 播放展开动画（正在播放时重新开始）
     */
    public void startLabelAnim() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        // Expands from the left edge.
        setPivotX(0f);
        ObjectAnimator scale = ObjectAnimator.ofFloat(this, "scaleX", 0f, 1f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(scale, alpha);
        animatorSet.setDuration(ANIM_DURATION_MS);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                if (animStatusListener != null) {
                    animStatusListener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && animStatusListener != null) {
                    animStatusListener.onAnimationEnd();
                }
            }
        });
        animatorSet.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        super.onDetachedFromWindow();
    }
}
