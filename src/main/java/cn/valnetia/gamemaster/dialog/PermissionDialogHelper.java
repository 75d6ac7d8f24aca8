/*
 * Shows the two permission prompts through one private builder: "go to settings" for a permission
 * refused for good, and the rationale for asking. The builder gives each prompt a title, a message
 * and two buttons. Back is treated like the negative button, and outside taps are ignored.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * Permission prompts: a permission refused for good (go to the settings), and the reason a
 * permission is asked for.
 */
public class PermissionDialogHelper {

    /**
     * @param positive go to the settings
     * @param negative keep it refused
     */
    public static void showPermissionDialog(@NonNull Activity activity, @Nullable DialogInterface.OnClickListener positive,
                                            @Nullable DialogInterface.OnClickListener negative) {
        // Only this prompt uses its own positive label; the rationale prompt uses R.string.ok.
        show(activity, R.string.dialog_permission_setting_title, R.string.dialog_permission_setting_message,
                R.string.dialog_permission_setting_positive, positive, R.string.cancel, negative);
    }

    /**
     * @param positive go on without the permission
     * @param negative ask again later
     */
    public static void showRationaleDialog(@NonNull Activity activity, @Nullable DialogInterface.OnClickListener positive,
                                           @Nullable DialogInterface.OnClickListener negative) {
        show(activity, R.string.dialog_permission_rationale_title, R.string.dialog_permission_rationale_message,
                R.string.ok, positive, R.string.cancel, negative);
    }

    private static void show(@NonNull Activity activity, int title, int message, int positiveText,
                             @Nullable DialogInterface.OnClickListener positive, int negativeText,
                             @Nullable final DialogInterface.OnClickListener negative) {
        // A gone activity gets no prompt, and neither listener is called.
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        BaseDialog dialog = new BaseDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // A null listener still leaves a button that just closes the dialog, through AppDialog2.
        dialog.setPositiveButton(positiveText, positive);
        dialog.setNegativeButton(negativeText, negative);
        // Back counts as the negative choice.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (negative != null) {
                    // The listener gets the dialog and BUTTON_NEGATIVE, just as a click on the
                    // negative button would give.
                    negative.onClick(d, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
        // Outside taps are ignored, so back and the two buttons are the only ways out. There is no
        // cancel path to the positive listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
