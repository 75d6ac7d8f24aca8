/*
 * Base of a chain of steps driven together with PageNavigator: a finished step calls dispatch,
 * which passes the result of nextStep to showPage so the next step runs. The chain ends at a null
 * next step, at a null or finishing activity, or when the signed-in user differs from the one the
 * step began with.
 */
package cn.valnetia.gamemaster.ui.autodownload;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.popup.PageNavigator;

/**
 * WiFi 自动下载（及新手引导）链中的一步。每步执行 {@link #run(Activity)}，完成后通过
 * {@link #dispatch(Activity, AutoDownloadStep, String)} 交给 {@link #nextStep()} 给出的下一步；
 * 下一步为 null 时链结束。
 */
public abstract class AutoDownloadStep {

    public abstract void run(@NonNull Activity activity);

    /**
     * @return 下一步，null 表示结束
     */
    @Nullable
    public abstract AutoDownloadStep nextStep();

    public abstract int getStepId();

    /**
     * 由 {@link PageNavigator#showPage} 调用：页面已不存在时不执行
     */
    public void attach(@Nullable Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        run(activity);
    }

    /**
     * @see #getStepId()
     */
    public int getStep() {
        return getStepId();
    }

    /**
     * 进入 current 的下一步。userId 是 current 开始时的用户；用户已变化时链结束。
     */
    protected void dispatch(@Nullable Activity activity, @NonNull AutoDownloadStep current, @Nullable String userId) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // TextUtils.equals treats two null ids as the same user, so a chain started while signed
        // out continues as long as no one signs in.
        if (!TextUtils.equals(userId, AccountManager.getInstance().getUserId())) {
            return;
        }
        AutoDownloadStep next = current.nextStep();
        if (next != null) {
            PageNavigator.getInstance().showPage(next, activity);
        }
    }
}
