/*
 * Sets the dialog message to a formatted string naming the running acceleration mode, chosen from
 * an AccelMode ordinal.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.R;

/**
 * Asks before acceleration is stopped, naming the mode that is running.
 */
public class AccelStopDialog extends BaseDialog {

    public AccelStopDialog(@NonNull Activity activity) {
        super(activity);
    }

    /**
     * @param modeOrdinal ordinal of AccelSettings.AccelMode
     */
    public void setCurrentMode(@NonNull Activity activity, int modeOrdinal) {
        // Stable and athletics get their own names; any other ordinal, an invalid one included, is
        // shown as the ordinary mode.
        int modeName;
        if (modeOrdinal == AccelSettings.AccelMode.ACCEL_MODE_STABLE.ordinal()) {
            modeName = R.string.view_accel_mode_stable;
        } else if (modeOrdinal == AccelSettings.AccelMode.ACCEL_MODE_ATHLETICS.ordinal()) {
            modeName = R.string.view_accel_mode_athletics;
        } else {
            modeName = R.string.view_accel_mode_ordinary;
        }
        setMessage(activity.getString(R.string.dialog_stop_accel_mode_content, activity.getString(modeName)));
    }
}
