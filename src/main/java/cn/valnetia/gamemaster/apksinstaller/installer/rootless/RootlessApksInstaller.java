/*
 * Installs a split-APK archive without root. install opens a PackageInstaller session, streams
 * every .apk entry of the zip into it through writeEntry, registers a broadcast receiver and a
 * session callback, and commits with a PendingIntent aimed at this app's own action. Status
 * broadcasts reach onResult, which records a failure message and launches the confirmation
 * activity when user action is pending. onFinished reaches onSessionFinished, which reports to the
 * Listener. The session fields are shared under the instance lock between the calling thread and
 * main-thread callbacks, and clearSession resets them and unregisters both listeners.
 */
package cn.valnetia.gamemaster.apksinstaller.installer.rootless;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 不需要 root 的拆分 APK 安装：把 .apks 包里的每个 .apk 写入同一个 PackageInstaller 会话后提交。
 * <p>
 * Only one session runs at a time; {@link #getCurrentSession()} is non-null while it does. The
 * system's status broadcast opens the confirmation screen when it asks for the user's consent;
 * the session's end (SessionCallback.onFinished) gives success or failure to the {@link Listener}.
 */
public class RootlessApksInstaller {

    /**
     * Action of the broadcast the commit's PendingIntent sends; install limits that intent to this
     * app's package, and the receiver filters on the same string.
     */
    private static final String ACTION_INSTALL_RESULT = "cn.valnetia.gamemaster.apksinstaller.INSTALL_RESULT";

    /** 系统安装失败（含用户取消、存储不足、签名冲突等） */
    public static final int ERROR_INSTALL_FAILED = 1;

    /** 安装包无法读取或写入会话 */
    public static final int ERROR_PACKAGE_INVALID = 0;

    public interface Listener {
        void onSuccess();

        void onFailure(@Nullable String message, int errorType);
    }

    @Nullable
    private static RootlessApksInstaller instance;

    @NonNull
    private final Context context;

    @Nullable
    private PackageInstaller.Session currentSession;

    /**
     * -1 means no session is running; onResult and onSessionFinished drop every event whose id
     * does not match this value.
     */
    private int currentSessionId = -1;

    @Nullable
    private Listener listener;

    @Nullable
    private BroadcastReceiver resultReceiver;

    @Nullable
    private PackageInstaller.SessionCallback sessionCallback;

    /** 系统最近给出的失败说明 */
    @Nullable
    private String lastStatusMessage;

    private RootlessApksInstaller(@NonNull Context context) {
        // Holds the application context so the singleton does not keep an Activity alive, falling
        // back to the given context when that returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @NonNull
    public static synchronized RootlessApksInstaller getInstance(@NonNull Context context) {
        // Created once under the class lock; later calls ignore their context argument and return
        // the first instance.
        if (instance == null) {
            instance = new RootlessApksInstaller(context);
        }
        return instance;
    }

    /**
     * @return 正在进行的安装会话；没有时返回 null
     */
    @Nullable
    public synchronized PackageInstaller.Session getCurrentSession() {
        return currentSession;
    }

    /**
     * Writes every .apk entry of the archive into a new session and commits it. Runs the file work
     * on the calling thread.
     *
     * @throws IOException when the archive cannot be read, holds no .apk, or the session cannot be
     *                     written; the session is then abandoned
     */
    public void install(@NonNull File apksFile, @NonNull Listener listener) throws IOException {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // If createSession or openSession throws, nothing below has run, so no shared field
        // changes and nothing is abandoned.
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        // Published before any entry is written, so getCurrentSession already returns this session
        // while the archive is being copied.
        synchronized (this) {
            currentSession = session;
            currentSessionId = sessionId;
            this.listener = listener;
        }
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(apksFile);
            int written = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Only non-directory entries whose names end in .apk are written; an archive with
                // base.apk, splits/config.apk and a toc.pb entry writes two.
                if (entry.isDirectory() || !entry.getName().endsWith(".apk")) {
                    continue;
                }
                writeEntry(session, zipFile, entry);
                written++;
            }
            // An archive without any .apk is handled like any other failure in the catch below, so
            // the session is abandoned.
            if (written == 0) {
                throw new IOException("No apk in " + apksFile.getName());
            }
            // Receiver and callback are registered only after every entry is written, so a write
            // failure never leaves them registered; if commit throws, clearSession in the catch
            // unregisters them.
            registerReceiver(packageInstaller);
            Intent intent = new Intent(ACTION_INSTALL_RESULT);
            intent.setPackage(context.getPackageName());
            // From API level 31 the PendingIntent must be mutable so the system can add the status
            // extras that onResult reads.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 31) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            // The session id as request code keeps the PendingIntents of different sessions apart
            // under FLAG_UPDATE_CURRENT.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, flags);
            session.commit(pendingIntent.getIntentSender());
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too and wrapped, so callers only ever see IOException;
            // the session is always abandoned and the shared state cleared before the rethrow.
            session.abandon();
            clearSession();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            // The zip is closed on every path; a close failure is dropped so it cannot hide the
            // exception being thrown.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void writeEntry(@NonNull PackageInstaller.Session session, @NonNull ZipFile zipFile,
                                   @NonNull ZipEntry entry) throws IOException {
        // Only the last path segment names the session entry, so splits/base.apk is written as
        // base.apk.
        String name = new File(entry.getName()).getName();
        InputStream input = zipFile.getInputStream(entry);
        // getSize is the declared length, or -1 when the zip does not record it, which openWrite
        // accepts as an unknown length.
        OutputStream output = session.openWrite(name, 0, entry.getSize());
        try {
            byte[] buffer = new byte[64 * 1024];
            int read;
            // Copies in 64 KiB chunks until read returns -1; a return of 0 also ends the loop.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            // fsync makes the written bytes durable before the stream is closed.
            session.fsync(output);
        } finally {
            output.close();
            input.close();
        }
    }

    private void registerReceiver(@NonNull PackageInstaller packageInstaller) {
        // Registration happens once per session; clearSession sets resultReceiver back to null,
        // which lets the next install register again.
        if (resultReceiver != null) {
            return;
        }
        resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                onResult(intent);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_INSTALL_RESULT);
        // From API level 33 a runtime receiver must declare its export state;
        // RECEIVER_NOT_EXPORTED keeps other apps from reaching it.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(resultReceiver, filter);
        }
        // The outcome of the session comes through onFinished.
        sessionCallback = new PackageInstaller.SessionCallback() {
            @Override
            public void onCreated(int sessionId) {
            }

            @Override
            public void onBadgingChanged(int sessionId) {
            }

            @Override
            public void onActiveChanged(int sessionId, boolean active) {
            }

            @Override
            public void onProgressChanged(int sessionId, float progress) {
            }

            @Override
            public void onFinished(int sessionId, boolean success) {
                onSessionFinished(sessionId, success);
            }
        };
        // Callbacks are posted to the main looper, so onSessionFinished runs on the main thread
        // while install may run on another.
        packageInstaller.registerSessionCallback(sessionCallback, new Handler(Looper.getMainLooper()));
    }

    /**
     * 处理系统发来的状态：需要用户确认时打开确认界面，失败时记下说明
     */
    void onResult(@NonNull Intent intent) {
        // An intent without a status carries no outcome yet.
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
            return;
        }
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        synchronized (this) {
            // Only one session runs at a time, so a result without a session id is its result.
            if (currentSessionId == -1 || (sessionId != -1 && sessionId != currentSessionId)) {
                return;
            }
            // Any non-success status, PENDING_USER_ACTION included, overwrites lastStatusMessage,
            // so the listener gets the latest message the system sent.
            if (status != PackageInstaller.STATUS_SUCCESS) {
                lastStatusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            }
        }
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system asks the user to confirm the install.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // NEW_TASK is needed because the activity is started from the application context,
                // not from an Activity.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
        }
    }

    /**
     * 会话结束：通知安装结果
     */
    void onSessionFinished(int sessionId, boolean success) {
        Listener target;
        String message;
        synchronized (this) {
            // Events for another session, or arriving after clearSession set the id to -1, are
            // ignored, so the listener is called at most once per session.
            if (sessionId != currentSessionId) {
                return;
            }
            target = listener;
            message = lastStatusMessage;
        }
        // State is cleared before the listener runs and outside the lock, so a listener can start
        // a new install at once.
        clearSession();
        if (target == null) {
            return;
        }
        if (success) {
            target.onSuccess();
        } else {
            // Every unsuccessful finish, a user cancel included, is reported as
            // ERROR_INSTALL_FAILED; in this class onFailure is never called with
            // ERROR_PACKAGE_INVALID.
            target.onFailure(message, ERROR_INSTALL_FAILED);
        }
    }

    private synchronized void clearSession() {
        currentSession = null;
        currentSessionId = -1;
        listener = null;
        lastStatusMessage = null;
        if (sessionCallback != null) {
            context.getPackageManager().getPackageInstaller().unregisterSessionCallback(sessionCallback);
            sessionCallback = null;
        }
        if (resultReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; it is swallowed so the reset always completes.
            try {
                context.unregisterReceiver(resultReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            resultReceiver = null;
        }
    }
}
