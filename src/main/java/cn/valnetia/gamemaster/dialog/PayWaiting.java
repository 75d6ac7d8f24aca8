/*
 * Shows a blocking waiting dialog with a running refresh animation during payment, exchange, VIP
 * refresh or authentication. All calls go through one static controller, so a new show first
 * dismisses any dialog it still holds and hide always acts on the current one. show builds the
 * view and dialog, starts the animation and, except in VIP-refresh mode, polls once a second on
 * MainHandler: after 10 seconds the close icon appears and after 30 the dialog is hidden. dialog,
 * refreshHeader, closeIcon and startTime are shared by these steps; dismissDialog clears them, and
 * a startTime of -1 ends the polling.
 */
package cn.valnetia.gamemaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.ui.pullrefresh.MaterialHeader;

import com.dalvolin.common.Logger;

/**
 * 做支付等待时的控制
 */
public class PayWaiting {

    public enum WaitingMode {
        ACTION_MODE_PAYING,
        ACTION_MODE_WATTING,
        ACTION_MODE_EXCHANGING,
        ACTION_MODE_VIP_STATUS_REFRESHING,
        ACTION_MODE_AUTHENTICATION;

        /**
         * WATTING, AUTHENTICATION and the default case share the generic waiting text;
         * AUTHENTICATION uses a layout without text, so its description is not displayed.
         */
        public String getDesc(Context context) {
            int resId;
            switch (this) {
                case ACTION_MODE_PAYING:
                    resId = R.string.text_paying;
                    break;
                case ACTION_MODE_EXCHANGING:
                    resId = R.string.text_exchanging;
                    break;
                case ACTION_MODE_VIP_STATUS_REFRESHING:
                    resId = R.string.text_vip_expire_time_refreshing;
                    break;
                case ACTION_MODE_WATTING:
                case ACTION_MODE_AUTHENTICATION:
                default:
                    resId = R.string.text_waiting;
                    break;
            }
            return context.getString(resId);
        }

    }

    /**
     * One instance shared by all callers, so only one waiting dialog is tracked at a time.
     */
    private static final PayWaitingController controller = new PayWaitingController();

    /**
     * Nothing happens when UiUtils reports the activity as gone.
     */
    public static void show(@Nullable Activity activity, WaitingMode mode) {
        if (!UiUtils.isActivityGone(activity)) {
            controller.show(activity, mode);
        }
    }

    public static void hide() {
        controller.hide();
    }

    private static class PayWaitingController {

        final int closeDelayMs = 10 * 1000; // 避免过早点击loading页面关闭
        final int timeoutMs = 30 * 1000; // 等待这么长时间都没刷新完成则停止animation并Dismiss dialog

        Dialog dialog = null;
        MaterialHeader refreshHeader = null;
        ImageView closeIcon = null;
        long startTime = -1;

        /**
         * Example: shown at time T, ticks up to about T+10s only repost; at about T+11s passedTime
         * 11000 exceeds closeDelayMs and the close icon shows; at about T+31s passedTime exceeds
         * timeoutMs and the dialog is hidden. If the dialog is no longer showing or startTime was
         * reset, the tick returns without reposting, ending the loop.
         */
        final Runnable pollTask = new Runnable() {
            @Override
            public void run() {
                if (!isDialogShowing() || startTime < 0) {
                    return;
                }

                long passedTime = SystemClock.elapsedRealtime() - startTime;
                if (passedTime <= timeoutMs) {
                    if (passedTime > closeDelayMs) {
                        showCloseIcon();
                    }
                    MainHandler.getInstance().postDelayed(this, 1000);
                } else {
                    hide();
                }
            }
        };

        void show(Activity activity, WaitingMode mode) {
            rebuild(activity, mode);
            startRefreshing();
            // VIP-refresh mode skips polling, so it gets neither the close icon nor the 30-second
            // timeout and stays until hide is called.
            if (!WaitingMode.ACTION_MODE_VIP_STATUS_REFRESHING.equals(mode)) {
                startPolling();
            }
        }

        void hide() {
            dismissDialog();
        }

        void rebuild(Activity activity, WaitingMode mode) {
            // Dismissing first makes a second show replace the old dialog rather than stack on it,
            // and resets startTime so the timeout counts from the new show.
            dismissDialog();
            createView(activity, mode);
        }

        /**
         * 关闭dialog的展示，清除view的相关引用
         */
        void dismissDialog() {
            // The animation is reset only for a showing dialog, while the fields below are cleared
            // in every case, which also stops a pending poll on its next tick.
            if (dialog != null && dialog.isShowing()) {
                if (refreshHeader != null) {
                    refreshHeader.onUIReset(null);
                }
                dialog.dismiss();
            }

            dialog = null;
            refreshHeader = null;
            closeIcon = null;
            startTime = -1;
        }

        /**
         * 根据activity创建要等待的view
         *
         * @param activity 当前context activity
         */
        void createView(Activity activity, WaitingMode mode) {
            // With no activity the method returns before any view or dialog is made, so dialog
            // stays null.
            if (activity == null) {
                Logger.logInfo("PayWaiting", "activity is invalid, can not show watting dialog!");
                return;
            }
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Authentication uses the layout without text, so the text lookup below is skipped for
            // it; a null mode gets the generic waiting text.
            View waitingView = inflater.inflate(WaitingMode.ACTION_MODE_AUTHENTICATION.equals(mode) ? R.layout.layout_pay_result_watting_without_text : R.layout.layout_pay_result_watting, null);
            if (!WaitingMode.ACTION_MODE_AUTHENTICATION.equals(mode)) {
                TextView text_waiting = (TextView) waitingView.findViewById(R.id.text_waiting);
                if (mode == null) {
                    text_waiting.setText(activity.getString(R.string.text_waiting));
                } else {
                    text_waiting.setText(mode.getDesc(activity.getApplicationContext()));
                }
            }

            // 通过ContextCompat对象的getColor()方法传入一个资源 id 来获取颜色
            // ContextCompat 是一个兼容包类
            int resourceId = R.color.translation;
            int color = ContextCompat.getColor(activity, resourceId);
            waitingView.setBackgroundColor(color);
            refreshHeader = (MaterialHeader) waitingView.findViewById(R.id.animation_layout);
            // 设置刷新进度条颜色
            refreshHeader.setColorScheme(
                    activity,
                    R.array.refresh_colors,
                    R.color.color_game_9
            );
            closeIcon = (ImageView) waitingView.findViewById(R.id.icon_close);
            // Lets the user close early once the poll has made the icon visible.
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });

            createDialog(activity, waitingView);
        }

        void createDialog(@NonNull Activity activity, View view) {
            if (view == null) {
                return;
            }
            dialog = new AppDialog(activity, R.style.PayWaitingDialogTheme);
            dialog.setContentView(view);
            // Back key and outside touches cannot close it; only the close icon, hide or the poll
            // timeout do.
            dialog.setCancelable(false);//让用户不能操作点击返回键或其它消失dialog的操作，必须强制用户操作dialog本身
            dialog.setCanceledOnTouchOutside(false);
        }

        /**
         * 延时显示waiting dialog的关闭按钮，避免过早点击waitcng页面关闭页面
         */
        void showCloseIcon() {
            // The isShown check avoids setting visibility again on every tick after the first 10
            // seconds.
            if (closeIcon != null && !closeIcon.isShown()) {
                closeIcon.setVisibility(View.VISIBLE);
            }
        }

        /**
         * 开始动画
         */
        void startRefreshing() {
            if (dialog != null) {
                dialog.show();
            }

            // Prepare then begin starts the header animation; dismissDialog undoes it with
            // onUIReset.
            refreshHeader.onUIRefreshPrepare(null);
            refreshHeader.onUIRefreshBegin(null);
        }

        /**
         * 开始轮询
         */
        void startPolling() {
            // An existing startTime is kept, so the clock counts from the first start since the
            // last dismissDialog; the first check runs one second later.
            if (startTime < 0) {
                startTime = SystemClock.elapsedRealtime();
            }

            MainHandler.getInstance().postDelayed(pollTask, 1000);
        }

        boolean isDialogShowing() {
            return dialog != null && dialog.isShowing();
        }
    }

}
