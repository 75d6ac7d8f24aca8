/*
 * Caches one image per ImageType in a data file and downloads it over HTTP when missing. Each
 * cache file holds the 16-byte MD5 of the source URL, one type byte (0x00 for a PNG-encoded
 * bitmap, 0x01 for raw bytes read back as a GIF), then the image data. readCachedDrawable checks
 * the digest and type byte before decoding, so a file written for another URL reads as a miss. The
 * two AsyncTask classes fetch bytes on a worker thread and write them through saveBitmap or
 * saveBytes in onPostExecute. loadImage joins these: a cache hit returns at once, a miss starts a
 * download and returns null.
 */
package cn.valnetia.gamemaster.ui.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.valnetia.gamemaster.ad.AdDataLoader.DataLoadCallback;

import com.dalvolin.common.task.TaskExecutors;
import com.dalvolin.common.Utils;
import com.dalvolin.common.network2.HttpClient;
import com.dalvolin.file.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

import pl.droidsonroids.gif.GifDrawable;

public class ImageLoader {

    /**
     * Each constant is one cache slot, and each slot holds a single URL's image, so caching a new
     * URL overwrites the old one.
     */
    public enum ImageType {
        SHARE_INVITE_ICON,
        SHARE_H5_GAME_ICON;

        private static final String[] typeNames;

        static {
            ImageType[] values = ImageType.values();
            typeNames = new String[values.length];
            Locale locale = Locale.US;
            for(int i=values.length-1; i>=0; --i) {
                ImageType t = values[i];
                if (t.ordinal() != i) {
                    throw new RuntimeException("Invalid ImageManager.Type Defines: " + t);
                }
                typeNames[i] = t.name().toLowerCase(locale);
            }
        }

        public final String getTypeName() {
            int i = ordinal();
            return typeNames[i];
        }
    }

    @Nullable
    public static BitmapDrawable loadImage(@Nullable String url, ImageType imageType){
        if (TextUtils.isEmpty(url) || null == imageType) {
            return null;
        }
        File file = getCacheFile(imageType);
        Drawable drawable = readCachedDrawable(file, url);
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable;
        }
        if (drawable == null) {
            // 尝试下载图片
            BitmapDownloadTask task = new BitmapDownloadTask(getCacheFile(imageType), url, null);
            task.executeOnExecutor(TaskExecutors.getExecutor());
        }
        return null;
    }

    @NonNull
    private static File getCacheFile(ImageType imageType) {
        return FileUtils.getDataFile(imageType.getTypeName());
    }

    @Nullable
    public static Drawable readCachedDrawable(File cacheFile, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (cacheFile.exists() && cacheFile.isFile()) {
            BufferedInputStream bis = null;
            boolean isGifDrawable = false;
            try {
                FileInputStream fis = new FileInputStream(cacheFile);
                bis = new BufferedInputStream(fis);

                // 读取 MD5 值
                byte[] md5Expect = md5(url);
                byte[] md5Actual = new byte[md5Expect.length];
                // A single read() must return all 16 digest bytes; a short read counts as a miss.
                if (md5Actual.length != bis.read(md5Actual)) {
                    return null;
                }
                // 比较 MD5 值
                if (!Arrays.equals(md5Expect, md5Actual)) {
                    return null;
                }

                // 读取图片类型
                byte[] imageData = new byte[1];
                if (imageData.length != bis.read(imageData)) {
                    return null;
                }
                // Any type byte other than 0x01 is decoded as a bitmap.
                isGifDrawable = (imageData[0] == 0x01);

                // The GifDrawable reads from the stream it is given, so the finally block leaves
                // the stream open on this path.
                if (isGifDrawable) {
                    // 读取 Gif
                    return new GifDrawable(bis);
                }
                // 读取 Bitmap
                BitmapFactory.Options options = new BitmapFactory.Options();
                // On API 21 and below bitmaps decode as RGB_565, two bytes per pixel without
                // alpha, instead of the default four-byte ARGB_8888.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                }
                Bitmap image = BitmapFactory.decodeStream(bis, null, options);
                if (image != null) {
                    return new BitmapDrawable(image);
                }
                return null;
            } catch (IOException | NoSuchAlgorithmException | IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                if (!isGifDrawable) {
                    Utils.closeQuietly(bis);
                }
            }
        }
        return null;
    }

    /**
     * Writes nothing when the file, bitmap or URL is missing; otherwise overwrites the file, and
     * write errors reach the caller after the stream is closed.
     */
    private static void saveBitmap(File cacheFile, String url, Bitmap image) throws IOException, NoSuchAlgorithmException {
        if (cacheFile == null || image == null || TextUtils.isEmpty(url)) {
            return;
        }
        byte[] md5 = md5(url);
        int bufferSize = 512 * 1024;
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cacheFile), bufferSize);
        try {
            // 写入 MD5 值
            bos.write(md5);

            // 写入一个字节，表示图片类型
            bos.write(0x00);

            // 写入 Bitmap 到 cacheFile
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            int quality = 100;
            // PNG is lossless, so the quality value does not change the output.
            image.compress(format, quality, bos);
        } finally {
            Utils.closeQuietly(bos);
        }
    }

    /**
     * Same layout as saveBitmap, but with type byte 0x01 and the bytes stored unchanged, which
     * readCachedDrawable then opens as a GifDrawable.
     */
    private static void saveBytes(File cacheFile, String url, byte[] data) throws IOException, NoSuchAlgorithmException {
        if (cacheFile == null || data == null || TextUtils.isEmpty(url)) {
            return;
        }
        byte[] md5 = md5(url);
        int bufferSize = 512 * 1024;
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cacheFile), bufferSize);
        try {
            // 写入 MD5 值
            bos.write(md5);

            // 写入一个字节，表示图片类型
            bos.write(0x01);

            // 写入图片到 cacheFile
            bos.write(data);
        } finally {
            Utils.closeQuietly(bos);
        }
    }

    /**
     * The suffix check has no dot and ignores case, so "a.GIF" and "agif" both match; a null or
     * empty URL gives false.
     */
    public static boolean isGifUrl(String url) {
        return !TextUtils.isEmpty(url) && url.toLowerCase().endsWith("gif");
    }

    /**
     * Writers and readCachedDrawable hash the URL through this one method, so the same string
     * always yields the same 16-byte digest in header and check.
     */
    private static byte[] md5(@NonNull String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        return digest.digest(text.getBytes());
    }

    /**
     * doInBackground runs on a worker thread, but onPostExecute runs on the UI thread, so
     * decoding, the disk write and the callback happen there.
     */
    public static class BitmapDownloadTask extends AsyncTask<Void, Void, HttpClient.HttpResponse> {
        private final File file;
        @NonNull
        private final String url;
        @Nullable
        private final WeakReference<DataLoadCallback> callback;

        public BitmapDownloadTask(File file, @NonNull String url, @Nullable WeakReference<DataLoadCallback> callback) {
            this.file = file;
            this.url = url;
            this.callback = callback;
        }

        @Override
        protected HttpClient.HttpResponse doInBackground(Void... voids) {
            return download(voids);
        }

        @Override
        protected void onPostExecute(HttpClient.HttpResponse httpResponse) {
            onDownloaded(httpResponse);
        }

        protected HttpClient.HttpResponse download(Void... voids) {
            // 15-second connect and read timeouts; any IOException, including a malformed URL,
            // gives a null response.
            int connectTimeout = 15 * 1000;
            int readTimeout = connectTimeout;
            HttpClient.HttpResponse response = null;
            try {
                HttpClient client = new HttpClient(connectTimeout, readTimeout);
                response = client.request(new URL(url), null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        protected void onDownloaded(HttpClient.HttpResponse response) {
            try {
                // A missing response or an empty body reports failure without touching the cache
                // file.
                if (response == null || response.body == null || response.body.length <= 0) {
                    notifyCallback(false);
                    return;
                }

                // 加载到 Bitmap
                Bitmap image = BitmapFactory.decodeByteArray(response.body, 0, response.body.length);

                // 保存到磁盘
                ImageLoader.saveBitmap(file, url, image);

                notifyCallback(true);

            } catch (IOException | NoSuchAlgorithmException e) {
                notifyCallback(false);
                e.printStackTrace();
            }
        }

        private void notifyCallback(boolean success) {
            if (callback == null) {
                return;
            }
            DataLoadCallback dataLoadCallback = callback.get();
            if (dataLoadCallback != null) {
                if (success) {
                    dataLoadCallback.onSuccess();
                } else {
                    dataLoadCallback.onFailure();
                }
            }
        }
    }

    /**
     * Stores the body unchanged via saveBytes (type 0x01); an empty body or an I/O error yields
     * null, and saveBytes then leaves the cache file untouched.
     */
    public static class ImageDownloadTask extends AsyncTask<Void, Void, byte[]> {
        private final File file;
        @NonNull
        private final String url;

        public ImageDownloadTask(File file, @NonNull String url) {
            this.file = file;
            this.url = url;
        }

        @Override
        protected byte[] doInBackground(Void... voids) {
            return download(voids);
        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            saveResult(bytes);
        }

        protected byte[] download(Void... voids) {
            int connectTimeout = 15 * 1000;
            int readTimeout = connectTimeout;
            try {
                HttpClient client = new HttpClient(connectTimeout, readTimeout);
                HttpClient.HttpResponse response = client.request(new URL(url), null);
                byte[] body = response.body;
                // 检查返回数据是否为空
                if (body != null && body.length > 0) {
                    return body;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void saveResult(byte[] bytes) {
            try {
                ImageLoader.saveBytes(file, url, bytes);
            } catch (IOException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
    }
}
