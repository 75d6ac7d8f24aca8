/*
 * Debug screen that sends an acceleration notice for one game. onCreateView inflates the layout,
 * and initViews wires the input field and the send button; a click on that button runs sendNotice.
 * sendNotice reads the field at click time and turns it into a number with parseAccelTime. It then
 * passes that number, the constant 45 and the game item to MiscHelper.sendAccelNotice.
 */
package cn.valnetia.gamemaster.debugger.fragment;

import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.gamelist.GameItem;
import cn.valnetia.gamemaster.gamelist.GameListManager;
import cn.valnetia.gamemaster.gamelist.MiscHelper;

public class NoticeAccelFragment extends Fragment {

    private EditText accelTimeInput;

    /**
     * Checks the view id, so the listener acts only for the send button it is attached to in
     * initViews.
     */
    private final View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.debug_button_send_notice) {
                sendNotice();
            }
        }
    };

    /**
     * An empty field yields -1, so "" becomes -1 and "30" becomes 30; text that is not a base-10
     * int, such as "abc", makes Integer.valueOf throw NumberFormatException.
     */
    private int parseAccelTime(String str) {
        return TextUtils.isEmpty(str) ? -1 : Integer.valueOf(str);
    }

    protected void sendNotice() {
        // When GameListManager returns no game, nothing is sent and the field is not read.
        GameItem item = GameListManager.getInstance().getRandomGame();
        if (item != null) {
            String accelTimeInputValue = accelTimeInput.getText().toString();
            MiscHelper.sendAccelNotice(parseAccelTime(accelTimeInputValue), 45, item);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debugger_notice_accel_result, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View f) {
        // Must run before any click, since sendNotice reads accelTimeInput.
        this.accelTimeInput = (EditText) f.findViewById(R.id.debug_edit_acceltime);
        f.findViewById(R.id.debug_button_send_notice).setOnClickListener(sendClickListener);
    }
}
