/*
 * Shows a centred success dialog with a title, a second title and a confirm button, all set from
 * string resources. The constructor fixes the window width once, at 90% of the shorter screen
 * side. The back key cancels it, but a tap outside does not.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.support.annotation.StringRes;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

/**
 * 反馈成功弹窗
 */
public class FeedbackSuccessDialog extends AppDialog {

    private TextView titleView = null;
    private TextView secondTitleView = null;
    private TextView confirmButton = null;

    public FeedbackSuccessDialog(Activity activity) {
        super(activity, R.style.AppDialogTheme);
        setContentView(R.layout.dialog_feedback_success);
        titleView = (TextView) findViewById(R.id.title);
        secondTitleView = (TextView) findViewById(R.id.second_title);
        confirmButton = (TextView) findViewById(R.id.custom_button);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            // For example, a 720×1280 display gives 720 as the shorter side, and 720 × 0.9 gives a
            // width of 648 px.
            int width = displayMetrics.widthPixels > displayMetrics.heightPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels;
            layoutParams.width = (int) (width * 0.9);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(layoutParams);
        }
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    /**
     * The views are looked up in the constructor, so these setters can be called before show().
     */
    public void setTitleText(@StringRes int titleId) {
        titleView.setText(titleId);
    }

    public void setSecondTitle(@StringRes int titleId) {
        secondTitleView.setText(titleId);
    }

    /**
     * Replaces any earlier label and listener. The click does not close the dialog by itself, so
     * the listener must call dismiss if needed.
     */
    public void setConfirmButton(@StringRes int confirmTextId, View.OnClickListener listener) {
        this.confirmButton.setText(confirmTextId);
        this.confirmButton.setOnClickListener(listener);
    }

}
