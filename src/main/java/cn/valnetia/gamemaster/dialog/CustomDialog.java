/*
 * Alert dialog that adds a "don't remind me again" check box to the frame's content container. The
 * box stays hidden until a caller gives it a listener through setCheckedChangeListener or
 * setCheckBox.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.valnetia.gamemaster.R;

/**
 * The alert dialog with a "don't remind me again" check box under the message.
 */
public class CustomDialog extends BaseDialog {

    private final CheckBox checkBox;

    public CustomDialog(@NonNull Activity activity) {
        super(activity);
        // The box is built in code with the dialog's context rather than from a layout. It starts
        // hidden, so a dialog without a listener looks like a plain BaseDialog.
        checkBox = new CheckBox(getContext());
        checkBox.setText(R.string.dialog_check_box_no_more_remind);
        checkBox.setVisibility(View.GONE);
        // The box is added first, so a body inflated later with inflateLayout appears below it.
        contentContainer.addView(checkBox);
        // The container is made visible here so the box can appear as soon as it is shown.
        contentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the check box with its default text.
     */
    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener(listener);
        checkBox.setVisibility(View.VISIBLE);
    }

    public void setCheckBox(@StringRes int textId, CompoundButton.OnCheckedChangeListener listener) {
        // The text is set before showing, so the default text from the constructor is replaced.
        checkBox.setText(textId);
        setCheckedChangeListener(listener);
    }
}
