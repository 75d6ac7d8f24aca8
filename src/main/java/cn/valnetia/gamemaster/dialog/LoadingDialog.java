/*
 * Keeps at most one loading spinner for the whole app, in static fields. show builds a new spinner
 * unless one is already showing for the same activity. setMessage changes the text under it.
 * dismiss or hide clear the fields and close the window. All three entry points are synchronized
 * on the class, so the static dialog and its message view change together.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * 加载中弹窗: one app-wide spinner with an optional message. show replaces a spinner still shown
 * for another activity.
 */
public class LoadingDialog {

    /**
     * The current spinner, or null when none is shown. It is always set and cleared together with
     * messageView.
     */
    @Nullable
    private static Dialog dialog;
    @Nullable
    private static TextView messageView;

    public static synchronized void show(@Nullable Activity activity) {
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        // A second show for the same activity while the spinner is up does nothing, so repeated
        // calls don't stack spinners. A spinner owned by another activity falls through and is
        // replaced.
        if (dialog != null && dialog.getOwnerActivity() == activity && dialog.isShowing()) {
            return;
        }
        // This clears the static fields and closes any earlier spinner before the new one is
        // built.
        dismiss();
        Dialog d = new Dialog(activity, R.style.TransDialogTheme);
        d.setOwnerActivity(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 16 dp turned into pixels; for example, a density of 2.0 gives 32 px on each side.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(activity));
        TextView text = new TextView(activity);
        text.setGravity(Gravity.CENTER);
        // The text starts hidden; a message set before this show was held by the old view and is
        // lost.
        text.setVisibility(View.GONE);
        layout.addView(text);
        d.setContentView(layout);
        // Neither back nor outside taps close the spinner; only dismiss or hide do.
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);
        dialog = d;
        messageView = text;
        d.show();
    }

    /**
     * Text under the spinner; null or empty hides it.
     */
    public static synchronized void setMessage(@Nullable String message) {
        // With no spinner showing the message is dropped, not kept for the next show.
        if (messageView != null) {
            messageView.setText(message);
            messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
    }

    public static synchronized void dismiss() {
        Dialog d = dialog;
        // The fields are cleared before the window check, so the state resets even when the window
        // itself is left alone.
        dialog = null;
        messageView = null;
        if (d != null && d.isShowing()) {
            Activity owner = d.getOwnerActivity();
            // The window is dismissed only while its owner activity is still alive.
            if (!UiUtils.isActivityGone(owner)) {
                d.dismiss();
            }
        }
    }

    public static void hide() {
        // Same as dismiss; the lock is taken inside dismiss.
        dismiss();
    }
}
