/*
 * Alert dialog for errors. The constructor alone leaves it a plain BaseDialog; init must be called
 * to set the error title and to stop outside taps from closing it.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.R;

/**
 * Alert dialog for a failed operation.
 */
public class ErrorDialog extends BaseDialog {

    public ErrorDialog(@NonNull Activity activity) {
        super(activity);
    }

    /**
     * Error title; only the buttons or back close it.
     */
    public void init() {
        setTitle(R.string.error);
        setCanceledOnTouchOutside(false);
    }
}
