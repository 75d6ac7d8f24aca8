/*
 * Static file helpers for the app's private data and log directories, byte and asset reading, byte
 * writing, recursive delete, copy, size and zip over directory trees, zip extraction through
 * zip4j, and human-readable size text. init must run first, since getDataDir, getDataFile and
 * getLogFile read the static directory fields it sets, which stay null until then. Most failures
 * come back as false, null or 0. The copy, asset and unzip methods throw IOException instead.
 */
package com.dalvolin.file;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;

import com.dalvolin.common.Utils;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import com.dalvolin.common.util.StreamBuffer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    /**
     * Set only by init; shared by every caller of getDataDir and getDataFile.
     */
    private static File dataDir;
    private static File logDir;

    /**
     * Context.getDir returns an app-private directory and creates it if needed, so both
     * directories exist once this returns.
     */
    public static void init(Context context) {
        dataDir = context.getDir("data", Context.MODE_PRIVATE);
        logDir = context.getDir("log", Context.MODE_PRIVATE);
	}

    public static File getDataDir() {
        return dataDir;
    }

    /**
     * If init has not run, dataDir is null and the File constructor treats fileName as a path on
     * its own.
     */
    public static File getDataFile(String fileName) {
        return new File(dataDir, fileName);
    }

    public static File getLogFile(String fileName) {
        return new File(logDir, fileName);
    }

    /**
     * 把数据写入文件
     * @param file  写入的目的文件
     * @param data  要写入的数据
     * @param append 是否追加
     * @return 写入成功返回true，否则返回false
     */
    public static boolean writeBytes(File file, byte[] data, boolean append) {
        // Empty data returns false without touching the file, so this cannot create or truncate a
        // file to zero bytes.
        if (file == null || data == null || data.length == 0) {
            return false;
        }

        // A bare relative name has no parent, so no directory is created for it.
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            if (!dir.mkdirs()) {
                return false;
            }
        }

        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(file, append);
            fout.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // fout is still null if the constructor threw, so the close must tolerate null.
            Utils.closeQuietly(fout);
        }
    }

    /**
     * Overwrites any existing content.
     */
    public static boolean writeBytes(File file, byte[] data) {
        return writeBytes(file, data, false);
    }


    /**
     * Unlike the two-argument writeBytes, this appends; the bytes use the platform default
     * charset.
     */
    public static boolean writeString(File file, String data) {
        if (TextUtils.isEmpty(data))
            return false;
        return writeBytes(file, data.getBytes(), true);
    }

    /**
     * 从文件读内容
     *
     * @param file 文件对象
     * @return 返回读的到内容，返回null表示读取失败
     */
    public static byte[] readBytes(File file) {
        if (!file.isFile()) {
            return null;
        }
        if (!file.exists()) {
            return null;
        }
        long length = file.length();
        // The cap is 100 * 1024 * 1024 = 104,857,600 bytes. Empty files also return null, so
        // callers cannot tell an empty file from a failed read.
        if (length <= 0 || length > 100 * 1024 * 1024) {
            return null;
        }
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            byte[] result = new byte[(int)length];
            // Only one read call is made; if it returns fewer bytes than the file length, the
            // result is null rather than a partial array.
            if (result.length != input.read(result)) {
                return null;
            }
            return result;
        } catch (IOException e) {
            return null;
        } finally {
            Utils.closeQuietly(input);
        }
    }

    /**
     * Pulls 4096-byte chunks into the buffer until readFrom reports a size of zero or less, then
     * returns everything gathered.
     */
    private static byte[] readStream(InputStream input) throws IOException {
        StreamBuffer buffer = new StreamBuffer(1024 * 4);
        int size;
        do {
            size = buffer.readFrom(input, 1024 * 4);
        } while (size > 0);
        return buffer.toByteArray();
    }

    /**
     * 从Assets中读内容
     *
     * @param context   上下文
     * @param assetName Assets的名字
     * @return assets中读取的内容
     */
    public static byte[] readAsset(Context context, String assetName) throws IOException {
        // Opening may throw before the try; once open, the stream is closed even if reading
        // throws.
        InputStream input = openAsset(context, assetName);
        try {
            return readStream(input);
        } finally {
            Utils.closeQuietly(input);
        }
    }

    static public InputStream openAsset(Context context, String assetName) throws IOException {
        AssetManager assetManager = context.getAssets();
        // Turns a null AssetManager into the same IOException type that open throws, so callers
        // handle one failure kind.
        if (assetManager == null) {
            throw new IOException("getAssets() failed");
        }
        return assetManager.open(assetName);
    }

    /**
     * Deletes depth-first. The children's results are ignored, so a child that cannot be removed
     * shows up only as a false from the final directory delete. A missing file returns false.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isFile()) {
            return file.delete();
        }
        if (file.isDirectory()) {
            // listFiles returns null on an I/O error; the directory delete is then tried directly.
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                return file.delete();
            }
            for (File f : files) {
                delete(f);
            }
            return file.delete();
        }
        return false;
    }

    /**
     * Each entry under path is copied as a tree into the external storage's Android/obb folder
     * under the same name. For example, path/com.example.app/ goes to
     * <external>/Android/obb/com.example.app/. Plain files copy nothing, because copyDirectory
     * returns when listFiles is null.
     */
    public static void copyObbFiles(String path) throws IOException {
        File primaryObbFile = new File(path);
        File[] obbFilsArray = primaryObbFile.listFiles();
        if (null == obbFilsArray || obbFilsArray.length == 0){
            return;
        }
        String  obbPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        for(File file : obbFilsArray){
            String targetPath = String.format("%s%s%s", obbPath , "/Android/obb/", file.getName() );
            // The trailing separator is required because copyDirectory appends child names
            // straight onto newPath.
            String  obbPathExt = targetPath +File.separator;
            copyDirectory(file.getAbsolutePath(),obbPathExt);
        }
    }

    /**
     * If an IOException is thrown, size is never assigned and 0 is returned.
     */
    public static long getSize(String pathName) {
        long size = 0;

        File buildDirObj = new File(pathName);
        try {
            if (buildDirObj.isDirectory()) {
                size = getDirectorySize(buildDirObj);
            } else {
                size = getFileSize(buildDirObj);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return size;
    }

    private static long getFileSize(File file) throws IOException {
        long size = 0;
        FileInputStream fis = null;

        try {
            if (file.exists()) {
                fis = new FileInputStream(file);
                // For a regular file, available() gives the remaining byte count, but as an int it
                // cannot exceed Integer.MAX_VALUE.
                size = fis.available();
            } else {
                size=  0;
            }
        } finally {
            if(null != fis){
                fis.close();
                fis = null;
            }
        }

        return size;
    }

    /**
     * An unreadable directory, where listFiles is null, counts as 0. Subdirectories are summed
     * recursively.
     */
    private static long getDirectorySize(File dir) throws IOException {
        long size = 0;
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                size += getDirectorySize(files[i]);
            } else {
                size += getFileSize(files[i]);
            }
        }
        return size;
    }



    /**
     * newPath must end with a separator because child names are concatenated onto it. For example,
     * copyDirectory("/a", "/b/") copies /a/x.txt to /b/x.txt and /a/sub/ to /b/sub/.
     */
    public static void copyDirectory(String sourcePath, String newPath) throws IOException {
        File file = new File(sourcePath);
        if(!file.exists()){
            return;
        }

        // listFiles is also null when sourcePath is a plain file, so a single file is not copied
        // here.
        File[] fileArr = file.listFiles();
        if (fileArr == null) {
            return;
        }


        File newFile = new File(newPath);
        if(!newFile.exists())
        {
            newFile.mkdirs();
        }

        for (File singFile : fileArr) {
            if (singFile.isFile()) {
                copyFile(singFile.getAbsolutePath(), newPath + singFile.getName());
            } else {
                copyDirectory(singFile.getAbsolutePath(), newPath + singFile.getName() + File.separator);
            }
        }
    }

    /**
     * A missing source returns silently. The destination is overwritten, and its parent directory
     * must already exist or FileOutputStream throws. Data moves in 1 MB chunks.
     */
    public static void copyFile(String oldPath, String newPath) throws IOException {
        InputStream inStream = null;
        OutputStream fs = null;
        File file = new File(oldPath);
        try {
            if(!file.exists()){
                return;
            }
            inStream = new FileInputStream(oldPath); 
            fs = new FileOutputStream(newPath);
            byte[] buffer = new byte[1024*1024];
            int byteread = 0; 
            while ((byteread = inStream.read(buffer)) != -1) {
                fs.write(buffer, 0, byteread);
            }
            // Closing here lets a close failure on the success path surface as an exception; the
            // finally block covers the error paths quietly.
            inStream.close();
            fs.close();
        } finally {
            if (inStream != null) {
                Utils.closeQuietly(inStream);

            }
            if (fs != null) {
                Utils.closeQuietly(fs);
            }
        }
    }

    /**
     * 解压缩
     * @param zipFilePath 要解压的zip文件
     * @param targetDir 解压缩到的目录
     * @throws IOException 解压缩失败
     */
    public static void unzip(String zipFilePath, String targetDir) throws IOException {
        // zip4j ZipException and runtime exceptions are rethrown as IOException carrying only the
        // message; the original cause is not attached.
        try {
            new ZipFile(zipFilePath).extractAll(targetDir);
        } catch (ZipException | RuntimeException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * 从zip解压缩指定后缀名的一个文件
     * @param zipFilePath 要解压的zip文件
     * @param targetDir 解压缩到的目录
     * @param suffix 文件后缀名
     * @return 成功则返回内部文件名；没有匹配的文件返回null
     * @throws IOException 解压缩失败
     */
    public static String extractMatchingEntry(String zipFilePath, String targetDir, String suffix) throws IOException {
        // Returns the first entry, in header order, whose name ends with suffix, compared
        // case-sensitively. For example, with entries "a.txt" and "data/main.obb" and suffix
        // ".obb", it extracts and returns "data/main.obb". An empty suffix matches the first
        // entry; a null suffix throws NullPointerException, which is wrapped as IOException.
        try {
            ZipFile zipFile = new ZipFile(zipFilePath);
            List headers = zipFile.getFileHeaders();
            if (headers != null) {
                for (int i = 0, size = headers.size(); i < size; ++i) {
                    FileHeader fileHeader = (FileHeader) headers.get(i);
                    String fileName = fileHeader.getFileName();
                    if (fileName.endsWith(suffix)) {
                        zipFile.extractFile(fileHeader, targetDir, null);
                        return fileName;
                    }
                }
            }
            return null;
        } catch (ZipException | RuntimeException e) {
            throw new IOException(e.getMessage());
        }

    }

    /**
     * 在pathToCompress目录下生成名为zipName的zip文件，内容为pathNewToCompress目录中的文件
     */
    public static boolean zipDirectory(String pathToCompress, String pathNewToCompress, String zipName) {
        // Goes by the code: the zip named zipName is created inside pathToCompress, and its
        // entries come from pathNewToCompress, which is created if absent.
        File buildDirObj = new File(pathToCompress);
        if (!buildDirObj.exists()) {
            return false;
        }
        File zipPath = new File(pathNewToCompress);
        if (!zipPath.exists() || !zipPath.isDirectory()) {
            if (!zipPath.mkdirs()) {
                return false;
            }
        }
        File file = new File(pathToCompress, zipName);
        try (ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // One 102,400-byte buffer is shared by the whole recursive walk.
            return addToZip(pathNewToCompress, zipOut, new byte[102400], 102400);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Entry names are bare file names, so subdirectory structure is flattened. Returns false if
     * the path is not a directory, listing fails, any exception occurs or any subdirectory fails;
     * entries already written stay in the stream.
     */
    private static boolean addToZip(String pathNewToCompress, ZipOutputStream zip, byte[] buffer, int length) {
        File buildDirObj = new File(pathNewToCompress);
        if (buildDirObj.exists() && buildDirObj.isDirectory()) {
            File[] files;
            BufferedInputStream bis = null;
            try {
                files = buildDirObj.listFiles();
                if (null == files) {
                    return false;
                }
                for (File file : files) {
                    if (!file.isDirectory()) {
                        if (file.exists()) {
                            // bis is reassigned for each file, and the finally block closes only
                            // the most recent one; earlier streams are closed on the normal path
                            // at the end of their loop.
                            bis = new BufferedInputStream(new FileInputStream(file), length);
                            zip.putNextEntry(new ZipEntry(file.getName()));
                            int i;
                            while ((i = bis.read(buffer, 0, length)) != -1) {
                                zip.write(buffer, 0, i);
                            }
                            bis.close();
                        }
                    } else {
                        // A failure deep in the tree stops the whole walk at once.
                        if (!addToZip(file.getAbsolutePath(), zip, buffer, length)) {
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                return false;
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        //ignore
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sums File.length() recursively without opening files, unlike getSize. If listFiles returns
     * null, the resulting exception is caught and printed, and 0 is returned for that directory.
     */
    public static long getTotalSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }

        long size = 0;
        try {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    size += getTotalSize(files[i]);
                } else {
                    size += files[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Uses binary 1024 steps and the pattern "###.0", which keeps one decimal place. For example,
     * 1536 becomes "1.5KB", 1048576 becomes "1.0MB", 500 becomes "500B", and 0 or negative becomes
     * "0B". The decimal separator follows the default locale.
     */
    public static String formatSize(long length) {
        StringBuffer sb = new StringBuffer();
        DecimalFormat df = new DecimalFormat("###.0");
        if (length >= 1024 * 1024 * 1024) {
            double i = (length / (1024.0 * 1024 * 1024));
            sb.append(df.format(i));
            sb.append("GB");
        } else if (length >= 1024 * 1024) {
            double i = (length / (1024.0 * 1024));
            sb.append(df.format(i));
            sb.append("MB");
        } else if (length >= 1024) {
            double i = (length / 1024.0);
            sb.append(df.format(i));
            sb.append("KB");
        } else if (length < 1024) {
            if (length <= 0) {
                sb.append("0B");
            } else {
                sb.append((int) length);
                sb.append("B");
            }
        }
        return sb.toString();
    }
}
