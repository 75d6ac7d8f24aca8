/*
 * Abstract holder that shows download, update, unzip and verify progress for one game row.
 * bindStatus chooses the visible frames, buttons and texts from the status. For active or paused
 * downloads it fills the progress bar from the size of the temporary file on disk, and it then
 * sets the status text in refreshUpdateDownloadViews. showProgressState, setDownloadPaused and
 * showUnzipping change the row later without a full rebind. startDownload and pauseUserDownload
 * call back into the owning adapter.
 */
package cn.valnetia.gamemaster.ui.adapter.gamelist;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.addgame.ApkNameConfig;
import cn.valnetia.gamemaster.addgame.DownloadErrorReporter;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.DownloadAccelGame;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.network2.NetworkInfoProvider;

/**
 * 应用下载进度的holder
 */
public abstract class DownloadProgressHolder extends GameViewHolder {
    /**
     * Owning adapter; it receives onGameClicked when a download starts and a full refresh from
     * pauseUserDownload.
     */
    private BaseGameAdapter adapter;
    private final TextView progressText;
    private final TextView pauseText;

    private final View progressLayout;
    private final View unzipFrame;
    private final ProgressBar progressBar;

    private final TextView continueText;
    private final TextView speedText;
    private final View verifyFrame;

    DownloadProgressHolder(BaseGameAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        this.progressLayout = itemView.findViewById(R.id.layout_progress_bar);
        this.unzipFrame = itemView.findViewById(R.id.frame_unzip_game);
        this.progressBar = (ProgressBar) itemView.findViewById(R.id.progress_download_game);
        this.verifyFrame = itemView.findViewById(R.id.frame_verify_game);
        this.speedText = (TextView) itemView.findViewById(R.id.tv_download_speed);
        this.progressText = (TextView) itemView.findViewById(R.id.text_download_progress);
        this.continueText = (TextView) itemView.findViewById(R.id.text_continue_download_game);
        this.pauseText = (TextView) itemView.findViewById(R.id.text_pause_download_game);
    }

    @Override
    void bindTag(String originTag) {
        super.bindTag(originTag);
    }

    @Override
    public void bindStatus(DisplayGame.GameStatus gameStatus) {
        super.bindStatus(gameStatus);
        downloadFrame.setVisibility(gameStatus.equals(
                DisplayGame.GameStatus.DOWNLOAD) ? View.VISIBLE : View.GONE);
        updateFrame.setVisibility(gameStatus.equals(
                DisplayGame.GameStatus.UPDATE) ? View.VISIBLE : View.GONE);
        unzipFrame.setVisibility(gameStatus.equals(
                DisplayGame.GameStatus.UNZIPING) ? View.VISIBLE : View.GONE);
        verifyFrame.setVisibility((gameStatus.equals(
                DisplayGame.GameStatus.UPDATE_VERIFYING) ||
                gameStatus.equals(DisplayGame.GameStatus.DOWNLOAD_VERIFYING)) ?
                View.VISIBLE : View.GONE);
        // The progress row shows for active and paused downloads or updates, but not for the
        // waiting states.
        boolean progressLayoutVisible = gameStatus.equals(
                DisplayGame.GameStatus.DOWNLOAD_PAUSE) ||
                gameStatus.equals(DisplayGame.GameStatus.UPDATE_PAUSE)
                || gameStatus.equals(DisplayGame.GameStatus.DOWNLOADING)
                || gameStatus.equals(DisplayGame.GameStatus.UPDATING);
        progressLayout.setVisibility(progressLayoutVisible ? View.VISIBLE : View.GONE);
        // Pause and continue are exclusive: in a paused state only continue shows, and in every
        // other status pause shows and continue is gone.
        pauseText.setVisibility((gameStatus.equals(
                DisplayGame.GameStatus.DOWNLOAD_PAUSE) ||
                gameStatus.equals(DisplayGame.GameStatus.UPDATE_PAUSE)) ?
                View.GONE : View.VISIBLE);
        continueText.setVisibility((gameStatus.equals(
                DisplayGame.GameStatus.DOWNLOAD_PAUSE) ||
                gameStatus.equals(DisplayGame.GameStatus.UPDATE_PAUSE)) ?
                View.VISIBLE : View.GONE);
        // Both buttons are enabled again on every bind, because showProgressState and
        // disableClickBriefly may have left them disabled on a reused view.
        pauseText.setEnabled(true);
        continueText.setEnabled(true);

        // The status line is hidden only for DOWNLOAD, UPDATE, ADDED and ADD.
        // refreshUpdateDownloadViews may still show it for UPDATE or ADDED when the game has a
        // description.
        speedText.setVisibility(
                gameStatus.equals(DisplayGame.GameStatus.DOWNLOAD) ||
                        gameStatus.equals(DisplayGame.GameStatus.UPDATE) ||
                        gameStatus.equals(DisplayGame.GameStatus.ADDED) ||
                        gameStatus.equals(DisplayGame.GameStatus.ADD) ? View.GONE : View.VISIBLE);
        progressText.setVisibility(gameStatus.equals(DisplayGame.GameStatus.DOWNLOADING) ||
                gameStatus.equals(DisplayGame.GameStatus.UPDATING) ||
                gameStatus.equals(DisplayGame.GameStatus.UPDATE_PAUSE) ||
                gameStatus.equals(DisplayGame.GameStatus.DOWNLOAD_PAUSE) ?
                View.VISIBLE : View.GONE);
        // Progress is read from disk only for the four states that show the progress row. A game
        // with no accelerated-download record keeps whatever progress the view last showed.
        if (gameStatus == DisplayGame.GameStatus.UPDATING
                || gameStatus == DisplayGame.GameStatus.DOWNLOADING
                || gameStatus == DisplayGame.GameStatus.UPDATE_PAUSE
                || gameStatus == DisplayGame.GameStatus.DOWNLOAD_PAUSE) {
            DownloadAccelGame game = displayGame.getDownloadAccelGame();
            if (game != null) {
                this.bindAccelGame(game);
            }
        }

        // The listeners are attached again on each bind because clickListener comes from the base
        // holder.
        continueText.setOnClickListener(clickListener);
        pauseText.setOnClickListener(clickListener);
        this.refreshUpdateDownloadViews();
    }

    /**
     * Shows the part of the package in the downloader's .tmp file against the package size.
     */
    private void bindAccelGame(@NonNull DownloadAccelGame accelGame) {
        // The update flag goes to ApkNameConfig because the temporary file it names depends on
        // whether the game is updating or downloading.
        long written = new ApkNameConfig(itemView.getContext(), displayGame, accelGame,
                DisplayGameListManager.isUpdateStatus(displayGame.getGameStatus())).getTempFile().length();
        // Written bytes are capped at the package size, so the percent stays within 0..100. For
        // example, 30 MB written of a 120 MB package gives 30*100/120 = 25. A package size of zero
        // or less shows 0 instead of dividing by zero, and the 100L keeps the product in long
        // arithmetic.
        int percent = accelGame.getApkSize() > 0 ?
                (int) (Math.min(written, accelGame.getApkSize()) * 100L / accelGame.getApkSize()) : 0;
        progressBar.setProgress(percent);
        progressText.setText(String.format("%d%%", percent));
    }
    /**
     * Chooses the status-line text by status. DOWNLOADING and UPDATING start with the zero-speed
     * string, and any status not listed keeps the previous text.
     */
    private void refreshUpdateDownloadViews() {
        DisplayGame.GameStatus gameStatus = displayGame.getGameStatus();
        if (gameStatus == DisplayGame.GameStatus.DOWNLOAD_PAUSE) {
            this.speedText.setText(R.string.text_download_already_paused);
        } else if (gameStatus == DisplayGame.GameStatus.UPDATE_PAUSE) {
            this.speedText.setText(R.string.text_update_already_paused);
        } else if (gameStatus == DisplayGame.GameStatus.INSTALL) {
            speedText.setText(R.string.text_please_install);
        } else if (gameStatus == DisplayGame.GameStatus.INSTALLED) {
            speedText.setText(R.string.text_please_add);
        } else if (gameStatus == DisplayGame.GameStatus.WAITTINGDOWNLOAD || gameStatus == DisplayGame.GameStatus.WAITTINGUPDATE) {
            this.speedText.setText(R.string.text_wait_download);
        } else if (gameStatus == DisplayGame.GameStatus.DOWNLOADING || gameStatus == DisplayGame.GameStatus.UPDATING) {
            this.speedText.setText(R.string.download_speed_zero);
        } else if (gameStatus == DisplayGame.GameStatus.UPDATE ||
                gameStatus == DisplayGame.GameStatus.ADDED) {
            // With no description, the line stays hidden as bindStatus left it for these states.
            String description = displayGame.getGameDescription();
            if (!TextUtils.isEmpty(description)) {
                this.speedText.setVisibility(View.VISIBLE);
                this.speedText.setText(description);
            }
        } else if (gameStatus == DisplayGame.GameStatus.UNZIPING) {
            this.speedText.setText(R.string.text_unziping_des);
        }
    }

    @Override
    protected void startDownload() {
        // The base behaviour runs first, then the adapter's onGameClicked hook is told about the
        // game.
        super.startDownload();
        adapter.onGameClicked(displayGame);
    }

    @Override
    void showProgressState() {
        super.showProgressState();
        DisplayGame.GameStatus status = displayGame.getGameStatus();
        if (status == DisplayGame.GameStatus.DOWNLOADING || status == DisplayGame.GameStatus.UPDATING) {
            progressLayout.setVisibility(View.VISIBLE);
            setViewEnabled(continueText, false);
            setViewEnabled(pauseText, true);
            this.speedText.setVisibility(View.VISIBLE);
            speedText.setText(R.string.download_speed_zero);
            progressText.setVisibility(View.VISIBLE);
        } else if (status == DisplayGame.GameStatus.WAITTINGDOWNLOAD || status == DisplayGame.GameStatus.WAITTINGUPDATE) {
            this.speedText.setVisibility(View.VISIBLE);
            speedText.setText(R.string.text_wait_download);
            progressText.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            setViewEnabled(continueText, false);
            waitFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    void setDownloadPaused(boolean paused) {
        // Resuming blocks the pause button for 500 ms, so a second tap right after resuming is not
        // taken as a pause.
        if (!paused) {
            disableClickBriefly(pauseText, 500);
        }
        // Resuming with no network only shows a toast built from the app label and the number 14,
        // and leaves the pause state unchanged. Pausing always reaches the base class.
        if (!paused && !NetworkInfoProvider.getInstance().isAvailable()) {
            UiUtils.showToast(String.format(
                    UiUtils.getStringRes(null, R.string.toast_message_net_error_download_single), appLabel, Integer.valueOf(14)));
            return;
        }
        super.setDownloadPaused(paused);
    }

    /**
     * A disabled view is also hidden, so the enabled state and visibility always change together.
     */
    private void setViewEnabled(View view, boolean enabled) {
        view.setVisibility(enabled ? View.VISIBLE : View.GONE);
        view.setEnabled(enabled);
    }

    /**
     * Sets UNZIPING on both game objects so later binds see the new status, and reports the status
     * ordinal. It then swaps the install frame for the unzip frame and updates the status text.
     */
    @Override
    public void showUnzipping() {
        if (this.game != null) {
            this.game.setGameStatus(DisplayGame.GameStatus.UNZIPING);
        }
        displayGame.setGameStatus(DisplayGame.GameStatus.UNZIPING);
        DownloadErrorReporter.reportStatusChange(displayGame.getPackageName(), displayGame.getGameStatus().ordinal());
        this.unzipFrame.setVisibility(View.VISIBLE);
        this.installFrame.setVisibility(View.GONE);
        this.refreshUpdateDownloadViews();
    }

    /**
     * Empty here, so the base wait-and-cancel hiding never runs for this holder or its subclasses.
     */
    @Override
    void hideWaitAndCancel() {

    }

    /**
     * Rebinds every row through the adapter, not only this one.
     */
    public void pauseUserDownload() {
        adapter.notifyDataSetChanged();
    }

}
