/*
 * Shows an in-app and system notice when the timer broadcast arrives. If the action matches and
 * AlarmScheduler reports a report is due today, it picks a title and text based on whether the
 * active window applies. It then posts a notification that opens the acceleration report screen,
 * records a stat event, stores an in-app message and asks the main screen to refresh. Whether or
 * not a report was due, it re-arms the daily alarm.
 */
package cn.valnetia.gamemaster.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.constants.StatReporter;
import cn.valnetia.gamemaster.gamelist.MiscHelper;
import cn.valnetia.gamemaster.notice.NoticeManager;
import cn.valnetia.gamemaster.security.AlarmScheduler;
import cn.valnetia.gamemaster.ui.ActivityAccEffectReport;
import cn.valnetia.gamemaster.ui.ActivityMain;

import com.dalvolin.common.Logger;

/**
 * 接收闹钟，并在合适的时机给出一个播报给用户
 */
public class AccRepoAlarmReceiver extends BroadcastReceiver {

    public static String logTag = "DalvolinData";
    public static String timerAction = "cn.valnetia.gamemaster.TIMER_ACTION";

    /**收到定时广播后，展示一个notification用于引导用户进到对应页面查看加速数据*/
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored completely, including the rescheduling at the end.
        if (timerAction.equals(action)) {
            Logger.logInfo(logTag, "onReceive");
            if (AlarmScheduler.isDueToday()) {
                // This one flag chooses the title, the content text and the stat label: true gives
                // the active-window strings, false the weekly ones.
                boolean isActiveWindow = AlarmScheduler.isActiveWindow();
                String title = context.getString(isActiveWindow ?
                                R.string.text_acc_report_title :
                                R.string.text_acc_report_weekly_title);
                String contentText = "";
                if (isActiveWindow) {
                    contentText = context.getString(R.string.yesterday_notification_content);
                } else {
                    contentText = context.getString(R.string.one_week_before_notification_content);
                }
                Bitmap smallIconBit = BitmapFactory.decodeResource(context.getResources(), R.mipmap.xunyou_small_icon);

                Intent openIntent = new Intent(context, ActivityAccEffectReport.class);
                // Request code 0 and flags 0, so each alarm reuses the same pending intent for the
                // report screen.
                PendingIntent openPendIntent = PendingIntent.getActivity(context, 0, openIntent, 0);

                NotificationManager nerManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // When the manager is unavailable, only the system notification is skipped; the
                // stat, in-app message and refresh below still run.
                if (nerManager != null) {
                    // On API 26 and above a notification must belong to a channel, so the
                    // channel-aware builder helper is used there.
                    Notification notification = (Build.VERSION.SDK_INT >= 26 ? MiscHelper.createDefaultChannelBuilder(context) : MiscHelper.createBuilder(context))
                            .setSmallIcon(R.mipmap.xunyou_small_icon)
                            .setLargeIcon(smallIconBit)
                            .setContentTitle(title)
                            .setContentText(contentText)
                            .setContentIntent(openPendIntent)
                            .setNumber(1)
                            .getNotification();
                    // Auto-cancel removes the notification once tapped; only-alert-once keeps a
                    // re-post under the same id from sounding again.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
                    // The fixed id 111 makes a newer report replace the previous one instead of
                    // stacking.
                    nerManager.notify(111, notification);

                    smallIconBit.recycle();
                }
                StatReporter.reportEventWithLabel(context, StatReporter.StatEvent.ACCELERATE_REPORT_CREATE,
                        isActiveWindow ? "activation" : "monday");
                // Message type 6 with the current time in milliseconds as a decimal string.
                NoticeManager.getInstance().addMessage(context, 6, title, contentText, System.currentTimeMillis()+"");
                ActivityMain.notifyRefreshTasks();
            }
            // Runs after both branches of the due check, so each received timer schedules the next
            // one.
            AlarmScheduler.getInstance(context).scheduleDaily();
        }
    }

}
