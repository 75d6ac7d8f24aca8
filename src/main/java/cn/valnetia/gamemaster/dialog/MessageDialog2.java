/*
 * Shows a message centred in a BaseDialog layout. Both setMessage overrides write straight into
 * that layout's message view and never call the base versions.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

/**
 * 居中显示消息的弹窗
 */
public class MessageDialog2 extends BaseDialog {

    private TextView messageText;

    public MessageDialog2(Activity activity) {
        super(activity);
        View v = inflateLayout(R.layout.dialog_center_message_layout);
        messageText = v.findViewById(R.id.main_message);
    }

    @Override
    public void setMessage(CharSequence text) {
        messageText.setText(text);
    }


    @Override
    public void setMessage(@StringRes int res) {
        messageText.setText(res);
    }
}
