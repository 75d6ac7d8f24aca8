/*
 * Game row holder for a list with a remove mode, built on DownloadProgressHolder. updateButtons
 * sets the remove button text by status (remove, cancel update or cancel download), records
 * whether the game can be cancelled, and swaps the normal content for the remove frame. A tap on
 * the remove frame reports a cancel event when allowed, blocks the row's action frames briefly and
 * passes the row position to the registered listener. Because that event depends on cancelable,
 * updateButtons must run before the tap. bind also shows a limited-time-free badge under a feature
 * check.
 */
package cn.valnetia.gamemaster.ui.adapter.gamelist;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.data.DisplayGameListManager;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * 删除游戏的holder
 */
public class RemovableGameHolder extends DownloadProgressHolder {
    private TextView removeText;
    private GameListAdapter gameListAdapter;
    private final View normalContainer;
    private final View removeFrame;
    /**
     * Set by updateButtons and read when the remove frame is tapped. It is true only for the
     * updating, update-paused, waiting-update, downloading, download-paused and waiting-download
     * states.
     */
    private boolean cancelable;

    private ViewGroup contentLayout;
    /** “限时免费” 图标 */
    private ImageView limitTimeImage;

    RemovableGameHolder(GameListAdapter adapter, View itemView) {
        super(adapter, itemView);
        this.gameListAdapter = adapter;
        contentLayout = (ViewGroup) itemView.findViewById(R.id.layout_content);
        this.normalContainer = itemView.findViewById(R.id.frame_normal_container);
        this.removeFrame = itemView.findViewById(R.id.frame_game_remove);
        this.removeText = (TextView) itemView.findViewById(R.id.tv_remove);

        // Starts hidden; bind shows it only when the feature and game checks pass.
        this.limitTimeImage = (ImageView) itemView.findViewById(R.id.limit_time_free_my_game_image);
        this.limitTimeImage.setVisibility(View.GONE);

    }

    @Override
    public String getLabel(@NonNull DisplayGame displayGame) {
        DisplayGame.GameStatus status = displayGame.getGameStatus();
        // UPDATE and ADDED rows show the plain game name; every other status uses the base label.
        return (status == DisplayGame.GameStatus.UPDATE || status == DisplayGame.GameStatus.ADDED) ?
                displayGame.getGameName() :
                super.getLabel(displayGame);
    }

    @Override
    void bind(String className, final Activity activity, @NonNull final DisplayGame game,
              GameListAdapter2.GameListType gameListType) {
        super.bind(className, activity, game, gameListType);
        // A new listener on each bind captures this game and activity, so a reused holder acts on
        // its current row.
        this.removeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyCancelDownload(activity, game);
                refreshUpdateDownloadViews();
                // setRemoveListener must have been called before the first tap.
                removeListener.onRemoveClick(position);
            }
        });
        // The badge is only changed when feature two is off; otherwise it keeps whatever state it
        // last had.
        if (!UiUtils.isFeatureTwoOn()) {
            // The badge needs both the free-time-limit flag and a bitFlag other than -1.
            if (game.isFreeTimeLimit() && (limitTimeImage != null) && (game.getBitFlag() != -1)) {
                limitTimeImage.setVisibility(View.VISIBLE);
            } else {
                limitTimeImage.setVisibility(View.GONE);
            }
        }
    }

    void notifyCancelDownload(Context context, @NonNull DisplayGame game){
        // The event is sent only when the list manager reports the game as cancelable and the last
        // updateButtons call marked it cancelable.
        if (DisplayGameListManager.getInstance().isCancelable(game) && cancelable){
           StatReporter.reportEvent(context, StatReporter.StatEvent.GAME_EDITGAME_DOWNLOAD_GOOGLEAPK_CANCEL);
        }
    }

    @Override
    public void bindStatus(DisplayGame.GameStatus gameStatus) {
        super.bindStatus(gameStatus);
    }

    /**
     * Blocks clicks on the remove and action frames for one second after a remove tap, so a
     * repeated tap does not act on the row while it changes. This is separate from the private
     * method of the same name in DownloadProgressHolder, which it does not replace.
     */
    private void refreshUpdateDownloadViews() {
        this.disableClickBriefly(removeFrame, 1000);
        this.disableClickBriefly(updateFrame, 1000);
        this.disableClickBriefly(downloadFrame, 1000);
        this.disableClickBriefly(installFrame, 1000);
        this.disableClickBriefly(addFrame, 1000);
    }

    /**
     * Install, add and installed statuses, and any status not listed, keep the plain remove text
     * with cancelable false.
     */
    public void updateButtons(boolean removeMode) {
        DisplayGame.GameStatus gameStatus = displayGame.getGameStatus();
        String removeString = activity.getResources().getString(R.string.text_remove);
        cancelable = false;

        if (gameStatus == DisplayGame.GameStatus.INSTALL ||
                gameStatus == DisplayGame.GameStatus.ADD ||
                gameStatus == DisplayGame.GameStatus.INSTALLED) {
            removeString = activity.getResources().getString(R.string.text_remove);
        }else if (gameStatus == DisplayGame.GameStatus.UPDATING ||
                gameStatus == DisplayGame.GameStatus.UPDATE_PAUSE ||
                gameStatus == DisplayGame.GameStatus.WAITTINGUPDATE) {
            cancelable = true;
            removeString = activity.getResources().getString(R.string.text_cancel_update);
        } else if (gameStatus == DisplayGame.GameStatus.DOWNLOADING ||
                gameStatus == DisplayGame.GameStatus.DOWNLOAD_PAUSE ||
                gameStatus == DisplayGame.GameStatus.WAITTINGDOWNLOAD) {
            cancelable = true;
            removeString = activity.getResources().getString(R.string.text_cancel_download);
        }
        this.removeText.setText(removeString);
        this.normalContainer.setVisibility(removeMode ? View.GONE : View.VISIBLE);
        this.removeFrame.setVisibility(removeMode ? View.VISIBLE : View.GONE);
    }

    /**
     * 根据type设置游戏logo页面的背景色
     *
     * @param context 应用上下文
     * @param type    1:下载 2:搜索
     */
    public void setBackgroundByType(Context context, int type) {
        // Without a context the background is left unchanged.
        if (context == null) {
            return;
        }
        // Type 1 uses the download background, and any other value uses the search background.
        int colorId = type == 1 ? R.color.game_list_download_bg : R.color.search_bg;
        contentLayout.setBackgroundColor(ContextCompat.getColor(context, colorId));
    }

    /**
     * Callback for remove taps, given the position stored on the holder.
     */
    public interface OnRemoveClickListener {

        public void onRemoveClick(int position);
    }
    private OnRemoveClickListener removeListener;

    void setRemoveListener(OnRemoveClickListener removeListener) {
        this.removeListener = removeListener;
    }
}
