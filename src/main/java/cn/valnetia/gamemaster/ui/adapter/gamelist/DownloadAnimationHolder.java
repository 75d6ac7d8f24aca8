/*
 * Extends GameViewHolder with a Lottie animation over a background frame that plays while a game
 * is downloading or updating. The constructor and bindStatus both stop the animation, so every
 * bind starts idle. showProgressState turns it on for DOWNLOADING or UPDATING and off for the
 * waiting states, and hideWaitAndCancel turns it off again. Clicks on the background go to the
 * inherited clickListener.
 */
package cn.valnetia.gamemaster.ui.adapter.gamelist;

import android.view.View;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.DisplayGame;

import com.airbnb.lottie.LottieAnimationView;

/**
 * 下载更新动画的holder
 */
class DownloadAnimationHolder extends GameViewHolder {

    private final View animationBg;
    private final LottieAnimationView animationView;

    DownloadAnimationHolder(View itemView) {
        super(itemView);
        this.animationBg = itemView.findViewById(R.id.frame_download_game_animation_bg);
        this.animationView = (LottieAnimationView) itemView.findViewById(R.id.download_game_animation);

        // Starts idle so a new row never shows a running animation before its status is bound.
        this.setAnimating(false);
        // The listener may still be null at construction; bindStatus attaches it again on every
        // bind.
        if (clickListener != null) {
            animationBg.setOnClickListener(clickListener);
        }
    }

    @Override
    public void bindStatus(DisplayGame.GameStatus gameStatus) {
        super.bindStatus(gameStatus);

        // The download and update frames also stay visible in their paused states, while
        // DownloadProgressHolder shows them only for DOWNLOAD and UPDATE.
        downloadFrame.setVisibility(gameStatus.equals(DisplayGame.GameStatus.DOWNLOAD) || gameStatus.equals(DisplayGame.GameStatus.DOWNLOAD_PAUSE) ?
                View.VISIBLE : View.GONE);
        updateFrame.setVisibility(gameStatus.equals(DisplayGame.GameStatus.UPDATE) || gameStatus.equals(DisplayGame.GameStatus.UPDATE_PAUSE) ?
                View.VISIBLE : View.GONE);
        animationBg.setOnClickListener(clickListener);
        this.setAnimating(false);
    }

    /**
     * Either shows the background and plays the animation, or hides the background and cancels the
     * animation. Each step checks the current state first, so repeated calls change nothing. It
     * returns early if either view is missing from the layout.
     */
    private void setAnimating(boolean animating) {
        if (animationBg == null || animationView == null) {
            return;
        }
        if (animating) {
            if (View.GONE == animationBg.getVisibility()) {
                animationBg.setVisibility(View.VISIBLE);
            }
            if (!animationView.isAnimating()) {
                animationView.playAnimation();
            }
        } else {
            if (animationBg.getVisibility() == View.VISIBLE) {
                animationBg.setVisibility(View.GONE);
            }
            if (animationView.isAnimating()) {
                animationView.cancelAnimation();
            }
        }
    }

    @Override
    void hideWaitAndCancel() {
        super.hideWaitAndCancel();
        this.setAnimating(false);
    }

    @Override
    void showProgressState() {
        super.showProgressState();
        DisplayGame.GameStatus status = displayGame.getGameStatus();
        if (status == DisplayGame.GameStatus.DOWNLOADING || status == DisplayGame.GameStatus.UPDATING) {
            this.setAnimating(true);
        } else if (status == DisplayGame.GameStatus.WAITTINGDOWNLOAD || status == DisplayGame.GameStatus.WAITTINGUPDATE) {
            this.setAnimating(false);
        }
    }
}
