/*
 * Forwards download states and error codes to one listener, always on the main thread. A report
 * made on the main thread is delivered at once; a report made on another thread is posted through
 * MainHandler. The four public report methods all pass straight to report, so the listener can
 * tell a status from an error only by the value.
 */
package cn.valnetia.gamemaster.addgame;

import android.os.Looper;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.MainHandler;

/**
 * 下载状态与错误的上报中心。
 * <p>
 * Status values are {@code DisplayGame.GameStatus} ordinals; errors are negative codes or the HTTP
 * status of a failed request. Every report goes to the listener (the H5 page, see
 * Web.DownloadStateCallback) on the main thread.
 */
public class DownloadErrorReporter {

    /** 游戏无法创建或找不到 */
    public static final int ERROR_NO_GAME = -1;
    /** 下载的文件 MD5 与配置不符 */
    public static final int ERROR_MD5_MISMATCH = -2;
    /** 网络或读写错误，与网络不可用时提示中的错误码相同 */
    public static final int ERROR_NETWORK = 14;

    public interface DownloadStateListener {
        void onDownloadState(String packageName, int state);
    }

    @Nullable
    private static DownloadStateListener stateListener;

    private DownloadErrorReporter() {
    }

    public static void setStateListener(@Nullable DownloadStateListener listener) {
        stateListener = listener;
    }

    public static void reportStatus(String packageName, int status) {
        report(packageName, status);
    }

    public static void reportState(String packageName, int state) {
        report(packageName, state);
    }

    public static void reportStatusChange(String packageName, int status) {
        report(packageName, status);
    }

    public static void reportError(String packageName, int errorCode) {
        report(packageName, errorCode);
    }

    private static void report(final String packageName, final int value) {
        // Read once into a local, so the listener checked here is the same one called, including
        // in the posted runnable.
        final DownloadStateListener listener = stateListener;
        if (listener == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onDownloadState(packageName, value);
        } else {
            MainHandler.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadState(packageName, value);
                }
            });
        }
    }
}
