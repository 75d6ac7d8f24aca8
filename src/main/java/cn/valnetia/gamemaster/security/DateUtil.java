package cn.valnetia.gamemaster.security;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.dalvolin.common.util.DalvolinCommonUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

    /**
     * 把指定格式的时间字符串转为时间戳
     *
     * @param dateStr 时间字符串
     * @param formatterStr 时间字符串的格式
     * @return 转化失败则返回 0
     */
    public static long parseTime(@NonNull String dateStr, @NonNull String formatterStr) {
        // 0 is returned on ParseException, so callers cannot tell a failure from an input that
        // parses to the epoch.
        long result = 0L;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(formatterStr);
            // Parsing is pinned to GMT+8 regardless of the device time zone, so one string always
            // gives one timestamp.
            formatter.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            Date date = formatter.parse(dateStr);
            result = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return  result;
    }

    /**
     * 把时间戳转为 Calendar
     *
     * @param value 时间戳，单位：毫秒
     * @return Calendar
     */
    public static Calendar calendarOf(long value) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(value);
        return c;
    }

    /**
     * 把时间戳转为字符串
     *
     * @param value     时间戳，单位：毫秒
     * @param formatter 有效的日期格式化字符串
     * @return 转化结果
     * @throws NullPointerException     如果 value 或 formatter 为 null
     * @throws IllegalArgumentException 如果 formatter 无效
     */
    public static String formatTime(Long value, String formatter) {
        // Formats in the device's default time zone, unlike parseTime and formatDateOffset, which
        // use GMT+8.
        SimpleDateFormat sdf = new SimpleDateFormat(formatter);
        Date d = new Date(value);
        return sdf.format(d);
    }

    /**
     * 把时间戳转为字符串，如果 formatter 无效则返回指定的默认值
     *
     * @param value     时间戳，单位：毫秒
     * @param formatter 有效的日期格式化字符串
     * @param def       不能为 null
     * @throws NullPointerException 如果 value 为 null
     */
    public static String formatTimeOrDefault(Long value, @NonNull String formatter, @NonNull String def) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(formatter);
            Date d = new Date(value);
            return sdf.format(d);
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    /**
     * Day-of-year restarts at 1 in a new year, so the year length is added back first. Example:
     * day 364 and next year's day 1 give 1 + 365 - 364 = 2. Both 365 and 366 are tried without
     * checking which year is a leap year.
     */
    private static boolean isNextDayAcrossYear(long beforeTime, long afterTime, int beforeDate, int afterDate) {
        int lastYear = calendarOf(beforeTime).get(Calendar.YEAR);
        int currentYear = calendarOf(afterTime).get(Calendar.YEAR);
        if (currentYear - lastYear == 1) {
            return afterDate + 365 - beforeDate == 2 || afterDate + 366 - beforeDate == 2;
        } else {
            return false;
        }
    }

    private static int getCalendarField(long time, int field) {
        Calendar beforeCal = Calendar.getInstance();
        beforeCal.setTimeInMillis(time);
        return beforeCal.get(field);
    }

    /**
     * 判断两个时间在年内的天数是否相差 2（考虑跨年的情况）
     *
     * @param beforeTimeInMillis  前一个时间对应的毫秒数
     * @param afterTimeInMillis   后一个时间对应的毫秒数
     * @return 相差 2 天则返回 true
     */
    public static boolean isNextDay(long beforeTimeInMillis, long afterTimeInMillis) {
        // True only when the day-of-year values differ by exactly 2, e.g. day 10 and day 12; days
        // 10 and 11 give false.
        int daysOfYear1 = getCalendarField(beforeTimeInMillis, Calendar.DAY_OF_YEAR);
        int daysOfYear2 = getCalendarField(afterTimeInMillis, Calendar.DAY_OF_YEAR);
        return daysOfYear2 - daysOfYear1 == 2 ||
                isNextDayAcrossYear(beforeTimeInMillis, afterTimeInMillis, daysOfYear1, daysOfYear2);
    }

    /**
     * 按指定格式格式化基于当前日期偏移若干天后的时间（GMT+8）
     *
     * @param dayOffset 基于当前天的偏移，单位为天
     * @param fmt       {@link SimpleDateFormat} 的格式串
     * @return 格式化后的字符串
     */
    public static String formatDateOffset(int dayOffset, @NonNull String fmt) {
        TimeZone tz = TimeZone.getTimeZone("GMT+8:00");
        SimpleDateFormat formatter = new SimpleDateFormat(fmt);
        formatter.setTimeZone(tz);
        Calendar calendar = Calendar.getInstance();
        // The offset is applied in the device calendar and may be negative; month and year
        // rollover are handled by Calendar.
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        Date date = calendar.getTime();
        return formatter.format(date);
    }

    /**
     * 获取唯一Id的String形式
     *
     * @return an instance of {@link String}
     */
    public static String getIdString() {
        return "" + DalvolinCommonUtils.getId();
    }

    /**
     * 把秒数格式化为人类易读的时间长度
     * <p>
     * (a): 当小时数>0时，返回格式形如 : 00:00:00；<p/>
     * (b): 当小时数==0时，返回格式形如 : 00:00
     *
     * @param seconds 以秒为单位的时长
     * @return 格式化后的字符串
     */
    public static String formatDuration(@IntRange(from = 0) int seconds) {
        // Example: 3725 s gives 1 h 2 min 5 s, so "01:02:05"; 125 s gives "02:05". Hours are not
        // capped, so 360000 s gives "100:00:00".
        int hour = seconds / 3600;
        int minute = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hour > 0) {
            return String.format("%02d:%02d:%02d", hour, minute, seconds);
        } else {
            return String.format("%02d:%02d", minute, seconds);
        }
    }

    /**
     * 尝试获取当前时间所属整点
     * @return  单位为秒；解析失败时返回当前时间
     */
    public static long getHourStartSeconds(){
        long time = System.currentTimeMillis();
        String formatTime = formatTimeOrDefault(time, "yyyyMMddHH", String.format("%s", time));
        try {
            Date date = new SimpleDateFormat("yyyyMMddHH").parse(formatTime);
            // Every null or failed parse falls back to the current time in whole seconds.
            if (null == date) {
                return (time / 1000);
            } else {
                return (date.getTime() / 1000);
            }
        } catch (ParseException e) {
            return (time / 1000);
        }
    }

    /**
     * 基于原始时间戳，加上指定天数后的时间戳
     *
     * @param raw  原始毫秒时间戳
     * @param days 天数
     * @return 对应的毫秒时间戳
     */
    public static long addDays(long raw, int days) {
        // 24L forces long arithmetic: 30 days is 2,592,000,000 ms, which is past
        // Integer.MAX_VALUE. Each day counts as exactly 24 hours.
        return raw + (days * 24L * 60 * 60 * 1000);
    }
}
