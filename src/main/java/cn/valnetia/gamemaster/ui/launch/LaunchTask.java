/*
 * Runs the prompts that come before accelerating a game. start remembers the game and returns if
 * the activity is gone or the callback fragment is detached. It then goes straight to
 * checkAndAccelerate, or first shows the operator prompt and continues from its onDone.
 * checkAndAccelerate asks affected devices whether to open the tutorial instead, and other devices
 * accelerate at once.
 */
package cn.valnetia.gamemaster.ui.launch;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.data.GameServerItem;
import cn.valnetia.gamemaster.ui.AccelPromptHelper;
import cn.valnetia.gamemaster.ui.ActivityMyOperate;
import cn.valnetia.gamemaster.ui.ActivityTutorial;
import cn.valnetia.gamemaster.ui.FragmentMain;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * 启动一个游戏的加速：先按需提示运营商设置和《防掉线》问题，再交给 AccelPromptHelper 开始加速。
 * <p>
 * The same steps as the desktop shortcut: the operator prompt is skipped when the network is
 * allowed or the "acclHint" prompt was already shown; on affected devices the user may open the
 * tutorial instead of accelerating.
 */
public class LaunchTask {

    @Nullable
    private GameServerItem game;

    @Nullable
    public GameServerItem getGame() {
        return game;
    }

    public void start(@NonNull final Activity activity, @NonNull final AccelPromptHelper accelPromptHelper,
                      @NonNull GameServerItem game, @Nullable final FragmentMain callback) {
        // Stored before the guard, so getGame returns this game even when start stops right after.
        this.game = game;
        // A null callback is allowed; only a non-null fragment that is not added stops the launch.
        if (UiUtils.isActivityGone(activity) || (callback != null && !callback.isAdded())) {
            return;
        }
        if (AccelPromptHelper.isNetworkAllowed() || ActivityMyOperate.isDialogShown(activity, "acclHint")) {
            checkAndAccelerate(activity, accelPromptHelper);
        } else {
            // Acceleration continues only if the prompt calls onDone; no other path here leads on
            // from it.
            accelPromptHelper.showOperatorPrompt(activity, new AccelPromptHelper.ConfirmCallback() {
                @Override
                public void onDone() {
                    checkAndAccelerate(activity, accelPromptHelper);
                }
            });
        }
    }

    private static void checkAndAccelerate(@NonNull final Activity activity, @NonNull final AccelPromptHelper accelPromptHelper) {
        if (AccelPromptHelper.isAffectedDevice()) {
            AccelPromptHelper.showMobileFdError(activity, new AccelPromptHelper.PromptCallback() {
                @Override
                public void onAccept() {
                    // Accepting opens the tutorial and never calls applyAccel.
                    UiUtils.startActivityWithFrom(activity, ActivityTutorial.class, FragmentMain.fragmentToModeTutorial);
                }

                @Override
                public void onDecline() {
                    // Declining the prompt accelerates the same way unaffected devices do.
                    accelPromptHelper.applyAccel(true);
                }
            });
        } else {
            accelPromptHelper.applyAccel(true);
        }
    }
}
