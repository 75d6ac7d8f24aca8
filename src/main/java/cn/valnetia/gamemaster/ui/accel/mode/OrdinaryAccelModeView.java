/*
 * Card for the ordinary acceleration mode, with a toggle and an in-use icon but no warning or
 * question icons. setAccelMode() sets checked only for the ordinary mode and shows exactly one of
 * the two views. A tap on the toggle goes to the base onModeClick() to request the switch.
 */
package cn.valnetia.gamemaster.ui.accel.mode;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.R;

import com.gamemaster.viewcommon.textview.DalvolinTextView;

/**
 * 普通加速模式View
 */
public class OrdinaryAccelModeView extends BaseAccelModeView {
    /**
     * These fields are filled in by inflateViews() during the superclass constructor; leave them
     * without initializers, or they would be reset to null afterwards.
     */
    private DalvolinTextView toggleButton;
    private ImageView onIcon;
    private boolean checked = false;

    public OrdinaryAccelModeView(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void setAccelMode(@NonNull AccelSettings.AccelMode mode) {
        applyMode(mode);
    }

    @NonNull
    @Override
    public AccelSettings.AccelMode getAccelMode() {
        return AccelSettings.AccelMode.ACCEL_MODE_ORDINARY;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void setIndicatorVisible(boolean show) {
        // ordinary mode does not need show.
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    void initViews() {
        inflateViews();
    }

    private void inflateViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View root = inflater.inflate(R.layout.layout_accel_mode_ordinary_testb, this, true);

        toggleButton = root.findViewById(R.id.using_layout_accel_mode_ordinary_testb);
        toggleButton.setOnClickListener(this::onModeClick);
        onIcon = root.findViewById(R.id.on_using_layout_accel_mode_ordinary_testb);
    }

    private void applyMode(AccelSettings.AccelMode mode) {
        // For example, passing the stable mode clears checked, hides the in-use icon and shows the
        // toggle.
        checked = mode == AccelSettings.AccelMode.ACCEL_MODE_ORDINARY;
        toggleButton.setVisibility(checked ? GONE : VISIBLE);
        onIcon.setVisibility(checked ? VISIBLE : GONE);
    }

}
