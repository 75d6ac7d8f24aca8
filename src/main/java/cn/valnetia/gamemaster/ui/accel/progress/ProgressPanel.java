/*
 * Progress panel built on the AccelView base; it supplies a holder that shows the bare percentage
 * and a listener with priority -1. Under AccelController's descending sort, that listener comes
 * after any listener with priority 0 or more. The holder writes only the number to its loading
 * text, switches to an error layout when it gets a message, and ignores visibility calls.
 */
package cn.valnetia.gamemaster.ui.accel.progress;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

public class ProgressPanel extends AccelView {

    public ProgressPanel(@NonNull Activity progressActivity, @NonNull View parent, @NonNull ViewCallback callback) {
        super(progressActivity, parent, callback);
    }

    @Override
    protected ProgressAnimator createHolder(Context context, @NonNull View parent) {
        return new ProgressViewHolder(context, parent);
    }

    @Override
    protected AccelController.StateListener createListener() {
        return new IdleStep();
    }

    /**
     * Inherits every callback from AccelViewListener and changes only the priority.
     */
    private class IdleStep extends AccelViewListener {
        @Override
        public int getPriority() {
            return -1;
        }
    }

    public static class ProgressViewHolder extends ProgressAnimator {

        private final TextView loadingText;
        private final View errorLayout;
        private final TextView errorText;

        ProgressViewHolder(Context context, @NonNull View parent) {
            super(context, parent);
            loadingText = parent.findViewById(R.id.text_loading);
            errorLayout = parent.findViewById(R.id.layout_error_message);
            errorText = parent.findViewById(R.id.text_error_message);
        }

        /**
         * Ignores displayText and writes the percent as a plain integer, e.g. 42 becomes "42".
         */
        @Override
        public void updateView(int percent, String displayText) {
            loadingText.setText(String.format("%d", percent));
        }

        /**
         * Hides the loading number and the inherited messageText and shows the error layout;
         * nothing in this holder shows them again.
         */
        @Override
        public void setMessage(String message) {
            loadingText.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            errorText.setText(message);
        }

        /**
         * Both visibility overrides are empty, so base-class calls to them have no effect on this
         * panel.
         */
        @Override
        void setVisibility(int visibility) {
        }

        @Override
        void setErrorVisibility(int visibility) {
        }
    }
}
