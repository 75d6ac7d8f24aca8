/*
 * Step 2 of the guide: run hands this step and the current user id to dispatch, and nextStep picks
 * the following step from the network state at the moment it is called.
 */
package cn.valnetia.gamemaster.ui.guide;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.ui.autodownload.AutoDownloadStep;
import cn.valnetia.gamemaster.ui.autodownload.LoginCheckStep;
import cn.valnetia.gamemaster.ui.autodownload.NoWifiStep;

import com.dalvolin.common.network2.NetworkInfoProvider;

/**
 * 已开始加速：在 WiFi 下进入自动下载链（登录检查），否则停在“无 WiFi”一步等待 WiFi。
 */
public class AccelOnStep extends AutoDownloadStep {

    @Override
    public void run(@NonNull Activity activity) {
        dispatch(activity, this, AccountManager.getInstance().getUserId());
    }

    @Override
    public AutoDownloadStep nextStep() {
        // Checked on every call: on WiFi the chain continues with a new LoginCheckStep, otherwise
        // with a NoWifiStep.
        if (NetworkInfoProvider.getInstance().isWifi()) {
            return new LoginCheckStep();
        }
        return new NoWifiStep();
    }

    @Override
    public int getStepId() {
        return 2;
    }
}
