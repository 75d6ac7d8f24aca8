/*
 * Shows the eShop Wi-Fi prompt in one of two text variants chosen by PopupType. The constructor is
 * private, so show is the way to display it; show reports a stat event for the variant and then
 * displays the dialog. The positive button opens the Wi-Fi settings, and both the close button and
 * cancelling dismiss the dialog.
 */
package cn.valnetia.gamemaster.switchaccel;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * 任天堂商店加速相关的提示窗
 */
public class SwitchEshopAccelDialog extends BaseDialog {

    public enum PopupType {
        WIFI_DISCONNECT,
        WIFI_CHANGE
    }

    private TextView tvContent1;
    private TextView tvContent2;

    /**
     * The text views must be looked up before setContent writes to them. Touching outside the
     * dialog does not close it.
     */
    private SwitchEshopAccelDialog(@NonNull final Activity activity, PopupType type) {
        super(activity);

        final View function = inflateLayout(R.layout.dialog_switch_eshop_accel);
        tvContent1 = (TextView) function.findViewById(R.id.tv_content_1);
        tvContent2 = (TextView) function.findViewById(R.id.tv_content_2);

        setContent(type);

        setCanceledOnTouchOutside(false);
        setPositiveButton(R.string.dialog_switch_remind_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UiUtils.openWifiSettings(activity);
            }
        });
        setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismiss();
            }
        });
    }

    /**
     * A null activity means nothing is shown and nothing is reported.
     */
    public static void show(Activity activity, PopupType type) {
        if (activity == null) {
            return;
        }
        SwitchEshopAccelDialog dialog = new SwitchEshopAccelDialog(activity, type);
        trackPopup(activity.getApplicationContext(), type == PopupType.WIFI_DISCONNECT);
        dialog.show();
    }

    /**
     * 设置提示窗上的文字
     *
     * @param type 提示类型
     */
    private void setContent(PopupType type) {
        // Only WIFI_DISCONNECT has its own texts. WIFI_CHANGE, or a null type, falls to the
        // "disconnected" texts.
        if (type == PopupType.WIFI_DISCONNECT) {
            titleBar.setText(R.string.dialog_switch_remind_connect_wifi);
            tvContent1.setText(R.string.dialog_switch_connect_wifi_1);
            tvContent2.setText(R.string.dialog_switch_connect_wifi_2);
        } else {
            titleBar.setText(R.string.dialog_switch_remind_wifi_disconnected);
            tvContent1.setText(R.string.dialog_switch_remind_disconnected_1);
            tvContent2.setText(R.string.dialog_switch_remind_disconnected_2);
        }
    }

    /**
     * A true is_connect reports the connect-Wi-Fi popup event; false reports the
     * acceleration-disconnect popup event.
     */
    private static void trackPopup(@NonNull Context context, boolean is_connect) {
        StatReporter.reportEvent(context, is_connect
                ? StatReporter.StatEvent.SWITCH_ESHOP_CONNECT_WIFI_POPUP
                : StatReporter.StatEvent.SWITCH_ESHOP_ACCELERATE_DISCONNECT_POPUP);
    }
}
