/*
 * Plays a full-screen RAM-clean animation and then closes itself. The amount from the
 * memoryCleanNum intent extra counts down to zero and fades out while a frame animation plays,
 * both started on the first window focus. When FrameAnimator reports the end through onFinished,
 * the time and amount are saved to ConfigManager, the counter is stopped and the activity finishes
 * with no transition.
 */
package cn.valnetia.gamemaster.ui;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.ui.image.FrameAnimator;

public class ActivityCleanRam extends ActivityBase implements FrameAnimator.FrameListener{

    private ImageView backAnimationView;
    private TextView memoryUnitView;
    private TextView memoryNumView;
    private FrameAnimator animationHelper;
    private boolean animationStarted;
    private int cleanNum;
    private ValueAnimator countAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory_clean);
        // Both flags let the layout extend into the system bar areas so the animation fills the
        // screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        this.backAnimationView = (ImageView) findViewById(R.id.back_animation);
        this.memoryUnitView = (TextView) findViewById(R.id.memory_unit);
        this.memoryNumView = (TextView) findViewById(R.id.memory_num);
        this.animationHelper = new FrameAnimator(R.drawable.activity_memory_clear_animation, this.backAnimationView);
        this.animationHelper.setListener(this);
        this.cleanNum = getIntent().getIntExtra("memoryCleanNum", 0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // animationStarted keeps focus regained later from restarting the animations.
        if (hasFocus && !this.animationStarted) {
            this.animationStarted = true;
            this.animationHelper.start();
            animateMemoryCount();
        }
    }

    private void animateMemoryCount() {
        // Skipping zero or negative amounts also keeps the division below from using a zero
        // cleanNum.
        if (this.cleanNum > 0) {
            this.countAnimator = ValueAnimator.ofInt(new int[]{this.cleanNum, 0});
            this.countAnimator.setDuration(2000);
            this.countAnimator.setRepeatCount(0);
            this.countAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Alpha falls with the count: cleanNum 200 showing 50 gives 0.25.
                    float factor = ((float) ((Integer) valueAnimator.getAnimatedValue()).intValue()) / ((float) ActivityCleanRam.this.cleanNum);
                    ActivityCleanRam.this.memoryNumView.setText(valueAnimator.getAnimatedValue().toString());
                    ActivityCleanRam.this.memoryNumView.setAlpha(factor);
                    ActivityCleanRam.this.memoryUnitView.setAlpha(factor);
                    // At the last frame, where the value is 0, both views are also removed from
                    // layout.
                    if (valueAnimator.getAnimatedFraction() >= 1.0f) {
                        ActivityCleanRam.this.memoryNumView.setVisibility(View.GONE);
                        ActivityCleanRam.this.memoryUnitView.setVisibility(View.GONE);
                    }
                }
            });
            this.countAnimator.start();
        }
    }

    @Override
    public void onFinished() {
        ConfigManager.getInstance().setLastCleanRamTime(System.currentTimeMillis());
        ConfigManager.getInstance().setLastCleanRamValue(this.cleanNum);
        this.animationHelper.stop();
        // end() moves a still-running counter to its final frame, so its listener hides the number
        // before the activity closes.
        if (this.countAnimator != null && this.countAnimator.isRunning()) {
            this.countAnimator.end();
        }
        finish();
        // Zero animations replace the default close transition.
        overridePendingTransition(0, 0);
    }

    // Back is ignored; the activity closes itself when the animation finishes
    @Override
    public void onBackPressed() {
    }
}
