/*
 * Confirmation before cancelling the account, with the title, message and OK/Cancel buttons all
 * set in the constructor. OK calls the listener and then, through AppDialog2, closes the dialog.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.R;

/**
 * Asks before the account is cancelled; confirm hands over to the listener.
 */
public class ConfirmDialog extends BaseDialog {

    public interface ConfirmListener {
        void onConfirm();
    }

    public ConfirmDialog(@NonNull Activity activity, @NonNull final ConfirmListener listener) {
        super(activity);
        setTitle(R.string.user_setting_cancel_account_text);
        setMessage(R.string.dialog_cancel_account_confirm_message);
        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // onConfirm runs while the dialog is still open; the dismiss follows it.
                listener.onConfirm();
            }
        });
        // A null listener makes Cancel only close the dialog.
        setNegativeButton(R.string.cancel, null);
    }
}
