/*
 * Step 4. If the user is VIP or free, run continues at once through dispatch; otherwise it sets
 * vipPending and shows the open-VIP tip. nextStep always yields a new AccelGuideStep.
 */
package cn.valnetia.gamemaster.ui.guide;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.ui.autodownload.AutoDownloadStep;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

/**
 * 登录后引导开通会员（第 4 步）。已是会员时直接引导加速；否则提示开通并等待，
 * 开通成功（token 更新）后由导航进入 {@link AccelGuideStep}。
 */
public class VipGuideStep extends AutoDownloadStep {

    /**
     * Set while the VIP prompt waits for a purchase; the navigator clears it when it moves on.
     */
    public static boolean vipPending;

    @Override
    public void run(@NonNull Activity activity) {
        if (UserIdentifier.isVipOrFree()) {
            // Cleared here too, so a flag left by an earlier prompt doesn't outlast the user
            // becoming eligible.
            vipPending = false;
            dispatch(activity, this, AccountManager.getInstance().getUserId());
            return;
        }
        // The flag is static, so it outlives this step object and stays readable by other classes
        // until cleared.
        vipPending = true;
        UiUtils.showToastRes(R.string.guide_tip_open_vip);
    }

    @Override
    public AutoDownloadStep nextStep() {
        return new AccelGuideStep();
    }

    @Override
    public int getStepId() {
        return 4;
    }
}
