/*
 * Keeps a list of URL strings in one file under the app's external directory. appendLine adds text
 * to the end of the file, readAll reads it back as trimmed, de-duplicated lines, and removeLine
 * rewrites the file without one entry. Every read and write of the file happens while holding the
 * DownloadListFile class lock, so removeLine's read, parse and rewrite run as one step that an
 * append cannot interleave with. A file smaller than 4 bytes or larger than 8192 bytes is deleted
 * on the next read and treated as empty.
 */
package cn.valnetia.gamemaster.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.AppSettings;

import com.dalvolin.common.Logger;
import com.dalvolin.common.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载列表文件。
 */
public class DownloadListFile {

    /**
     * Separator bytes that writeLines puts after every entry.
     */
    private static final byte[] lineBreak = new byte[] {13, 10};

    /**
     * Created lazily by getFile and reused for every later call.
     */
    private static File downloadListFile;

    @NonNull
    private static File getFile() {
        // The field is checked once without the lock and again inside it, so the lock is only
        // taken while the field is still null.
        File file = downloadListFile;
        if (file == null) {
            synchronized (DownloadListFile.class) {
                file = downloadListFile;
                if (file == null) {
                    downloadListFile = file = new File(AppSettings.getExternalDir(), "downloadlist.info");
                }
            }
        }
        return file;
    }

    /**
     * 添加URL到下载列表文件
     * @param url URL
     * @return 返回是否添加成功
     */
    public static boolean appendLine(@NonNull String url) {
        // Null or empty URLs are rejected before the file is opened.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        FileWriter w = null;
        File file = getFile();
        try {
            synchronized (DownloadListFile.class) {
                // Append mode keeps the existing entries, and FileWriter creates the file if it
                // does not exist yet.
                w = new FileWriter(file, true);
                w.write(url);
            }
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        } finally {
            Utils.closeQuietly(w);
        }
    }

    /**
     * 从下载列表文件中读取所有的URL
     * @return 返回读取到的所有URL。最坏情况返回空列表
     */
    @NonNull
    public static List<String> readAll() {
        byte[] bytes;
        synchronized (DownloadListFile.class) {
            // Only the raw read holds the lock; parsing then works on the bytes already copied
            // into memory.
            bytes = readBytes(getFile());
        }
        return parseLines(bytes);
    }

    private static void writeLines(File file, @NonNull List<String> lines) {
        // An empty list removes the file instead of leaving a zero-length one, which readBytes
        // would delete anyway because it is under 4 bytes.
        if (lines.isEmpty()) {
            file.delete();
            return;
        }
        // The whole content is built in memory first, so the file is opened and truncated only
        // after every line has been encoded; an error here returns before the file is touched.
        ByteArrayOutputStream os = new ByteArrayOutputStream(8192);
        try {
            for (String line : lines) {
                // Uses the platform default charset, the same one the InputStreamReader in
                // parseLines decodes with.
                os.write(line.getBytes());
                os.write(lineBreak);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        } finally {
            Utils.closeQuietly(os);
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(os.toByteArray());
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            Utils.closeQuietly(fileOutputStream);
        }
    }

    @Nullable
    private static byte[] readBytes(File file) {
        // A missing file, or a directory at that path, reads as null, which parseLines turns into
        // an empty list.
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        long length = file.length();
        // Sizes outside 4 to 8192 bytes count as invalid: for example, a 9000-byte file is deleted
        // and null is returned, so readAll yields an empty list.
        if (length < 4 || length > 8192) {
            file.delete();
            return null;
        }
        byte[] data = new byte[(int) length];
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            // A single read call; if it returns fewer bytes than the file length, the content is
            // discarded as null rather than parsed partly.
            int amount = inputStream.read(data);
            if (amount != data.length) {
                return null;
            }
            return data;
        } catch (IOException ex) {
            Logger.logWarnWithThrowable("DalvolinGame", "", ex);
            return null;
        } finally {
            Utils.closeQuietly(inputStream);
        }
    }

    @NonNull
    private static List<String> parseLines(@Nullable byte[] bytes) {
        List<String> result = new ArrayList<>(8);
        if (bytes == null) {
            return result;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are trimmed, and blank lines and repeats are dropped while first
                // occurrences keep their order, so "a", " a ", "" and "b" give [a, b].
                line = line.trim();
                if (!line.isEmpty() && !result.contains(line)) {
                    result.add(line);
                }
            }
        } catch (IOException ex) {
            // On a read error, the lines collected before it are still returned.
            ex.printStackTrace();
        } finally {
            Utils.closeQuietly(reader);
        }
        return result;
    }

    /**
     * 从下载列表文件中删除目标行
     * @param line 要删除的行
     */
    public static void removeLine(String line) {
        File file = getFile();
        synchronized (DownloadListFile.class) {
            byte[] bytes = readBytes(file);
            List<String> lines = parseLines(bytes);
            // Matching is against trimmed entries, and duplicates were already removed, so at most
            // one entry goes; the file is rewritten only when one did.
            if (lines.remove(line)) {
                writeLines(file, lines);
            }
        }
    }
}
