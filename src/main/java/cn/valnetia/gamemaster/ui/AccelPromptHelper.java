/*
 * Decides whether acceleration may proceed on the current network and shows the prompts that go
 * with it, reporting each user choice as a stat event. Instance state is the remember flag,
 * written by the operator prompt's checkbox and read by its button and cancel handlers, plus the
 * enabled flag. Subclasses supply applyAccel, which handleEvent reaches through markAccepted.
 * isAffectedDevice and showMobileFdError share a config flag bit: showing the error sets it, and
 * once it is set isAffectedDevice returns false. The dialog callbacks tell the caller when it may
 * go on.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.CompoundButton;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.dialog.CustomDialog;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.network2.ConnectionType;
import com.dalvolin.common.network2.NetworkInfoProvider;

import java.util.HashMap;
import java.util.Map;

public abstract class AccelPromptHelper {

    /**
     * 是否使能
     */
    private boolean enabled;

    /**
     * 选择是否记住选项
     */
    private boolean remember = false;

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean value) {
        this.enabled = value;
    }

    /**
     * Subclasses perform the acceleration; markAccepted always passes true for disableToast.
     */
    public abstract void applyAccel(boolean disableToast);

    void markAccepted() {
        applyAccel(true);
    }

    /**
     * Only error code 15 leads to acceleration; every other code is ignored.
     */
    void handleEvent(int errorCode) {
        // 错误码为15时直接执行加速
        if (errorCode == 15) {
            markAccepted();
        }
    }

    /**
     * Returns false only on WiFi or mobile, when the stored setting for that network is not "0"
     * and differs as text from the subscribed kind; a missing settings array, an empty service
     * string or one without a dot all return true.
     */
    public static boolean isNetworkAllowed() {
        String[] lastOperatorArr = ActivityMore.parseOperatorSettings();
        if (null == lastOperatorArr)
            return true;
        String connKind = GameServiceClient.isSameISPSetAndAuto2();
        if (TextUtils.isEmpty(connKind)) {
            return true;
        }
        String[] ret = connKind.split("\\.");
        if (ret.length < 2) {
            return true;
        }
        // The second dot-separated part is compared as text with the stored setting, while the
        // first part is parsed as a ConnectionKind value.
        String subScribeConnKind = ret[1];
        int currentConnKind = Integer.parseInt(ret[0]);
        // Index 0 of the stored settings applies on WiFi and index 1 on mobile, but on WiFi a
        // current kind other than WIFI or UNKNOWN returns true before the setting is read.
        if (NetworkInfoProvider.getInstance().isWifi()) {
            //当前为WiFi环境
            if (currentConnKind != ConnectionType.ConnectionKind.WIFI.value && currentConnKind != ConnectionType.ConnectionKind.UNKNOWN.value) {
                return true;
            }
            // For example, a stored WiFi setting of "2" with a subscribed kind of "1" gives false,
            // while a setting of "0" or "1" lets the method reach its final true.
            if (!"0".equals(lastOperatorArr[0]) && !lastOperatorArr[0].equals(subScribeConnKind)) {
                return false;
            }
        } else if (NetworkInfoProvider.getInstance().isMobile()) {
            // On mobile only current kinds at or above MOBILE_2G, or UNKNOWN, go on to the stored
            // setting check.
            if (currentConnKind < ConnectionType.ConnectionKind.MOBILE_2G.value && currentConnKind != ConnectionType.ConnectionKind.UNKNOWN.value) {
                return true;
            }
            //设置的非WiFi模式，并且当前的连接类型为非WiFi
            if (!"0".equals(lastOperatorArr[1]) && !lastOperatorArr[1].equals(subScribeConnKind)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the negative button and cancelling call callback.onDone. The positive button instead
     * opens ActivityMore and, when started from ActivityShortcut, finishes that activity, so after
     * it the caller hears nothing back.
     */
    public void showOperatorPrompt(final Activity from, final ConfirmCallback callback) {
        CustomDialog dialog = new CustomDialog(from);
        dialog.setTitle(R.string.dialog_accel_game_when_operator_title);
        dialog.setMessage(R.string.dialog_accel_game_when_operator_message);
        dialog.setNegativeButton(R.string.btn_accel_operator_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.onDone();
                reportOperatorChoice(from.getApplicationContext());
            }
        });
        dialog.setPositiveButton(R.string.btn_accel_operator_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ActivityMore.launch(from, false);
                // When the checkbox is ticked, the prompt is marked as shown under the key
                // "acclHint" and the reported option gets the "_no_more" suffix.
                if (remember) {
                    ActivityMyOperate.markDialogShown(from, "acclHint");
                    reportPromptOption(from.getApplicationContext(), "yes_no_more");
                } else {
                    reportPromptOption(from.getApplicationContext(), "yes");
                }
                if (from instanceof ActivityShortcut) {
                    from.finish();  // 如果是从快捷方式打开的本Activity，则要将本Activity关闭
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                callback.onDone();
                reportOperatorChoice(from.getApplicationContext());
            }
        });
        // Only this listener writes remember, so its value carries over to later prompts shown by
        // the same instance.
        dialog.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                remember = isChecked;
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shared by the negative button and cancel paths so both record the same choice.
     */
    private void reportOperatorChoice(Context context) {
        if (remember) {
            ActivityMyOperate.markDialogShown(context, "acclHint");
            reportPromptOption(context, "no_no_more");
        } else {
            reportPromptOption(context, "no");
        }
    }

    /**
     * The map holds two entries: the network type ("wifi", "4g" or a third label when neither
     * applies) and the given option.
     */
    public static void reportPromptOption(Context context, String option) {
        if (context == null) {
            return;
        }
        Map<String, String> map = new HashMap<>(2);
        if (NetworkInfoProvider.getInstance().isWifi()) {
            map.put("acccel_prompt_type", "wifi");
        } else if (NetworkInfoProvider.getInstance().isMobile()) {
            map.put("acccel_prompt_type", "4g");
        } else {
            map.put("acccel_prompt_type", "unkonwn");
        }
        map.put("acccel_prompt_option", option);
        StatReporter.reportEventWithMap(context, StatReporter.StatEvent.OTHERS_OPERATOR_SETTING_ACCCEL_PROMPT, map);
    }

    /**
     * 如果有必要，显示《防掉线》小提示教程
     *
     * @param from     启动页面
     * @param callback 回调，以便在用户操作后执行下一步处理
     * @return true：需要显示；false：不需要显示
     */
    public static boolean showTutorialIfNeeded(@NonNull final Activity from, @NonNull final PromptCallback callback) {
        // Nothing is shown once the no-show flag is set or the activity is gone; because the
        // checkbox below sets that flag on any toggle, one touch of it stops later tutorials.
        if (ConfigManager.getInstance().isHasClickNoShowAccPreventStopTutorial() || UiUtils.isActivityGone(from)) {
            return false;
        }
        CustomDialog dialog = new CustomDialog(from);
        dialog.setTitle(R.string.dialog_acc_prevent_stop_tutorial_title);
        dialog.setMessage(R.string.dialog_acc_prevent_stop_tutorial_content);
        dialog.setNegativeButton(R.string.dialog_acc_prevent_stop_tutorial_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons send the same click event, differing only in the "click" value,
                // before dismissing and calling back.
                HashMap<String, String> map = StatReporter.getStatusParams(from);
                map.put("click", "skip");
                StatReporter.reportEventWithMap(from, StatReporter.StatEvent.GUIDE_HOMEPAGE_PUP_ANTIOFFLINE_CLICK, map);
                dialog.dismiss();
                callback.onDecline();
            }
        });
        dialog.setPositiveButton(R.string.dialog_acc_prevent_stop_tutorial_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HashMap<String, String> map = StatReporter.getStatusParams(from);
                map.put("click", "setting");
                StatReporter.reportEventWithMap(from, StatReporter.StatEvent.GUIDE_HOMEPAGE_PUP_ANTIOFFLINE_CLICK, map);
                dialog.dismiss();
                callback.onAccept();
            }
        });
        // Cancelling calls onDecline like the negative button but sends no click report.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                callback.onDecline();
            }
        });
        dialog.setCheckBox(R.string.dialog_acc_prevent_stop_tutorial_check_box, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 不论勾选状态如何，都记为不再显示
                ConfigManager.getInstance().setHasClickNoShowAccPreventStopTutorial(true);
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The show event is reported only on this path; the early return above skips it.
        StatReporter.reportEventWithMap(from, StatReporter.StatEvent.GUIDE_HOMEPAGE_PUP_ANTIOFFLINE_SHOW, StatReporter.getStatusParams(from));
        return true;
    }

    /**
     * 判断目前设备是否是经受影响的设备。
     *
     * @return true：是；false：否
     */
    public static boolean isAffectedDevice() {
        // Returns true only when all four checks pass: the SDK is exactly M, the current mode
        // ordinal is that of STABLE or ATHLETICS, the flag bit set by showMobileFdError is still
        // clear, and the last error code from GameServiceClient is 2002.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
            return false;
        }
        int modeOrdinal = ActivityAccelMode.getCurrentModeOrdinal();
        if (AccelSettings.AccelMode.ACCEL_MODE_STABLE.ordinal() != modeOrdinal
                && AccelSettings.AccelMode.ACCEL_MODE_ATHLETICS.ordinal() != modeOrdinal) {
            return false;
        }
        if (ConfigManager.getInstance().hasCommonFlagBit50()) {
            return false;
        }
        int code = GameServiceClient.getLastRequestMobileFdErrorCode2();
        return 2002 == code;
    }

    /**
     * 显示移动设备错误相关的提示
     *
     * @param from     启动页面
     * @param callback 回调，以便在用户操作后执行下一步处理
     */
    public static void showMobileFdError(@NonNull final Activity from, @NonNull final PromptCallback callback) {
        if (UiUtils.isActivityGone(from)) {
            return;
        }
        // The flag is set before the dialog shows, so from now on isAffectedDevice returns false
        // whatever the user chooses.
        ConfigManager.getInstance().setCommonFlagBit50();
        BaseDialog dialog = new BaseDialog(from);
        dialog.setTitle(R.string.dialog_mobile_fd_error_title);
        dialog.setMessage(R.string.dialog_mobile_fd_error_content);
        // The positive button opens the tutorial page without calling the callback; only the
        // negative button and cancel reach onDecline.
        dialog.setPositiveButton(R.string.dialog_mobile_fd_error_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UiUtils.startActivityWithFrom(from, ActivityTutorial.class, FragmentMain.fragmentToModeTutorial);
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onDecline();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onDecline();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * In this class, called when the operator prompt ends by its negative button or by cancelling.
     */
    public interface ConfirmCallback {
        void onDone();
    }

    public interface PromptCallback {
        /**
         * 稍后再处理（不仅关闭提示，暂时也不进入教程页面）
         */
        void onDecline();

        /**
         * 在用户点击“设置”链接后执行
         */
        void onAccept();
    }


}
