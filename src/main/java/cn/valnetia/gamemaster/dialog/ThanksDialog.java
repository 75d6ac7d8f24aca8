/*
 * One-button dialog thanking the user for a questionnaire answer; the private constructor means it
 * is only created through show, which checks the activity first.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * Thanks the user for the questionnaire answer and tells about the coupon chance it earned.
 */
public class ThanksDialog extends BaseDialog {

    private ThanksDialog(@NonNull Activity activity) {
        super(activity);
        setTitle(R.string.dialog_questionnaire_thanks_title);
        setMessage(R.string.dialog_questionnaire_thanks_message);
        setPositiveButton(R.string.ok, null);
    }

    public static void show(@NonNull Activity activity) {
        // Showing a dialog on a finished or destroyed activity fails on Android, so a gone
        // activity shows nothing.
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        new ThanksDialog(activity).show();
    }
}
