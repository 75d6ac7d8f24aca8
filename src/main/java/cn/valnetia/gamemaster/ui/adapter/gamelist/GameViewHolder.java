/*
 * Binds one game row of a RecyclerView list. bind fills the fields, loads the icon and label, and
 * picks which action frames (add, install, download, update, added, wait) show for the game's
 * status. It then links the row to any download in progress. Clicks on the frames go through
 * ItemClickListener, which checks login and status before handing the game to the download,
 * install or pause paths. Download results come back through DownloadCallback, registered in
 * DownloadTagRegistry under a per-row tag key, and it refreshes the frames and the status-bar
 * notification. setPosition should run before bind, because the tag key embeds the position.
 */
package cn.valnetia.gamemaster.ui.adapter.gamelist;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.addgame.ActiveDownloadRegistry;
import cn.valnetia.gamemaster.addgame.AddGameHandler;
import cn.valnetia.gamemaster.addgame.ApkNameConfig;
import cn.valnetia.gamemaster.addgame.DownloadDialogs;
import cn.valnetia.gamemaster.addgame.DownloadErrorReporter;
import cn.valnetia.gamemaster.addgame.DownloadTagRegistry;
import cn.valnetia.gamemaster.addgame.InstallLauncher;
import cn.valnetia.gamemaster.addgame.ResumeGameState;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.popup.DownloadNotifier;
import cn.valnetia.gamemaster.security.AccountGate;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.view.ImageGameIcon;
import cn.valnetia.gamemaster.ui.view.ImageGameIconTarget;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalvolin.file.DensityUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * RecyclerView 子控件的 ViewHolder
 */

public abstract class GameViewHolder extends RecyclerView.ViewHolder {
    private final ImageGameIcon gameIcon;
    private final TextView nameText;
    /**
     * The game passed to the latest bind call; the status frames are first drawn from this object.
     */
    DisplayGame game;
    final View addFrame;
    final View installFrame;
    final View downloadFrame;
    final View updateFrame;
    private final View addedFrame;
    private final View cancelingFrame;
    final View waitFrame;
    private ImageView limitFreeImage;
    /**
     * Set in bind and handed to each AddGameHandler that startDownload creates.
     */
    private GameListAdapter2.GameListType downloadListener;
    String appLabel;
    /**
     * Key of the form packageName|position|tag that links this row to download callbacks; bindTag
     * rebuilds it.
     */
    private String tagKey;
    String packageName;
    int position;
    /**
     * Replaced by a new ItemClickListener on every bindStatus call.
     */
    View.OnClickListener clickListener;
    Activity activity;
    /**
     * The game that clicks and download callbacks act on: bindGame sets it to the bound game, then
     * bind swaps in the DisplayGameListManager's cached instance for the same package when one
     * exists.
     */
    DisplayGame displayGame;


    GameViewHolder(View view) {
        super(view);
        addFrame = view.findViewById(R.id.frame_add_game);
        installFrame = view.findViewById(R.id.frame_install_game);
        downloadFrame = view.findViewById(R.id.frame_download_game);
        updateFrame = view.findViewById(R.id.frame_update_game);
        gameIcon = (ImageGameIcon) view.findViewById(R.id.image_game_icon);
        nameText = (TextView) view.findViewById(R.id.text_game_name);
        addedFrame = view.findViewById(R.id.frame_game_added);
        cancelingFrame = view.findViewById(R.id.frame_canceling_download);
        waitFrame = view.findViewById(R.id.frame_wait_download_game);
        limitFreeImage = (ImageView) view.findViewById(R.id.limit_time_free_image);
        // The limit-free badge may be missing from the layout, so every use checks for null; it
        // starts hidden.
        if(limitFreeImage!=null){
            limitFreeImage.setVisibility(View.GONE);
        }
    }

    /**
     * 状态机控制布局上的视图显示与隐藏
     *
     * @param gameStatus DisplayGame状态
     */
    public void bindStatus(DisplayGame.GameStatus gameStatus) {
        // Each frame is shown for its own statuses and hidden for all others; the download and
        // update frames are not touched here and keep whatever visibility they had.
        addFrame.setVisibility(gameStatus.equals(DisplayGame.GameStatus.ADD) ||
                gameStatus.equals(DisplayGame.GameStatus.INSTALLED)
                ? View.VISIBLE : View.GONE);
        installFrame.setVisibility(
                gameStatus.equals(DisplayGame.GameStatus.INSTALL) ||
                        gameStatus.equals(DisplayGame.GameStatus.UNZIPING)
                        ? View.VISIBLE : View.GONE);
        addedFrame.setVisibility(gameStatus.equals(DisplayGame.GameStatus.ADDED)
                ? View.VISIBLE : View.GONE);
        waitFrame.setVisibility(gameStatus.equals(DisplayGame.GameStatus.WAITTINGDOWNLOAD) ||
                gameStatus.equals(DisplayGame.GameStatus.WAITTINGUPDATE) ?
                View.VISIBLE : View.GONE);
        // Every status bind clears the canceling frame.
        cancelingFrame.setVisibility(View.GONE);
        // The listener reads displayGame at click time, not at bind time, so it acts on whatever
        // game the holder holds when tapped; bindStatus attaches it only to the add, install,
        // download and update frames.
        clickListener = new ItemClickListener();
        addFrame.setOnClickListener(clickListener);
        installFrame.setOnClickListener(clickListener);
        downloadFrame.setOnClickListener(clickListener);
        updateFrame.setOnClickListener(clickListener);
    }

    class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Add and install re-check the status before acting; download and update first require
            // a logged-in account, otherwise they reset the login prompt, record a pending source
            // string and return without reporting or starting anything.
            switch (v.getId()) {
                case R.id.frame_add_game://增加游戏
                    if (displayGame.getGameStatus().equals(DisplayGame.GameStatus.ADD) ||
                            displayGame.getGameStatus().equals(DisplayGame.GameStatus.INSTALLED)) {
                        startDownload();
                    }
                    break;
                case R.id.frame_download_game://开始下载
                    if (!AccountManager.isLoggedIn()) {
                        AccountGate.resetPrompt(activity);
                        AccountGate.setPendingSource("list_download");
                        return;
                    }
                    reportDownloadClick(displayGame.getAppLabel());
                    DownloadDialogs.startDownloadChecked(activity, displayGame, true,true);
                    break;
                // This case refreshes the whole game list instead of acting on the row's game.
                case R.id.frame_download_game_animation_bg://下载动画背景
                    DownloadDialogs.refreshGameList(activity);
                    break;
                case R.id.frame_update_game://更新游戏
                    if (!AccountManager.isLoggedIn()) {
                        AccountGate.resetPrompt(activity);
                        AccountGate.setPendingSource("list_update");
                        return;
                    }
                    reportEvent(StatReporter.StatEvent.GAME_EDITGAME_UPDATE_CLICK);
                    DownloadDialogs.startDownloadChecked(activity, displayGame, true,true);
                    break;
                case R.id.frame_install_game://安装游戏
                    // A status of INSTALL or UNZIPING locks the install frame for 500 ms against
                    // repeated taps; the report and the install launch run in every case.
                    if (displayGame.getGameStatus().equals(DisplayGame.GameStatus.INSTALL) ||
                            displayGame.getGameStatus().equals(DisplayGame.GameStatus.UNZIPING)) {
                        disableClickBriefly(installFrame, 500);
                    }
                    StatReporter.reportEventWithLabel(activity,StatReporter.StatEvent.CLICK_GAME_INSTALL,displayGame.getAppLabel());
                    InstallLauncher.launchInstall(activity, displayGame, GameViewHolder.this,false);
                    break;
                case R.id.text_pause_download_game://暂停下载
                    setDownloadPaused(true);
                    break;
                case R.id.text_continue_download_game://继续下载
                    setDownloadPaused(false);
                    break;
            }
        }
    }

    /**
     * Reports the click with the game label under the key download_game; skipped when no activity
     * is bound yet.
     */
    private void reportDownloadClick(@NonNull String label) {
        if (activity != null) {
            Map<String, String> params = new HashMap<>();
            params.put("download_game", label);
            StatReporter.reportEventWithMap(activity,
                    StatReporter.StatEvent.GAME_EDITGAME_DOWNLOAD_CLICK, params);
        }
    }

    /**
     * Hands the game a new AddGameHandler built from the bound activity, listener and this holder,
     * so bind must have run first to set displayGame and activity.
     */
    protected void startDownload(){
        displayGame.setGameState(new AddGameHandler(activity,downloadListener,this),activity);
    }

    /**
     * 用户按下暂停下载 / 继续下载
     *
     * @param pause <strong>true</strong>按下暂停下载；<strong>false</strong>按下继续下载
     */
    void setDownloadPaused(boolean pause) {
        // pauseUserDownload runs first so its DOWNLOADING check reads the status before
        // setGameState is called.
        if (pause) { //暂停下载
            pauseUserDownload();
            displayGame.setGameState(new ResumeGameState(), activity);
        } else { //继续下载
            reportEvent(StatReporter.StatEvent.GAME_DOWNLOAD_ABNORMAL_PAUSE_PROCEED);
            // Continuing reports the abnormal-pause event and uses the same checked start as the
            // download button, without the login check that button makes.
            DownloadDialogs.startDownloadChecked(activity, displayGame, true, true);
        }
    }

    /**
     * 记录用户手动暂停下载
     */
    private void pauseUserDownload() {
        // Only a pause of an active download counts as a user pause; a pause while updating or
        // waiting is not reported.
        if (activity != null &&
                DisplayGame.GameStatus.DOWNLOADING == displayGame.getGameStatus()) {
            StatReporter.reportEvent(activity, StatReporter.StatEvent.GAME_EDITGAME_DOWNLOAD_PAUSE_USER);
        }
    }

    /**
     * 短暂禁用此View点击
     * @param target 此View
     * @param millis 禁用时间
     */
    void disableClickBriefly(final View target, int millis) {
        // Clickability returns after millis through the main handler; the Runnable holds the view
        // until then.
        target.setClickable(false);
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                target.setClickable(true);
            }
        }, millis);
    }

    /**
     * Skips the report when no activity is bound yet.
     */
    private void reportEvent(StatReporter.StatEvent event) {
        if (activity != null) {
            StatReporter.reportEvent(activity, event);
        }
    }

    /**
     * 显示解压中的状态，子类可重写
     */
    public void showUnzipping() {
        // 子类可重写
    }

    /**
     * Loads the icon and name, applies the status frames and the limit-free badge; appLabel must
     * already be set, as bind does before calling this.
     */
    private void bindGame(@NonNull Context context, @NonNull DisplayGame game) {
        displayGame = game;
        String url = game.getAppIconUrl();
        Drawable fallback = game.getGameIconDrawable();

        // Use icon as fallback when glide fails
        if (fallback == null) {
            // The loading icon is the fallback when the game has no drawable; a game drawable is
            // instead scaled to a 50 dp square.
            fallback = context.getResources().getDrawable(R.drawable.game_list_loading_icon);
        } else {
            int sizePx = DensityUtils.dpToPx(context, 50F);
            fallback = UiUtils.scaleDrawable(fallback, sizePx, sizePx);
        }

        if (TextUtils.isEmpty(url)) {
            // With no URL the fallback is shown directly and the stored Glide target is set to
            // null.
            gameIcon.setImageDrawable(fallback);
            gameIcon.setGlideTarget(null);
        } else {
            ImageGameIconTarget target = new ImageGameIconTarget(gameIcon);
            // The new target is stored only when it does not equal the one already held; the
            // equality rule lives in ImageGameIconTarget.
            if (!target.equals(gameIcon.getGlideTarget())) {
                gameIcon.setGlideTarget(target);
            }
            // The placeholder shows while loading, and the fallback replaces a failed load.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.game_list_loading_icon)
                    .error(fallback);
            try {
                // A RuntimeException thrown while starting the load is swallowed so binding still
                // sets the name and status.
                Glide.with(context).load(url).apply(options).into(target);
            } catch (RuntimeException e) {
                // 加载失败时忽略
            }
        }
        nameText.setText(appLabel);
        // Frames come from the bound game's own status, even though bind may later swap
        // displayGame for the cached copy.
        bindStatus(game.getGameStatus());
        // With feature two on, the limit-free badge is never shown. It is hidden on every bind
        // before the checks below.
        if(limitFreeImage!=null){
            limitFreeImage.setVisibility(View.GONE);
        }
        if(UiUtils.isFeatureTwoOn()){
            return;
        }
        // The badge shows only when the list is not all foreign, the game is time-limited free and
        // foreign, and the badge view exists.
        if(!DisplayGameListManager.getInstance().isAllForeign() && game.isFreeTimeLimit() && limitFreeImage != null && game.isForeign()){
            limitFreeImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the adapter position that bindTag puts in the tag key; call before bind.
     */
    void setPosition(int position){
        this.position = position;
    }

    void bindTag(String tag) {
        String currentTag = (String) itemView.getTag();
        // For example, package com.x at position 3 with tag #FFFFFF gives com.x|3|#FFFFFF.
        tagKey = packageName + "|" + position + "|" + tag;
        // An unchanged key releases nothing. When the recycled row held another key, that key's
        // callback is removed, and the text before the first | finds the package's download entry,
        // which releases the old key.
        if (!tagKey.equals(currentTag)) {
            itemView.setTag(tagKey);
            if (!TextUtils.isEmpty(currentTag)) {
                DownloadTagRegistry.removeTag(currentTag);
                String[] pkg_pos = currentTag.split("\\|");
                ApkNameConfig config = ActiveDownloadRegistry.getEntry(pkg_pos[0]);
                if (config != null) {
                    config.release(currentTag);
                }
            }
        }
    }

    /**
     * activity is set before getLabel, which reads it for the locale, and appLabel before
     * bindGame, which displays it. bindTag must run before handleGameState because it builds
     * tagKey.
     */
    void bind(String backgroundColor, Activity parent, @NonNull DisplayGame gm,
              GameListAdapter2.GameListType downloadListener) {
        this.activity = parent;
        this.downloadListener = downloadListener;
        this.packageName = gm.getPackageName();
        this.appLabel = getLabel(gm);
        this.game = gm;
        bindGame(parent, gm);
        DisplayGame cacheGame = DisplayGameListManager.getInstance().findGame(packageName);
        if (cacheGame != null) {
            this.displayGame = cacheGame;
        }
        bindTag(backgroundColor);
        handleGameState(cacheGame, tagKey, packageName);
    }

    /**
     * A Chinese locale picks the Chinese label, any other locale the English one; an empty pick
     * falls back to getAppLabel, so an English locale with no English label shows the generic
     * label.
     */
    public String getLabel(@NonNull DisplayGame game) {
        String label;
        if (UiUtils.isChineseLocale(activity)) {
            label = game.getAppLabelCn();
            if (TextUtils.isEmpty(label)) {
                label = game.getAppLabel();
            }
        } else {
            label = game.getAppLabelEn();
            if (TextUtils.isEmpty(label)) {
                label = game.getAppLabel();
            }
        }
        return label;
    }

    /**
     * Does nothing unless the cached game exists and still needs download. For the eight download,
     * update, pause, waiting and ready statuses a DownloadCallback is registered under this row's
     * key; separately, an existing registry entry for the package is put back and resumed.
     */
    void handleGameState(DisplayGame cacheGame,String tagKey,String gameId){
        if (cacheGame != null && DisplayGameListManager.needsDownload(cacheGame)) {
            DisplayGame.GameStatus gameStatus = cacheGame.getGameStatus();
            if (gameStatus == DisplayGame.GameStatus.DOWNLOADING ||
                    gameStatus == DisplayGame.GameStatus.UPDATING ||
                    gameStatus == DisplayGame.GameStatus.DOWNLOAD_PAUSE ||
                    gameStatus == DisplayGame.GameStatus.UPDATE_PAUSE ||
                    gameStatus == DisplayGame.GameStatus.WAITTINGDOWNLOAD ||
                    gameStatus == DisplayGame.GameStatus.WAITTINGUPDATE ||
                    gameStatus == DisplayGame.GameStatus.DOWNLOAD ||
                    gameStatus == DisplayGame.GameStatus.UPDATE) {
                DownloadTagRegistry.addTag(tagKey, new DownloadCallback(cacheGame));
            }
            ApkNameConfig entry = ActiveDownloadRegistry.getEntry(gameId);
            if (entry != null) {
                ActiveDownloadRegistry.putEntry(gameId, entry);
                entry.resume();
            }
        }
    }

    /**
     * Holds the cached game: on success it cancels that game's notification and rebuilds the
     * download and update frames; on failure it refreshes the notification and progress frames
     * from displayGame.
     */
    private class DownloadCallback implements ApkNameConfig.Callback {

        private DisplayGame game;

        public DownloadCallback(@NonNull DisplayGame game) {
            this.game = game;
        }

        @Override
        public void onSuccess() {
            DownloadNotifier.getInstance().cancelDownloadNotification(game);
            refreshUpdateDownloadViews();
        }

        @Override
        public void onFailure() {
            notifyDownloadProgress();
            showProgressState();
        }
    }

    void hideWaitAndCancel(){
        waitFrame.setVisibility(View.GONE);
        cancelingFrame.setVisibility(View.GONE);
    }

    /**
     * 显示下载或更新的进度条
     */
    void showProgressState() {
        // Downloading or updating hides the wait frame and waiting shows it; any other status
        // returns and leaves every frame as it is. In the first two cases all action frames are
        // hidden.
        DisplayGame.GameStatus state = displayGame.getGameStatus();
        if (state == DisplayGame.GameStatus.DOWNLOADING ||
                state == DisplayGame.GameStatus.UPDATING) {
            waitFrame.setVisibility(View.GONE);
        } else if(state == DisplayGame.GameStatus.WAITTINGDOWNLOAD ||
                state == DisplayGame.GameStatus.WAITTINGUPDATE){
           waitFrame.setVisibility(View.VISIBLE);
        }else {
            return;
        }
        downloadFrame.setVisibility(View.GONE);
        updateFrame.setVisibility(View.GONE);
        installFrame.setVisibility(View.GONE);
        addedFrame.setVisibility(View.GONE);
        addFrame.setVisibility(View.GONE);
    }

    /**
     * 在状态栏里显示下载进度情况
     */
    void notifyDownloadProgress() {
        // Only active downloads and updates post a notification; paused or waiting states leave it
        // unchanged.
        DisplayGame.GameStatus state = displayGame.getGameStatus();
        if (state == DisplayGame.GameStatus.DOWNLOADING ||
                state == DisplayGame.GameStatus.UPDATING) {
            DownloadNotifier.getInstance().showDownloadNotification(displayGame);
        }
    }

    /**
     * 刷新更新和下载的时候视图
     */
    private void refreshUpdateDownloadViews() {
        // Clears the install, wait and canceling frames and reports the status ordinal with the
        // package name. It then shows the update frame only for UPDATE and the download frame only
        // for DOWNLOAD, so any other status leaves both hidden.
        installFrame.setVisibility(View.GONE);
        hideWaitAndCancel();
        DisplayGame.GameStatus state = displayGame.getGameStatus();
        DownloadErrorReporter.reportState(displayGame.getPackageName(), state.ordinal());
        updateFrame.setVisibility(state.equals(DisplayGame.GameStatus.UPDATE) ? View.VISIBLE : View.GONE);
        downloadFrame.setVisibility(state.equals(DisplayGame.GameStatus.DOWNLOAD) ? View.VISIBLE : View.GONE);
    }

}
