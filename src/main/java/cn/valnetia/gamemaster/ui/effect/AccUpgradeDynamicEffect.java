/*
 * Runs the same GIF-and-label sequence as AccModeDynamicEffect, for the accelerate-upgrade prompt.
 * It is enabled while ConfigManager reports the play-mode animation status as changed and
 * acceleration is available for the current mode. cancelAnimation saves that status through
 * ConfigManager and releases the GIF. updateAnimation reports a statistics event when this effect
 * leaves STATE_IDLE.
 */
package cn.valnetia.gamemaster.ui.effect;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.ui.ActivityAccelMode;
import cn.valnetia.gamemaster.ui.NetworkModePrompter;
import cn.valnetia.gamemaster.ui.view.LabelAnimView;

import pl.droidsonroids.gif.GifImageView;

public class AccUpgradeDynamicEffect extends DynamicEffect {

    public AccUpgradeDynamicEffect(@NonNull Context context, @NonNull LabelAnimView labelView, @NonNull GifImageView gifView, @NonNull Fragment fragment) {
        this.context = context;
        this.labelView = labelView;
        this.gifView = gifView;
        this.fragment = fragment;
        super.shown = false;
    }

    @Override
    public boolean isAnimationEnable() {
        if (context == null) return false;
        // The config flag is checked first; only then is NetworkModePrompter asked about the
        // current mode ordinal.
        if (!ConfigManager.getInstance().isAccPlayModeAnimStatusChanged()) return false;

        return NetworkModePrompter.isAccelAvailableAt(ActivityAccelMode.getCurrentModeOrdinal(), context);
    }

    @Override
    public boolean isAnimationOn2() {
        Log.d("DynamicEffectAnim", "AccUpgradeDynamicEffect [isAnimationOn()] animationState = " + animationState);
        return STATE_IDLE != animationState;
    }

    @Override
    public boolean isAnimationReady() {
        return super.gifDrawable != null;
    }

    @Override
    public void initAnimation() {
        gifDrawable = loadGif(context, R.drawable.acc_mode_gif_circle);
        animationState = STATE_IDLE;//重新初始化时状态置回初值
        if (isAnimationReady()) {
            startAnimation();
        } else {
            gifDrawable = null;
            gifView.setImageDrawable(context.getDrawable(R.drawable.home_nav_mode_icon));
        }
    }

    @Override
    public boolean isShown() {
        return shown;
    }

    @Override
    public void refreshAnimation2(boolean show) {
        if (!isShown()) {
            return;
        }
        // This reads the config flag directly instead of calling isAnimationEnable, so the mode
        // availability check is not applied on refresh.
        boolean accPlayModeAnimationEnable = ConfigManager.getInstance().isAccPlayModeAnimStatusChanged();
        boolean accPlayModeAnimationReady = isAnimationReady();
        Log.d("DynamicEffectAnim", "AccUpgradeDynamicEffect [refreshAnimation()] accPlayModeAnimationEnable = " +
                accPlayModeAnimationEnable + ",accPlayModeAnimationReady = " + accPlayModeAnimationReady + ",run = " + show);
        updateAnimation(show, accPlayModeAnimationEnable && accPlayModeAnimationReady);
    }

    @Override
    public void cancelAnimation() {
        // With a null context, nothing is saved or stopped.
        if (context == null) return;
        ConfigManager.getInstance().saveAccPlayModeAnimStatus();
        if (isAnimationReady()) {
            setGifPlaying(gifDrawable, false);
            gifView.setImageDrawable(context.getDrawable(R.drawable.home_nav_mode_icon));
            // Nulling the drawable makes isAnimationReady false, so updateAnimation ignores any
            // later refresh.
            gifDrawable = null;
        }
    }

    @Override
    public String getTipText() {
        return context.getResources().getString(R.string.fragment_main_acc_upgrade_mode);
    }

}
