/*
 * Terminal step for a user who is not logged in. run only reports the no_login label and never
 * dispatches, and nextStep returns null.
 */
package cn.valnetia.gamemaster.ui.autodownload;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.constants.StatReporter;

public class NoLoginStep extends AutoDownloadStep {

    @Override
    public void run(@NonNull Activity activity) {
        StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.NO_AUTO_DOWNLOAD_GAME, "no_login");
    }

    @Override
    public AutoDownloadStep nextStep() {
        return null;
    }
    @Override
    public int getStepId() {
        return 5;
    }
}
