/*
 * Builds and shows a guidance dialog whose title, content, tips and statistics tag are chosen by
 * an int type. Showing it reports a popup-show event carrying that tag and the current
 * acceleration mode name. Every way of closing it (the OK button, the cancel button, or cancelling
 * the dialog) reports a close event, dismisses the dialog and then forwards to the caller's
 * optional listener. The constructor is private, so showDialog is the only way to create one.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

/**
 * <p><b>文件描述：</b></p>
 * <p>新用户引导对话框</p>
 */
public class NewUserBootDialog extends CommonAlertDialog {

    /**
     * 引导对话框类型
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface DialogType {}
    /**
     * Values 0 to 3 are the only types the switches below handle. The two mode-change types differ
     * only in their content string.
     */
    private static final int TYPE_MODE_CHANGE_100 = 0;   //切换模式
    private static final int TYPE_MODE_CHANGE_50 = 1;    //切换模式
    private static final int TYPE_LOGIN = 2;             //登录引导
    private static final int TYPE_BUY_VIP = 3;           //购买VIP引导


    private NewUserBootDialog(@NonNull Activity activity){
        super(activity);
    }

    /**
     * The type should be one of the TYPE_ constants. For any other value the switch sets no title
     * or content and the popupType stays empty. Both listeners may be null, in which case closing
     * only reports and dismisses.
     */
    public static void showDialog(@DialogType int type, @NonNull Activity activity,
                                  @Nullable DialogInterface.OnClickListener okListener,
                                  @Nullable DialogInterface.OnClickListener cancelListener) {
        final NewUserBootDialog dialog = new NewUserBootDialog(activity);
        // Reported as an empty string when the type matches no case.
        String popupType = "";
        Map<String, String> map = new HashMap<>();

        switch (type) {
            case TYPE_MODE_CHANGE_100:
                popupType = "switch";
                dialog.setTitle(R.string.dialog_lead_mode_change_title);
                dialog.setContent(R.string.dialog_lead_mode_change_content_100);
                // Only TYPE_BUY_VIP keeps the tips line and sets its text; the other three types
                // hide it.
                dialog.hideTips();
                break;
            case TYPE_MODE_CHANGE_50:
                popupType = "switch";
                dialog.setTitle(R.string.dialog_lead_mode_change_title);
                dialog.setContent(R.string.dialog_lead_mode_change_content_50);
                dialog.hideTips();
                break;

            case TYPE_LOGIN:
                popupType = "renew";
                dialog.setTitle(R.string.dialog_lead_login_title);
                dialog.setContent(R.string.dialog_lead_login_content);
                dialog.hideTips();
                break;
            case TYPE_BUY_VIP:
                popupType = "register";
                dialog.setTitle(R.string.dialog_lead_buy_vip_title);
                dialog.setContent(R.string.dialog_lead_buy_vip_content);
                dialog.setTipsText(R.string.dialog_lead_buy_vip_tips);
                break;
            default:
                break;
        }

        // Both values are read at show time, so the accelMode reflects the mode current when the
        // dialog opens.
        map.put("popupType", popupType);
        map.put("accelMode", StatReporter.getAccelModeName());

        StatReporter.reportEventWithMap(activity, StatReporter.StatEvent.SELECT_MODE_POPUP_SHOW, map);

        // The OK button text comes from getOkButtonText, so the two mode-change types share one
        // label.
        dialog.setPositiveButton(getOkButtonText(type), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {

                StatReporter.reportEventWithKeyValue(activity, StatReporter.StatEvent.SELECT_MODE_POPUP_CLOSE,
                        "click", "OK");

                // The dialog is dismissed before the caller's listener runs, so that listener sees
                // it already closed.
                dialog.dismiss();
                if(okListener != null) okListener.onClick(di, which);
            }

        });
        // The cancel button and dialog cancellation report the same "click"="cancel" pair, so
        // statistics do not tell them apart.
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {

                StatReporter.reportEventWithKeyValue(activity, StatReporter.StatEvent.SELECT_MODE_POPUP_CLOSE,
                        "click", "cancel");

                dialog.dismiss();
                if(cancelListener != null) cancelListener.onClick(di, which);
            }

        });
        // Cancelling the dialog is routed to cancelListener with BUTTON_NEGATIVE, so callers see
        // it exactly as if the cancel button had been pressed.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {

                StatReporter.reportEventWithKeyValue(activity, StatReporter.StatEvent.SELECT_MODE_POPUP_CLOSE,
                        "click", "cancel");

                dialog.dismiss();
                if(cancelListener != null) cancelListener.onClick(di, DialogInterface.BUTTON_NEGATIVE);
            }
        });

        dialog.show();
    }

    /**
     * Maps a dialog type to its OK button string resource. The two mode-change types fall through
     * to one shared label, and -1 is returned for any type not listed.
     */
    private static int getOkButtonText(@DialogType int type) {
        switch (type) {
            case TYPE_MODE_CHANGE_100:
            case TYPE_MODE_CHANGE_50:
                return R.string.dialog_lead_mode_change_ok_button;
            case TYPE_LOGIN:
                return R.string.dialog_lead_login_ok_button;
            case TYPE_BUY_VIP:
                return R.string.dialog_lead_buy_vip_ok_button;
        }
        return -1;
    }

}
