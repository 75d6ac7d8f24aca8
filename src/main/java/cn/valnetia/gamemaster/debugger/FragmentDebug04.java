/*
 * Backs the fourth debug page, a QoS request form whose source IP field is refreshed with the
 * device's local address each time the fragment resumes. setupViews looks up the six input fields,
 * fills a clock-derived source port and binds one shared listener to the open, modify and close
 * buttons. fetchQosInfo turns NetworkHelper's asynchronous callback into a blocking call by using
 * a ConditionVariable.
 */
package cn.valnetia.gamemaster.debugger;

import android.os.ConditionVariable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.network2.IpAddressUtil;
import com.dalvolin.common.network2.NetworkHelper;
import com.dalvolin.common.util.Holder;

public class FragmentDebug04 extends BaseDebugFragment {

    private EditText sessionIdInput;
    private EditText srcIpInput;
    private EditText srcPortInput;
    private EditText destIpInput;
    private EditText destPortInput;
    private EditText accelTimeInput;

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the source IP on every resume, not only on first creation.
        refreshSessionId();
    }

    /**
     * Blocks the calling thread until the callback opens cv or 1000 ms pass. The holder's value is
     * returned either way, so after a timeout the result is the holder's initial value.
     */
    private static String fetchQosInfo() {
        final ConditionVariable cv = new ConditionVariable();
        final Holder<String> value = new Holder<>();
        NetworkHelper.reportLocalIp(null, new NetworkHelper.IpCallback() {
            @Override
            public void onResult(@Nullable byte[] local_ip) {
                // Converts the raw address bytes to text before releasing the waiting thread.
                value.setValue(IpAddressUtil.bytesToIpString(local_ip));
                cv.open();
            }
        });
        cv.block(1000);
        return value.getValue();
    }

    @Override
    protected void setupViews(View parent) {
        Switch qosSucceedSwitch = (Switch) parent.findViewById(R.id.debug_switch_qos_always_succeed);
        qosSucceedSwitch.setChecked(true);
        qosSucceedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        sessionIdInput = (EditText) parent.findViewById(R.id.edit_session_id);
        srcIpInput = (EditText) parent.findViewById(R.id.edit_src_ip);
        srcPortInput = (EditText) parent.findViewById(R.id.edit_src_port);
        destIpInput = (EditText)parent.findViewById(R.id.edit_dest_ip);
        destPortInput = (EditText)parent.findViewById(R.id.edit_dest_port);
        accelTimeInput = (EditText)parent.findViewById(R.id.edit_accel_time);
        final QosRequestListener qosRequestListener = new QosRequestListener();
        parent.findViewById(R.id.button_qos_request_open).setOnClickListener(qosRequestListener);
        parent.findViewById(R.id.button_qos_request_modify).setOnClickListener(qosRequestListener);
        parent.findViewById(R.id.button_qos_request_close).setOnClickListener(qosRequestListener);
        fillRandomPort();
    }

    private int fillRandomPort() {
        long seq = System.currentTimeMillis();
        // Spreads the port over 1024 to 51023 using the clock; a reading of 123456 ms gives 1024 +
        // 23456 = 24480.
        int n = 1024 + (int) (seq % 50000);
        srcPortInput.setText(Integer.toString(n));
        return n;
    }

    /**
     * Any exception from the lookup clears the field instead of reaching the caller.
     */
    private void refreshSessionId() {
        try {
            String localIp = fetchQosInfo();
            srcIpInput.setText(localIp);
        } catch (Exception e) {
            srcIpInput.setText(null);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_debug_04;
    }

    private class QosRequestListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                v.getId();
            } catch (RuntimeException e) {
                UiUtils.showToast(e.getMessage());
            }
        }
    }
}
