/*
 * Upgrade prompt that offers either opening mobile data roaming settings or the dual Wi-Fi prompt,
 * chosen by an UpgradeType. getInstance lazily keeps one shared instance. showUpgradeDialog builds
 * and shows a fresh dialog on each call rather than showing the shared one. Its confirm button
 * text and listener are both picked by the same type, and Cancel only dismisses.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.NetworkModePrompter;
import cn.valnetia.gamemaster.ui.image.SettingsLauncher;
import cn.valnetia.gamemaster.ui.image.UiUtils;

public class AccelUpgradeDialog extends BaseDialog {

    /**
     * Created on the first getInstance call and reused afterwards, so later calls ignore the
     * activity they pass.
     */
    private static AccelUpgradeDialog instance = null;

    public enum UpgradeType {
        NETWORK_4G,
        DUAL_WIFI,
    }

    public static AccelUpgradeDialog getInstance(Activity activity) {
        if (instance == null) {
            instance = new AccelUpgradeDialog(activity);
        }
        return instance;
    }

    private AccelUpgradeDialog(Activity activity) {
        super(activity);
        super.setMessageGravity(Gravity.CENTER);
    }

    /**
     * The button text is resolved through this instance's activity, but the confirm listener comes
     * from the new dialog, so its click acts on the activity passed here.
     */
    public void showUpgradeDialog(Activity activity, UpgradeType upgradeType) {
        final AccelUpgradeDialog dialog = new AccelUpgradeDialog(activity);
        String title = activity.getString(R.string.dialog_acc_upgrade_new_title);
        String leftBtn = activity.getString(R.string.cancel);
        String rightBtn = getButtonText(upgradeType);
        DialogInterface.OnClickListener rightBtnListener = dialog.createConfirmListener(upgradeType);
        dialog.setTitle(title);
        dialog.setMessage(R.string.dialog_acc_upgrade_new_content);
        dialog.setNegativeButton(leftBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(rightBtn, rightBtnListener);
        dialog.show();
    }

    private String getButtonText(UpgradeType upgradeType) {
        switch (upgradeType) {
            case NETWORK_4G:
                return getActivity().getString(R.string.dialog_acc_upgrade_new_right_bt_open_4g);
            case DUAL_WIFI:
                return getActivity().getString(R.string.dialog_acc_upgrade_new_right_bt_open_double_wifi);
        }
        // Only reached if a type has no case above, which leaves the confirm button with empty
        // text.
        return "";
    }

    /**
     * NETWORK_4G opens data roaming settings, and every other type falls to the dual Wi-Fi prompt.
     * Each listener dismisses first, then acts on the dialog's own activity.
     */
    private DialogInterface.OnClickListener createConfirmListener(UpgradeType upgradeType) {
        if (upgradeType == UpgradeType.NETWORK_4G) {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SettingsLauncher.openDataRoamingSettings(getActivity());
                }
            };
        } else {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    NetworkModePrompter.getInstance().showDualWifiDialog(getActivity());
                }
            };
        }
    }
}
