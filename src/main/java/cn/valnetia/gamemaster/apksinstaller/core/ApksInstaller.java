/*
 * Runs RootlessApksInstaller.install for an .apks file on a new thread and relays the result to
 * the callback through a Handler on the main looper. onStart is called at once on the caller's
 * thread, before the worker starts. Success and failure, including an IOException thrown by
 * install, are posted, so the callback receives the result on the main thread. The callback field
 * is read when each posted runnable runs, so a callback set or cleared after install decides who
 * hears the result.
 */
package cn.valnetia.gamemaster.apksinstaller.core;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.apksinstaller.installer.rootless.RootlessApksInstaller;

import java.io.File;
import java.io.IOException;

/**
 * 安装 .apks（拆分 APK 包）。The archive is written into a PackageInstaller session off the main
 * thread (see {@link RootlessApksInstaller}); the callback is always called on the main thread.
 */
public class ApksInstaller {

    public interface Callback {
        void onStart();

        void onSuccess();

        /**
         * @param message   系统给出的失败说明，可能为 null
         * @param errorType 1 系统安装失败，0 安装包无法读取
         */
        void onFailure(@Nullable String message, int errorType);
    }

    @NonNull
    private final Application application;

    @Nullable
    private Callback callback;

    /**
     * Bound to the main looper, so every posted result runs on the main thread wherever install
     * was called.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ApksInstaller(@NonNull Application application) {
        this.application = application;
    }

    public void setCallback(@Nullable Callback callback) {
        this.callback = callback;
    }

    public void install(@NonNull Activity activity, @NonNull final File apksFile) {
        final RootlessApksInstaller installer = RootlessApksInstaller.getInstance(application);
        if (callback != null) {
            callback.onStart();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    installer.install(apksFile, new RootlessApksInstaller.Listener() {
                        @Override
                        public void onSuccess() {
                            postSuccess();
                        }

                        @Override
                        public void onFailure(@Nullable String message, int errorType) {
                            postFailure(message, errorType);
                        }
                    });
                } catch (IOException e) {
                    // An archive that cannot be read is reported as an ERROR_PACKAGE_INVALID
                    // failure instead of letting the exception end the thread.
                    postFailure(e.getMessage(), RootlessApksInstaller.ERROR_PACKAGE_INVALID);
                }
            }
        }, "apks-install").start();
    }

    private void postSuccess() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A callback cleared while the install ran gets nothing.
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    private void postFailure(@Nullable final String message, final int errorType) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFailure(message, errorType);
                }
            }
        });
    }
}
