/*
 * Tests CalendarUtils' day numbering in GMT+8. Day boundaries are checked around the epoch, then a
 * round trip runs from an instant to its day number, to the calendar of that day's start and back
 * again.
 */
package com.dalvolin.common.utils;

import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

public class CalendarUtilsTest {

    private static final long HOUR = 60 * 60 * 1000L;

    @Test
    public void daysChangeAtMidnightInGmtPlus8() {
        // 1970-01-01 16:00 UTC is midnight of 1970-01-02 in GMT+8.
        assertEquals(0, CalendarUtils.dayNumberOf(16 * HOUR - 1));
        assertEquals(1, CalendarUtils.dayNumberOf(16 * HOUR));
        // Before the epoch in GMT+8 the day number is negative.
        assertEquals(-1, CalendarUtils.dayNumberOf(-8 * HOUR - 1));

        // Any instant will do: its day's start must map back to the same day, one millisecond
        // earlier must fall on the day before, and the start hour must be 0.
        long millis = 1700000000000L;
        int day = CalendarUtils.dayNumberOf(millis);
        Calendar start = CalendarUtils.calendarOfDayNumber(day);
        assertEquals(day, CalendarUtils.dayNumberOf(start));
        assertEquals(day - 1, CalendarUtils.dayNumberOf(start.getTimeInMillis() - 1));
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(day, CalendarUtils.dayNumberOf(CalendarUtils.calendarFromMillis(millis)));
    }
}
