/*
 * Filters the coupon contents from CouponDownloadStep, used here as game unique ids. It keeps only
 * ids that are not in the user's download history and that DisplayGameListManager still reports as
 * downloadable. The survivors stay in a static list that DownloadGamesStep reads through
 * getForeignGames. run dispatches only if at least one id survives, and each way of ending empty
 * reports a label.
 */
package cn.valnetia.gamemaster.ui.autodownload;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.DisplayGameListManager;

import java.util.Iterator;
import java.util.List;

public class ForeignGameStep extends AutoDownloadStep {
    private static List<String> foreignGames;

    @Override
    public void run(@NonNull Activity activity) {
        String userId = AccountManager.getInstance().getUserId();
        List<String> history = new DownloadHistory().getHistory(userId);
        // This is CouponDownloadStep's own list object, so the removals below change that list
        // too.
        foreignGames = CouponDownloadStep.getCouponList();
        if (foreignGames == null || foreignGames.isEmpty()) {
            StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.NO_AUTO_DOWNLOAD_GAME, "reponse_data_is_null");
            return;
        }
        // 已下载的去掉
        if (history != null ) {
            Iterator<String> foreignGameIt = foreignGames.iterator();
            while (foreignGameIt.hasNext()) {
                String gameUniqueId = foreignGameIt.next();
                if (history.contains(gameUniqueId)) {
                    foreignGameIt.remove();
                }
            }
        }

        // Example: coupons [x, y] with history [x, y] leave an empty list, and already_download is
        // reported.
        if (foreignGames.isEmpty()) {
            StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.NO_AUTO_DOWNLOAD_GAME, "already_download");
            return;
        }
        Iterator<String> foreignGameIt = foreignGames.iterator();
        while (foreignGameIt.hasNext()) {
            String gameUniqueId = foreignGameIt.next();
            // Ids the game list manager cannot download are removed. An empty result reports the
            // same label as the history filter.
            if (!DisplayGameListManager.getInstance().hasDownloadableUniqueId(gameUniqueId)) {
                foreignGameIt.remove();
            }
        }
        if (!foreignGames.isEmpty()) {
            dispatch(activity, this, userId);
        } else {
            StatReporter.reportEventWithLabel(activity, StatReporter.StatEvent.NO_AUTO_DOWNLOAD_GAME, "already_download");
        }
    }

    public static List<String> getForeignGames() {
        return foreignGames;
    }
    @Override
    public AutoDownloadStep nextStep() {
        return new DownloadGamesStep();
    }
    @Override
    public int getStepId() {
        return 6;
    }
}
