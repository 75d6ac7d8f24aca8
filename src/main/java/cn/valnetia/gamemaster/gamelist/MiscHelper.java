/*
 * Builds and posts the app's notifications and toasts. Every notification goes through the private
 * notify, which wraps an Intent in a PendingIntent. It then uses a channel-based builder on
 * Android O and later, or a plain one before. Each notice is posted under the ordinal of a
 * NotificationId, and the same ordinal later cancels it. The class also forwards accel-session
 * resets to SessionStartHolder.
 */
package cn.valnetia.gamemaster.gamelist;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.accel.SessionStartHolder;
import cn.valnetia.gamemaster.bean.DisplayGame;
import cn.valnetia.gamemaster.data.AccelEffectManager;
import cn.valnetia.gamemaster.ui.ActivityAccelMode;
import cn.valnetia.gamemaster.ui.ActivityMain;
import cn.valnetia.gamemaster.ui.image.UiUtils;

/**
 * 通知栏和提示相关的杂项。
 */
public class MiscHelper {

    /** 默认通知渠道 */
    private static final String DEFAULT_CHANNEL_ID = "GameMasterDefault";

    /**
     * 通知 ID，取 ordinal。The first entry is not used because 0 is not a valid foreground
     * notification id.
     */
    public enum NotificationId {
        /**
         * Ordinals serve both as notification ids and as PendingIntent request codes. Inserting or
         * reordering entries therefore changes the ids: a DOWNLOAD_FAILED posted as 4 would no
         * longer be cancelled by handlePendingUpdate after a reorder.
         */
        NONE,
        FOREGROUND_VPN_SERVICE,
        FOREGROUND_GAME_VPN_SERVICE,
        ACCEL_NOTICE,
        DOWNLOAD_FAILED
    }

    private MiscHelper() {
    }

    /**
     * 不带渠道的通知（Android O 以前）
     */
    @NonNull
    public static Notification.Builder createBuilder(@NonNull Context context) {
        return new Notification.Builder(context);
    }

    /**
     * 创建（或更新）渠道并返回属于该渠道的通知
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @NonNull
    public static Notification.Builder createChannelBuilder(@NonNull Context context, @NonNull NotificationChannel channel) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Creating a channel whose id already exists only updates its name and description;
            // the importance stays as first created or as the user set it.
            manager.createNotificationChannel(channel);
        }
        return new Notification.Builder(context, channel.getId());
    }

    /**
     * 默认渠道的通知
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @NonNull
    public static Notification.Builder createDefaultChannelBuilder(@NonNull Context context) {
        // The app name becomes the channel name users see in system settings; IMPORTANCE_DEFAULT
        // lets the notice make sound without popping up.
        NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        return createChannelBuilder(context, channel);
    }

    @NonNull
    private static Notification.Builder createCompatBuilder(@NonNull Context context) {
        // Channels are required for notifications from Android O on, and older releases lack the
        // channel API, hence the version switch.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? createDefaultChannelBuilder(context) : createBuilder(context);
    }

    /**
     * 显示一条提示文字
     */
    public static void handleText(@Nullable String text) {
        // Null or empty text shows no toast.
        if (!TextUtils.isEmpty(text)) {
            UiUtils.showToast(text);
        }
    }

    /**
     * 会员续期后重新开始记录加速会话，续期前的会话不再计入异常断开的统计
     */
    public static void resetAccel() {
        SessionStartHolder.getInstance().reset();
    }

    /**
     * 发送一条游戏的加速效果通知
     *
     * @param lagCount 卡顿次数，小于 0 时按 0 显示
     * @param delay    加速后的延迟（毫秒）
     * @param item     加速的游戏
     */
    public static void sendAccelNotice(int lagCount, int delay, @NonNull GameItem item) {
        Context context = UiUtils.getNonNullContext(null);
        // Worked example: lagCount -2 and delay 35 fill the resource with "35", "0" and the
        // formatted current accel mode, because Math.max clamps negative counts.
        String content = context.getString(R.string.accel_notify_accel_content,
                String.valueOf(delay), String.valueOf(Math.max(lagCount, 0)),
                AccelEffectManager.formatAccelMode(ActivityAccelMode.getCurrentModeOrdinal()));
        // The title is the game's label and a tap opens ActivityMain; reusing the ACCEL_NOTICE id
        // replaces any earlier accel notice instead of stacking them.
        notify(context, NotificationId.ACCEL_NOTICE, item.getAppLabel(), content,
                new Intent(context, ActivityMain.class));
    }

    /**
     * 游戏下载失败的通知，点击后进入我的游戏列表
     */
    public static void showDownloadFailed(@NonNull Context context, @NonNull DisplayGame game) {
        Intent intent = new Intent(context, ActivityMain.class);
        intent.putExtra("cn.valnetia.gamemaster.intent.from.which", "notification_download_failed");
        notify(context, NotificationId.DOWNLOAD_FAILED, context.getString(R.string.snack_bar_text_download_error),
                game.getGameName(), intent);
    }

    /**
     * 用户已在我的游戏列表中看到了下载状态：移除下载失败的通知
     */
    public static void handlePendingUpdate(@Nullable Context context) {
        if (context == null) {
            return;
        }
        // Cancels by the same ordinal that notify posted under; cancelling when nothing is shown
        // has no effect.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NotificationId.DOWNLOAD_FAILED.ordinal());
        }
    }

    private static void notify(@NonNull Context context, @NonNull NotificationId id, @Nullable String title,
                               @Nullable String content, @NonNull Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // NEW_TASK is needed when the context is not an Activity; CLEAR_TOP reuses an ActivityMain
        // already in the task instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // PendingIntents with equal intents and the same request code are one token. Using the
        // ordinal as request code keeps the accel and download intents apart, although both target
        // ActivityMain. FLAG_UPDATE_CURRENT refreshes the extras when a notice is posted again.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            // FLAG_IMMUTABLE exists from API 23, so older releases get only the update flag.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id.ordinal(), intent, flags);
        // Auto-cancel removes the notice once it is tapped.
        Notification notification = createCompatBuilder(context)
                .setSmallIcon(R.mipmap.xunyou_small_icon)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        manager.notify(id.ordinal(), notification);
    }
}
