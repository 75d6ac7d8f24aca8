/*
 * Downloads an image from a URL on a background thread, decodes it to a bitmap and shows it in an
 * ImageView, falling back to a placeholder resource when nothing could be decoded. loadImage
 * builds an ImageLoadTask and starts it. doInBackground opens and decodes the stream off the UI
 * thread. onPostExecute then hands the result to showBitmap on the UI thread. The view is held
 * only through a weak reference, so a view that has been collected meanwhile is skipped.
 */
package cn.valnetia.gamemaster.ui.exchange;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * 异步加载图片。
 *
 */
public class AsyncImageLoader {

    public static void loadImage(ImageView view, int defaultImage, String imageUrl) {
        ImageLoadTask task = new ImageLoadTask(view, defaultImage);
        // The thread pool executor lets several image loads run in parallel instead of queuing
        // behind one another on AsyncTask's serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUrl);
    }

    private static class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        private final int placeholderRes;
        private final WeakReference<ImageView> viewRef;

        private ImageLoadTask(ImageView view, int placeholderRes) {
            this.placeholderRes = placeholderRes;
            // A null view makes the constructor throw, so loadImage fails at once on the calling
            // thread and no task is started.
            if (view == null) {
                throw new IllegalArgumentException();
            }
            viewRef = new WeakReference<>(view);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            Bitmap bitmap = null;
            try {
                // The URL goes through HostConfig.redirect before the stream is opened;
                // try-with-resources closes the stream even if decoding throws.
                try (InputStream in = com.dalvolin.common.data.HostConfig.redirect(new URL(url)).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        protected void showBitmap(Bitmap result) {
            ImageView view = viewRef.get();
            // The view may have been collected while the download ran; in that case the result is
            // dropped.
            if (view == null) {
                return;
            }
            if (result != null) {
                view.setImageBitmap(result);
            } else {
                view.setImageResource(placeholderRes);
            }
        }
    }
}
