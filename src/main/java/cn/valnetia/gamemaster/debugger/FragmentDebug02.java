/*
 * Wires the second debug page, where each control either runs a test action or changes a debug
 * flag and writes it straight back to where it is stored. setupViews is the single entry point. It
 * binds the crash and error-log controls through bindCrashButtons, seeds each checkbox and switch
 * from its current stored value before attaching a listener, and hooks the two numeric inputs to
 * their apply buttons. The NDPP settings panel is shown or hidden from the same
 * AccelSettings.soEnabled field that the MTK switch edits, so toggling that switch updates the
 * field and the panel together. The two flag switches send the new state to GameServiceClient
 * first and then persist it in ConfigManager.
 */
package cn.valnetia.gamemaster.debugger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.AppInitializer;
import cn.valnetia.gamemaster.CrashDebugHelper;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.security.GameServiceClient;
import cn.valnetia.gamemaster.ui.ActivityErrorLog;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.io.File;

/**
 * 测试页面（二）：Crash相关的按钮、加速服取值失败、修改加速状态
 *
 */
public class FragmentDebug02 extends BaseDebugFragment {

    /**
     * Assigned in setupViews and read only when the apply buttons are clicked.
     */
    private EditText nextInitResultInput;
    private EditText ndppStateInput;
    /**
     * Null-checked in setNdppSettingsVisible, so visibility calls are ignored when the layout has
     * no such panel.
     */
    private View ndppSettingsView;

    /**
     * One listener shared by five controls and dispatched by view id; an id not listed falls
     * through and does nothing.
     */
    private View.OnClickListener crashButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.debug_button_java_crash:
                    CrashDebugHelper.triggerJavaCrash();
                    break;
                case R.id.debug_button_native_crash:
                    CrashDebugHelper.triggerNativeCrash();
                    break;
                case R.id.debug_button_anr_crash:
                    CrashDebugHelper.triggerAnrCrash();
                    break;
                case R.id.debug_button_report_crash:
                    // Reports a fresh RuntimeException without throwing it, so the app keeps
                    // running and only the toast confirms the upload.
                    CrashDebugHelper.reportCrash(new RuntimeException("This is a test exception"));
                    UiUtils.showToastRes(R.string.debugger_crash_message_had_been_uploaded);
                    break;
                case R.id.debug_link_view_error_log:
                    UiUtils.startActivity(getActivity(), ActivityErrorLog.class);
                    break;
            }
        }
    };

    @Override
    protected void setupViews(View rootView) {
        bindCrashButtons(rootView);
        // The box is set from the stored value before its listener is attached, so the initial
        // setChecked does not write the setting back.
        CheckBox checkBox = (CheckBox) rootView.findViewById(R.id.debug_open_accel_always_fail);
        checkBox.setChecked(DebugSettings.isAccelAlwaysFail());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebugSettings.setAccelAlwaysFail(isChecked);
            }
        });
        nextInitResultInput = (EditText) rootView.findViewById(R.id.debug_edit_next_init_result);
        ndppStateInput = (EditText) rootView.findViewById(R.id.debug_edit_ndpp_state);
        Switch aSwitch = (Switch) rootView.findViewById(R.id.switch_for_mtk);
        ndppSettingsView = rootView.findViewById(R.id.view_ndpp_settings);
        // The panel starts in the state matching AccelSettings.soEnabled, and the MTK switch below
        // keeps it in step afterwards.
        setNdppSettingsVisible(AccelSettings.soEnabled);
        rootView.findViewById(R.id.debug_button_next_init_result).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any integer is accepted, including negatives. Text such as "abc" or an empty
                    // field throws NumberFormatException, so only the toast appears and nothing is
                    // written.
                    int n = Integer.parseInt(nextInitResultInput.getText().toString());
                    AppInitializer.writeErrorCode(n);
                    onSettingApplied(false);
                } catch (NumberFormatException e) {
                    UiUtils.showToastRes(R.string.debugger_toast__need_right_initial_error_code);
                }
            }
        });
        rootView.findViewById(R.id.debug_button_set_ndpp_state).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only -1, 0 and 1 pass. "2" parses but fails the range check, and "x" leaves
                // isValid false through the ignored exception, so both show the toast and the
                // service is not called.
                boolean isValid = false;
                int n = 0;
                try {
                    n = Integer.parseInt(ndppStateInput.getText().toString());
                    isValid = n >= -1 && n <= 1;
                } catch (NumberFormatException e) {
                    // ignore
                }
                if (!isValid) {
                    UiUtils.showToastRes(R.string.debugger_toast__need_right_ndpp_state);
                    return;
                }
                GameServiceClient.setDebugNDPPState(n);
            }
        });
        // No stored state is read, so the box starts at its layout default; checked sets the count
        // to 3 and unchecked sets it to 0.
        CheckBox checkBox3 = (CheckBox) rootView.findViewById(R.id.check_three);
        checkBox3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ConfigManager.getInstance().setClickStartAccelTimes(3);
                } else {
                    ConfigManager.getInstance().setClickStartAccelTimes(0);
                }
            }
        });
        // Checked before its listener is attached, so the initial value is not re-sent to the
        // service.
        aSwitch.setChecked(AccelSettings.soEnabled);
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The shared field is updated first, then the panel, then the service.
                AccelSettings.soEnabled = isChecked;
                setNdppSettingsVisible(isChecked);
                GameServiceClient.setDebugMtkSwitch(isChecked);
            }
        });

        Switch vpnBlacklistSwitch = rootView.findViewById(R.id.switch_for_vpn_blacklist);
        // Same seeding pattern: the checked state comes from the stored flag before the listener
        // is attached.
        vpnBlacklistSwitch.setChecked(ConfigManager.getInstance().isCommonFlag2Bit4Set());
        vpnBlacklistSwitch.setOnCheckedChangeListener((b, state) -> onVpnBlacklistChanged(b, state));

        final Switch debugModeSwitch = rootView.findViewById(R.id.switch_debug_mode);
        debugModeSwitch.setChecked(ConfigManager.getInstance().isCommonFlag2Bit5Set());
        debugModeSwitch.setOnCheckedChangeListener((b, state) -> onDebugModeChanged(b, state));
    }

    /**
     * Sends the new state to the service and then stores it, so the switch shows the stored value
     * the next time the page is built.
     */
    private static void onVpnBlacklistChanged(CompoundButton b, boolean state) {
        GameServiceClient.setVpnFullProxyMode2(state);
        ConfigManager.getInstance().setCommonFlag2Bit4(state);
    }

    private static void onDebugModeChanged(CompoundButton b, boolean state) {
        GameServiceClient.setJNIDebugMode2(state);
        ConfigManager.getInstance().setCommonFlag2Bit5(state);
    }

    /**
     * VISIBLE when true. GONE is used rather than INVISIBLE, so the hidden panel takes no layout
     * space.
     */
    private void setNdppSettingsVisible(boolean b) {
        if (ndppSettingsView == null)  {
            return;
        }
        ndppSettingsView.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * The delete-log control gets only a long-click listener here, not a click listener.
     */
    private void bindCrashButtons(View parent) {
        parent.findViewById(R.id.debug_button_java_crash).setOnClickListener(crashButtonListener);
        parent.findViewById(R.id.debug_button_native_crash).setOnClickListener(crashButtonListener);
        parent.findViewById(R.id.debug_button_anr_crash).setOnClickListener(crashButtonListener);
        parent.findViewById(R.id.debug_button_report_crash).setOnClickListener(crashButtonListener);
        parent.findViewById(R.id.debug_link_view_error_log).setOnClickListener(crashButtonListener);
        parent.findViewById(R.id.debug_link_del_error_log).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // One listener serves both dialog buttons, and its which argument tells them
                // apart.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.debugger_dialog_title_warning))
                        .setMessage(getString(R.string.debugger_dialog_message_delete_error_log));
                // The negative button is the "delete" choice
                DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the negative button deletes; any other button just falls through to
                        // the dismiss.
                        if (DialogInterface.BUTTON_NEGATIVE == which) {
                            File logFile = CrashDebugHelper.getErrorLogFile();
                            // A missing path or a directory gets the invalid-log toast instead of
                            // a delete attempt, and delete() returning false shows the failure
                            // toast.
                            if (logFile.exists() && logFile.isFile()) {
                                if (logFile.delete()) {
                                    UiUtils.showToastRes(R.string.debugger_toast_message_delete_succeed);
                                } else {
                                    UiUtils.showToastRes(R.string.debugger_toast_message_delete_failed);
                                }
                            } else {
                                UiUtils.showToastRes(R.string.debugger_toast_message_log_invalid);
                            }
                        }
                        // Runs for every button, whether or not anything was deleted.
                        dialog.dismiss();
                    }
                };
                builder.setPositiveButton(getString(R.string.debugger_dialog_selection_do_not_delete), deleteListener);
                builder.setNegativeButton(getString(R.string.debugger_dialog_selection_delete), deleteListener);
                builder.setCancelable(true);
                builder.show();
                // Returning false reports the long press as not consumed, so the view's default
                // handling may still run.
                return false;
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_debug_02;
    }
}
