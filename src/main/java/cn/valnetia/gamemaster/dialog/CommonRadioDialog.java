/*
 * Builds a dialog with scrollable text, a checkbox, a "no remind" row and one positive button.
 * Tapping the row flips the checkbox, which fires whatever listener setCheckChangeListener
 * installed, so callers learn the choice through that listener.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;

/**
 * 带勾选框的通用对话框
 */

public class CommonRadioDialog extends BaseDialog {

    private View noRemindView;

    private CheckBox checkBox;

    private TextView contentView;

    public CommonRadioDialog(Activity activity) {
        super(activity);
        // This local contentView is the inflated root; the field of the same name is given the
        // TextView inside it below.
        View contentView = inflateLayout(R.layout.dialog_common_radio_button);
        checkBox = (CheckBox) contentView.findViewById(R.id.checkbox_dialog_common_radio_button);
        // Must come after checkBox is found, since it styles the checkbox; callers may replace
        // this default with setCheckBackground.
        setCheckBackground(R.drawable.checkbox_blue_circle_selector);
        noRemindView = contentView.findViewById(R.id.view_no_remind);
        this.contentView = (TextView) contentView.findViewById(R.id.content_dialog_common_radio_button);
        // Lets the TextView scroll its text when it is taller than the view.
        this.contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        noRemindView.setOnClickListener(CommonRadioDialog.this::toggleChecked);
    }

    /**
     * Flips the state through setChecked, so a registered OnCheckedChangeListener fires just as it
     * would on a tap on the box itself.
     */
    private void toggleChecked(View v) {
        checkBox.setChecked(!checkBox.isChecked());
    }

    public void setCheckBackground(@DrawableRes int resId) {
        //noinspection deprecation
        checkBox.setBackground(getContext().getResources().getDrawable(resId));
    }

    public void setCheckChangeListener(@NonNull CompoundButton.OnCheckedChangeListener optionListener) {
        checkBox.setOnCheckedChangeListener(optionListener);
    }

    public void setNoRemindVisible(boolean visible) {
        // GONE also gives up the row's space in the layout, unlike INVISIBLE.
        noRemindView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setButton(@NonNull String text, @NonNull DialogInterface.OnClickListener listener) {
        setPositiveButton(text, listener);
    }

    public void setContent(@NonNull String text) {
        contentView.setText(text);
    }

}
