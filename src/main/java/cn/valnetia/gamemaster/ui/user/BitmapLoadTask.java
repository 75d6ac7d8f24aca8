/*
 * Downloads an image from a URL off the main thread and hands it to a ThirdPartyLoginFragment.
 * load builds the task, whose constructor shows a loading dialog, and runs it on the shared
 * TaskExecutors executor. doInBackground delegates to loadBitmap, and onPostExecute to
 * deliverBitmap, which processes the bitmap, calls the listener and dismisses the dialog.
 */
package cn.valnetia.gamemaster.ui.user;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.valnetia.gamemaster.dialog.LoadingDialog;
import cn.valnetia.gamemaster.ui.BitmapProcessor;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import com.dalvolin.common.task.TaskExecutors;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapLoadTask extends AsyncTask<String, Integer, Bitmap> {

    private final ThirdPartyLoginFragment listener;
    /**
     * Held weakly so a pending download does not keep a finished activity alive, so the callback
     * may receive a null activity.
     */
    private final WeakReference<Activity> activityRef;
    private final boolean showProgress;
    private final boolean saveToCache;

    @Override
    protected Bitmap doInBackground(String... params) {
        return loadBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap bm) {
        deliverBitmap(bm);
    }

    protected BitmapLoadTask(Activity activity, ThirdPartyLoginFragment listener,  boolean showProgress, boolean saveToCache) {
        this.listener = listener;
        this.activityRef = new WeakReference<>(activity);
        this.showProgress = showProgress;
        this.saveToCache = saveToCache;
        // The dialog appears only while the activity is still alive.
        if (!UiUtils.isActivityGone(activity)) {
            LoadingDialog.show(activity);
        }
    }

    public static void load(final Activity activity, ThirdPartyLoginFragment listener, String url, boolean showProgress, boolean saveToCache) {
        new BitmapLoadTask(activity, listener, showProgress, saveToCache).executeOnExecutor(
                TaskExecutors.getExecutor(), url);
    }

    protected Bitmap loadBitmap(String... params) {
        if (params == null) {
            return null;
        }
        // Only the first parameter is read, and any others are ignored.
        String url = params[0];
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        InputStream inputStream = null;
        try {
            URL fetch = new URL(url);
            // The URL passes through HostConfig.redirect before a connection is opened.
            HttpURLConnection conn = (HttpURLConnection) com.dalvolin.common.data.HostConfig.redirect(fetch).openConnection();
            inputStream = conn.getInputStream();
            // decodeStream returns null for data it cannot decode, so a failed download and
            // undecodable data both end as null.
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void deliverBitmap(Bitmap bm) {
        super.onPostExecute(bm);
        // A null bitmap skips processing and reaches the listener as null.
        Bitmap outBitmap = (bm != null) ? BitmapProcessor.process(bm) : null;
        ThirdPartyLoginFragment listener = this.listener;
        if(listener != null) {
            listener.onLoginSuccess(outBitmap, activityRef.get(), showProgress, saveToCache);
        }
        // Dismissed after the callback, whether or not a bitmap arrived.
        LoadingDialog.dismiss();
    }

}
