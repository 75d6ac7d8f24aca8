/*
 * Shows a login prompt whose title carries the number of free acceleration days, and records the
 * user's answer as a statistics event. showLoginGuide builds, fills, wires and shows the dialog in
 * one call. The login button reports "yes", logs the login-route event and calls
 * AccountGate.resetPrompt, while the dismiss listener reports "no" each time the dialog closes.
 */
package cn.valnetia.gamemaster.guidedialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.pay.model.Products;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * 登录引导弹窗
 */
public class LoginGuideDialog extends BaseDialog {

    private LoginGuideDialog(@NonNull Activity activity, int layoutId, int w, int h) {
        super(activity, layoutId, w, h);
    }

    public static void showLoginGuide(@NonNull final Activity activity) {
        // 320 x 337 dp window; taps outside it are ignored.
        final LoginGuideDialog dialog =
                new LoginGuideDialog(activity, R.layout.dialog_guide_login, 320, 337);
        dialog.setCanceledOnTouchOutside(false);
        TextView title = dialog.findViewById(R.id.dialog_guide_login_title_tv);
        String format =
                activity.getResources().getString(R.string.dialog_guide_login_title_text);
        // The title string takes the free day count from Products.freeAccelDays as its format
        // argument.
        title.setText(String.format(format, Products.freeAccelDays));
        // Only Chinese locales get the larger 25sp title; others keep the size set in the layout.
        if (UiUtils.isChineseLocale(activity)) {
            title.setTextSize(25f);
        }
        TextView button = dialog.findViewById(R.id.dialog_to_login);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportChoice(activity, "yes");
                // dismiss() fires the listener set below, so a login tap reports "no" right after
                // "yes".
                dialog.dismiss();
                StatReporter.reportEventWithKeyValue(activity,
                        StatReporter.StatEvent.PAGE_LOGIN_IN_ROUTE, "login_path",
                        "mode_page_login");
                AccountGate.resetPrompt(activity);
            }
        });
        ImageView close = dialog.findViewById(R.id.img_close_guide_dialog);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Runs however the dialog closes, both the close icon and the login button included.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                reportChoice(activity, "no");
            }
        });
        dialog.show();
    }

    private static void reportChoice(@NonNull Context context, @NonNull String choice) {
        StatReporter.reportEventWithKeyValue(context,
                StatReporter.StatEvent.SERVICE_TRY_PROMPT_MODE, "plan_b", choice);
    }

}
