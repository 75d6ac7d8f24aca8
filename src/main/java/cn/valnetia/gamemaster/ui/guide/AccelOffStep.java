/*
 * First guide step before accelerating: run shows the same tip as AccelGuideStep and reports the
 * same step id 1, so the two can't be told apart by id. nextStep yields nothing.
 */
package cn.valnetia.gamemaster.ui.guide;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.autodownload.AutoDownloadStep;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * 引导第 1 步：尚未加速，提示用户先开始加速；开始加速后（VPN 打开）进入 {@link AccelOnStep}。
 */
public class AccelOffStep extends AutoDownloadStep {

    @Override
    public void run(@NonNull Activity activity) {
        UiUtils.showToastRes(R.string.guide_tip_start_accel);
    }

    @Override
    public AutoDownloadStep nextStep() {
        // Moved on by the navigator when the VPN opens.
        return null;
    }

    @Override
    public int getStepId() {
        return 1;
    }
}
