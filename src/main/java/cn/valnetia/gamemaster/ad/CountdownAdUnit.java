/*
 * Ad unit driven by timers instead of real ad content. load reports onAdLoaded after two seconds.
 * show reports onAdShown at once and onAdClosed two seconds later.
 */
package cn.valnetia.gamemaster.ad;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;

/**
 * 倒计数类广告.
 */
class CountdownAdUnit extends AdUnit {

    private boolean loaded;

    CountdownAdUnit(String codeId, @Nullable final AdUnitListener adUnitListener) {
        super(codeId, adUnitListener);
    }

    @Override
    public void load(Context context) {
        // A single two-second interval, so onTick does no work and onFinish marks the unit loaded;
        // CountDownTimer posts through the creating thread's Looper, so call this from a thread
        // that has one.
        CountDownTimer countDownTimer = new CountDownTimer(2000, 2000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                loaded = true;
                AdUnitListener listener = CountdownAdUnit.this.listener;
                if (listener != null) {
                    listener.onAdLoaded(CountdownAdUnit.this);
                }
            }
        };
        countDownTimer.start();
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void show() {
        // Nothing happens before load finishes or when there is no listener; loaded is never
        // reset, so show can repeat.
        if (isLoaded()) {
            // Captured once so that onAdClosed reaches the same listener that got onAdShown.
            final AdUnitListener listener = this.listener;
            if (listener != null) {
                listener.onAdShown(CountdownAdUnit.this);
                CountDownTimer countDownTimer = new CountDownTimer(2000, 2000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        listener.onAdClosed(CountdownAdUnit.this);
                    }
                };
                countDownTimer.start();
            }
        }
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume(Context context) {
    }

    @Override
    public void release(Context context) {
    }

}
