/*
 * Confirmation dialog with a custom body and no title bar, offering Stop (positive) and Continue
 * (negative) buttons. Callers change the body through setContentText.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

public class DualPathExitDialog extends BaseDialog {

    private TextView contentText;

    /**
     * Safe to call any time after construction, since the constructor binds contentText from the
     * inflated layout.
     */
    public void setContentText(String string) {
        contentText.setText(string);
    }

    public DualPathExitDialog(Activity activity) {
        super(activity);
        View mainView = inflateLayout(R.layout.dialog_dual_path_exit);
        contentText = (TextView) mainView.findViewById(R.id.exit_content);

        setPositiveButton(R.string.dialog_stop_str, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        setNegativeButton(R.string.btn_accel_continue, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Hides the title bar so only the inflated body and the two buttons show.
        titleBar.setVisibility(View.GONE);
    }

}
