/*
 * Shows accelerator progress as the current step title followed by a percentage. SetupHolder makes
 * the progress bar visible when it is created. For a title "Setup" at progress 45 it writes
 * "Setup... 45%" into the message text. An empty title gives "... 45%".
 */
package cn.valnetia.gamemaster.ui.accel.progress;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

public class SetupView extends AccelView {

    public static class SetupHolder extends ErrorProgressView {

        SetupHolder(Context context, @NonNull View rootView) {
            super(context, rootView);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void updateView(int progress, String message) {
            String msg = String.format("%s... %d%%", message, progress);
            messageText.setText(msg);
        }
    }

    public SetupView(@NonNull Activity activity, @NonNull View view, @NonNull ViewCallback callback) {
        super(activity, view, callback);
    }

    @Override
    protected ProgressAnimator createHolder(Context context, @NonNull View rootView) {
        return new SetupHolder(context, rootView);
    }

}
