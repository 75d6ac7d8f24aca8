/*
 * Schedules a wake-up alarm that sends a broadcast to AccRepoAlarmReceiver one day ahead. It also
 * offers static date checks that compare a stored day number from ConfigManager with day numbers
 * from CalendarUtils, and it reads weekdays in the fixed GMT+8 zone. getInstance must run first,
 * because its constructor fills the static alarmManager and pendingIntent that scheduleDaily uses.
 */
package cn.valnetia.gamemaster.security;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.valnetia.gamemaster.data.ConfigManager;
import cn.valnetia.gamemaster.receiver.AccRepoAlarmReceiver;

import com.dalvolin.common.utils.CalendarUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 安排每日闹钟，并按东8区判断日期与星期
 */
public class AlarmScheduler {

    private Context appContext;
    private static AlarmScheduler instance;
    public static AlarmManager alarmManager;
    public static PendingIntent pendingIntent;
    public boolean initialized;

    private AlarmScheduler(Context context){
        this.appContext = context;
        init();
    }

    /**
     * Lazy double-checked singleton: only the context given on the first call is kept, and
     * contexts passed later are ignored.
     */
    public static AlarmScheduler getInstance(Context context){
        if(instance == null) {
            synchronized (AlarmScheduler.class) {
                if (instance == null) {
                    instance = new AlarmScheduler(context);
                }
            }
        }
        return instance;
    }

    private void init(){
        if(!initialized){
            alarmManager = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE); //获得闹钟管理
            Intent intentReceiver = new Intent(AccRepoAlarmReceiver.timerAction);
            intentReceiver.setClass(appContext, AccRepoAlarmReceiver.class);
            pendingIntent = PendingIntent.getBroadcast(appContext, 0, intentReceiver, 0);
            initialized = true;
        }
    }

    /**
     * Sets one exact alarm for 24 hours from now (INTERVAL_DAY, 86,400,000 ms). The alarm does not
     * repeat, so each following day needs another call. On API 23 and above it may fire while the
     * device is idle; below API 19 nothing is scheduled.
     */
    @SuppressLint("NewApi")
    public void scheduleDaily(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                    pendingIntent);
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                    pendingIntent);
        }
    }

    public static boolean isDueToday(){
        return isConsecutiveDay(ConfigManager.getInstance().getRetention(), CalendarUtils.todayDayNumber());
    }

    public static boolean isConsecutiveDay(int dayBase, int dayTarget){
        int delta = dayTarget - dayBase;
        // A stored day of zero or less means no day is stored, and the result is false. Otherwise
        // the result is true when the target is exactly the next day, or on a Monday (by the
        // current clock, not the target) when the two days differ. With base 100: target 101 is
        // true, target 103 is true only on a Monday, and target 100 is never true.
        return dayBase <= 0 ? false : 1 == delta || isMondayNow() && delta != 0 ;
    }

    public static boolean isDueAfter(long when){
        int lastDay = ConfigManager.getInstance().getRetention();
        if(lastDay <= 0){
            return false;
        }
        // A time of zero or less stands for now.
        int today = when > 0 ? CalendarUtils.dayNumberOf(when) : CalendarUtils.todayDayNumber();
        int delta = today - lastDay;
        // True only when the checked day is exactly one day after the stored day and the stored
        // day is a Sunday (DAY_OF_WEEK 1).
        return 1 == delta && 1 == CalendarUtils.calendarOfDayNumber(lastDay).get(Calendar.DAY_OF_WEEK);
    }

    /**
     * 当前是否在有效周期内
     */
    public static boolean isActiveWindow(){
        return isActiveAt(-1L);
    }

    public static boolean isActiveAt(long when){
        boolean isMonday = when > 0 ? isMonday(when) : isMondayNow();
        boolean afterNewWeek = isDueAfter(when);
        // On any day but Monday the window is open; on a Monday it is open only when isDueAfter
        // holds.
        return !isMonday || afterNewWeek;
    }

    public static boolean isMondayNow(){
        return Calendar.MONDAY == getDayOfWeek(System.currentTimeMillis());
    }

    public static boolean isMonday(long when){
        return Calendar.MONDAY == getDayOfWeek(when);
    }

    public static int getDayOfWeek(long when){
        // The zone is fixed at GMT+8, so the weekday does not follow the device's time zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8")); //获取东8区
        Date date = new Date(when);
        calendar.setTime(date); //设置时间
        return calendar.get(Calendar.DAY_OF_WEEK);
    }


    public static String formatDateKey(long when){
        return formatDate(when, "yyyy_MM_dd");
    }

    /**
     * Formats in the device's default zone and locale, not in GMT+8.
     */
    public static String formatDate(long when, String format){
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(when));
    }

}
