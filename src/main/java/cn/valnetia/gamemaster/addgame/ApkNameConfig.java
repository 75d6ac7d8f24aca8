/*
 * Holds the state of one package download that the main thread and the job thread both read: the
 * game shown, its package data, the update flag, the volatile stop and finish flags, and the set
 * of row tags to notify. A caller builds it and start() runs the job on a new thread. The job
 * polls isCancelled while it streams and calls dispatch to report progress. dispatch and resume
 * gather tags from DownloadTagRegistry and call the rows' callbacks on the main thread, pruning
 * tags whose callback is gone. cancel only sets flags; the job decides what to keep.
 */
package cn.valnetia.gamemaster.addgame;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.valnetia.gamemaster.AppSettings;
import cn.valnetia.gamemaster.MainHandler;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.DownloadAccelGame;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 一个游戏安装包的下载任务。
 * <p>
 * The files live in {@code <download dir>/<package>_<download|update>_<versionCode>/}: the package
 * is written to {@code <fileName>.tmp} and renamed to {@code <fileName>} once verified. The task
 * tells the list rows registered for its package (see {@link DownloadTagRegistry}) about its
 * progress through {@link Callback}.
 */
public class ApkNameConfig {

    /** 下载目录名各部分之间的分隔符 */
    public static final String SEPARATOR = "_";

    /**
     * Suffix of the partial file; getTempFile appends it to the final name, so game.apk is written
     * as game.apk.tmp.
     */
    static final String TEMP_SUFFIX = ".tmp";

    /**
     * 列表行的下载回调，都在主线程调用。
     */
    public interface Callback {
        /** 下载已结束（完成、暂停、取消或出错），行按游戏当前状态重新显示 */
        void onSuccess();

        /** 下载仍在进行（等待、下载中或校验中），行显示进度 */
        void onFailure();
    }

    @NonNull
    private final Context context;

    /**
     * Volatile because setGame swaps it on one thread while the job thread reads it for paths and
     * status.
     */
    @NonNull
    private volatile DisplayGame game;

    @NonNull
    private final DownloadAccelGame pkg;

    /**
     * Picks the "update" or "download" part of the directory name, so an update and a fresh
     * download of the same version never share a directory.
     */
    private final boolean update;

    /** 已关联的列表行标签 */
    private final Set<String> tags = new LinkedHashSet<>();

    /**
     * Set by cancel and polled by the job between reads; volatile so the worker sees the change
     * without a lock.
     */
    private volatile boolean cancelled;

    /**
     * cancel writes this before the volatile cancelled flag, so a worker that reads cancelled as
     * true also sees this value.
     */
    private volatile boolean keepPartial;

    /**
     * Set once the job has renamed the file or given up; from then on resume reports the task as
     * no longer running.
     */
    private volatile boolean finished;

    /** 网络出错后第几次自动重试 */
    private int retryAttempt;

    @Nullable
    private Thread worker;

    public ApkNameConfig(@NonNull Context context, @NonNull DisplayGame game, @NonNull DownloadAccelGame pkg, boolean update) {
        // Prefers the application context when there is one, so the task does not hold the context
        // of the screen that started it.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.game = game;
        this.pkg = pkg;
        this.update = update;
    }

    @NonNull
    public DisplayGame getGame() {
        return game;
    }

    /**
     * The list was loaded again and holds a new object for the same package; the task goes on
     * with that one.
     */
    void setGame(@NonNull DisplayGame game) {
        this.game = game;
    }

    @NonNull
    public String getPackageName() {
        return game.getPackageName();
    }

    @NonNull
    Context getContext() {
        return context;
    }

    @NonNull
    DownloadAccelGame getPackage() {
        return pkg;
    }

    int getRetryAttempt() {
        return retryAttempt;
    }

    void setRetryAttempt(int retryAttempt) {
        this.retryAttempt = retryAttempt;
    }

    public boolean isUpdate() {
        return update;
    }

    /**
     * 下载目录，例如 "com.a.b_update_12"
     */
    @NonNull
    public File getDownloadDir() {
        return getDownloadDir(game.getPackageName(), update, pkg.getVersionCode());
    }

    @NonNull
    static File getDownloadDir(@NonNull String packageName, boolean update, int versionCode) {
        // Example: package com.a.b, update true, versionCode 12 gives <external
        // dir>/com.a.b_update_12.
        return new File(AppSettings.getExternalDir(),
                packageName + SEPARATOR + (update ? "update" : "download") + SEPARATOR + versionCode);
    }

    /** 下载完成并校验通过后的安装包 */
    @NonNull
    public File getTargetFile() {
        return new File(getDownloadDir(), getFileName());
    }

    /** 下载中的临时文件，暂停后保留，继续下载时从其末尾续传 */
    @NonNull
    public File getTempFile() {
        return new File(getDownloadDir(), getFileName() + TEMP_SUFFIX);
    }

    @NonNull
    private String getFileName() {
        // Name order: the package's own file name, then the name DownloadDialogs.extractFileName
        // gives for the download URL, then the package name plus ".apk", e.g. com.a.b.apk; the
        // target and temp files both depend on it.
        String fileName = pkg.getFileName();
        if (fileName == null || fileName.isEmpty()) {
            fileName = DownloadDialogs.extractFileName(pkg.getDownloadUrl());
        }
        if (fileName.isEmpty()) {
            fileName = game.getPackageName() + ".apk";
        }
        return fileName;
    }

    /**
     * 不再通知该行标签
     */
    public void release(String tag) {
        // Synchronized on tags because dispatch walks and prunes the same set on the main thread.
        synchronized (tags) {
            tags.remove(tag);
        }
    }

    /**
     * Picks up the rows now registered for this package and tells them the task's state.
     */
    public void resume() {
        synchronized (tags) {
            // Adds without replacing: tags already held stay, and the LinkedHashSet ignores
            // duplicates.
            tags.addAll(DownloadTagRegistry.getTags(game.getPackageName()));
        }
        // Running means neither finished nor cancelled, so a paused or completed task makes its
        // rows redraw from the game status.
        dispatch(!finished && !cancelled);
    }

    /**
     * Tells the rows on the main thread whether the download still runs. Tags whose row has gone
     * are dropped.
     */
    void dispatch(final boolean running) {
        MainHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Callbacks are collected under the lock but called outside it, so a callback that
                // changes the tag set, e.g. through release, does not disturb the loop.
                List<Callback> targets = new ArrayList<>();
                synchronized (tags) {
                    List<String> gone = new ArrayList<>();
                    for (String tag : tags) {
                        Callback callback = DownloadTagRegistry.getCallback(tag);
                        if (callback == null) {
                            gone.add(tag);
                        } else {
                            targets.add(callback);
                        }
                    }
                    tags.removeAll(gone);
                }
                for (Callback callback : targets) {
                    // true (waiting, downloading or verifying) goes to onFailure and false goes to
                    // onSuccess, as the Callback declares.
                    if (running) {
                        callback.onFailure();
                    } else {
                        callback.onSuccess();
                    }
                }
            }
        });
    }

    boolean isCancelled() {
        return cancelled;
    }

    boolean isKeepPartial() {
        return keepPartial;
    }

    boolean isFinished() {
        return finished;
    }

    void setFinished() {
        finished = true;
    }

    /**
     * Asks the running download to stop. With keepPartial the .tmp file stays for a later resume;
     * otherwise the download directory is deleted.
     */
    void cancel(boolean keepPartial) {
        this.keepPartial = keepPartial;
        this.cancelled = true;
    }

    void start(@NonNull Runnable job) {
        // The thread is named after the package; the reference is kept only for isRunning.
        Thread thread = new Thread(job, "download-" + game.getPackageName());
        worker = thread;
        thread.start();
    }

    boolean isRunning() {
        Thread thread = worker;
        // False before start and once the job's run method has returned.
        return thread != null && thread.isAlive();
    }
}
