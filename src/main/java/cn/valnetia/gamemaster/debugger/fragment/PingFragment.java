/*
 * Debug screen that runs ping against a typed host and streams its output into a list. One button
 * toggles between starting and cancelling the command through CommandOutputAdapter. The pinging
 * flag, kept in step by setPinging, decides which of the two actions the next click takes. The
 * adapter's result callback clears the flag when the command ends, and onDestroyView cancels any
 * running command so it does not outlive the view.
 */
package cn.valnetia.gamemaster.debugger.fragment;

import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.accel.VpnPermissionHelper;
import cn.valnetia.gamemaster.ui.adapter.CommandOutputAdapter;
import cn.valnetia.gamemaster.ui.image.UiUtils;

public class PingFragment extends Fragment {

    private EditText addressInput;
    private Button pingButton;
    private ListView consoleList;
    private CommandOutputAdapter consoleAdapter;
    /**
     * True while a ping command has been started and has not yet ended or been cancelled; only
     * setPinging writes it.
     */
    private boolean pinging;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debugger_ping, container, false);
        addressInput = (EditText) view.findViewById(R.id.edit_address);
        pingButton = (Button) view.findViewById(R.id.button_ping);
        pingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String host = addressInput.getText().toString().trim();
                // Whitespace is trimmed first, so "  " counts as empty. These checks come before
                // the toggle, so a stop press is also refused while the field is empty or a VPN is
                // running.
                if (host.length() == 0) {
                    UiUtils.showToastRes(R.string.debugger_toast_need_ping_address);
                    return;
                }
                if (VpnPermissionHelper.isVpnRunning()) {
                    UiUtils.showToastRes(R.string.debugger_toast_cannot_ping_under_vpn);
                    return;
                }
                if (pinging) {
                    consoleAdapter.cancelCommand();
                } else {
                    consoleAdapter.runCommand("ping", host);
                }
                // Flips the state after the start or cancel call, e.g. false to true after
                // runCommand; pingButton and addressInput must already be set when this runs.
                setPinging(!pinging);
            }
        });
        consoleList = (ListView) view.findViewById(R.id.listview_console);
        consoleAdapter = new CommandOutputAdapter(getActivity(), consoleList, 64,
                true, new CommandOutputAdapter.OnResultListener() {
            @Override
            public void onResult(boolean canceled) {
                // Called when the command ends, canceled or not; setPinging ignores it if a click
                // has already cleared the flag.
                setPinging(false);
            }
        });
        consoleList.setAdapter(consoleAdapter);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        consoleAdapter.cancelCommand();
    }

    private void setPinging(boolean value) {
        // Does nothing when the state is unchanged, so a false from both the click and the result
        // callback updates the UI only once. While pinging, the address field is disabled so the
        // host cannot change under the running command.
        if (value != this.pinging) {
            this.pinging = value;
            if (value) {
                pingButton.setText(getString(R.string.debugger_text_stop));
            } else {
                pingButton.setText("PING");
            }
            addressInput.setEnabled(!value);
        }
    }
}
