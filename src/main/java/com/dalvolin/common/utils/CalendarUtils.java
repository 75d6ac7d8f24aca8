/*
 * Converts between epoch milliseconds and day numbers counted in the fixed UTC+8 zone, and gives
 * Calendar views in that zone.
 */
package com.dalvolin.common.utils;

import android.support.annotation.NonNull;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 日序号：自 1970-01-01 起的天数，按东八区（GMT+8）划分日期。
 */
public class CalendarUtils {

    /** 东八区 */
    public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("GMT+08:00");

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static final int INVALID_DAY = -1;

    /** 表示“没有日期”的日序号 */
    public static int getInvalidDay() {
        return INVALID_DAY;
    }

    /** 今天的日序号 */
    public static int todayDayNumber() {
        return dayNumberOf(System.currentTimeMillis());
    }

    /** 该时刻所在日的日序号 */
    public static int dayNumberOf(long millis) {
        // Example: epoch plus 57600000 ms (16:00 UTC) plus the 28800000 ms offset is 86400000,
        // which is day 1.
        long local = millis + TIME_ZONE.getOffset(millis);
        // floor puts times before the epoch on the earlier day: a local time of -1 ms gives day
        // -1, not 0.
        return (int) Math.floor((double) local / DAY_MILLIS);
    }

    public static int dayNumberOf(@NonNull Calendar calendar) {
        return dayNumberOf(calendar.getTimeInMillis());
    }

    /** 该日 0 点（东八区）的 Calendar */
    @NonNull
    public static Calendar calendarOfDayNumber(int dayNumber) {
        Calendar calendar = Calendar.getInstance(TIME_ZONE);
        calendar.clear();
        // This is the inverse of dayNumberOf: day 1 gives 86400000 - 28800000 = 57600000, which is
        // 0:00 at UTC+8. DAY_MILLIS is a long, so the product cannot overflow int.
        calendar.setTimeInMillis(dayNumber * DAY_MILLIS - TIME_ZONE.getRawOffset());
        return calendar;
    }

    /** 该时刻的 Calendar（东八区） */
    @NonNull
    public static Calendar calendarFromMillis(long millis) {
        Calendar calendar = Calendar.getInstance(TIME_ZONE);
        calendar.setTimeInMillis(millis);
        return calendar;
    }
}
