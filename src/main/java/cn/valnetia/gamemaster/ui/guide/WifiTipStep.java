/*
 * Step taken once WiFi is back: run shows the connected tip and then dispatches with the current
 * user id; nextStep always returns a new LoginCheckStep.
 */
package cn.valnetia.gamemaster.ui.guide;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.ui.autodownload.AutoDownloadStep;
import cn.valnetia.gamemaster.ui.autodownload.LoginCheckStep;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * 已切换到 WiFi：提示后继续自动下载链（登录检查）。
 */
public class WifiTipStep extends AutoDownloadStep {

    @Override
    public void run(@NonNull Activity activity) {
        UiUtils.showToastRes(R.string.guide_tip_wifi_connected);
        dispatch(activity, this, AccountManager.getInstance().getUserId());
    }

    @Override
    public AutoDownloadStep nextStep() {
        return new LoginCheckStep();
    }

    @Override
    public int getStepId() {
        // Shares step id 2 with AccelOnStep, whose WiFi branch also leads to LoginCheckStep.
        return 2;
    }
}
