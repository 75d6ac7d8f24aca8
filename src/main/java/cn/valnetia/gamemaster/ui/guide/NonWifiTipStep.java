/*
 * Step 3: run only shows the open-WiFi toast, and nextStep returns null, so nothing follows from
 * this step itself.
 */
package cn.valnetia.gamemaster.ui.guide;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.autodownload.AutoDownloadStep;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * 网络变为非 WiFi：提示打开 WiFi，自动下载暂停（第 3 步，回到 WiFi 后进入 {@link WifiTipStep}）。
 */
public class NonWifiTipStep extends AutoDownloadStep {

    @Override
    public void run(@NonNull Activity activity) {
        UiUtils.showToastRes(R.string.toast_alert_open_wifi);
    }

    @Override
    public AutoDownloadStep nextStep() {
        return null;
    }

    @Override
    public int getStepId() {
        return 3;
    }
}
