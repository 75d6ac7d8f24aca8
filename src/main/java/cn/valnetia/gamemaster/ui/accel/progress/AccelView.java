/*
 * Drives an accelerator progress screen from the AccelController's step events. AccelView
 * registers an AccelViewListener with the controller when it is built, and release() unregisters
 * it. The listener forwards each event to a ProgressAnimator holder made by the subclass's
 * createHolder, and reports success, failure or close through ViewCallback. The holder animates
 * the progress bar between the values the controller sends. On each animation frame it calls
 * updateView with the bar's current value and the current step's title, so subclasses only decide
 * how to show that pair.
 */
package cn.valnetia.gamemaster.ui.accel.progress;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

public abstract class AccelView {
    public interface ViewCallback {
        void onSucceeded();

        void onFailed(boolean showNetworkAcceleration);

        void onClosed();
    }

    /**
     * Owns the progress bar, message text and root view found under rootView. Only one
     * ObjectAnimator is active at a time, since startAnimation always cancels the previous one
     * first.
     */
    public abstract static class ProgressAnimator implements ValueAnimator.AnimatorUpdateListener {
        protected final ProgressBar progressBar;
        protected final TextView messageText;
        @NonNull
        private final View rootView;
        private final Interpolator interpolator;

        @Nullable
        private AccelController.Step currentItem;

        private ObjectAnimator animator;

        ProgressAnimator(Context context, @NonNull View rootView) {
            interpolator = AnimationUtils.loadInterpolator(context, android.R.interpolator.linear);
            this.rootView = rootView;
            progressBar = rootView.findViewById(R.id.progress_start_accel);
            messageText = rootView.findViewById(R.id.text_start_accel);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            updateView(getProgress(), getCurrentText());
        }

        /**
         * Animates the bar's "progress" property linearly from currentProgress to endProgress over
         * timedMs, with this object as the frame listener. For example (1500, 20, 60) moves the
         * bar from 20 to 60 in 1.5 s, calling updateView on each frame.
         */
        void startAnimation(long timedMs, int currentProgress, int endProgress) {
            Log.d("AccelDemo", String.format("ProgressUpdater duration=%d begin=%d end=%d state=%s", timedMs, currentProgress, endProgress,
                    currentItem == null ? "null": currentItem.getClass().getSimpleName()));
            cancelAnimation();

            animator = ObjectAnimator.ofInt(progressBar, "progress", currentProgress, endProgress);
            animator.setDuration(timedMs).setInterpolator(interpolator);
            animator.addUpdateListener(this);
            animator.start();
        }

        /**
         * Listeners and target are detached before cancel, so no frame from the old animator
         * reaches updateView or touches the bar once a new animation or step takes over.
         */
        void cancelAnimation() {
            if (animator == null) {
                return;
            }
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.setTarget(null);
            if (animator.isRunning()) {
                animator.cancel();
            }
        }

        private void setCurrentItem(AccelController.Step currentItem) {
            this.currentItem = currentItem;
        }

        int getProgress() {
            return progressBar.getProgress();
        }

        void setProgress(int progress) {
            progressBar.setProgress(progress);
        }

        void setVisibility(int code) {
            rootView.setVisibility(code);
        }

        /**
         * Returns an empty string while no step is set, so updateView never gets null from here.
         */
        String getCurrentText() {
            return currentItem == null ? "" : currentItem.getTitle();
        }

        void setText(String msg) {
            messageText.setText(msg);
        }

        public abstract void updateView(int progress, String message);

        /**
         * No-op in the base holder; subclasses may override it to show error text.
         */
        void setMessage(String msg) {
        }

        void setErrorVisibility(int code) {
        }
    }

    /**
     * Adds an error icon, looked up once under rootView, whose visibility follows
     * setErrorVisibility.
     */
    public static abstract class ErrorProgressView extends ProgressAnimator {

        private final View errorIcon;

        ErrorProgressView(Context context, @NonNull View rootView) {
            super(context, rootView);
            errorIcon = rootView.findViewById(R.id.image_error_icon);
        }

        @Override
        void setErrorVisibility(int code) {
            errorIcon.setVisibility(code);
        }

    }

    private final ProgressAnimator loadingView;

    @NonNull
    private final ViewCallback callback;
    private AccelController.StateListener progressListener;

    /**
     * The application context is passed to createHolder, so the holder keeps no reference to the
     * activity. The listener is registered at once, so callers must call release() when the view
     * goes away.
     */
    AccelView(@NonNull Activity activity, @NonNull View rootView, @NonNull ViewCallback callback) {
        this.callback = callback;
        loadingView = createHolder(activity.getApplicationContext(), rootView);
        progressListener = createListener();
        AccelController.getInstance().addItem(progressListener);
    }

    protected AccelController.StateListener createListener() {
        return new AccelViewListener();
    }


    /**
     * Unregisters the listener and drops it; after this no controller event reaches this view.
     */
    public void release() {
        AccelController.getInstance().removeItem(progressListener);
        progressListener = null;
    }

    protected abstract ProgressAnimator createHolder(Context context, @NonNull View rootView);

    protected class AccelViewListener implements AccelController.StateListener {

        @Override
        public int getPriority() {
            // Fixed priority 1, which the controller reads through getPriority.
            return 1;
        }

        @Override
        public void onStepChanged(AccelController.Step item) {
            loadingView.setCurrentItem(item);
        }

        @Override
        public void onTimedProgress(long timedMs, int currentProgress, int endProgress) {
            // A currentProgress of -1 means "continue from where the bar is now". With the bar at
            // 40, onTimedProgress(2000, -1, 80) animates 40 to 80 over two seconds.
            if (currentProgress == -1) {
                currentProgress = loadingView.getProgress();
            }
            loadingView.startAnimation(timedMs, currentProgress, endProgress);
        }

        @Override
        public void onStepFinished() {
            loadingView.cancelAnimation();
        }

        @Override
        public void onText(String msg) {
            loadingView.setText(msg);
        }

        @Override
        public void onError(String msg) {
            // The message goes to setMessage, a no-op unless the holder overrides it, and the view
            // then asks its owner to close.
            Log.w("AccelDemo", String.format("setCurrentMessage %s", msg));
            loadingView.setMessage(msg);
            callback.onClosed();
        }

        /**
         * The int is used as a View visibility code for the error icon; holders without one ignore
         * it.
         */
        @Override
        public void onPercent(int visibility) {
            loadingView.setErrorVisibility(visibility);
        }

        @Override
        public void onCode(int code) {
            // The int is used as a visibility code for the whole root view.
            loadingView.setVisibility(code);
        }

        @Override
        public void onDetail(int progress) {
            // Sets the bar directly, without starting an animation.
            loadingView.setProgress(progress);
        }

        @Override
        public void onComplete() {
            Log.i("AccelDemo", "onAccelOpenSucceeded");
            callback.onSucceeded();
        }

        @Override
        public void onCancelable(boolean showNetworkAcceleration) {
            Log.w("AccelDemo", "onAccelOpenFailed");
            callback.onFailed(showNetworkAcceleration);
        }
    }

}
