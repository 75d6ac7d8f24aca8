/*
 * Shows a BaseDialog with a fixed title, caller-supplied styled warning text and a checkbox. Every
 * change to the checkbox is passed to a PromptListener if one is set.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.text.SpannableString;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

/**
 * 双链路流量提醒弹窗
 */
public class PromptWarningDialog extends BaseDialog {
    private CheckBox promptCheckBox;
    private TextView warningText;
    private PromptListener listener;

    public void setListener(PromptListener listener) {
        this.listener = listener;
    }

    public void setWarningText(SpannableString spannableString) {
        this.warningText.setText(spannableString);
    }

    public PromptWarningDialog(Activity activity) {
        super(activity);
        View view = inflateLayout(R.layout.dialog_dual_path_flow_warning);
        setTitle(R.string.dual_path_flow_warning);
        warningText = view.findViewById(R.id.warning_content);
        promptCheckBox = view.findViewById(R.id.check_prompt);
        promptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener is read on each change, so one set after construction still
                // receives later toggles; while none is set, toggles are ignored.
                if (listener != null) {
                    listener.onPromptChanged(isChecked);
                }
            }
        });
    }

    public interface PromptListener {
        /**
         * Receives the checkbox's new checked state.
         */
        void onPromptChanged(boolean prompt);
    }
}
