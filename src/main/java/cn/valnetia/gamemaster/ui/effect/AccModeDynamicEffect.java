/*
 * Runs the GIF-and-label animation for the accelerate-mode entry through the state machine in
 * DynamicEffect. isAnimationEnable decides whether it may run and can cancel it permanently.
 * initAnimation loads the GIF and starts the sequence, or falls back to the static icon.
 * refreshAnimation2 passes the current enable and ready results to updateAnimation.
 */
package cn.valnetia.gamemaster.ui.effect;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.ui.ActivityAccelMode;
import cn.valnetia.gamemaster.ui.view.LabelAnimView;

import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.network2.NetworkState;

import pl.droidsonroids.gif.GifImageView;

public class AccModeDynamicEffect extends DynamicEffect {

    public AccModeDynamicEffect(@NonNull Context context, @NonNull LabelAnimView labelView, @NonNull GifImageView gifView, @NonNull Fragment fragment) {
        this.context = context;
        this.labelView = labelView;
        this.gifView = gifView;
        this.fragment = fragment;
        // shown stays false until startAnimation runs, so refreshAnimation2 does nothing before a
        // successful initAnimation.
        super.shown = false;
    }

    @Override
    public boolean isAnimationEnable() {
        if (cancelled) return false;
        if (context == null) return false;
        // 已登录且当前不是普通加速模式时，取消动画
        if (AccountManager.isLoggedIn() &&
                (AccelSettings.AccelMode.ACCEL_MODE_ORDINARY.ordinal() != ActivityAccelMode.getCurrentModeOrdinal())) {
            // Cancelling makes this lasting: cancelled stays true, so later calls return false
            // even if the mode returns to ordinary.
            cancelAnimation();
            return false;
        }
        boolean enabled;
        ConfigManager config = ConfigManager.getInstance();
        // With the flag off the animation is always enabled. With it on, an animation already past
        // STATE_IDLE keeps running; otherwise mobile data must be enabled and the active network
        // must be mobile. Example: flag on, still idle, on Wi-Fi gives false.
        if (config.hasCommonFlagBit61()) {//   是否开启了动画旗标位
            if (isAnimationOn2()) {//  动画已开启
                return true;
            }
            if (NetworkState.isMobileDataEnabled(context) && NetworkInfoProvider.getInstance().isMobile()) {
                enabled = true;
            } else {
                enabled = false;
            }
        } else {
            enabled = true;
        }
        return enabled;
    }


    @Override
    public boolean isAnimationOn2() {
        return STATE_IDLE != animationState;
    }

    @Override
    public boolean isAnimationReady() {
        return super.gifDrawable != null;
    }

    @Override
    public void initAnimation() {
        gifDrawable = loadGif(context, R.drawable.acc_mode_gif_circle);
        animationState = STATE_IDLE;
        if (isAnimationReady()) {
            startAnimation();
        } else {
            // If the GIF failed to load, isAnimationReady stays false, so updateAnimation ignores
            // later refreshes.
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
        boolean accModeAnimationEnable = isAnimationEnable();
        boolean accModeAnimationReady = isAnimationReady();
        Log.d("DynamicEffectAnim", "AccModeDynamicEffect [refreshAnimation()] accModeAnimationEnable = " +
                accModeAnimationEnable + ",accModeAnimationReady = " + accModeAnimationReady + ",run = " + show);
        // show is passed as the enable flag, and the combined enable-and-ready result as the ready
        // flag.
        updateAnimation(show, accModeAnimationEnable && accModeAnimationReady);
    }

    @Override
    public void cancelAnimation() {
        super.cancelled = true;
        if (context == null) return;
        // gifDrawable is kept, unlike in AccUpgradeDynamicEffect, so isAnimationReady stays true
        // after cancelling.
        if (isAnimationReady()) {
            setGifPlaying(gifDrawable, false);
            gifView.setImageDrawable(context.getDrawable(R.drawable.home_nav_mode_icon));
        }
    }



    @Override
    public String getTipText() {
        return context.getResources().getString(R.string.fragment_main_acc_mode);
    }

}
