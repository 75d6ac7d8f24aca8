/*
 * Card for the athletics acceleration mode, built by the base constructor through initViews().
 * setAccelMode() marks the card checked only when the athletics mode is passed, swapping the
 * toggle button for the in-use icon. The warning icon is shown only through setIndicatorVisible()
 * and is hidden whenever the card becomes unchecked. Tapping the toggle asks the base class to
 * switch modes, tapping the warning opens the network mode notice, and tapping the question icon
 * reports a statistic and opens the FAQ page.
 */
package cn.valnetia.gamemaster.ui.accel.mode;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.ui.ActivityFAQDetailH5;
import cn.valnetia.gamemaster.ui.NetworkModePrompter;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.Web;

import com.gamemaster.viewcommon.textview.DalvolinTextView;

public class AthleticsAccelModeView extends BaseAccelModeView {
    /**
     * These view fields are assigned during the superclass constructor, so they must stay without
     * initializers; an explicit one such as null would run after super() and wipe the inflated
     * views.
     */
    private DalvolinTextView toggleButton;
    private ImageView onIcon;
    private ImageView warningIcon;
    /**
     * This initializer runs after super() returns, which is harmless because inflation never calls
     * applyChecked().
     */
    private boolean checked = false;

    public AthleticsAccelModeView(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void setAccelMode(@NonNull AccelSettings.AccelMode mode) {
        applyChecked(mode == AccelSettings.AccelMode.ACCEL_MODE_ATHLETICS);
    }

    @NonNull
    @Override
    public AccelSettings.AccelMode getAccelMode() {
        return AccelSettings.AccelMode.ACCEL_MODE_ATHLETICS;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void setIndicatorVisible(boolean show) {
        warningIcon.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    void initViews() {
        inflateViews();
    }

    private void onToggleClick(View v) {
        if (UiUtils.isActivityGone(getActivity())) {
            return;
        }
        NetworkModePrompter.getInstance().showModeNotice(getActivity(), AccelSettings.AccelMode.ACCEL_MODE_ATHLETICS, true);
    }

    private void onQaClick(View v) {
        StatReporter.reportEventWithLabel(getContext(), StatReporter.StatEvent.PAGE_MODE_PROFESSIONAL_QA_CLICK, "qa_click_b");
        // 跳转H5专业加速模式的问答页面
        String url = String.format("%spage=faqdesc&item=QA3", Web.getH5Url(getContext()));
        ActivityFAQDetailH5.startWeb(getContext(), url, ActivityFAQDetailH5.class, R.string.button_frequently_asked_question);
    }

    private void applyChecked(boolean checked) {
        this.checked = checked;
        toggleButton.setVisibility(checked ? GONE : VISIBLE);
        onIcon.setVisibility(checked ? VISIBLE : GONE);
        if (!checked) {
            warningIcon.setVisibility(GONE);
        }
    }

    private void inflateViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View root = inflater.inflate(R.layout.layout_accel_mode_athletics_testb, this, true);

        onIcon = root.findViewById(R.id.on_using_layout_accel_mode_athletics_testb);

        warningIcon = root.findViewById(R.id.warning_layout_accel_mode_athletics_testb);
        ImageView question = root.findViewById(R.id.question_layout_accel_mode_athletics_testb);

        toggleButton = root.findViewById(R.id.using_layout_accel_mode_testb);

        // bind click listeners
        toggleButton.setOnClickListener(this::onModeClick);

        warningIcon.setOnClickListener(this::onToggleClick);
        question.setOnClickListener(this::onQaClick);
    }
}
