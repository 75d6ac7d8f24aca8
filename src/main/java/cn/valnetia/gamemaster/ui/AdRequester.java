/*
 * Shows a modal dialog that loads a rewarded video ad, plays it as soon as it loads, and requests
 * the reward from the account service once the ad is closed. Callbacks from AdUnit to
 * VideoAdListener, and then from AccountApi to RewardCallback, update the progress text and the
 * indeterminate bar at each stage. Callers create it through show, which sizes the window, shows
 * the dialog and then starts loading. pause, resume and destroy pass host lifecycle events on to
 * the ad. The caller's AdStateListener gets the earned points, onReady for a -1 failure, or
 * onResult for any other HTTP status.
 */
package cn.valnetia.gamemaster.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import javax.net.ssl.HttpsURLConnection;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ad.AdStateListener;
import cn.valnetia.gamemaster.ad.AdUnit;
import cn.valnetia.gamemaster.ad.AdUnitListener;
import cn.valnetia.gamemaster.bean.AccomplishTasksResponse;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.service.AccountApi;
import cn.valnetia.gamemaster.token.ActivityCallback;
import cn.valnetia.gamemaster.token.HttpResponse;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.dalvolin.common.Logger;
import com.dalvolin.common.data.BaseHttpRequest;
import com.dalvolin.file.DensityUtils;

public class AdRequester extends Dialog {

    private final TextView progressText;
    private final ProgressBar progressBar;
    private final TextView cancelButton;
    private final String token;
    private final BaseHttpRequest.Credentials credentials;
    private final AdUnit adUnit;
    /**
     * May be null; notifyListener checks for this before making any call.
     */
    private final AdStateListener listener;

    private AdRequester(
            @NonNull Context context, String adUnitId, BaseHttpRequest.Credentials credentials, String token, AdStateListener listener) {
        super(context, R.style.AppDialogTheme);
        this.adUnit = AdUnit.create(adUnitId, new VideoAdListener());
        this.credentials = credentials;
        this.token = token;
        this.listener = listener;
        // Back presses and outside touches are disabled, so the cancel button is the only way the
        // user can close the dialog, and it also releases the ad.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_ad);
        progressText = (TextView) findViewById(R.id.text_progress);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        cancelButton = (TextView) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
        // The bar starts spinning and keeps spinning until the ad callbacks replace the progress
        // text.
        setProgressVisibility(View.VISIBLE); //加载中的进度条初始化
    }


    /**
     * 显示对话框
     *
     * @param adUnitId    广告位id
     * @param credentials 鉴权
     * @param token       token
     * @param listener    监听器
     */
    public static AdRequester show(Context context, String adUnitId, BaseHttpRequest.Credentials credentials,
                                   String token, AdStateListener listener) {
        AdRequester dialog = new AdRequester(context, adUnitId, credentials, token, listener);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wl = window.getAttributes();
            // Uses integer arithmetic on the screen width in pixels; for example, 1080 gives 1080
            // * 7 / 8 = 945.
            wl.width = (DensityUtils.getScreenSize(context).x) * 7 / 8; // 设置广告的宽度
            wl.gravity = Gravity.CENTER;
            window.setAttributes(wl);
        }
        // The dialog is shown before loading starts, so the spinner is visible while the ad loads;
        // onAdLoaded then plays the ad.
        dialog.show();
        dialog.adUnit.load(context);
        return dialog;
    }

    /**
     * 暂停
     */
    public void pause(Context context) {
        if (adUnit != null) {
            adUnit.pause();
        }
    }

    /**
     * 继续
     */
    public void resume(Context context) {
        if (adUnit != null) {
            adUnit.resume(context);
        }
    }

    /**
     * 销毁广告
     */
    public void destroy() {
        if (adUnit != null) {
            adUnit.release(getContext());
        }
    }

    private void setProgressVisibility(int visibility) {
        // The bar spins only while it is visible. INVISIBLE keeps its layout space, while GONE
        // removes it.
        progressBar.setIndeterminate(visibility == View.VISIBLE);
        progressBar.setVisibility(visibility);
    }

    private void setProgressText(@StringRes int stringResId) {
        progressText.setText(stringResId);
    }

    private void setProgressText(CharSequence text) {
        progressText.setText(text);
    }

    /**
     * 关闭广告并关闭对话框
     */
    private void closeDialog() {
        // The ad is released before the dialog is dismissed, so its resources are freed on both
        // the cancel path and the successful reward path.
        adUnit.release(getContext());
        dismiss();
    }

    private void startReward() {
        setProgressText(R.string.dialog_ad_progress_rewarding);
        setProgressVisibility(View.VISIBLE);
        // Disabled while the request is pending, so the user cannot close the dialog mid-request;
        // the callback handlers below enable it again.
        cancelButton.setEnabled(false);
        // Passes no Activity to the callback base class.
        AccountApi.getUserData(token, new RewardCallback(null));
    }

    private class RewardCallback extends ActivityCallback {

        RewardCallback(@Nullable Activity activity) {
            super(activity);
        }

        @Override
        protected void onSuccess(HttpResponse response) {
            cancelButton.setEnabled(true);
            cancelButton.setText(R.string.close);
            setProgressVisibility(View.INVISIBLE);
            int acquiredPoints = 0;
            // A null or empty body is treated as an I/O failure and reported with -1, which
            // reaches the listener as onReady.
            if (response != null && response.data != null && response.data.length != 0) {
                // Only 202 Accepted counts as success. For example, a 500 shows the formatted
                // error-code text and is passed on as onResult(500).
                if (response.statusCode != HttpsURLConnection.HTTP_ACCEPTED) {
                    showErrorCode(response.statusCode);
                } else {
                    try {
                        AccomplishTasksResponse data =
                                (new Gson()).fromJson(new String(response.data), AccomplishTasksResponse.class);
                        // The VIP state is recomputed from the total points in the response, not
                        // from the points just earned.
                        AccountManager.getInstance().setVipState(data.getTotalPoints());  //更新VIP状态
                        acquiredPoints = data.getAcquiredPoints();
                        // The dialog closes only after the parse succeeds; after a parse error it
                        // stays open with its button enabled.
                        AdRequester.this.closeDialog();
                    } catch (JsonParseException e) {
                        Logger.logError("DalvolinUser", "DialogAd.AccomplishTasksResponse.fromJson failed");
                    }
                }
                // Runs after both branches, so a 202 whose body failed to parse still reports
                // onStateChanged with 0 points.
                notifyListener(response.statusCode, acquiredPoints);
            } else {
                setProgressText(R.string.dialog_ad_progress_task_fail_io_exception);
                notifyListener(-1, acquiredPoints);
            }
        }

        @Override
        protected void onFailure() {
            super.onFailure();
            resetButton();
            showErrorCode(-1);
            // Reports the failure as -1, which maps to onReady; the network-unavailable path below
            // does not notify the listener.
            notifyListener(-1, 0);
        }

        @Override
        public void onNetworkUnavailable() {
            super.onNetworkUnavailable();
            resetButton();
            setProgressText(R.string.dialog_ad_progress_task_failed_net_error);
        }

        private void resetButton() {
            cancelButton.setEnabled(true);
            // GONE rather than INVISIBLE, so the bar's space is removed on failure paths.
            setProgressVisibility(View.GONE);
            // Failure paths also restyle the button with the "got" label.
            markRewardClaimed();
        }

        private void showErrorCode(int errorCode) {
            setProgressText(
                    String.format(
                            AdRequester.this.getContext().getResources().getString(R.string.dialog_ad_progress_task_fail_error_code),
                            errorCode));
        }

        private void notifyListener(int statusCode, int acquiredPoints) {
            if (listener == null) {
                return;
            }
            // Maps the status to a listener call: 202 gives onStateChanged(points), -1 gives
            // onReady(), and anything else gives onResult(status).
            if (statusCode == HttpsURLConnection.HTTP_ACCEPTED) {
                listener.onStateChanged(acquiredPoints);
            } else if (statusCode == -1) {
                listener.onReady();
            } else {
                listener.onResult(statusCode);
            }
        }
    }

    private class VideoAdListener implements AdUnitListener {

        /**
         * Records the latest playback stage reported by the ad callbacks.
         */
        AdVideoState state;

        @Override
        public void onAdLoaded(AdUnit adUnit) {
            setProgressText(R.string.dialog_ad_progress_loaded);
            // Plays the ad as soon as it has loaded, without waiting for the user.
            adUnit.show();
            setState(AdVideoState.AD_VIDEO_STATE_LOADED);
        }

        @Override
        public void onAdShown(AdUnit adUnit) {
            setProgressText(R.string.dialog_ad_progress_start);
            setState(AdVideoState.AD_VIDEO_STATE_OPENED);
        }

        @Override
        public void onAdClosed(AdUnit adUnit) {
            // Closing the ad is what starts the reward request.
            startReward();
            setState(AdVideoState.AD_VIDET_STATE_REWARDED);
        }

        private void setState(AdVideoState state) {
            this.state = state;
        }
    }

    /**
     * Swaps the cancel button's label and color to the "got" style; this is called from
     * resetButton on the failure paths.
     */
    private void markRewardClaimed() {
        cancelButton.setText(
                this.getContext().getResources().getString(R.string.dialog_button_got));
        cancelButton.setTextColor(ContextCompat.getColor(AppMain.getContext(), R.color.color_game_6));
    }

    /* 激励广告的播放状态 */
    enum AdVideoState {
        AD_VIDEO_STATE_LOADED,  // 加载完毕
        AD_VIDEO_STATE_LOAD_FAILED, // 加载失败
        AD_VIDEO_STATE_OPENED,  // 开始播放
        AD_VIDET_STATE_REWARDED // 播放结束，进行奖励
    }
}
