/*
 * Maps a page id string to a screen and starts it from any Context. openPage covers the general
 * ids, while openDeepLinkPurchase handles only one VIP purchase combination and passes the
 * deep-link action on as an extra. The only state openPage leaves behind is the two request flags.
 * They are set when ActivityMain is opened for the user center or for sharing, and stay true until
 * the matching setter clears them, so whoever reads them must reset them.
 */
package cn.valnetia.gamemaster.event2;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.ActivityMessage;
import cn.valnetia.gamemaster.ui.exchange.ActivityExchangeCenter;
import cn.valnetia.gamemaster.ui.store.ActivityVip;


/**
 * 按页面标识跳转到指定页面
 */
public class DeepLinkRouter {
    private static DeepLinkRouter instance;

    private boolean userCenterRequested = false;
    private boolean shareRequested = false;

    private static final Object LOCK = new Object();

    public static String reportTag;

    private DeepLinkRouter() {}

    /**
     * Lazily creates the single router; the second null check inside the class lock keeps two
     * racing threads from each building one.
     */
    public static DeepLinkRouter getInstance() {
        if (instance == null) {
            synchronized (DeepLinkRouter.class) {
                if (instance == null) {
                    instance = new DeepLinkRouter();
                }
            }
        }
        return instance;
    }

    /**
     * Putting the literal first in each equals call makes a null or unknown pageId a no-op.
     * ActivityMessage handles the two report ids directly, stamped with the current time in
     * milliseconds as a string. They match nothing in the chain below, so no second screen starts.
     */
    public void openPage(@NonNull Context context, @Nullable String pageId) {
        if ("weekReport".equals(pageId)) {
            ActivityMessage.openWeeklyReport(context, String.valueOf(System.currentTimeMillis()));
        } else if ("dayReport".equals(pageId)) {
            ActivityMessage.openMorrowReport(context, String.valueOf(System.currentTimeMillis()));
        }

        Intent intent = null;
        // Both "usercenter" and "share" lead to ActivityMain; only the flag set just before tells
        // that screen which one was asked for.
        if ("usercenter".equals(pageId)) {
            userCenterRequested = true;
            intent = new Intent(context, ActivityMain.class);
        } else if ("exchange".equals(pageId)) {
            intent = new Intent(context, ActivityExchangeCenter.class);
        } else if ("share".equals(pageId)) {
            shareRequested = true;
            intent = new Intent(context, ActivityMain.class);
        } else if ("messagecenter".equals(pageId)) {
            intent = new Intent(context, ActivityMessage.class);
        } else if ("vip_center".equals(pageId)) {
            intent = new Intent(context, ActivityVip.class);
        }
        // intent stays null when no id in the chain matched, so nothing is started for the report
        // ids or unknown ids.
        if (intent != null) {
            // FLAG_ACTIVITY_NEW_TASK 允许从非 Activity 的 Context 启动，
            // FLAG_ACTIVITY_CLEAR_TOP 会清除栈中在目标 Activity 之上的所有 Activity。
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    // For open purchase
    public void openDeepLinkPurchase(@NonNull Context context,
                                     @Nullable String pageId,
                                     @Nullable String deepLinkActivity) {
        // Both values must match exactly; a VIP page id with any other action, or a null one,
        // opens nothing.
        if ("vip_center".equals(pageId) && "net.goPurchase".equals(deepLinkActivity)) {
            Intent intent = new Intent(context, ActivityVip.class);
            intent.putExtra("deeplink_activity", deepLinkActivity);
            // FLAG_ACTIVITY_NEW_TASK 允许从非 Activity 的 Context 启动，
            // FLAG_ACTIVITY_CLEAR_TOP 会清除目标 Activity 之上的栈内 Activity。
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    public void init(@NonNull Application application) {
    }

    public void onContextReady(@NonNull Context context) {
    }

    public void attachListener(@NonNull Context context, @Nullable Object listener) {
    }

    /**
     * Reads the flag that openPage set; reading does not clear it, only setUserCenterRequested
     * does.
     */
    public boolean isUserCenterRequested() {
        return userCenterRequested;
    }

    public void setUserCenterRequested(boolean requested) {
        userCenterRequested = requested;
    }

    public boolean isShareRequested() {
        return shareRequested;
    }

    public void setShareRequested(boolean requested) {
        shareRequested = requested;
    }
}
