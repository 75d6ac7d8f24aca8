/*
 * Builds the third debug page. Two buttons run numbered tests through the inherited runTest, a
 * pair of delay fields schedules a timed task on MainHandler, and a switch toggles
 * AccelSettings.accelEnabled directly.
 */
package cn.valnetia.gamemaster.debugger;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * 测试页面（三）：查看加速结果、模拟ping结果、断网测试
 *
 */
public class FragmentDebug03 extends BaseDebugFragment {

    private EditText delayCloseVpnInput;
    private EditText delayReconnectVpnInput;

    @Override
    protected void setupViews(View parent) {
        // Ids map to test numbers: the result button passes 1 and the ping button passes 2.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.debug_button_gameaccel_result:
                        runTest(1);
                        break;
                    case R.id.debug_button_ping:
                        runTest(2);
                        break;
                }
            }
        };
        parent.findViewById(R.id.debug_button_gameaccel_result).setOnClickListener(onClickListener);
        parent.findViewById(R.id.debug_button_ping).setOnClickListener(onClickListener);

        bindDelayInputs(parent);

        Switch clientPreCheckSwitch = parent.findViewById(R.id.debug_switch_client_pre_check);
        // Seeded from the field before the listener is attached. Toggling writes the field
        // directly, and nothing is persisted here.
        clientPreCheckSwitch.setChecked(AccelSettings.accelEnabled);
        clientPreCheckSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AccelSettings.accelEnabled = isChecked;
            }
        });
    }

    private void bindDelayInputs(View parent) {
        delayCloseVpnInput = (EditText)parent.findViewById(R.id.debug_edit_delay_close_vpn);
        delayReconnectVpnInput = (EditText)parent.findViewById(R.id.debug_edit_delay_reopen_vpn);
        Button startDelayCloseVpnButton = (Button)parent.findViewById(R.id.debug_button_delay_close_vpn);
        startDelayCloseVpnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays 0 when parsing fails, so empty or non-numeric input and zero or negative
                // values all reach the same toast below.
                int delayCloseSeconds = 0;
                try {
                    delayCloseSeconds = Integer.parseInt(delayCloseVpnInput.getText().toString());
                } catch (NumberFormatException e) {
                }
                if (delayCloseSeconds <= 0) {
                    UiUtils.showToastRes(R.string.debugger_toast_need_valid_delay_value);
                    return;
                }
                // Unlike the close delay, this value has no fallback: it must parse, but it may be
                // zero or negative.
                int delayReconnectSeconds;
                try {
                    delayReconnectSeconds = Integer.parseInt(delayReconnectVpnInput.getText().toString());
                } catch (NumberFormatException e) {
                    UiUtils.showToastRes(R.string.debugger_toast_need_delay_reconnect_value);
                    return;
                }
                // Both delays are entered in seconds and multiplied by 1000 here; for example,
                // close 5 and reconnect 10 pass 5000 and 10000.
                MainHandler.getInstance().scheduleTimedTask(delayCloseSeconds * 1000, delayReconnectSeconds*1000);
                String toastText;
                // A negative reconnect value such as -1 picks the close-only message; zero or more
                // picks the message naming both delays.
                if (delayReconnectSeconds >= 0) {
                    toastText = String.format(getString(R.string.debugger_message_will_reconnect), delayCloseSeconds, delayReconnectSeconds);
                } else {
                    toastText = String.format(getString(R.string.debugger_message_will_close_vpn), delayCloseSeconds);
                }
                UiUtils.showToast(toastText);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_debug_03;
    }
}
