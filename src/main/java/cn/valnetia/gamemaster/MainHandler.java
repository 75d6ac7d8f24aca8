/*
 * A singleton Handler on the main looper that turns work into numbered messages, so toasts, sync
 * events, network checks and posted runnables all run on the UI thread. init stores the
 * application context once and starts a heartbeat message that keeps renewing itself. The toast
 * messages read that context, so init should come before them. The heartbeat, timed-task and sync
 * schedulers remove pending messages of their own kind first, so at most one of each stays queued.
 */
package cn.valnetia.gamemaster;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.valnetia.gamemaster.event2.EventDispatcher;
import cn.valnetia.gamemaster.gamelist.MiscHelper;
import cn.valnetia.gamemaster.service.ServiceTypes;
import cn.valnetia.gamemaster.ui.image.UiUtils;
import cn.valnetia.gamemaster.accel.VpnPermissionHelper;

import com.dalvolin.common.data.LoadMode;
import com.dalvolin.common.network2.ConnectionType;
import com.dalvolin.common.network2.NetworkInfoProvider;

public class MainHandler extends Handler {

    private static final MainHandler INSTANCE = new MainHandler();

    private static final int MSG_DEBUG = 1;

    private static final int MSG_CHECK_CHANNEL = 2;

    private static final int MSG_HEARTBEAT = 3;

    // 显示提示
    private static final int MSG_SHOW_HINT_TEXT = 4;

    // 显示Toast
    private static final int MSG_SHOW_TOAST = 5;

    // 显示自定义Toast
    private static final int MSG_SHOW_CUSTOM_TOAST = 6;

    private static final int MSG_SYNC = 14;

    private static final int MSG_CHECK_NETWORK = 15;

    private static final int MSG_EXECUTE_RUNNABLE = 16;


    public static MainHandler getInstance() {
        return INSTANCE;
    }

    private MainHandler() {
        super(Looper.getMainLooper());
    }

    private Context appContext;

    /**
     * Only the first call takes effect; later calls keep the first context and do not restart the
     * heartbeat.
     */
    public void init(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
            // 开启心跳
            scheduleHeartbeat(0);
        }
    }

    /**
     * Does nothing unless LoadMode is UI. Removing the pending heartbeat first keeps only one
     * queued.
     */
    private void scheduleHeartbeat(long delay) {
        if (LoadMode.currentMode == LoadMode.Mode.UI) {
            this.removeMessages(MSG_HEARTBEAT);
            sendEmptyMessageDelayed(MSG_HEARTBEAT, delay);
        }
    }

    /**
     * Replaces any pending pair. MSG_DEBUG fires after delayMS, and MSG_CHECK_CHANNEL after
     * delayMS + extraDelayMS when extraDelayMS is 0 or more. For example, (1000, 500) fires at
     * 1000 ms and 1500 ms, while (1000, -1) sends only MSG_DEBUG but still cancels a pending
     * channel check.
     */
    public void scheduleTimedTask(long delayMS, long extraDelayMS) {
        this.removeMessages(MSG_DEBUG);
        this.removeMessages(MSG_CHECK_CHANNEL);
        this.sendEmptyMessageDelayed(MSG_DEBUG, delayMS);
        if (extraDelayMS >= 0) {
            this.sendEmptyMessageDelayed(MSG_CHECK_CHANNEL, delayMS + extraDelayMS);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_DEBUG:
                VpnPermissionHelper.sendStatus(ServiceTypes.CloseReason.DEBUG);
                break;
            case MSG_CHECK_CHANNEL:
                VpnPermissionHelper.isVpnRunning();
                break;
            case MSG_HEARTBEAT:
                // Handling the heartbeat only re-arms the next one with this fixed delay.
                scheduleHeartbeat(28800977);
                break;
            case MSG_SHOW_HINT_TEXT:
                // The hint and toast messages need a non-null obj, because toString is called on
                // it.
                MiscHelper.handleText(msg.obj.toString());
                break;
            case MSG_SHOW_TOAST:
                UiUtils.showToastInContext(appContext, msg.obj.toString(), msg.arg1);
                break;
            case MSG_SHOW_CUSTOM_TOAST:
                UiUtils.showCustomToast(appContext, msg.obj.toString(), msg.arg1);
                break;
            case MSG_SYNC:
                EventDispatcher.getInstance().postSync();
                break;
            case MSG_CHECK_NETWORK:
                checkNetworkState();
                break;
            case MSG_EXECUTE_RUNNABLE: {
                // Null tasks are skipped, and any Throwable from a task is swallowed so the
                // handler keeps processing later messages.
                if (msg.obj != null) {
                    try {
                        ((Runnable) msg.obj).run();
                    } catch (Throwable ignored) {
                        // 忽略任务抛出的异常
                    }
                }
            }
                break;
        }
    }

    /**
     * Does nothing while the network is unavailable or unstable. On 2G it only schedules another
     * check 2999 ms later, which repeats while the connection stays 2G; any other kind is posted
     * to EventDispatcher at once.
     */
    private void checkNetworkState() {
        NetworkInfoProvider provider = NetworkInfoProvider.getInstance();
        if (!provider.isAvailable()) {
            return;
        }
        if (!provider.isStable()) {
            return;
        }
        ConnectionType.ConnectionKind kind = provider.getConnectionKind();
        if (kind == ConnectionType.ConnectionKind.MOBILE_2G) {
            // 2G网络时，延迟2999毫秒后再检查
            sendEmptyMessageDelayed(MSG_CHECK_NETWORK, 2999);
        } else {
            EventDispatcher.getInstance().postNetworkChanged(kind);
        }
    }

    /**
     * 显示通用Toast
     */
    public void showToast(CharSequence msg, int duration) {
        // A missing context is reported, but the message is still sent. arg1 carries the duration
        // that the handler passes to the toast call.
        if (appContext == null) {
            CrashDebugHelper.report(new Throwable(String.format("MainHandler context is null showToast msg = %s", msg)));
        }
        Message message = obtainMessage(MSG_SHOW_TOAST, duration, 0, msg);
        sendMessage(message);
    }

    /**
     * 显示自定义的Toast
     */
    public void showCustomToast(String msg, int duration) {
        if (appContext == null) {
            CrashDebugHelper.report(new Throwable(String.format("MainHandler context is null showCustomToast msg = %s", msg)));
        }
        Message message = obtainMessage(MSG_SHOW_CUSTOM_TOAST, duration, 0, msg);
        sendMessage(message);
    }

    /**
     * 延迟一段时间执行同步任务
     */
    public void scheduleAfterDelay(long delay) {
        // Debounces sync, because each call drops the pending MSG_SYNC. Calls made within the
        // delay therefore produce one postSync, timed from the last call.
        removeMessages(MSG_SYNC);
        sendEmptyMessageDelayed(MSG_SYNC, delay);
    }

    /**
     * 延后一段时间在主线程执行任务
     */
    public void postDelayedTask(Runnable r, long delayMillis) {
        // Unlike Handler.postDelayed, the runnable is wrapped in MSG_EXECUTE_RUNNABLE, so any
        // exception it throws is caught in handleMessage.
        Message msg = this.obtainMessage(MSG_EXECUTE_RUNNABLE, r);
        sendMessageDelayed(msg, delayMillis);
    }

}
