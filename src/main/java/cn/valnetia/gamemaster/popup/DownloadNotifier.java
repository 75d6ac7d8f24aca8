/*
 * Shows one download notification per game package, with the game's icon and a tap action that
 * opens the main screen, and cancels it on request. attach stores a weak reference to the activity
 * and sets up the notification manager and channel. showDownloadNotification dereferences that
 * reference, so attach has to run first. The icon loads asynchronously, and the notification is
 * posted from the load callback. Each package's notification id is its position in
 * notifiedPackages, and notificationBeans tracks which packages currently have a posted
 * notification.
 */
package cn.valnetia.gamemaster.popup;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.bean.GameDownloadNotificationBean;
import cn.valnetia.gamemaster.ui.ActivityMain;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 游戏下载进度提示控制器
 */
public class DownloadNotifier {

    /**
     * Fetched once from the first attached activity and reused after that.
     */
    private static NotificationManager notificationManager;
    private static long updateIntervalMs = 1100;
    private static WeakReference<Activity> activityRef;
    private static DownloadNotifier instance;

    /**
     * Only grows, so each package keeps one stable index, which serves as its notification id. For
     * example, the first package gets 0 and the second gets 1.
     */
    private List<String> notifiedPackages = new ArrayList<>();
    private HashMap<String, DisplayGame> games = new HashMap<>();
    /**
     * Notifications currently posted, keyed by package. An entry blocks reposting until it is
     * cancelled.
     */
    private HashMap<String, GameDownloadNotificationBean> notificationBeans = new HashMap<>();

    private DownloadNotifier() {
    }

    public static DownloadNotifier getInstance() {
        if (instance == null) {
            synchronized (DownloadNotifier.class) {
                if (instance == null) {
                    instance = new DownloadNotifier();
                }
            }
        }
        return instance;
    }

    public void attach(@NonNull Activity activity) {
        activityRef = new WeakReference<>(activity);
        ensureChannel(activityRef);
    }


    private void ensureChannel(WeakReference<Activity> activityRef) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        if (notificationManager == null) {
            notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Channels exist from Android O onward. Low importance posts these notifications without
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(activity, "GameDownloadProgress", "游戏下载进度提示", NotificationManager.IMPORTANCE_LOW);
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel(@NonNull Context context, @NonNull String channelId, @NonNull String channelName, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        notificationManager.createNotificationChannel(channel);
    }

    public void showDownloadNotification(DisplayGame displayGame) {
        if (displayGame == null) {
            return;
        }
        // If the activity has been collected, the request is dropped without any notification.
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        final String packageName = displayGame.getPackageName();
        Intent intent = new Intent(activity, ActivityMain.class);
        intent.putExtra("extra_jump_to_my_game", "extra_jump_to_my_game");
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are refreshed on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final String title = String.format(activity.getString(R.string.prepare_download_notification_content), displayGame.getGameName());

        Glide
                .with(activity)
                .asBitmap()
                .load(displayGame.getAppIconUrl())
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                        // Progress is determinate at 0 of 100, and tapping the notification clears
                        // it.
                        Notification notification = new NotificationCompat.Builder(activity, "GameDownloadProgress")
                                .setAutoCancel(true)
                                .setProgress(100, 0, false)
                                .setContentTitle(title)
                                .setSmallIcon(R.mipmap.xunyou_small_icon)
                                .setLargeIcon(resource)
                                .setContentIntent(pendingIntent)
                                .build();

                        long currentTime = System.currentTimeMillis();
                        notification.when = currentTime;

                        if (!notifiedPackages.contains(packageName)) {
                            notifiedPackages.add(packageName);
                        }
                        // A package that is already tracked is skipped, so repeated calls for a
                        // game still shown post nothing new.
                        if (!notificationBeans.containsKey(packageName) && notifiedPackages.contains(packageName)) {
                            notificationManager.notify(notifiedPackages.indexOf(packageName), notification);
                            GameDownloadNotificationBean notificationBean = new GameDownloadNotificationBean(notification, currentTime, notifiedPackages.indexOf(packageName), 1);
                            notificationBeans.put(packageName, notificationBean);
                        }
                    }
                });
    }

    public void cancelDownloadNotification(DisplayGame displayGame) {
        if (displayGame == null) {
            return;
        }
        String packageName = displayGame.getPackageName();
        // Packages with no posted notification return early.
        if (!notificationBeans.containsKey(packageName)) {
            return;
        }
        GameDownloadNotificationBean notificationBean = notificationBeans.get(displayGame.getPackageName());
        if (notificationBean != null) {
            notificationManager.cancel(notificationBean.getNoticeId());
        }
        // Removing the entry lets a later call post again under the same id.
        notificationBeans.remove(displayGame.getPackageName());
    }

    public DisplayGame getGame(String packageName) {
        if (packageName == null) {
            return null;
        } else {
            return games.get(packageName);
        }
    }
}
