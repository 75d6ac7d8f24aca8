/*
 * Shows a non-cancelable waiting dialog with an animated MaterialHeader and a countdown, then
 * dismisses it and shows a toast saying whether the login token is present. Each static show()
 * creates a fresh instance, which builds the view, shows the dialog, starts the animation and
 * posts a tick to MainHandler every second. Every tick first checks the activity: if it is
 * finishing, changing configuration or no longer reachable, the dialog closes early and no toast
 * appears. Because each instance holds only its own dialog, two show() calls give two independent
 * dialogs.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.pullrefresh.MaterialHeader;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import java.lang.ref.WeakReference;

public class IdentifyWaitDialog {

    public static void show(Activity activity) {
        if (activity != null) {
            // A null activity shows nothing.
            new IdentifyWaitDialog(activity).showDialog(activity);
        }

    }

    /**
     * Held weakly. If the context has been collected or its activity is going away, dismissDialog
     * only drops its references.
     */
    private final WeakReference<Context> contextRef;

    private AppDialog dialog = null;

    private MaterialHeader header = null;

    private TextView timerView = null;

    /**
     * Counts down from 30. The first tick comes after one second and shows "30s". After "1s" the
     * next tick finds 0, closes the dialog and shows the toast, so the whole wait takes about 31
     * seconds.
     */
    private int countdown = 30;


    private IdentifyWaitDialog(Context context) {
        contextRef = new WeakReference<>(context);
    }

    private void showDialog(@NonNull Activity activity) {
        // On a new instance this finds nothing to close; the call keeps showDialog safe if the
        // instance already holds a dialog.
        dismissDialog();
        initHeader(activity);
        startRefresh();
        resetCountdown();
        scheduleTick();
    }

    private void initHeader(@NonNull Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_identify_result_watting, null);
        header = (MaterialHeader) view.findViewById(R.id.animation_layout);
        int[] colors = activity.getResources().getIntArray(R.array.refresh_colors);
        header.setColorSchemeColors(colors);
        header.setBackgroundColor(ContextCompat.getColor(activity, R.color.color_game_9));
        timerView = (TextView) view.findViewById(R.id.timer);
        createDialog(activity, view);
    }

    private void createDialog(Activity activity, View contentView) {
        if (contentView == null) {
            return;
        }
        dialog = new AppDialog(activity, R.style.AppDialogTheme);
        dialog.setContentView(contentView);
        // The back key cannot close the dialog; only the countdown or the activity going away
        // does.
        dialog.setCancelable(false);
    }

    private void dismissDialog() {
        Context context = contextRef.get();
        // Once the context has been collected, the references are dropped without calling dismiss.
        if (context == null) {
            dialog = null;
            header = null;
            return;
        }
        // dismiss is only called while the dialog is showing and the activity is still alive; the
        // header is released first.
        if (dialog != null && dialog.isShowing() && !isActivityGone()) {
            if (header != null) {
                header.release(null);
            }
            dialog.dismiss();
        }
        dialog = null;
        header = null;
    }

    private boolean isActivityGone() {
        Context context = contextRef.get();
        // A context that is not an Activity also counts as gone, so the countdown stops at its
        // first tick.
        return !(context instanceof Activity) || ((Activity) context).isFinishing()
                || ((Activity) context).isChangingConfigurations();
    }

    /**
     * Depends on dialog and header, which initHeader creates; showDialog calls them in that order.
     */
    private void startRefresh() {
        dialog.show();
        header.onUIRefreshPrepare(null);
        header.onUIRefreshBegin(null);
    }

    private void resetCountdown() {
        countdown = 30;
    }

    private void updateTimerText(int val) {
        // For example, 12 becomes "12s".
        timerView.setText(String.format("%ds", val));
    }

    private void scheduleTick() {
        MainHandler.getInstance().postDelayed(countdownTask, 1000);
    }

    private final Runnable countdownTask = new Runnable() {

        @Override
        public void run() {
            // Checked before each update, so a leaving activity stops the ticks and no toast is
            // shown.
            if (isActivityGone()) {
                dismissDialog();
                return;
            }
            if (countdown > 0) {
                updateTimerText(countdown);
                countdown--;
                scheduleTick();
            } else if (countdown == 0) {
                dismissDialog();
                showResultToast();
            }
        }
    };

    private static void showResultToast() {
        Context context = AppMain.getContext();
        // The toast uses the application context and picks the abnormal message when the token is
        // empty, and the success message otherwise.
        UiUtils.showToast(TextUtils.isEmpty(UserIdentifier.getAccelToken())
                ? UiUtils.getStringRes(context, R.string.text_login_identify_abnormal)
                : UiUtils.getStringRes(context, R.string.text_login_identify_succeed));
    }

}
