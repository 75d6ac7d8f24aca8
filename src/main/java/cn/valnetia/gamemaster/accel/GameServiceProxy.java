/*
 * Relays four kinds of service callbacks to ListenerBroadcaster so that listeners always hear them
 * on the main thread. A single instance is created by init and read back through getInstance. Each
 * forward method wraps its arguments in a Runnable and hands it to runOnMainThread. That method
 * runs the Runnable at once when already on the main thread, and otherwise posts it through the
 * instance's main-looper Handler. init must run before any forward call made off the main thread,
 * since posting goes through the static instance.
 */
package cn.valnetia.gamemaster.accel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.valnetia.gamemaster.event2.ListenerBroadcaster;

import com.dalvolin.common.auth.JWTTokenResp;
import com.dalvolin.common.thread.ThreadUtils;

/**
 * 将回调转发到主线程上的监听广播器
 */
public class GameServiceProxy {

    @SuppressLint("StaticFieldLeak")
    private static GameServiceProxy instance;

    private final Context appContext;
    private final Handler mainHandler;

    public static GameServiceProxy getInstance() {
        return instance;
    }

    /**
     * Later calls are ignored, so the first Context passed wins, and only its application context
     * is kept.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new GameServiceProxy(context);
        }
    }

    private GameServiceProxy(Context context) {
        this.appContext = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * A call from the main thread runs synchronously before the forward method returns; from other
     * threads it runs later, in the order it was posted.
     */
    private static void runOnMainThread(Runnable r) {
        if (ThreadUtils.isMainThread()) {
            r.run();
        } else {
            instance.mainHandler.post(r);
        }
    }

    public void forwardSessionInfo(final int kind, final int errorCode, final JWTTokenResp resp) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ListenerBroadcaster.getInstance().notifyAuthResult(kind, errorCode, resp);
            }
        });
    }

    public void forwardStartRequest(final String message, final byte[] data,
                              final int requestId, final int msgType,
                              final boolean isGlobal, final int vmProtectCode) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ListenerBroadcaster.getInstance().notifyDataReceived(message, data, requestId, msgType, isGlobal, vmProtectCode);
            }
        });
    }

    public void forwardGameRequest(final String name, final int code, final String detail, final boolean flag, final int vmProtectCode) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ListenerBroadcaster.getInstance().notifySessionUpdate(name, code, detail, flag, vmProtectCode);
            }
        });
    }

    public void forwardStatusQuery(final String gid, final int kind, final boolean isRunning) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ListenerBroadcaster.getInstance().notifyStatusChange(gid, kind, isRunning);
            }
        });
    }

}
