/*
 * Card for the stable acceleration mode, structured like the athletics card. setAccelMode() checks
 * the card only for the stable mode and swaps the toggle for the in-use icon. The warning icon
 * appears only through setIndicatorVisible() and is hidden when the card is unchecked. The toggle
 * goes through the base onModeClick(), the warning icon opens the network mode notice for the
 * stable mode, and the question icon reports a statistic and opens the FAQ entry on the H5 page.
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

public class StableAccelModeView extends BaseAccelModeView {
    /**
     * This false initializer runs after super() returns, which is harmless because inflation does
     * not touch it.
     */
    private boolean checked = false;

    /**
     * These views are assigned while the superclass constructor runs inflateViews(); giving them
     * initializers would overwrite them with null after super() returns.
     */
    private View toggleView;
    private ImageView onIcon;
    private ImageView warningIcon;

    public StableAccelModeView(@NonNull Activity activity) {
        super(activity);
    }

    @Override
    public void setAccelMode(@NonNull AccelSettings.AccelMode mode) {
        applyChecked(mode == AccelSettings.AccelMode.ACCEL_MODE_STABLE);
    }

    @NonNull
    @Override
    public AccelSettings.AccelMode getAccelMode() {
        return AccelSettings.AccelMode.ACCEL_MODE_STABLE;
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

    private void applyChecked(boolean checked) {
        this.checked = checked;
        onIcon.setVisibility(checked ? VISIBLE : GONE);
        toggleView.setVisibility(checked ? GONE : VISIBLE);
        // Unchecking hides the warning, but checking leaves its visibility to
        // setIndicatorVisible().
        if (!checked) {
            warningIcon.setVisibility(GONE);
        }
    }

    private void onQaClick(View v) {
        StatReporter.reportEventWithLabel(getContext(), StatReporter.StatEvent.PAGE_MODE_ADVANCED_QA_CLICK, "qa_click_b");
        // 高级加速模式的问答页面(H5)
        String url = String.format("%spage=faqdesc&item=QA2", Web.getH5Url(getContext()));
        ActivityFAQDetailH5.startWeb(getContext(), url, ActivityFAQDetailH5.class, R.string.button_frequently_asked_question);
    }

    private void onWarningClick(View v) {
        if (UiUtils.isActivityGone(getActivity())) {
            return;
        }
        NetworkModePrompter.getInstance().showModeNotice(getActivity(), AccelSettings.AccelMode.ACCEL_MODE_STABLE, true);
    }

    private void inflateViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View root = inflater.inflate(R.layout.layout_accel_mode_stable_testb, this, true);

        toggleView = root.findViewById(R.id.using_layout_accel_mode_testb);
        onIcon = root.findViewById(R.id.on_using_layout_accel_mode_stable_testb);

        View question = root.findViewById(R.id.question_layout_accel_mode_stable_testb);
        question.setOnClickListener(this::onQaClick);

        warningIcon = root.findViewById(R.id.warning_layout_accel_mode_stable_testb);
        warningIcon.setOnClickListener(this::onWarningClick);

        // 绑定点击监听器
        toggleView.setOnClickListener(this::onModeClick);
    }
}
