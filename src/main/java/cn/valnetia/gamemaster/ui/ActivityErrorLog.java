/*
 * Shows the tail of the error log as small, selectable text in a scroll view. onCreate builds the
 * views in code and fills the text once from readLog. readLog caps the read at MAX_SHOWN_BYTES,
 * turns a missing or empty file into a placeholder, and turns a read error into its message.
 */
package cn.valnetia.gamemaster.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.valnetia.gamemaster.CrashDebugHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 调试：查看错误日志（{@link CrashDebugHelper#getErrorLogFile()}）。
 */
public class ActivityErrorLog extends ActivityBase {

    /** Only the end of a long log is shown. */
    private static final int MAX_SHOWN_BYTES = 256 * 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Error log");
        ScrollView scrollView = new ScrollView(this);
        TextView textView = new TextView(this);
        // 8 dp converted to pixels for the current screen density; the cast truncates any
        // fraction.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        textView.setTextIsSelectable(true);
        // The log is read once, here on the main thread, so entries written later appear only when
        // the screen is opened again.
        textView.setText(readLog(CrashDebugHelper.getErrorLogFile()));
        scrollView.addView(textView);
        setContentView(scrollView);
    }

    private static String readLog(File file) {
        if (file == null || !file.exists()) {
            return "(empty)";
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Skips the head so that at most MAX_SHOWN_BYTES remain. For example, a 300 KiB file
            // (307200 bytes) skips 45056 bytes and keeps the last 262144. A zero or negative value
            // means the whole file fits.
            long skip = file.length() - MAX_SHOWN_BYTES;
            if (skip > 0) {
                in.skip(skip);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            String text = out.toString("UTF-8");
            return text.isEmpty() ? "(empty)" : text;
        } catch (IOException e) {
            // A read failure is shown as the exception text in place of the log.
            return e.toString();
        } finally {
            if (in != null) {
                try {
                    // A close failure is ignored, since the text has already been built or the
                    // error already returned.
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
