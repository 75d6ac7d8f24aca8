/*
 * Provides IdentifyCallback implementations that refresh the user's VIP status on request and
 * present the outcome. A caller uses startSilentUpdate or startCallbackUpdate, which create an
 * updater, call beginRequest to show a waiting indicator and then postUpdate, which after 100 ms
 * hands the updater to UserIdentifier.restartIdentify; UserIdentifier later calls one of its four
 * handlers. BaseUpdater shows blocking error dialogs with retry or restart, FailureHandlingUpdater
 * passes errors to a subclass instead, and CallbackUpdater reports them to its UpdateListener
 * without any dialog. The activity and handler are held only through weak references.
 */
package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.valnetia.gamemaster.AppMain;
import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.dialog.PayWaiting;
import cn.valnetia.gamemaster.ui.ActivityBase;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.lang.ref.WeakReference;

/**
 * “VIP状态信息”更新程序
 */
public abstract class VipStatusUpdater {

    public static class BaseUpdater extends UserIdentifier.IdentifyCallback {

        /**
         * -1005 marks a timeout in describeError and selects the restart text instead of a
         * numbered message.
         */
        final int defaultErrorCode = -1005;
        final int successCode = 0;
        /**
         * Weak references, so a pending identify does not hold the screen or handler;
         * getSafeActivity and retryUpdate must cope with them being cleared.
         */
        final WeakReference<Activity> activityRef;
        final WeakReference<Handler> handlerRef;

        public BaseUpdater(Activity activity, Handler handler) {
            activityRef = new WeakReference<>(activity);
            handlerRef = new WeakReference<>(handler);
        }

        /**
         * Shows the PayWaiting indicator in VIP-status-refreshing mode on the best available
         * activity; dismissAndNavigate hides it again.
         */
        void getPriceText() {
            PayWaiting.show(getSafeActivity(), PayWaiting.WaitingMode.ACTION_MODE_VIP_STATUS_REFRESHING);
        }

        static void dismissAndNavigate() {
            PayWaiting.hide();
        }

        @Override
        public void onSuccess3(UserIdentifier.VipStatus status) {
            // The waiting indicator is hidden before the subclass hook runs.
            dismissAndNavigate();
            notifySuccess();
        }

        @Override
        public void onWebError(int netError) {
            Activity activity = getSafeActivity();
            // With no usable activity no dialog can be shown, so the error is dropped and nothing
            // is notified.
            if (activity == null) {
                return;
            }
            String msg = describeError(true, netError);
            showErrorDialog(msg, false, netError);
        }

        @Override
        public void onFailed(int errorCode) {
            Activity activity = getSafeActivity();
            if (activity == null) {
                return;
            }
            String str = describeError(false, errorCode);
            showErrorDialog(str, false, errorCode);
        }

        @Override
        public void onTimeout() {
            Activity activity = getSafeActivity();
            if (activity == null) {
                return;
            }
            String str = describeError(false, defaultErrorCode);
            // A timeout uses the -1005 text and the restart layout; the code -2 passed along is
            // not read on that path, since only the failure buttons use it.
            showErrorDialog(str, true, -2);
        }

        protected void notifySuccess() {
        }

        protected void beginRequest() {
        }

        protected void notifyFailure(int errorCode) {
        }


        /**
         * @param errorCode 写0的话，利用Resource里的字符串；否则，用这个数字
         */
        protected String describeError(boolean isNetError, int errorCode) {
            // Builds the dialog text: a network error with code 0 gives the plain network message,
            // and code -2 gives "<message>(-2)"; a server error with -1005 gives the restart
            // message, and 500 gives "<first part>(500),<second part>".
            Activity activity = getSafeActivity();
            if (activity == null) {
                return "Unknown Error";
            }
            Resources resources = activity.getResources();
            if (isNetError) {
                if (errorCode == 0) {
                    return resources.getString(R.string.text_vip_info_update_net_error);
                }
                String fmt = resources.getString(R.string.text_vip_info_update_net_error_01);
                return String.format("%s(%d)", fmt, errorCode);
            }
            // server_error
            if (errorCode == defaultErrorCode) {
                return resources.getString(R.string.text_server_error_restart);
            }
            String str1 = resources.getString(R.string.text_vip_info_update_server_error_01);
            String str2 = resources.getString(R.string.text_vip_info_update_server_error_02);
            return String.format("%s(%d),%s", str1, errorCode, str2);
        }

        private void retryUpdate() {
            // Shows the waiting indicator again and reruns the same updater; if the handler has
            // been collected, postUpdate returns without starting identify.
            getPriceText();
            postUpdate(this, handlerRef.get());
        }

        /**
         * 显示“网络故障”或“服务器故障”对话框。
         */
        private void showErrorDialog(String failedReason, final boolean isRestartBtn, final int code) {
            // The waiting indicator is hidden even when no activity is left, so it does not stay
            // up behind or instead of the dialog.
            dismissAndNavigate();

            Activity activity = getSafeActivity();
            if (activity == null) {
                return;
            }
            View view = LayoutInflater.from(activity).inflate(R.layout.layout_vip_info_update_failed, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(view);
            final AlertDialog dialog = builder.create();
            // 显示故障原因
            TextView textView = view.findViewById(R.id.text_failed_reason);
            textView.setText(failedReason);
            if (isRestartBtn) {
                bindRestartButton(view, dialog);
            } else {
                bindFailureButtons(view, dialog, code);
            }
            // The dialog cannot be closed by touching outside or pressing back, so the user must
            // pick one of its buttons.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }

        /**
         * “故障”对话框上的“返回”和“重试”按钮添加OnClick事件
         */
        private void bindFailureButtons(View view, final Dialog dialog, final int code) {
            if (view == null || dialog == null) {
                return;
            }
            // 关闭
            view.findViewById(R.id.button_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back button reports the failure code to the subclass before closing.
                    notifyFailure(code);
                    dialog.dismiss();
                }
            });
            // 重试
            view.findViewById(R.id.button_right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Retry closes this dialog and restarts the whole request with the same
                    // updater.
                    retryUpdate();
                }
            });
        }

        private void bindRestartButton(View view, final Dialog dialog) {
            if (view == null || dialog == null) {
                return;
            }
            // 隐藏“故障”对话框上的两个按钮
            view.findViewById(R.id.view_currency_error_btn).setVisibility(View.GONE);
            // 显示提示文字
            ((TextView) view.findViewById(R.id.text_content)).setText(R.string.text_server_error_no_vip_info_restart);

            View btn = view.findViewById(R.id.view_stub_ok);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The restart path logs out and exits the app instead of retrying.
                    AccountManager.logout(null);
                    AppMain.exitApp(false);
                }
            });
        }

        Activity getSafeActivity() {
            // Falls back to ActivityBase's current activity when the original one has been
            // collected or is finishing; that fallback may itself be null.
            final Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return ActivityBase.getCurrentActivity();
            }
            return activity;
        }

    }

    /**
     * Variant without dialogs: errors and timeouts are logged and passed to reportError, while
     * success keeps BaseUpdater's behaviour of hiding the waiting indicator.
     */
    public static abstract class FailureHandlingUpdater extends BaseUpdater {

        public FailureHandlingUpdater(Activity activity, Handler handler) {
            super(activity, handler);
        }

        @Override
        public void onWebError(int netError) {
            String msg = describeError(true, netError);
            Log.w("VipInfoUpdater", "onNetException error  str: " + msg);
            reportError(true, netError);
        }

        @Override
        public void onFailed(int errorCode) {
            String str = describeError(false, errorCode);
            Log.w("VipInfoUpdater", "onFailed error  str: " + str);
            reportError(false, errorCode);
        }

        @Override
        public void onTimeout() {
            // A timeout is reported as a server error with the -1005 code.
            reportError(false, defaultErrorCode);
        }

        @Override
        protected String describeError(boolean isNetError, int errorCode) {
            Activity activity = getSafeActivity();
            if (activity == null) {
                return "Unknown Error";
            }
            Resources resources = activity.getResources();
            if (isNetError) {
                return resources.getString(R.string.text_vip_info_update_client_error);
            }
            // The server-error resource is used as a format string with the code as its argument.
            return String.format(resources.getString(R.string.text_vip_info_update_server_error), errorCode);
        }

        protected abstract void reportError(boolean isNetError, int errorCode);

    }

    /**
     * Shows the waiting indicator as its request start, toasts and notifies the listener on
     * success, and reports a failure only when the user picks the back button on BaseUpdater's
     * error dialog.
     */
    private static class SilentUpdater extends BaseUpdater {

        private final UpdateListener listener;

        SilentUpdater(Activity activity, Handler handler, UpdateListener listener) {
            super(activity, handler);
            this.listener = listener;
        }

        @Override
        protected void beginRequest() {
            getPriceText();
        }

        @Override
        protected void notifySuccess() {
            UiUtils.showToastRes(R.string.toast_text_refresh_succeed);
            if (listener != null) {
                listener.onSuccess2();
            }
        }

        @Override
        protected void notifyFailure(int errorCode) {
            if (listener != null) {
                listener.onFailure2(errorCode);
            }
        }

    }

    /**
     * Replaces every error dialog with listener callbacks: web errors and failures pass their
     * code, a timeout passes 0, and each failure hides the waiting indicator first.
     */
    private static class CallbackUpdater extends BaseUpdater {

        private final UpdateListener listener;

        CallbackUpdater(Activity parentActivity, Handler handler, UpdateListener listener) {
            super(parentActivity, handler);
            this.listener = listener;
        }

        @Override
        public void onSuccess3(UserIdentifier.VipStatus s) {
            dismissAndNavigate();
            notifySuccess();
        }

        @Override
        public void onWebError(int netError) {
            notifyFailure(netError);
        }

        @Override
        public void onFailed(int errorCode) {
            notifyFailure(errorCode);
        }

        @Override
        protected void beginRequest() {
            PayWaiting.show(getSafeActivity(), PayWaiting.WaitingMode.ACTION_MODE_AUTHENTICATION);
        }

        @Override
        public void onTimeout() {
            notifyFailure(0);
        }

        @Override
        protected void notifySuccess() {
            UiUtils.showToastRes(R.string.toast_text_refresh_succeed);
            if (listener != null) {
                listener.onSuccess2();
            }
        }

        @Override
        protected void notifyFailure(int errorCode) {
            dismissAndNavigate();
            if (listener != null) {
                listener.onFailure2(errorCode);
            }
        }

    }

    public interface UpdateListener {

        boolean isFinished();

        boolean isCancelled();

        void onSuccess2();

        void onFailure2(int errorCode);

    }

    public static void postUpdate(final @NonNull BaseUpdater updater, Handler handler) {
        // Without a handler nothing happens, not even beginRequest.
        if (handler == null) {
            return;
        }
        updater.beginRequest();
        // Identification starts 100 ms later on the given handler, through restartIdentify on the
        // UserIdentifier singleton.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                UserIdentifier.getInstance().restartIdentify(updater);
            }
        }, 100);
    }

    public static void startSilentUpdate(Activity activity, Handler handler, UpdateListener listener) {
        SilentUpdater updater = new SilentUpdater(activity, handler, listener);
        updater.beginRequest();
        postUpdate(updater, handler);
    }

    public static void startCallbackUpdate(Activity activity, Handler handler, UpdateListener listener) {
        CallbackUpdater updater = new CallbackUpdater(activity, handler, listener);
        updater.beginRequest();
        postUpdate(updater, handler);
    }

}
