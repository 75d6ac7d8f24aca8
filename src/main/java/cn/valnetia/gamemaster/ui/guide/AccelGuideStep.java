/*
 * Guide step with id 1 that only shows the start-accelerating tip. nextStep returns null, so this
 * step chains to nothing by itself, and moving on to AccelOnStep is left to whoever drives the
 * steps.
 */
package cn.valnetia.gamemaster.ui.guide;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.autodownload.AutoDownloadStep;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * 引导用户加速（退出登录后、开通会员后）。与 {@link AccelOffStep} 同为第 1 步：开始加速后进入
 * {@link AccelOnStep}。
 */
public class AccelGuideStep extends AutoDownloadStep {

    @Override
    public void run(@NonNull Activity activity) {
        UiUtils.showToastRes(R.string.guide_tip_start_accel);
    }

    @Override
    public AutoDownloadStep nextStep() {
        return null;
    }

    @Override
    public int getStepId() {
        return 1;
    }
}
