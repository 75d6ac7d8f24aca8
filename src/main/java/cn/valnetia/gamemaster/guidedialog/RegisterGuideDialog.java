/*
 * Shows a registration prompt as one step in the DialogTaskManager queue and reports how it was
 * closed. The login button sets the static loginClicked before dismissing, so dismiss finishes the
 * current task. Any other close moves the queue on to the next task.
 */
package cn.valnetia.gamemaster.guidedialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.DialogTaskManager;
import cn.valnetia.gamemaster.pay.model.Products;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.util.HashMap;
import java.util.Map;

public class RegisterGuideDialog extends BaseDialog {
    /**
     * Static, but reset in the constructor, so each new dialog starts from false.
     */
    private static boolean loginClicked;

    private RegisterGuideDialog(@NonNull Activity activity, int layoutId ,int widthDp, int heightDp) {
        super(activity, layoutId, widthDp, heightDp);
        loginClicked = false;
    }

    /**
     * 显示对话框
     */
    public static void show(@NonNull final Activity activity) {
        // With no live Activity the step is skipped at once, so the queue still moves on.
        if (UiUtils.isActivityGone(activity)) {
            DialogTaskManager.getInstance().executeNext();
            return;
        }
        final RegisterGuideDialog dialog = new RegisterGuideDialog(activity, R.layout.dialog_register_guide, 320, 425);
        dialog.setCanceledOnTouchOutside(false);
        dialog.findViewById(R.id.dialog_to_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before dismiss because dismiss reads it to choose finishCurrentTask.
                loginClicked = true;
                dialog.dismiss();
                reportGuideEvent(activity,"get");
                StatReporter.reportEventWithKeyValue(activity, StatReporter.StatEvent.PAGE_LOGIN_IN_ROUTE, "login_path", "new_user");
                AccountGate.resetPrompt(activity);
            }
        });
        TextView title = dialog.findViewById(R.id.dialog_register_guide_title_tv);
        // The title format takes Products.freeAccelDays as its one argument.
        title.setText(String.format(activity.getResources().getString(R.string.dialog_register_guide_title_text), Products.freeAccelDays));
        if (UiUtils.isChineseLocale(activity)) {
            title.setTextSize(36);
        }

        dialog.findViewById(R.id.img_close_guide_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportGuideEvent(activity,"close");
                dialog.dismiss();
            }
        });

        // Outside touches do not cancel, so cancel comes from other paths such as the back key. It
        // reports "close", and the dismiss that follows a cancel calls executeNext.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                reportGuideEvent(activity,"close");
            }
        });
        dialog.show();
    }

    /**
     * 新用户引导登录流程
     */
    public enum  GuideSource {
        ABTEST_PLAN_B,
        ABTEST_PLAN_C,
        FROM_QUESTIONNAIRE,
        OTHER
    }

    /**
     * "get" marks the login button and "close" marks either way of closing; version is always
     * "normal".
     */
    private static void reportGuideEvent(Context context,String closeReason) {
        Map<String, String> params = new HashMap<>();
        params.put("closeReason",closeReason);
        params.put("version","normal");
        StatReporter.reportEventWithMap(context,StatReporter.StatEvent.NEWUSER_GUIDE_REGISTER_PROMPT,params);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (loginClicked) {
            DialogTaskManager.getInstance().finishCurrentTask();
        } else {
            DialogTaskManager.getInstance().executeNext();
        }
    }
}
