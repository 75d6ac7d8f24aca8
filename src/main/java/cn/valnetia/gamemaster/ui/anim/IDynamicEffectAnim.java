/*
 * Drives a two-part effect: a GIF plays one loop, pauses while a label animation runs, then plays
 * its second loop before the subclass's onFinish is called. setUp wires the GIF completion
 * listener and the label's end listener, and both of them advance the shared state field. setUp
 * dereferences drawable and labelView, so both must be assigned before it runs.
 * onVisibilityChanged then reads that state to start, resume or pause whichever part is current,
 * and moves a waiting effect (state 1) into playback. Subclasses decide readiness, the label text
 * and what finishing means.
 */
package cn.valnetia.gamemaster.ui.anim;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.valnetia.gamemaster.statistic.EventTracker;
import cn.valnetia.gamemaster.ui.utils.ActivityUtils;
import cn.valnetia.gamemaster.ui.view.LabelAnimView;

import java.io.IOException;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public abstract class IDynamicEffectAnim {
    @interface AnimationState {
    }

    // 0 不再处理, 1 等待播放, 2 开始播放, 3 标签动画, 4 继续播放gif, 5 即将结束
    @AnimationState
    int state = 1;

    Context context;

    LabelAnimView labelView;

    GifDrawable drawable;

    GifImageView gifView;

    Fragment fragment;

    //界面是否已经初始化
    boolean initialized = false;

    boolean paused;

    /**
     * Returns null when the raw resource cannot be decoded, after printing the stack trace;
     * playOrStop accepts that null and does nothing.
     */
    public static GifDrawable loadGif(@NonNull Context context, @NonNull int rawId) {
        try {
            GifDrawable drawable = new GifDrawable(context.getResources(), rawId);
            return drawable;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    static void playOrStop(GifDrawable drawable, boolean play) {
        if (drawable != null) {
            if (play) {
                drawable.start();
            } else {
                drawable.stop();
            }
        }
    }

    /**
     * 开始加载动画，并设置监听事件
     */
    void setUp() {
        // Two loops: the first ends in the label phase and the second ends the effect, matching
        // the loopNumber checks below.
        drawable.setLoopCount(2);
        drawable.addAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationCompleted(int loopNumber) {
                // loopNumber counts completed loops from 0, so 0 is the end of the first pass and
                // 1 the end of the second.
                if (0 == loopNumber) {
                    state = 3;
                    ActivityUtils.setVisibility(labelView, View.VISIBLE);
                    // The GIF is held stopped while the label animates; onAnimEnd restarts it for
                    // the second loop.
                    playOrStop(drawable, false);
                    labelView.startAnim();
                } else if (1 == loopNumber) {
                    state = 5;
                    onFinish();
                }
            }
        });
        labelView.setTextMsg(getTextMsg());
        labelView.setAnimStatusListener(new LabelAnimView.AnimStatusListener() {
            @Override
            public void onAnimStart() {
            }

            @Override
            public void onAnimEnd() {
                //动画执行完之后才开始播放gif
                state = 4;
                playOrStop(drawable, true);
            }
        });
        setGifDrawable();
        showLabel();
        // The GIF is left stopped after setup; playback starts only when onVisibilityChanged sees
        // state 1, 2 or 4.
        playOrStop(drawable, false);
        initialized = true;
    }

    /**
     * Lets setGifDrawable attach the drawable once; it stays false if isReady returned false
     * during setUp.
     */
    private boolean drawableSet = false;

    private void setGifDrawable() {
        if(drawableSet) return;
        if (isReady()) {
            gifView.setImageDrawable(drawable);
            drawableSet = true;
        }
    }

    private boolean labelShown = false;

    /**
     * Only records that the label step passed while ready; the label itself is made visible by the
     * GIF completion listener.
     */
    private void showLabel() {
        if(labelShown) return;
        if (isReady()) {
            labelShown = true;
        }
    }

    public abstract boolean isPlayable();

    public abstract boolean isPending();

    public abstract boolean isReady();

    public abstract void start();

    public abstract boolean isRunning();

    public abstract void onFinish();

    public abstract String getTextMsg();

    public abstract void onPlayChanged(boolean play);

    /**
     * When visible, state 4 resumes the GIF, 1 becomes 2 and starts it, 2 starts it, 3 restarts
     * the label animation, and 5 or any other value calls onFinish. When hidden, only the GIF is
     * stopped; a running label animation is not touched here.
     */
    void onVisibilityChanged(boolean visible, boolean checkFragment) {
        if (state == 0) return;
        // When the fragment is checked, a null fragment counts as not visible, so playback is stopped.
        boolean fragmentVisible = !checkFragment || (fragment != null && fragment.getUserVisibleHint());
        if (visible && fragmentVisible) {
            switch (state) {
                case 4:
                    playOrStop(drawable, true);
                    break;
                case 1:
                    // Reported only on leaving state 1, which happens once per instance unless
                    // state is set back to 1.
                    if (this instanceof TrebleChannelAnim && context != null) {
                        //多频回程带宽提速－上传播放一次
                        EventTracker.report(context, EventTracker.TrackEvent.ACCELERATE_TREBLE_CHANNEL_UPGRADE_GIF);
                    }
                    state = 2;
                    // 继续执行播放
                case 2:
                    playOrStop(drawable, true);
                    break;
                case 3:
                    labelView.startAnim();
                    break;
                default:
                    onFinish();
            }
        } else {
            playOrStop(drawable, false);
        }
    }
}
