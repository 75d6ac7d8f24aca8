/*
 * Builds and shows the app's top snackbars for login progress, download errors, Wi-Fi
 * auto-download reminders, a top-margin reminder and a dual-path notice. Each public show method
 * creates a TSnackbar on the given container with a type, attaches a dismiss callback and any
 * click handling, then passes it to showWithIcon or showWithAppIcon. Those apply white text, the
 * shared background and the icon, store the snackbar in currentSnackbar and show it.
 * dismissCurrent and dismissDownloadErrorIfShown act only on that last stored snackbar. Some paths
 * also report statistics events through StatReporter.
 */
package cn.valnetia.gamemaster.ui.snackbarutils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.config.GameConfigLoader;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.gamelist.FragmentAllGameList;
import cn.valnetia.gamemaster.ui.gamelist.GameListFactory;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 用来显示Snackbar的助手类
 */
public class SnackbarHelper {

    /**
     * 当前的Snackbar实例
     */
    private static WeakReference<TSnackbar> currentSnackbar;

    /**
     * Each constant's status is used as an index into the text and icon arrays of
     * showLoginSnackbar, so the values must stay 0 to 4 in declaration order and match those
     * arrays' lengths.
     */
    public enum LoginStatus {
        LOGIN_ING(0),
        LOGIN_SUCCESS(1),
        LOGIN_FAILED_NET(2),
        LOGIN_FAILED_SERVICES(3),
        UN_LOGIN_FAILED(4);

        int status;

        LoginStatus(int status) {
            this.status = status;
        }
    }

    /**
     * 登录请求的 Snackbar
     *
     * @param dismissCallback dismiss 回调
     */
    public static void showLoginSnackbar(WeakReference<Activity> activityRef, RelativeLayout container, LoginStatus loginStatus, int duration,
                                         @Nullable Integer errorCode, TSnackbar.Callback dismissCallback) {

        // 各登录状态对应的图标
        int[] bgResArray = {R.drawable.login_ing, R.drawable.login_success,
                R.drawable.login_failed, R.drawable.login_failed, R.drawable.login_failed};

        Context context = container.getContext();
        // A missing error code becomes 0, and that 0 then appears in the formatted failure texts
        // and in the reported event.
        int errorCodeObject = errorCode == null ? 0 : errorCode;

        // Built in LoginStatus order, and both failure entries format the error code even when
        // another state is being shown.
        String[] textArray = {UiUtils.getStringRes(context, R.string.snack_bar_text_logging),
                UiUtils.getStringRes(context, R.string.snack_bar_text_login_success),
                UiUtils.getStringRes(context, R.string.snack_bar_text_login_failed_net_error),
                String.format(UiUtils.getStringRes(context, R.string.snack_bar_text_login_failed_services_error), errorCodeObject),
                String.format(UiUtils.getStringRes(context, R.string.snack_bar_text_not_login_failed_services_error), errorCodeObject)};

        int index = loginStatus.status;

        String text = textArray[loginStatus.status];

        // Only service failures report the error-snackbar event and may swap the text. For
        // example, errorCode 401 gives the shared 400 message and 500 gives its own, while any
        // other code keeps the formatted text from textArray.
        if (index == LoginStatus.LOGIN_FAILED_SERVICES.status) {
            logErrorSnackbarShow(context, errorCodeObject);

            if (errorCodeObject == 400 || errorCodeObject == 401) {
                text = UiUtils.getStringRes(context, R.string.snackbar_toast_error_400);
            } else if (errorCodeObject == 500) {
                text = UiUtils.getStringRes(context, R.string.snackbar_toast_error_500);
            }
        }

        TSnackbar snackbar = TSnackbar.make(container, text, duration, TSnackbar.SnackbarType.TYPE_LOGIN);

        // The in-progress snackbar gets no dismiss callback, so the caller hears nothing when it
        // closes; every final state passes the callback on.
        if (index != LoginStatus.LOGIN_ING.status) {
            snackbar.setCallback(dismissCallback);
        }

        // Only the three failure states show a close button; LOGIN_ING and LOGIN_SUCCESS hide it.
        int visibility = (index == LoginStatus.LOGIN_ING.status
                || index == LoginStatus.LOGIN_SUCCESS.status) ? View.GONE : View.VISIBLE;
        snackbar.setCloseButtonVisibility(visibility);
        // setIcon also shows the snackbar. For example, LOGIN_FAILED_NET has status 2, which picks
        // login_failed from bgResArray.
        setIcon(snackbar, bgResArray[index]);
    }

    /**
     * Shows the download-error snackbar only while ConfigManager reports a download-failure
     * notification; otherwise nothing is created or logged.
     */
    public static void showDownloadErrorSnackbar(@NonNull WeakReference<Activity> activityRef, RelativeLayout container, int duration, TSnackbar.Callback dismissCallback) {
        if(container == null) {
            return;
        }
        ConfigManager configManager = ConfigManager.getInstance();
        if(configManager.isHasDownloadFailedNotification()) {
            Context context = container.getContext();

            TSnackbar snackbar = TSnackbar.make(container,
                    UiUtils.getStringRes(context, R.string.snack_bar_text_download_error),
                    duration,
                    TSnackbar.SnackbarType.TYPE_DOWNLOAD_ERROR);

            snackbar.setCallback(dismissCallback);
            // Only this show method hands the activity reference to the snackbar itself.
            snackbar.setActivityReference(activityRef);
            setIcon(snackbar, R.drawable.login_failed);

            // Reported after the snackbar is shown; logEvent skips the report if the activity has
            // already been collected.
            logEvent(activityRef, StatReporter.StatEvent.GAME_DOWNLOAD_ABNORMAL_SNACKBAR_SHOW);
        }
    }

    /**
     * 展示wifi自动下载加速的snackbar提醒
     */
    public static void showWifiAutoDownloadSnackbar(@NonNull final WeakReference<Activity> activityRef, @NonNull final DisplayGame game, RelativeLayout container,
                                                    int duration, TSnackbar.Callback dismissCallback) {
        // A null container returns before anything is created, so the dismiss callback never
        // fires.
        if (container == null) {
            return;
        }

        Context context = container.getContext();

        final TSnackbar snackbar = TSnackbar.make(container,
                String.format(UiUtils.getStringRes(context, R.string.wifi_auto_download_snackbar_content), game.getGameName()),
                duration,
                TSnackbar.SnackbarType.TYPE_DOWNLOAD_REMIND);

        // Tapping anywhere on the snackbar opens the game list. It goes through GameListFactory
        // when GameConfigLoader allows the entry; otherwise it switches ActivityMain to tab 1 and
        // the all-games list to page 2. Either way it then dismisses itself.
        snackbar.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity may be null if it was collected; in that case it still reaches
                // shouldShowEntry and then fails the instanceof check.
                final Activity activity = activityRef.get();
                if (GameConfigLoader.shouldShowEntry(activity)) {
                    GameListFactory.openGameList(activity, "extra_from_h5_fragment");
                } else if (activity instanceof ActivityMain) {
                    ((ActivityMain) activity).setCurrentTab(1);
                    FragmentAllGameList gameList = GameListFactory.getAllGameList();
                    if (gameList != null) {
                        gameList.selectPageInternal(2, true);
                    }
                }
                snackbar.dismiss();
            }
        });

        snackbar.setCallback(dismissCallback);
        snackbar.setRightIcon(R.drawable.ic_right_arrow, 14.0F);

        // Uses the game's icon URL with rounded corners instead of a drawable resource.
        showWithAppIcon(snackbar, game.getAppIconUrl());
    }

    /**
     * 展示上边距的snackbar提醒
     */
    public static void showMarginTopSnackbar(@NonNull RelativeLayout container, int duration, String remindContent,
                                             @NonNull TSnackbar.Callback dismissCallback, @NonNull View.OnClickListener clickListener) {
        if (container == null) {
            return;
        }

        TSnackbar snackbar = TSnackbar.make(container,
                remindContent,
                duration,
                TSnackbar.SnackbarType.TYPE_MARGIN_TOP);

        // The caller's listener handles taps on the whole snackbar view; the icon is drawn at size
        // 16 rather than the default 24 used by setIcon.
        snackbar.getView().setOnClickListener(clickListener);

        snackbar.setCallback(dismissCallback);

        snackbar.setCloseButtonVisibility(View.VISIBLE);
        showWithIcon(snackbar, R.drawable.channel_download_remind_icon, 16);
    }

    /**
     * 设置 icon
     */
    private static void setIcon(TSnackbar snackbar, @DrawableRes int drawableResId) {
        // Default icon size 24, shared by the login, download-error and dual-path snackbars.
        showWithIcon(snackbar, drawableResId, 24);
    }

    /**
     * Styles the snackbar and sets its icon before show(). Storing the weak reference replaces any
     * earlier one, so only the most recent snackbar can be reached by the dismiss helpers.
     */
    private static void showWithIcon(TSnackbar snackbar, @DrawableRes int drawableResId, int size) {
        snackbar.setMessageTextColor(Color.WHITE);
        snackbar.setIcon(drawableResId, size);
        snackbar.getView().setBackgroundResource(R.drawable.snackbar_bg_pic);
        currentSnackbar = new WeakReference<>(snackbar);
        snackbar.show();
    }

    private static void showWithAppIcon(TSnackbar snackbar, String imageUrl) {
        snackbar.setMessageTextColor(Color.WHITE);
        snackbar.setIconUrl(imageUrl);
        snackbar.setIconRadius(10);
        snackbar.getView().setBackgroundResource(R.drawable.snackbar_bg_pic);
        // Same bookkeeping as showWithIcon, so app-icon snackbars are also reachable by
        // dismissCurrent.
        currentSnackbar = new WeakReference<>(snackbar);
        snackbar.show();
    }

    /**
     * Creates, styles and already shows the dual-path snackbar, then returns it so the caller can
     * keep a handle to it. Its dismiss callback is set here rather than supplied by the caller.
     */
    public static TSnackbar createDualPathSnackbar(WeakReference<? extends Activity> activityRef, LinearLayout layoutContainer,
                                      int duration) {
        TSnackbar snackbar = TSnackbar.make(layoutContainer,
                UiUtils.getStringRes(layoutContainer.getContext(), R.string.dual_path_snack_bar_content),
                duration,
                TSnackbar.SnackbarType.TYPE_LOGIN);

        snackbar.setCloseButtonVisibility(View.VISIBLE);
        snackbar.setCallback(new TSnackbar.Callback() {
            @Override
            public void onDismissed(TSnackbar transientBottomBar, int event) {
                // Only event 1 is reported; dismissals by any other event send nothing.
                if(event == 1) {
                    // Snackbar was dismissed by clicking cancel
                    Map<String, String> params = new HashMap<>(1);
                    params.put("closeReason", "click");
                    StatReporter.reportEventWithMap(AppMain.getContext(), StatReporter.StatEvent.ACCELERATING_NETWORK_SNACKBAR, params);
                }
            }
        });

        setIcon(snackbar, R.drawable.snackbar_orange_icon);

        return snackbar;
    }

    /**
     * Does nothing when no snackbar was stored, when the stored one was garbage-collected, or when
     * it is no longer shown.
     */
    public static void dismissCurrent() {
        if(currentSnackbar != null) {
            final TSnackbar snackbar = currentSnackbar.get();
            if(snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
        }
    }

    public static void dismissDownloadErrorIfShown() {
        if(currentSnackbar != null) {
            final TSnackbar snackbar = currentSnackbar.get();
            // The type check leaves open any newer snackbar of another kind that replaced the
            // stored reference.
            if(snackbar != null && snackbar.isShown() && TSnackbar.SnackbarType.TYPE_DOWNLOAD_ERROR.equals(snackbar.type)) {
                snackbar.dismiss();
            }
        }
    }

    /**
     * Reports with the application context; if the activity has been collected, the event is
     * silently skipped.
     */
    protected static void logEvent(WeakReference<Activity> activityRef, StatReporter.StatEvent statEvent) {
        Activity activity = activityRef.get();
        if(activity != null) {
            StatReporter.reportEvent(activity.getApplicationContext(), statEvent);
        }
    }

    /**
     * Always tags the event as shown on the front page, with the code as a string, e.g. "0" when
     * the caller had no error code.
     */
    protected static void logErrorSnackbarShow(Context ctx, int errCode) {
        Map<String, String> params = new HashMap<>(2);
        params.put("showWhere", "frontpage");
        params.put("errorCode", String.valueOf(errCode));
        StatReporter.reportEventWithMap(ctx, StatReporter.StatEvent.ERROR_SNACKBAR_SHOW, params);
    }
}
