/*
 * The constructor sets a click listener on the picture and builds a CountDownTimer, but counting
 * starts only with start. cancel stops the ticks and onFinish, while the click listener stays set.
 */
package cn.valnetia.gamemaster.ad;

import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.view.View;

import cn.valnetia.gamemaster.ui.view.AdImageView;

/**
 * 开屏广告倒计时: ticks every second, reports a tap on the picture, and finishes after the given
 * time unless cancelled.
 */
public class CountDownAd {

    public interface Callback {
        void onFinish();

        void onClick();

        void onTick(long millisUntilFinished);
    }

    private final CountDownTimer timer;

    public CountDownAd(@NonNull AdImageView imageView, @NonNull final Callback callback, long millis) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClick();
            }
        });
        // Counts down with a 1000 ms interval: with millis 3000, onTick reports roughly the
        // remaining milliseconds each second and onFinish comes at about 3000 ms.
        timer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                callback.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                callback.onFinish();
            }
        };
    }

    public void start() {
        timer.start();
    }

    public void cancel() {
        timer.cancel();
    }
}
