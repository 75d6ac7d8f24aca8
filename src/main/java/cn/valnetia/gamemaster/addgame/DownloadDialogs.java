/*
 * Starts game downloads from several entry points: a single game, a list, a web request and a
 * resume. Each path goes through the same chain: a network check, an optional confirmation dialog
 * when VPN acceleration is running or the device is off Wi‑Fi, a storage permission request, and
 * then a downloading state set on each game. A task then posted 100 ms later shows either a
 * one-time auto-delete-APK prompt or a Google installer prompt, gated by ConfigManager flag bits
 * 51, 57 and 58. The static autoDeleteEnabled and autoDeleteForeign fields are written only by
 * that auto-delete prompt's positive button. List refreshes switch the user to the "my games"
 * page, and the way they do it depends on the activity type.
 */
package cn.valnetia.gamemaster.addgame;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.CompoundButton;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.accel.VpnPermissionHelper;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.constants.StatReporter.StatEvent;
import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.data.InstallerManager;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.dialog.GoogleInstallerDialog;
import cn.valnetia.gamemaster.permission.PermissionManager;
import cn.valnetia.gamemaster.permission.PermissionRequest;
import cn.valnetia.gamemaster.security.AppLauncher;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.ActivityMore;
import cn.valnetia.gamemaster.ui.ActivitySearchGame;
import cn.valnetia.gamemaster.ui.gamelist.FragmentAllGameList;
import cn.valnetia.gamemaster.ui.gamelist.FragmentGameList;
import cn.valnetia.gamemaster.ui.gamelist.FragmentMyGameList;
import cn.valnetia.gamemaster.ui.gamelist.GameListFactory;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import com.dalvolin.common.network2.NetworkInfoProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载流程的对话框和操作逻辑集中类。
 * 负责显示下载确认对话框（非WiFi/加速中/谷歌安装器）、存储权限请求、
 * 谷歌安装器安装、以及下载状态刷新等功能。
 */
public class DownloadDialogs {

    /** 用户在自动删除APK对话框中确认且包含非白名单国外游戏时置为 true */
    public static boolean autoDeleteEnabled = false;

    /** 确认自动删除APK时记录的是否包含国外游戏 */
    public static boolean autoDeleteForeign = false;

    /** 国外游戏白名单包名列表，这些游戏不触发谷歌安装器提示 */
    protected static final List<String> foreignWhitelist = Arrays.asList(
            "com.riotgames.league.wildrift"
    );

    /**
     * 开始下载一个游戏
     *
     * @param activity            调用Activity
     * @param displayGame         要下载的游戏
     * @param refreshFirst        是否先刷新列表
     * @param showAutoDeletePrompt 是否检查国外游戏（用于提示谷歌安装器）
     */
    public static void startDownload(Activity activity, DisplayGame displayGame, boolean refreshFirst, boolean showAutoDeletePrompt) {
        // A null activity or game does nothing. The game is wrapped in a one-element list so that
        // the list path can do the already-downloading filtering.
        if (activity != null && displayGame != null) {
            List<DisplayGame> gameList = new ArrayList<>();
            gameList.add(displayGame);
            startDownloadList(activity, gameList, refreshFirst, showAutoDeletePrompt);
        }
    }

    /** 判断一个游戏是否正在下载/更新中
     *
     *  状态：下载中，等待下载，更新中，等待更新
     *
     */
    public static boolean isDownloading (@NonNull DisplayGame gameEntry) {
        // Only these four statuses count as busy. Any other status, INSTALL included, lets the
        // game be queued again by startDownloadList.
        DisplayGame.GameStatus status = gameEntry.getGameStatus();
        return DisplayGame.GameStatus.DOWNLOADING.equals(status) ||
                DisplayGame.GameStatus.WAITTINGDOWNLOAD.equals(status) ||
                DisplayGame.GameStatus.UPDATING.equals(status) ||
                DisplayGame.GameStatus.WAITTINGUPDATE.equals(status);
    }

    /**
     * 开始下载一个游戏列表
     *
     * @param activity            调用Activity
     * @param displayGameList     要下载的游戏列表
     * @param refreshFirst        是否先刷新列表
     * @param showAutoDeletePrompt 是否检查国外游戏（用于提示谷歌安装器）
     */
    public static void startDownloadList(Activity activity, List<DisplayGame> displayGameList, boolean refreshFirst, boolean showAutoDeletePrompt) {
        // Null or empty input returns before any refresh, toast or dialog.
        if (activity == null
                || displayGameList == null
                || displayGameList.isEmpty()) {
            return;
        }

        // 获取尚未下载的游戏列表
        List<DisplayGame> notDownloadingList = new ArrayList<>();
        for (DisplayGame displayGame: displayGameList) {
            if (!isDownloading(displayGame)) {
                notDownloadingList.add(displayGame);
            }
        }

        // When every requested game is already busy, no new download starts and only the list view
        // is refreshed. For example, two games that are both DOWNLOADING lead only to
        // refreshGameList.
        if (notDownloadingList.isEmpty()) {
            // 本次要下载的所有游戏都已在下载队列中
            refreshGameList(activity);
        } else {
            // This path always passes isInitialDownload false, so the list cache is never reset.
            // It passes skipSpeedBoost true, so the non-Wi‑Fi confirmation can appear.
            downloadList(activity, notDownloadingList, refreshFirst, showAutoDeletePrompt, false, true);
        }
    }

    /**
     * 开始下载一个游戏（非WiFi时弹确认对话框）
     *
     * @param activity            调用Activity
     * @param displayGame         要下载的游戏
     * @param refreshFirst        是否先刷新列表
     * @param showAutoDeletePrompt 是否检查国外游戏（用于提示谷歌安装器）
     */
    public static void startDownloadChecked(Activity activity, DisplayGame displayGame, boolean refreshFirst, boolean showAutoDeletePrompt) {
        // Unlike startDownloadList, this skips the isDownloading filter, so a game that is already
        // busy still goes through the whole chain.
        startDownloadInternal(activity, displayGame, refreshFirst, showAutoDeletePrompt, false, true);
    }

    /**
     * 开始下载一个游戏
     *
     * @param activity            调用Activity
     * @param displayGame         要下载的游戏
     * @param refreshFirst        是否先刷新列表
     * @param showAutoDeletePrompt 是否检查国外游戏（用于提示谷歌安装器）
     * @param isInitialDownload   是否重置游戏列表缓存并刷新"我的游戏"
     * @param skipSpeedBoost      非WiFi时是否弹确认对话框
     */
    private static void startDownloadInternal(Activity activity, DisplayGame displayGame,
                                              boolean refreshFirst, boolean showAutoDeletePrompt,
                                              boolean isInitialDownload, boolean skipSpeedBoost) {
        if (activity != null && displayGame != null) {
            List<DisplayGame> gameList = new ArrayList<>();
            gameList.add(displayGame);
            downloadList(activity, gameList, refreshFirst, showAutoDeletePrompt, isInitialDownload, skipSpeedBoost);
        }
    }

    /**
     * 下载游戏列表的核心逻辑
     * <p>
     * 检查网络、加速状态、WiFi状态后，决定是直接请求存储权限还是弹下载确认对话框。
     * </p>
     *
     * @param activity            调用Activity
     * @param displayGameList     游戏列表
     * @param refreshFirst        是否先刷新列表
     * @param showAutoDeletePrompt 是否检查国外游戏（用于提示谷歌安装器）
     * @param isInitialDownload   是否重置游戏列表缓存并刷新"我的游戏"
     * @param skipSpeedBoost      非WiFi时是否弹确认对话框
     */
    public static void downloadList(Activity activity, List<DisplayGame> displayGameList, boolean refreshFirst, boolean showAutoDeletePrompt, boolean isInitialDownload, boolean skipSpeedBoost) {
        if (activity != null
                && displayGameList != null && !displayGameList.isEmpty()) {
            // 先检查网络
            NetworkInfoProvider instance = NetworkInfoProvider.getInstance();
            // When offline, one toast is shown per game and the flow stops; no dialog or
            // permission request follows.
            if (!instance.isConnected()) {
                // 没有网络，不能下载
                for (DisplayGame displayGame: displayGameList) {
                    String gameName = getDisplayName(activity, displayGame);
                    // The message template gets the locale-specific display name plus a fixed
                    // integer argument.
                    String message = String.format(UiUtils.getStringRes(null, R.string.toast_message_net_error_download_single),
                            gameName, Integer.valueOf(14));
                    UiUtils.showToast(message);
                }
                return;
            }
            // 有网络
            if (VpnPermissionHelper.isVpnRunning()) {
                // 正在加速，先弹出对应的对话框
                showDownloadConfirm(activity, 0,
                        displayGameList, refreshFirst, showAutoDeletePrompt, isInitialDownload);
            } else if (!instance.isWifi() && skipSpeedBoost) {
                // 非WiFi状态，也要先弹出对应的对话框
                showDownloadConfirm(activity, 1,
                        displayGameList, refreshFirst, showAutoDeletePrompt, isInitialDownload);
            } else {
                // The acceleration check comes before the Wi‑Fi check. This branch is reached only
                // when no VPN is running and either Wi‑Fi is on or skipSpeedBoost is false. The
                // Google installer dialog's download retry passes false, so it goes straight to
                // the permission request even on mobile data.
                requestStoragePermission(activity, displayGameList, refreshFirst, showAutoDeletePrompt, isInitialDownload);
            }
        }
    }

    /**
     * 请求存储权限
     * <p>
     * 权限获得后继续下载流程，权限被拒绝后显示设置跳转对话框。
     * </p>
     *
     * @param activity            调用Activity
     * @param displayGameList     游戏列表
     * @param refreshFirst        是否先刷新列表
     * @param showAutoDeletePrompt 是否检查国外游戏（用于提示谷歌安装器）
     * @param isInitialDownload   是否重置游戏列表缓存并刷新"我的游戏"
     */
    private static void requestStoragePermission(@NonNull final Activity activity, final List<DisplayGame> displayGameList,
                final boolean refreshFirst, final boolean showAutoDeletePrompt, final boolean isInitialDownload) {
        String[] permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The callback is asynchronous, so game states change only after the user answers, and
        // only when both permissions are granted.
        PermissionManager.getInstance().requestPermissions(activity, permissions, new PermissionRequest() {
            @Override
            public void onAllGranted() {
                reportStoragePermission(activity, true);
                downloadAfterPermission(activity, displayGameList, refreshFirst, showAutoDeletePrompt, isInitialDownload);
            }

            @Override
            public void onDenied(String lackedPermission) {
                // On denial, the result is reported and the settings dialog is shown. The download
                // is dropped and nothing retries it automatically.
                reportStoragePermission(activity, false);
                PermissionManager.showSettingsDialog(activity, false);
            }
        });
    }

    /**
     * 尝试安装已下载完成的游戏
     * <p>
     * 如果游戏为当前游戏且处于待安装状态，设置为安装状态。
     * </p>
     *
     * @param activity            当前Activity
     * @param displayGame         游戏条目
     * @param refreshGameList     是否先刷新游戏列表
     * @return 是否尝试了安装
     */
    public static boolean tryInstallGame(@NonNull Activity activity, @NonNull DisplayGame displayGame, final boolean refreshGameList) {
        DisplayGameListManager displayGameListManager = DisplayGameListManager.getInstance();
        // Installing needs two things: the game is the manager's current game, and its status is
        // INSTALL. Otherwise this returns false, and the Google installer dialog then falls back
        // to starting a download.
        if (displayGameListManager.isCurrentGame(displayGame) && DisplayGame.GameStatus.INSTALL == displayGame.getGameStatus()) {
            if (refreshGameList) {
                refreshGameList(activity);
            }
            displayGame.setGameState(new InstallManager(activity), activity.getApplicationContext());
            return true;
        } else {
            return false;
        }
    }

    /**
     * 在存储权限获得后继续下载
     * <p>
     * 按需刷新列表后将指定游戏标记为下载状态。
     * </p>
     *
     * @param activity            调用Activity
     * @param displayGameList     游戏列表
     * @param refreshFirst        是否先刷新列表
     * @param showAutoDeletePrompt 是否检查国外游戏（用于提示谷歌安装器）
     * @param isInitialDownload   是否重置游戏列表缓存并刷新"我的游戏"
     */
    protected static void downloadAfterPermission(@NonNull Activity activity, @NonNull List<DisplayGame> displayGameList,
                                                final boolean refreshFirst, final boolean showAutoDeletePrompt, final boolean isInitialDownload) {
        // Refreshing first means the "my games" page is selected before the games are marked
        // downloading.
        if (refreshFirst) {
            refreshGameList(activity);
        }

        markGamesDownloading(activity, displayGameList, showAutoDeletePrompt, isInitialDownload);
    }

    /**
     * 检查列表中是否包含国外游戏
     *
     * @param displayGameList 游戏列表
     * @return true 表示包含至少一个国外游戏
     */
    protected static boolean hasForeignGame(@NonNull List<DisplayGame> displayGameList) {
        // Returns on the first foreign game, so an empty list gives false.
        for (DisplayGame g : displayGameList) {
            if (g.isForeign()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查列表中是否包含不在白名单内的国外游戏
     *
     * @param displayGameList 游戏列表
     * @param isInitialDownload 为 false 时不做检查，直接返回 false
     * @return true 表示包含至少一个不在白名单内的国外游戏
     */
    protected static boolean hasNonWhitelistedForeign(@NonNull List<DisplayGame> displayGameList, boolean isInitialDownload) {
        // showInstallerPromptIfNeeded passes its showAutoDeletePrompt value as this parameter. So
        // a false prompt flag makes this return false, which blocks both the Google installer
        // dialog and the auto-delete static flags for that download.
        if (!isInitialDownload) {
            return false;
        }
        for (DisplayGame g : displayGameList) {
            // The whitelist match is an exact package-name comparison. A foreign game whose
            // package is listed does not count.
            if (g.isForeign() && !foreignWhitelist.contains(g.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 标记游戏为"下载中"状态
     * <p>
     * 逐个设置游戏状态为下载中，按需刷新列表，
     * 然后延迟显示自动删除APK提示或谷歌安装器对话框。
     * </p>
     *
     * @param activity            调用Activity
     * @param displayGameList     游戏列表
     * @param showAutoDeletePrompt 是否检查国外游戏（用于提示谷歌安装器）
     * @param isInitialDownload   是否重置游戏列表缓存并刷新"我的游戏"
     */
    private static void markGamesDownloading(@NonNull Activity activity, @NonNull List<DisplayGame> displayGameList, final boolean showAutoDeletePrompt, final boolean isInitialDownload) {
        // A final alias so that the delayed Runnable can hold the list.
        final List<DisplayGame> games = displayGameList;
        // 获取"我的游戏"列表（页序号 2）
        FragmentGameList myGameList = GameListFactory.getFragment(2);
        // 设置当前所有游戏为下载中状态
        for (DisplayGame displayGame : displayGameList) {
            // The stat report reads the manager's current and busy state for this game before this
            // game's new state is applied.
            reportGoogleApkDownload(activity, displayGame);
            if (null != myGameList) {
                // Each game is passed to the "my games" fragment's click handler when that
                // fragment exists. A missing fragment only skips this step.
                myGameList.onGameClicked(displayGame);
            }
            displayGame.setGameState(new DownloadingGameState(), activity);
        }
        // Within this file, only startWebDownload reaches here with true. The cache is reset
        // before the refresh so that the "my games" page reloads with the newly registered game.
        if (isInitialDownload) {
            GameListFactory.resetCache();
            refreshMyGameList();
        }
        // 延迟显示相关对话框
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                showInstallerPromptIfNeeded(games, showAutoDeletePrompt);
            }
        }, 100L);
    }

    /**
     * 在下载开始后延迟显示自动删除APK提示或谷歌安装器对话框
     * <p>
     * 若 bit51 未设置：显示自动删除APK对话框，并设置该标记。
     * 若 bit51 已设置：按条件显示谷歌安装器对话框。
     * </p>
     *
     * @param displayGameList     游戏列表
     * @param showAutoDeletePrompt 是否检查国外游戏（用于提示谷歌安装器）
     */
    private static void showInstallerPromptIfNeeded(@NonNull List<DisplayGame> displayGameList, final boolean showAutoDeletePrompt) {
            ConfigManager configManager = ConfigManager.getInstance();
            FragmentAllGameList allList = GameListFactory.getAllGameList();
            // When the all-games fragment or its activity is gone, no prompt appears and bit 51
            // stays unset, so the auto-delete prompt is tried again after a later download.
            if (null == allList) {
                return;
            }
            FragmentActivity activity = allList.getActivity();
            if (UiUtils.isActivityGone(activity)) {
                return;
            }
            boolean hasForeign = hasForeignGame(displayGameList);
            boolean hasNonWhitelisted = hasNonWhitelistedForeign(displayGameList, showAutoDeletePrompt);
            // The first time, the auto-delete dialog is shown and bit 51 is set right away,
            // whatever the user answers. From then on, the Google installer check runs directly.
            // In the first case, the installer dialog can appear only through the decline path.
            if (!configManager.hasCommonFlagBit51()) {
                showAutoDeleteApkDialog(activity, hasForeign, hasNonWhitelisted);
                // 设置已显示过一次，不用再显示了
                configManager.setCommonFlagBit51();
            } else {
                if (shouldShowGoogleInstaller(activity, hasForeign, hasNonWhitelisted)) {
                    showGoogleInstallerDialog(activity);
                }
            }

    }

    /**
     * 当游戏为当前游戏且当前不忙时，上报谷歌APK下载添加事件
     */
    private static void reportGoogleApkDownload(@NonNull Activity activity, @NonNull DisplayGame displayGame) {
        DisplayGameListManager displayGameListManager = DisplayGameListManager.getInstance();
        if (displayGameListManager.isCurrentGame(displayGame) && !displayGameListManager.isCurrentBusy()) {
            Context appContext = activity.getApplicationContext();
            StatReporter.reportEvent(appContext, StatEvent.GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_ADD);
        }
    }

    /**
     * 判断是否应显示谷歌安装器对话框
     * <p>
     * 需同时满足：包含国外游戏、包含非白名单国外游戏、两个"不再提醒"标记未同时设置、
     * 当前无下载、安装器可用、设备上没有谷歌服务。
     * </p>
     *
     * @param activity            Activity上下文
     * @param hasForeign          是否包含国外游戏
     * @param hasNonWhitelisted   是否包含非白名单国外游戏
     * @return true 表示应显示谷歌安装器对话框
     */
    public static boolean shouldShowGoogleInstaller(@NonNull Activity activity, boolean hasForeign, boolean hasNonWhitelisted) {
        ConfigManager configManager = ConfigManager.getInstance();
        // Bit 57 and bit 58 are the "don't remind" choices for the not-installed and installed
        // cases. This check blocks the dialog only when both are set. For example, with bit 57 set
        // and bit 58 unset it passes, and showGoogleInstallerDialog still stops if the installer
        // is not installed.
        if (hasForeign && hasNonWhitelisted
                && (!configManager.hasCommonFlagBit57() || !configManager.hasCommonFlagBit58())
                && !DisplayGameListManager.getInstance().isCurrentDownloading()
                && InstallerManager.getInstance().isEnabled(activity)
                && !InstallerManager.containsGoogleServices(activity)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 显示下载确认对话框（非WiFi / 加速中）
     * <p>
     * 根据类型显示不同的对话框内容：
     * <ul>
     *     <li>1：非WiFi确认</li>
     *     <li>0：加速中确认</li>
     * </ul>
     * 确认后继续存储权限请求或下一步流程。
     * </p>
     *
     * @param activity            调用Activity
     * @param type                确认类型：0 或 1
     * @param displayGameList     游戏列表
     * @param refreshFirst        是否先刷新列表
     * @param showAutoDeletePrompt 是否检查国外游戏（用于提示谷歌安装器）
     * @param isInitialDownload   是否重置游戏列表缓存并刷新"我的游戏"
     */
    private static void showDownloadConfirm(Activity activity, final int type,
                                            @NonNull final List<DisplayGame> displayGameList,
                                            final boolean refreshFirst, final boolean showAutoDeletePrompt, final boolean isInitialDownload) {
        // A finishing or destroyed activity gets no dialog, and the download does not proceed.
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        String title = null;
        String message = null;
        String btnTextPositive = null;
        String btnTextNegative = null;
        Resources res = activity.getResources();
        // Only types 0 and 1 fill the texts. Any other type leaves the title null, and the method
        // returns at the empty-title check without showing anything.
        switch (type) {
            case 1:
                // 非 WiFi 下载
                title = res.getString(R.string.dialog_download_not_wifi_title);
                message = res.getString(R.string.dialog_download_not_wifi_message);
                btnTextPositive = res.getString(R.string.btn_download_positive);
                btnTextNegative = res.getString(R.string.cancel);
                break;
            case 0:
                // 加速中下载
                title = res.getString(R.string.dialog_download_when_accelerating_title);
                message = res.getString(R.string.dialog_download_when_accelerating_message);
                btnTextPositive = res.getString(R.string.text_download);
                btnTextNegative = res.getString(R.string.cancel);
                break;
            default:
                break;

        }
        if (TextUtils.isEmpty(title)) {
            return;
        }
        final BaseDialog dialog = new BaseDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(btnTextPositive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                reportDownloadPrompt(activity.getApplicationContext(), type, "yes");
                dialogInterface.dismiss();
                NetworkInfoProvider instance = NetworkInfoProvider.getInstance();
                // The Wi‑Fi state is read at click time, and skipSpeedBoost does not affect this
                // choice. While accelerating on mobile data, the user therefore confirms twice:
                // first type 0, then type 1.
                if (type == 0 && !instance.isWifi()) {
                    // 加速中且非WiFi，继续弹非WiFi确认
                    showDownloadConfirm(activity, 1,
                            displayGameList, refreshFirst, showAutoDeletePrompt, isInitialDownload);
                } else {
                    requestStoragePermission(activity, displayGameList, refreshFirst, showAutoDeletePrompt, isInitialDownload);
                }
            }
        });
        // The negative button and the cancel path both report "no" and end the flow without
        // downloading.
        dialog.setNegativeButton(btnTextNegative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                reportDownloadPrompt(activity.getApplicationContext(), type, "no");
                dialogInterface.dismiss();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                reportDownloadPrompt(activity.getApplicationContext(), type, "no");
                dialogInterface.dismiss();
            }
        });
        // Touches outside do not dismiss the dialog. It closes only through its buttons or a
        // back-key cancel, and each of those is reported.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 显示自动删除APK提示对话框
     * <p>
     * 用户确认后跳转到更多设置页面。
     * </p>
     *
     * @param activity Activity上下文
     */
    private static void showAutoDeleteApkDialog(Activity activity, boolean hasForeign, boolean hasNonWhitelisted) {
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        final BaseDialog dialog = new BaseDialog(activity);
        dialog.setTitle(R.string.dialog_auto_delete_apk_title);
        dialog.setMessage(R.string.dialog_auto_delete_apk_content);
        dialog.setPositiveButton(R.string.dialog_auto_delete_apk_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The positive button opens the settings page. The static flags are set only when
                // a non-whitelisted foreign game is present. Such a game is also foreign, so
                // autoDeleteForeign is always assigned true here.
                StatReporter.reportEventWithLabel(activity.getApplicationContext(), StatEvent.GAME_EDITGAME_DOWNLOAD_APK_AUTODEL_SHOW, "yes");
                UiUtils.startActivity(activity, ActivityMore.class);
                if (hasNonWhitelisted) {
                    autoDeleteEnabled = true;
                    autoDeleteForeign = hasForeign;
                }
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onAutoDeleteDeclined(dialogInterface, activity, hasForeign, hasNonWhitelisted);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onAutoDeleteDeclined(dialogInterface, activity, hasForeign, hasNonWhitelisted);
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /** 自动删除APK提示对话框被用户取消/拒绝后的处理 */
    private static void onAutoDeleteDeclined(DialogInterface dialogInterface, Activity activity, boolean hasForeign, boolean hasNonWhitelisted) {
        // A refusal or cancel reports "no" and then falls through to the same Google installer
        // check that later downloads use.
        StatReporter.reportEventWithLabel(activity.getApplicationContext(), StatEvent.GAME_EDITGAME_DOWNLOAD_APK_AUTODEL_SHOW, "no");
        dialogInterface.dismiss();
        // 再显示谷歌安装器安装对话框
        if (shouldShowGoogleInstaller(activity, hasForeign, hasNonWhitelisted)) {
            showGoogleInstallerDialog(activity);
        }
    }

    /**
     * 显示谷歌安装器对话框（安装/打开入口）
     * <p>
     * 根据安装器是否已安装，显示不同文案和操作：
     * <ul>
     *     <li>未安装：安装按钮，点击后尝试安装或开始下载</li>
     *     <li>已安装：打开按钮，点击后尝试直接打开</li>
     * </ul>
     * 用户可勾选"不再提醒"。
     * </p>
     *
     * @param activity Activity上下文
     */
    public static void showGoogleInstallerDialog(Activity activity) {
        if (UiUtils.isActivityGone(activity)) {
            return;
        }
        // The dialog describes the manager's current game. Without one, nothing is shown.
        final DisplayGame displayGame = DisplayGameListManager.getInstance().getCurrentGame();
        if (displayGame == null) {
            return;
        }
        final GoogleInstallerDialog googleInstaller = new GoogleInstallerDialog(activity);
        // The installed state is read once, when the dialog is built. The checkbox and button
        // listeners all capture this value.
        final boolean installed = InstallerManager.getInstance().isInstalled(activity);
        // A single-pass loop. The break at the "don't remind" check skips the dialog, and the
        // final break ends the loop after show.
        do {
            // 检测对应的"不再提醒"是否已勾选
            ConfigManager configManager = ConfigManager.getInstance();
            // The && operators bind tighter than ||, so this reads as (installed and bit 58) or
            // (not installed and bit 57). Each case honours only its own "don't remind" flag.
            if (installed && configManager.hasCommonFlagBit58()
                    || !installed &&  configManager.hasCommonFlagBit57()) {
                break;
            }
            final Context context  = activity.getApplicationContext();
            reportGoogleInstallerShown(context, installed);
            String installerSize = InstallerManager.getInstance().getInstallerSize();
            String keywordColor, keywordColorText;
            if (installed) {
                keywordColorText = activity.getString(R.string.dialog_google_installer_open_color_title);
                keywordColor = String.format(activity.getString(R.string.dialog_google_installer_open_title), keywordColorText);
            } else {
                keywordColorText = activity.getString(R.string.dialog_google_installer_download_color_title);
                keywordColor = String.format(activity.getString(R.string.dialog_google_installer_download_title), keywordColorText);
            }
            SpannableString spannableString = new SpannableString(keywordColor);
            // The keyword's first occurrence in the formatted title gets the color. For example, a
            // template "Open %s now" with keyword "X" gives "Open X now", and the span covers 5 to
            // 6.
            int initialColorStartAt = keywordColor.indexOf(keywordColorText);
            int keywordColorEndAt = initialColorStartAt + keywordColorText.length();
            spannableString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.color_game_32)), initialColorStartAt, keywordColorEndAt, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            googleInstaller.setTitleText(spannableString);
            googleInstaller.loadIcon(displayGame.getGameIconDrawable(), displayGame.getAppIconUrl());
            googleInstaller.setName(getDisplayName(activity, displayGame));
            googleInstaller.setSizeLabel(installerSize);
            // Checking or unchecking writes the flag for the current case: bit 58 when installed,
            // bit 57 when not. Unchecking clears it again, and only checking is reported.
            googleInstaller.setCheckedListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compound, boolean ischecked) {
                    if (installed) {
                        ConfigManager.getInstance().setCommonFlagBit58(ischecked);
                    } else {
                        ConfigManager.getInstance().setCommonFlagBit57(ischecked);
                    }
                    if (ischecked) {
                        StatReporter.reportEvent(context, StatEvent.GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_SHOW_NOLONGERREMIND);
                    }
                }
            });
            googleInstaller.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The cancel label is "1" when the installer is installed and "0" when it is
                    // not.
                    String type = installed ? "1" : "0";
                    StatReporter.reportEventWithLabel(context, StatEvent.GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_SHOWINSTALL_CANCEL, type);
                    googleInstaller.dismiss();
                }
            });
            googleInstaller.setPositiveButton(installed ? R.string.dialog_google_installer_open : R.string.dialog_google_installer_install,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (installed) {
                        // 打开
                        StatReporter.reportEvent(context, StatEvent.GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_SHOWOPEN_OPEN);
                        if (!AppLauncher.launchApp(activity, displayGame.getPackageName())) {
                            UiUtils.showToastRes(R.string.debugger_device_id);
                        } else {
                            StatReporter.reportEvent(context, StatEvent.OPEN_GOOGLEAPK);
                        }
                    } else {
                        // 安装，或开始下载
                        if (!tryInstallGame(activity, displayGame, false)) {
                            StatReporter.reportEvent(context, StatEvent.GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_SHOWINSTALL_INSTALL);
                            // When the game is not ready to install, the download restarts with
                            // skipSpeedBoost false, so there is no non-Wi‑Fi confirmation.
                            // showAutoDeletePrompt is false, so hasNonWhitelistedForeign returns
                            // false and the follow-up prompt cannot reopen this dialog.
                            startDownloadInternal(activity, displayGame, false, false, false, false);
                        }
                    }
                }
            });
            googleInstaller.show();
            break;
        } while (true);
    }

    /**
     * 上报谷歌安装器对话框展示事件
     *
     * @param context   上下文
     * @param installed 安装器是否已安装
     */
    protected static void reportGoogleInstallerShown(@NonNull Context context, boolean installed) {
        if (installed) {
            StatReporter.reportEvent(context, StatEvent.GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_SHOWOPEN);
        } else {
            StatReporter.reportEvent(context, StatEvent.GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_SHOWINSTALL);
        }
    }

    /**
     * 上报下载提示对话框的用户操作事件
     *
     * @param context 上下文
     * @param type    对话框类型
     * @param action  用户操作："yes" 或 "no"
     */
    protected static void reportDownloadPrompt(Context context, int type, String action) {
        // The types match showDownloadConfirm: 0 is the acceleration prompt and 1 is the non-Wi‑Fi
        // prompt. Other values report nothing.
        switch (type) {
            case 0:
                StatReporter.reportEventWithLabel(context, StatEvent.GAME_EDITGAME_ACCELERATE_DOWNLOAD_PROMPT, action);
                break;
            case 1:
                StatReporter.reportEventWithLabel(context, StatEvent.GAME_EDITGAME_DOWNLOAD_WEB_PROMPT, action);
                break;
            default:
                break;
        }

    }

    /**
     * 刷新游戏列表
     * <p>
     * 根据Activity类型进行不同的刷新：
     * <ul>
     *     <li>ActivitySearchGame：刷新"我的游戏"列表并延迟结束搜索页</li>
     *     <li>ActivityMain：刷新"我的游戏"列表并切换到"我的游戏"页</li>
     * </ul>
     * </p>
     *
     * @param activity 当前Activity
     */
    public static void refreshGameList(Activity activity) {
        // In the search activity, the list refresh runs, the search is marked dirty and the page
        // closes after 100 ms. Activities other than these two are left untouched.
        if (activity instanceof ActivitySearchGame) {
            refreshMyGameList();
            GameListFactory.setSearchDirty(true);
            ActivitySearchGame ac = (ActivitySearchGame) activity;
            ac.finishWithDelay(100L);
        } else if (activity instanceof ActivityMain) {
            FragmentAllGameList allGameList = GameListFactory.getAllGameList();
            // 如果ActivityMain 已被销毁, allGameList = null, 此时跳过!
            if (null != allGameList) {
                // Page index 2 is the "my games" tab, the same index that refreshMyGameList uses.
                // The refresh runs before the tab switch.
                refreshMyGameList();
                // 变换到我的游戏
                allGameList.selectPageInternal(2, true);
            }
        }
    }

    /**
     * 刷新"我的游戏"列表
     */
    private static void refreshMyGameList() {
        // Only a FragmentMyGameList at index 2 is refreshed. A missing or different fragment is
        // skipped.
        FragmentGameList myGameList = GameListFactory.getFragment(2);
        if (myGameList instanceof FragmentMyGameList) {
            ((FragmentMyGameList) myGameList).refreshData();
        }
    }

    /**
     * 根据语言环境获取游戏显示名称
     * <p>
     * 中文环境优先使用中文名，其它环境优先使用英文名，
     * 若对应语言名为空则使用默认名称。
     * </p>
     *
     * @param context 上下文
     * @param game    游戏条目
     * @return 显示名称
     */
    public static String getDisplayName(Context context, @NonNull DisplayGame game) {
        String displayName;
        if (UiUtils.isChineseLocale(context)) {
            // 优先显示中文
            displayName = game.getAppLabelCn();
        } else {
            displayName = game.getAppLabelEn();
        }
        // For example, in a Chinese locale with an empty Chinese label, the default label is used.
        // Null or empty both trigger the fallback.
        if (TextUtils.isEmpty(displayName)) {
            // 对应语言显示为空，显示默认语言
            displayName = game.getAppLabel();
        }
        return displayName;
    }

    /**
     * 上报存储权限结果事件
     *
     * @param context   上下文
     * @param isGranted 权限是否被授予
     */
    private static void reportStoragePermission(Context context, final boolean isGranted) {
        // A one-entry map whose "permission" key is "yes" or "no".
        Map<String, String> map = new HashMap<>(1);
        map.put("permission", isGranted ? "yes" : "no");
        StatReporter.reportEventWithMap(context, StatEvent.STORAGEPERMISSION_APPLY_PROMPT_CLOSE, map);
    }

    /**
     * 开始网页下载
     * <p>
     * 从网页传递过来的参数创建 DisplayGame 并开始下载/更新，
     * 非WiFi时会先弹出下载确认对话框。
     * </p>
     *
     * @param activity      当前Activity
     * @param gameName      游戏名称
     * @param packageName   游戏包名
     * @param downloadUrl   下载链接
     * @param appIcon       游戏图标Url
     * @param versionCode   版本号
     * @param downloadType  下载类型：1表示更新，其它表示下载
     * @param md5           MD5值
     * @param apkNameSuffix APK文件名后缀
     * @param size          文件大小
     */
    public static void startWebDownload(@NonNull Activity activity, final String gameName, final String packageName, final String downloadUrl, final String appIcon, final int versionCode, final int downloadType, final String md5, final String apkNameSuffix, final int size) {
        // 从网页传过来的值
        final String queryAction = (downloadType == 1) ? "update" : "download";
        // The APK file name is the package name plus the suffix. A downloadType of 1 maps to
        // "update", and any other value maps to "download".
        // The flags come from the listed game of that package; the size is not a flag.
        final DisplayGame listedGame = DisplayGameListManager.getInstance().findGame(packageName);
        // The listed game's bit flag is copied when the manager already knows this package.
        // Otherwise 0 is used.
        final DisplayGame displayGame = DisplayGame.createGameForWebDownload(gameName, packageName, downloadUrl, appIcon, versionCode, queryAction, md5, packageName + apkNameSuffix,
                listedGame != null ? listedGame.getBitFlag() : 0);
        // A failed creation reports error -1 even if a download for this package is already
        // active, because this check runs before the registry lookup.
        if (null == displayGame) {
            DownloadErrorReporter.reportError(packageName, -1);
            return;
        }
        // 已有对应的下载，直接返回
        if (ActiveDownloadRegistry.getActive(packageName) != null) {
            // An active download for the same package ends the request silently, with no toast or
            // error report.
            return;
        }

        // Only games with download-accel data are registered and started. Otherwise the request
        // ends without any report. setItem runs first so that later lookups by package, such as
        // findGame in resumeDownload, find this game. The start passes isInitialDownload true,
        // which resets the list cache.
        boolean hasDownloadAccelData = null != displayGame.getDownloadAccelGame();
        if (hasDownloadAccelData) {
            DisplayGameListManager displayGameListManager = DisplayGameListManager.getInstance();
            displayGameListManager.setItem(packageName, displayGame);
            startDownloadInternal(activity, displayGame, false, displayGame.isForeign(), true, true);
        }
    }

    /**
     * 恢复下载
     * @param activity
     * @param packageName
     * @param action 为 1 时直接设置游戏状态，否则重新开始下载
     */
    public static void resumeDownload(Activity activity, String packageName, int action) {
        DisplayGameListManager displayGameListManager = DisplayGameListManager.getInstance();
        DisplayGame downlodGame = displayGameListManager.findGame(packageName);
        // A null activity or an unknown package is reported as error -1, using the same code as a
        // failed web download.
        if (activity == null || downlodGame == null) {
            DownloadErrorReporter.reportError(packageName, -1);
            return;
        }
        // Action 1 applies the resume state directly, with no network, confirmation or permission
        // step. Any other action goes through the full checked download chain.
        if (action == 1) {
            downlodGame.setGameState(new ResumeGameState(), activity);
        } else {
            startDownloadChecked(activity, downlodGame, false, downlodGame.isForeign());
        }
    }

    public static String extractFileName(@Nullable String url) {
        // Null or empty input gives an empty string.
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String fileName = null;
        int index = url.lastIndexOf("/");
        int index2 = url.lastIndexOf("?");
        // A '?' after the last '/' cuts off the query. For example, "dir/file.apk?v=2" has '/' at
        // 3 and '?' at 12, which gives "file.apk". With no '/', the index is -1 and extraction
        // starts at 0. With no '?', or with a '?' before the last '/', everything after the last
        // '/' is kept.
        if (index < index2) {
            fileName = url.substring(index + 1, index2);
        } else {
            fileName = url.substring(index + 1);
        }
        return fileName;
    }
}
