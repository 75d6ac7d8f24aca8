/*
 * Base for mode-icon animations: a GIF in gifView plus a text label in labelView, advanced by a
 * small state machine. startAnimation sets the GIF to two loops and wires listeners. After the
 * first loop the GIF pauses and the label animation starts, and the label's start resumes the GIF.
 * The end of the second loop sets STATE_FINISH and calls cancelAnimation. Subclasses call
 * updateAnimation on refresh to resume, pause or cancel according to the state and fragment
 * visibility.
 */
package cn.valnetia.gamemaster.ui.effect;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.LabelAnimView;

import java.io.IOException;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public abstract class DynamicEffect {

    /**
     * Holds one of the STATE_ constants. It starts at STATE_IDLE, and the listeners and
     * updateAnimation move it forward.
     */
    int animationState = 1;// 动画状态

    boolean shown = false;//是否有过显示

    //标记动画关闭状态，当关闭后任何显示都不可继续
    boolean cancelled = false;

    static final int STATE_IDLE = 1; //未开始
    static final int STATE_GIF_START = 2;// gif开始播放
    static final int STATE_LABEL_ANIM = 3;// 文字动画状态
    static final int STATE_GIF_STOP = 4;// 文字动画开始后gif继续播放
    static final int STATE_FINISH = 5;//应当结束

    LabelAnimView labelView;
    GifImageView gifView;
    GifDrawable gifDrawable;
    Context context;
    // 由DynamicEffectManager传入，用来判断可见性
    Fragment fragment;
    private boolean imageSet = false;
    private boolean textSet = false;


    abstract public String getTipText();

    /**
     * Returns null if the resource cannot be found or decoded, which subclasses treat as not
     * ready.
     */
    static GifDrawable loadGif(@NonNull Context context, @DrawableRes int drawableId) {
        try {
            GifDrawable result = new GifDrawable(context.getResources(), drawableId);
            return result;
        } catch (IOException | Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }


    static void setGifPlaying(GifDrawable drawable, boolean isPlay) {
        if (drawable == null) {
            return;
        }
        if (isPlay) {
            drawable.start();
        } else {
            drawable.stop();
        }
    }

    /**
     * Needs a non-null gifDrawable, so subclasses call it only after isAnimationReady passes. The
     * GIF is shown but left stopped, and shown becomes true so refreshAnimation2 starts acting.
     */
    void startAnimation() {
        gifDrawable.setLoopCount(2);
        gifDrawable.addAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationCompleted(int i) {
                // The argument is the index of the completed loop: 0 is the first of the two loops
                // and 1 the last.
                if (0 == i) {// 结束播放，停止
                    animationState = STATE_LABEL_ANIM;
                    UiUtils.setVisibilityIfChanged(labelView, View.VISIBLE);
                    setGifPlaying(gifDrawable, false);
                    labelView.startLabelAnim();
                } else if (1 == i) {
                    animationState = STATE_FINISH;
                    cancelAnimation();
                }

            }
        });
        labelView.setTextMsg(getTipText());
        labelView.setAnimStatusListener(new LabelAnimView.AnimStatusListener() {
            @Override
            public void onAnimationStart() {
                animationState = STATE_GIF_STOP;
                setGifPlaying(gifDrawable, true);
            }

            @Override
            public void onAnimationEnd() {

            }
        });

        setImageIfReady();
        setTextIfReady();
        setGifPlaying(gifDrawable, false);//停止动画播放
        shown = true;
    }

    /**
     * imageSet makes sure the drawable is put into gifView only once per instance.
     */
    private void setImageIfReady() {
        if (imageSet) {
            return;
        }
        if (isAnimationReady()) {
            gifView.setImageDrawable(gifDrawable);
            imageSet = true;
        }
    }

    private void setTextIfReady() {
        if (textSet) {
            return;
        }
        if (isAnimationReady()) {
            textSet = true;
        }
    }

    abstract public boolean isAnimationEnable();// 判断动画是否应当开启

    abstract public boolean isAnimationOn2();// 动画已经开启

    abstract public boolean isAnimationReady();// 判断前提条件是否满足


    abstract public void initAnimation();


    abstract public boolean isShown();

    void updateAnimation(boolean animationEnable, boolean animationReady) {
        if (animationState == 0) {
            return;
        }
        // When not ready, nothing changes. When ready but disabled or not visible to the user, the
        // GIF is paused and the state kept, so a later refresh resumes from the same step.
        if (animationReady) {
            // 以fragment的可见性作为动画的可见性
            boolean userVisibleHint = fragment != null && fragment.getUserVisibleHint();
            if (animationEnable && userVisibleHint) {
                switch (animationState) {
                    // There is no break: the idle case records STATE_GIF_START and falls through
                    // to start the GIF.
                    case STATE_IDLE:
                        if (this instanceof AccUpgradeDynamicEffect && context != null) {
                            //统计数据
                            StatReporter.reportEvent(context,
                                    StatReporter.StatEvent.ACCELERATE_TREBLE_CHANNEL_UPGRADE_GIF);
                        }
                        animationState = STATE_GIF_START;
                    case STATE_GIF_START:
                        setGifPlaying(gifDrawable, true);
                        break;
                    case STATE_LABEL_ANIM:
                        labelView.startLabelAnim();
                        break;
                    case STATE_GIF_STOP:
                        setGifPlaying(gifDrawable, true);
                        break;
                    // STATE_FINISH and any unknown state end the effect through cancelAnimation.
                    default:
                        cancelAnimation();
                        break;
                }
            } else {
                setGifPlaying(gifDrawable, false);
            }
        }
    }

    abstract public void refreshAnimation2(boolean show);

    abstract public void cancelAnimation();

}
