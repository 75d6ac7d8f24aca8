/*
 * Records Java throwables to logcat and to an append-only text file in the app's files directory,
 * and offers three ways to crash or hang the app on purpose. init must run first: it fixes the log
 * file and wraps the existing default uncaught-exception handler. Until init has run, entries go
 * to logcat only. report, logThrowable, reportCrash and the installed handler all funnel into
 * append, and differ only by the kind label in each entry's header line.
 */
package cn.valnetia.gamemaster;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃记录
 * <p>
 * Appends uncaught exceptions and reported throwables, with their stack traces, to the error log
 * in the app's files directory (shown by the debug pages), and offers the debug crash triggers.
 */
public class CrashDebugHelper {

    private static final String TAG = "CrashDebugHelper";
    private static final String ERROR_LOG_NAME = "error_log.txt";
    /** SIGSEGV */
    private static final int SIGNAL_SEGV = 11;

    /**
     * Stays null until init runs; append checks it and writes to logcat only while it is null.
     */
    private static File errorLogFile;

    /**
     * Chains an uncaught-exception handler that logs the crash before the previous handler runs.
     */
    public static synchronized void init(@NonNull Context context) {
        errorLogFile = new File(context.getFilesDir(), ERROR_LOG_NAME);
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Repeated init calls do not stack a second handler over this one, which would write each
        // crash twice; the file path is still refreshed.
        if (previous instanceof CrashHandler) {
            return;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previous));
    }

    public static void report(@NonNull Throwable throwable) {
        append("report", throwable);
    }

    public static void logThrowable(@NonNull Throwable throwable) {
        append("log", throwable);
    }

    public static void reportCrash(@NonNull Throwable throwable) {
        append("crash", throwable);
    }

    /**
     * The error log; it may not exist yet.
     */
    @NonNull
    public static File getErrorLogFile() {
        File file = errorLogFile;
        if (file == null) {
            // Before init, the same path is built from the application context, so the debug pages
            // can still find a log left by an earlier run.
            file = new File(AppMain.getContext().getFilesDir(), ERROR_LOG_NAME);
        }
        return file;
    }

    public static void triggerJavaCrash() {
        throw new RuntimeException("Debug java crash");
    }

    public static void triggerNativeCrash() {
        // Sends the signal to this process itself; no Java handler runs for it, so nothing is
        // appended to the error log.
        Process.sendSignal(Process.myPid(), SIGNAL_SEGV);
    }

    /**
     * Blocks the main thread long enough for the system to report it not responding.
     */
    public static void triggerAnrCrash() {
        // The sleep is posted to the main looper rather than run on the caller's thread, so a call
        // from any thread blocks the UI for 20 seconds.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    /**
     * Synchronized, so entries from concurrent threads are written whole, one after another. Each
     * entry is a header line with the time, kind and thread name, followed by the stack trace.
     */
    private static synchronized void append(@NonNull String kind, @NonNull Throwable throwable) {
        Log.w(TAG, kind, throwable);
        File file = errorLogFile;
        if (file == null) {
            return;
        }
        PrintWriter writer = null;
        try {
            // The true argument opens the file in append mode, which keeps earlier entries;
            // nothing here trims the file.
            writer = new PrintWriter(new FileWriter(file, true));
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            writer.println("==== " + time + " [" + kind + "] " + Thread.currentThread().getName());
            throwable.printStackTrace(writer);
        } catch (IOException e) {
            // A write failure is only logged, so reporting never passes an IOException on to its
            // caller.
            Log.w(TAG, "cannot write error log", e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    private static final class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        CrashHandler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // The crash is logged before delegating, because the previous handler may end the
            // process; with no previous handler, the thread ends after logging.
            append("uncaught", e);
            if (previous != null) {
                previous.uncaughtException(t, e);
            }
        }
    }
}
