/*
 * Handles a user's request to add a game to the list. Games that are already usable are marked
 * added, their state is refreshed and their pending download entry is dropped: these are installed
 * portal games, or either of two fixed Nintendo packages. Any other game gets a Google Play
 * prompt, an app update prompt or a toast instead. Each outcome is sent to StatReporter with the
 * list type the handler was built for. The activity is held weakly, so the dialogs are skipped
 * once it is gone, while the view holder gets the new status at once.
 */
package cn.valnetia.gamemaster.addgame;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.data.DownloadListFile;
import cn.valnetia.gamemaster.data.SupportedGameManager;
import cn.valnetia.gamemaster.dialog.AppDialog2;
import cn.valnetia.gamemaster.dialog.BaseDialog;
import cn.valnetia.gamemaster.gamelist.GameItem;
import cn.valnetia.gamemaster.gamelist.GameListManager;
import cn.valnetia.gamemaster.event2.SystemEventReceiver;
import cn.valnetia.gamemaster.ui.ActivitySearchGame;
import cn.valnetia.gamemaster.ui.DownloadHelper;
import cn.valnetia.gamemaster.ui.adapter.gamelist.GameListAdapter2;
import cn.valnetia.gamemaster.ui.adapter.gamelist.GameViewHolder;
import cn.valnetia.gamemaster.ui.image.SettingsLauncher;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.network2.NetworkInfoProvider;
import com.dalvolin.common.channel.ChannelHelper;
import com.dalvolin.versions.VersionConfig;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The handler of add game
 */
public class AddGameHandler implements AddGameListener {

    /**
     * Held weakly so a handler kept by a list item does not keep the activity alive; each dialog
     * method reads it and returns early if it has been collected.
     */
    private @NonNull WeakReference<Activity> activityRef;
    /**
     * Receives the ADDED status directly so the row updates without waiting for the list to
     * reload.
     */
    private @NonNull GameViewHolder statusListener;
    /**
     * Only used to pick the "add_succeed_way" label in reportAddResult.
     */
    private @NonNull GameListAdapter2.GameListType gameListType;

    public AddGameHandler(@NonNull Activity activity, @NonNull GameListAdapter2.GameListType gameListType, @NonNull GameViewHolder statusListener) {
        this.gameListType = gameListType;
        this.statusListener = statusListener;
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Chooses one of two paths. The condition groups as (INSTALLED and portal) or Nintendo, so the
     * two Nintendo packages take the success path whatever their status. On success the status is
     * set on both the model and the holder. Local game state is then refreshed through the known
     * GameItem, or, if none is known, by asking SystemEventReceiver to check the package. Then the
     * status ordinal is reported and the package's line is removed from the download list file.
     * Otherwise a prompt is picked, and the result is reported as "failed_not_installed" whichever
     * prompt is shown.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void addGame(@NonNull Context context, @NonNull DisplayGame displayGame) {
        // Counts add clicks that come from search results separately, before it is known whether
        // the add succeeds.
        if (ActivitySearchGame.hasSearchResults()){
            StatReporter.reportEvent(context, StatReporter.StatEvent.GAME_LIST_SEARCH_INPUT_RESULTS_ADD_CLICK);
        }

        if (displayGame.getGameStatus() == DisplayGame.GameStatus.INSTALLED && displayGame.isPortalGame() || isNintendoGame(displayGame)) {
            displayGame.setGameStatus(DisplayGame.GameStatus.ADDED);
            statusListener.bindStatus(DisplayGame.GameStatus.ADDED);
            // 更新本机游戏状态表
            GameItem gameItem = GameListManager.getInstance().getGameByPackage(displayGame.getPackageName());
            if (gameItem != null) {
                SupportedGameManager.getInstance().updateGameState(context, gameItem);
            } else {
                SystemEventReceiver.getInstance().checkInstalledGame(displayGame.getPackageName(), context);
            }
            DownloadErrorReporter.reportStatus(displayGame.getPackageName(), displayGame.getGameStatus().ordinal());
            DownloadListFile.removeLine(displayGame.getPackageName());
            reportAddResult("succeed", context, displayGame);
        } else {
                // Foreign games go to Google Play when feature two is on. Otherwise the update
                // dialog is offered only when every listed condition holds, including a current
                // version config and a non-default, non-blacklisted channel. In any other case the
                // user is told to install the game.
                if (UiUtils.isFeatureTwoOn() && displayGame.isForeign()){
                    showGooglePlayDialog(context, displayGame.getPackageName());
                }else if (!DisplayGameListManager.isInitialized && DisplayGameListManager.isWebDownload(displayGame) && !UiUtils.isFeatureTwoOn()
                        && !UiUtils.isFeatureOneOn() && VersionConfig.current != null && !UiUtils.isDefaultChannel(context)
                        && UiUtils.isNotBlacklisted(context)){
                    showUpdateDialog(context, DownloadDialogs.getDisplayName(context, displayGame));
                } else {
                    UiUtils.showToastRes(R.string.toast_please_install);
                }
                reportAddResult("failed_not_installed", context, displayGame);
        }
    }

    /**
     * Matches by exact package name, so no other package from the same vendor is treated
     * specially.
     */
    private static boolean isNintendoGame(@NonNull DisplayGame displayGame) {
        return "net.nintendo.eshop".equals(displayGame.getPackageName()) || "net.nintendo.online".equals(displayGame
        .getPackageName());
    }

    /**
     * Nothing to release here, since the only reference to the activity is weak.
     */
    @Override
    public void onDestroy() {
    }

    /**
     * Returns without showing anything if the activity is gone. The cancel button and a back-press
     * cancel both report "cancel"; the positive button reports "download" and opens the store page
     * for pkgName. Touching outside does not close the dialog, so every close goes through one of
     * these reported paths.
     */
    private void showGooglePlayDialog(final Context context, final String pkgName){
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        AppDialog2 googlePlayDialog = new BaseDialog(activity);
        googlePlayDialog.setTitle(R.string.dialog_open_google_play_title);
        googlePlayDialog.setMessage(R.string.dialog_open_google_play_message);
        googlePlayDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportPromptClick(context, "cancel");
                dialog.dismiss();
            }
        });
        googlePlayDialog.setPositiveButton(R.string.dialog_open_google_play_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportPromptClick(context, "download");
                SettingsLauncher.openGooglePlay(context, pkgName);
            }
        });
        googlePlayDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                reportPromptClick(context, "cancel");
                dialog.dismiss();
            }
        });
        googlePlayDialog.setCanceledOnTouchOutside(false);
        googlePlayDialog.show();
    }

    /**
     * Sends the chosen action under the single key "promptClick".
     */
    private void reportPromptClick(@NonNull Context context, final @NonNull String action) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("promptClick", action);
        StatReporter.reportEventWithMap(context, StatReporter.StatEvent.GAME_EDITGAME_UNINSTALLED_PROMPT, params);
    }

    /**
     * Builds the message from a format resource holding the app name, then colours the name. The
     * span starts at the first "【" and runs appName.length() + 2 characters, so it covers the name
     * plus one bracket character on each side; for example, name "Abc" with the bracket at index 5
     * colours characters 5 to 10.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void showUpdateDialog(final Context context, @NonNull String appName) {
        final Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        AppDialog2 appDialog = new BaseDialog(activity);
        String dialogMessage = String.format(UiUtils.getStringRes(context, R.string.text_update_app_message), appName);
        SpannableString spannableString = new SpannableString(dialogMessage);
        int color = activity.getResources().getColor(R.color.color_game_6);
        int colorStart = dialogMessage.indexOf("【");
        spannableString.setSpan(new ForegroundColorSpan(color), colorStart, colorStart + appName.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        appDialog.setMessage(spannableString);
        appDialog.setTitle(R.string.text_update_app_title);
        appDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        appDialog.setPositiveButton(R.string.text_update_download_immediately, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no network, the click only shows a toast and returns, so nothing is
                // reported and no download starts.
                if (!NetworkInfoProvider.getInstance().isConnected()) {
                    UiUtils.showToast(context.getString(R.string.upgrade_fail_dialog_content_net_disconnect));
                    return;
                }
                reportAddToOfficial(context, "yes");
                // Starts the download of the current version config for this channel, passing the
                // activity rather than the context.
                DownloadHelper.download(activity, ChannelHelper.getChannelName(context), 1, VersionConfig.current, false, true);
            }
        });
        // Reports "no" on every dismissal, including one caused by the cancel button.
        appDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                reportAddToOfficial(context, "no");
            }
        });
        appDialog.setCanceledOnTouchOutside(false);
        appDialog.show();
    }

    private void reportAddToOfficial(Context context, String label) {
        StatReporter.reportEventWithLabel(context, StatReporter.StatEvent.GAME_EDITGAME_ADD_TO_OFFICIAL, label);
    }

    /**
     * Maps the list type to a way label, and any other list type reports an empty string. The game
     * label, the way and the result are sent together as one event.
     */
    private void reportAddResult(String result, @NonNull Context context, @NonNull DisplayGame displayGame){
        Map<String, String> params = new HashMap<>();
        String addWay;
        if (gameListType.equals(GameListAdapter2.GameListType.DOMESTIC_GAME_LIST)) {
            addWay = "domestic";
        } else if (gameListType.equals(GameListAdapter2.GameListType.OVERSEA_GAME_LIST)) {
            addWay = "overseas";
        } else if (gameListType.equals(GameListAdapter2.GameListType.SEARCH_GAME_LIST)) {
            addWay = "search";
        } else {
            addWay = "";
        }
        params.put("add_succeed_game", displayGame.getAppLabel());
        params.put("add_succeed_way", addWay);
        params.put("add_succeed_result", result);
        StatReporter.reportEventWithMap(context, StatReporter.StatEvent.GAME_EDITGAME_ADD_SUCCEED, params);
    }
}
