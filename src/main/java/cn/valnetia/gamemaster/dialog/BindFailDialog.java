/*
 * Failure notice for binding a third-party account. Callers inflate the bind-fail layout with
 * inflateLayout first, then call setupContent to fill its text and, if asked, to tie the
 * activity's life to the dialog.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

/**
 * Tells that a third-party account could not be bound (already bound elsewhere, or bound before).
 */
public class BindFailDialog extends BaseDialog {

    public BindFailDialog(@NonNull Activity activity) {
        super(activity);
    }

    /**
     * Fills the bind-fail layout (inflated with inflateLayout first).
     *
     * @param account          the third-party account name (QQ, WeChat, Huawei)
     * @param hasBindHistory   the account was bound to another user before
     * @param finishOnDismiss  closing the dialog also closes activity
     */
    public void setupContent(@NonNull final Activity activity, @NonNull String account, boolean hasBindHistory,
                             boolean finishOnDismiss) {
        // The view is searched in rootView, so if the bind-fail layout was never inflated this is
        // null and the text step is skipped.
        TextView content = (TextView) rootView.findViewById(R.id.bind_fail_content);
        if (content != null) {
            // The account name is the format argument. hasBindHistory only chooses which of the
            // two string templates is used.
            content.setText(activity.getString(hasBindHistory ? R.string.bind_fail_dialog_has_history_content
                    : R.string.bind_fail_dialog_content, account));
        }
        if (finishOnDismiss) {
            // The listener fires on any dismissal: a button, back or an outside tap all finish the
            // activity. It replaces any dismiss listener set before.
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.finish();
                }
            });
        }
    }
}
