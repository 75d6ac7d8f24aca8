/*
 * Shared base for the mode selection cards. The constructor applies fixed padding and then calls
 * the subclass's initViews() to inflate its layout, and onModeClick() is the common handler that
 * subclasses bind to their toggle view. Subclasses report which mode they stand for, track whether
 * it is the selected one, and can optionally show a warning indicator.
 */
package cn.valnetia.gamemaster.ui.accel.mode;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.View;

import cn.valnetia.gamemaster.AccelSettings;
import cn.valnetia.gamemaster.popup.AccelModeManager;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.file.DensityUtils;

/**
 * 三种模式切换的View
 */
public abstract class BaseAccelModeView extends ConstraintLayout {
    private Activity activity;

    public BaseAccelModeView(@NonNull Activity activity) {
        super(activity, null);
        this.activity = activity;
        setPadding(activity);
        // inflate views
        initViews();
    }

    void setPadding(@NonNull Context context) {
        final int paddingLeft = DensityUtils.dpToPx(context, 13f);
        final int paddingRight = DensityUtils.dpToPx(context, 12f);
        final int paddingBottom = DensityUtils.dpToPx(context, 10f);
        setPadding(paddingLeft, 0, paddingRight, paddingBottom);
    }

    @Nullable
    Activity getActivity() {
        return activity;
    }

    void onModeClick(View view) {
        // Returns silently when the activity is gone, so a late click does not switch modes.
        if (UiUtils.isActivityGone(getActivity())) {
            return;
        }
        AccelModeManager.getInstance().switchMode(getActivity(), getAccelMode());
    }

    /**
     * 设置模式
     *
     * @param mode 模式
     */
    public abstract void setAccelMode(@NonNull AccelSettings.AccelMode mode);

    /**
     * 获取当前模式
     */
    @NonNull
    public abstract AccelSettings.AccelMode getAccelMode();

    /**
     * 设置是否显示提醒图标
     *
     * @param show true显示
     */
    public abstract void setIndicatorVisible(boolean show);

    /**
     * 本模式是否已设置为加速模式
     *
     * @return true表示已设置
     */
    public abstract boolean isChecked();

    /**
     * 界面初始化
     */
    abstract void initViews();

    public abstract boolean isAvailable();

}
