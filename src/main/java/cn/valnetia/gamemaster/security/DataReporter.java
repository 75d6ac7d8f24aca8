/*
 * Records account-related events as small files under proxy_data/annual_report/<name> in the
 * StorageDirs directory, writing on a background executor so callers never wait on file I/O.
 * saveRegisterEvent overwrites the record named after the given process name with the current time
 * in milliseconds. saveFirstPurchaseEvent appends ",<millis>" to the record named by
 * UserIdentifier's key. uploadIfLoggedIn starts GameServiceClient's annual-report upload only for
 * a logged-in user.
 */
package cn.valnetia.gamemaster.security;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import cn.valnetia.gamemaster.data.AccountManager;
import cn.valnetia.gamemaster.ui.user.UserIdentifier;

import com.dalvolin.common.Logger;
import com.dalvolin.common.Utils;
import com.dalvolin.common.io.StorageDirs;
import com.dalvolin.common.io.StorageEntries;
import com.dalvolin.common.io.StorageEntry;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DataReporter {
    private static final String TAG = "DalvolinData";

    @NonNull
    private final Executor executor;

    private static DataReporter instance;

    @NonNull
    public static DataReporter getInstance() {
        // Created on the first call, with its own single-thread executor.
        if (instance == null) {
            instance = new DataReporter();
        }
        return instance;
    }

    /**
     * 私有构造函数，由 getInstance() 调用
     */
    private DataReporter() {
        // A single-thread executor runs write tasks one at a time in the order they were
        // submitted, so an overwrite followed by an append to the same record lands in that order.
        this(Executors.newSingleThreadExecutor());
    }

    /**
     * This package-private constructor accepts any executor, for example one that runs each task
     * on the calling thread.
     */
    DataReporter(@NonNull Executor executor) {
        this.executor = executor;
    }

    /**
     * 保存注册事件
     */
    public void saveRegisterEvent(String processName){
        // The name becomes the file name of the record, so a null or empty name is dropped instead
        // of writing to the annual_report directory itself.
        if (TextUtils.isEmpty(processName)) {
            return;
        }
        Log.d(TAG, "saveRegisterEvent");
        String date = String.valueOf(System.currentTimeMillis());
        StorageEntry storageRecord = StorageEntries.fromFile(new File(StorageDirs.getDir(), "proxy_data"));
        writeEvent(storageRecord, "annual_report", processName, date, false);
    }

    /**
     * 保存首次购买的会员事件
     */
    public void saveFirstPurchaseEvent() {
        Log.d(TAG, "saveFirstPurchaseEvent");
        // The leading comma lets repeated appends build a list; for example, a record holding
        // "100" becomes "100,200".
        String date = String.format(",%s", String.valueOf(System.currentTimeMillis()));
        String processName = UserIdentifier.getIdentifyKey();
        StorageEntry storageRecord = StorageEntries.fromFile(new File(StorageDirs.getDir(), "proxy_data"));
        writeEvent(storageRecord, "annual_report", processName, date, true);
    }

    /**
     * 发送写入事件的任务到队列中，异步执行。
     * <p>
     * {@code value} 为 null 时：{@code append} 为 {@code false} 则删除该存储体，否则什么也不做。
     * {@code value} 不为 null 时：以追加或覆盖方式写入。
     *
     * @param storageRecord 保存这个事件的存储体
     * @param dir           相关事件的子目录名
     * @param event         事件对应的存储体名
     * @param value         要写入的值
     * @param append        是否采用追加方式
     */
    public void writeEvent(@NonNull final StorageEntry storageRecord, @NonNull final String dir, @NonNull final String event, @Nullable final String value, final boolean append) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    StorageEntry dataRecord = openRecord(storageRecord, dir, event);
                    boolean isDebug = Logger.isDebugLoggable(TAG);
                    // A null value with append false deletes the record; a null value with append
                    // true leaves it untouched.
                    if (value == null) {
                        if (!append) {
                            dataRecord.delete();
                            if (isDebug) {
                                Log.d(TAG, String.format("(JNI) '%s/%s' dropped", dir, event));
                            }
                        }
                        return;
                    }
                    OutputStream os;
                    // openAppend adds to the existing content, while openOutput replaces it.
                    if (append) {
                        os = dataRecord.openAppend();
                    } else {
                        os = dataRecord.openOutput();
                    }
                    byte[] bytes = value.getBytes("UTF-8");
                    // The stream is closed even if write throws. The IOException still reaches the
                    // catch below, where it is only printed, so the caller never learns of the
                    // failure and the write is not retried.
                    try {
                        os.write(bytes);
                    } finally {
                        Utils.closeQuietly(os);
                    }
                    if (isDebug) {
                        Log.d(TAG, String.format("(JNI) write to '%s/%s' %d bytes", dir, event, bytes.length));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 静态辅助方法，取得这个事件所属的存储体
     *
     * @param se    父节点存储体
     * @param dir   相关事件的子目录名
     * @param event 事件对应的存储体名
     * @return 返回代表存储体的对象
     */
    @NonNull
    private static StorageEntry openRecord(@NonNull StorageEntry se, @NonNull String dir, @NonNull String event) {
        // For example, proxy_data with "annual_report" and "abc" resolves to
        // proxy_data/annual_report/abc.
        return se.child(dir).child(event);
    }

    /**
     * 只在登录之后才执行
     */
    public static void uploadIfLoggedIn(){
        if(AccountManager.isLoggedIn()){
            GameServiceClient.uploadAnnualReport2();
        }
    }

}
