/*
 * Shows a centred prompt with one message line and one confirm button; the caller supplies the
 * message text, the button label and the click handler. The constructor fixes the window width
 * once, at 90% of the shorter screen side, so the dialog keeps the same width in portrait and
 * landscape. The back key cancels it, but a tap outside does not.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

/**
 * 加速提示弹窗
 */
public class AccelPromptDialog extends AppDialog {

    private Activity activity;
    ViewGroup messageLayout;
    private TextView messageView;
    private TextView confirmButton;

    public AccelPromptDialog(Activity activity) {
        this(activity, R.style.AppDialogTheme);
    }

    public AccelPromptDialog(@NonNull Activity activity, int themeResId) {
        super(activity, themeResId);
        this.activity = activity;
        setContentView(R.layout.dialog_accel_prompt);
        messageLayout = (ViewGroup) findViewById(R.id.layout_message);
        messageView = (TextView) findViewById(R.id.main_message);
        confirmButton = (TextView) findViewById(R.id.button_confirm);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            // The shorter side is used so that rotation does not change the width; for example, a
            // 1080×2340 display gives 1080, and 1080 × 0.9 gives a width of 972 px.
            int width = displayMetrics.widthPixels > displayMetrics.heightPixels ? displayMetrics.heightPixels : displayMetrics.widthPixels;
            layoutParams.width = (int) (width * 0.9);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(layoutParams);
        }
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    public void setMessage(@NonNull String message) {
        messageView.setText(message);
    }

    /**
     * Each call replaces the earlier label and listener. Nothing here dismisses the dialog on a
     * click, so the listener has to do that if it is needed.
     */
    public void setConfirmButton(@StringRes int confirmTextId, View.OnClickListener listener) {
        this.confirmButton.setText(confirmTextId);
        this.confirmButton.setOnClickListener(listener);
    }

}
