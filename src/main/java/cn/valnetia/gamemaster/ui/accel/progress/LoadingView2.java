/*
 * Shows accelerator progress as a bare percentage. LoadingHolder writes only the number into the
 * loading text and ignores the step title, so progress 45 appears as "45%". LoadingView2 only
 * supplies that holder to AccelView.
 */
package cn.valnetia.gamemaster.ui.accel.progress;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

public class LoadingView2 extends AccelView {


    public static class LoadingHolder extends ErrorProgressView {

        private final TextView loadingText;

        LoadingHolder(Context context, @NonNull View rootView) {
            super(context, rootView);
            loadingText = rootView.findViewById(R.id.text_loading);
        }

        @Override
        public void updateView(int progress, String message) {
            loadingText.setText(String.format("%d%%", progress));
        }
    }

    public LoadingView2(@NonNull Activity activity, @NonNull View view, @NonNull ViewCallback callback) {
        super(activity, view, callback);
    }

    @Override
    protected ProgressAnimator createHolder(Context context, @NonNull View rootView) {
        return new LoadingHolder(context, rootView);
    }

}
