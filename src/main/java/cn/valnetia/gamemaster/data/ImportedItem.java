/*
 * Turns one PointsChangeRecord into a display row. The timestamp string is parsed into epoch
 * milliseconds, and a Calendar supplied by the caller turns those into year, month and day fields.
 * A missing or unreadable timestamp leaves id and all date fields at 0.
 */
package cn.valnetia.gamemaster.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.valnetia.gamemaster.bean.PointsChangeRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 积分历史列表的一行：一次积分变动
 */
public class ImportedItem {
    /** 变动时间（毫秒），也是加载下一页时的 before 参数；无法解析时为 0 */
    public final long id;
    /** 变动说明 */
    public final String title;
    /** 变动的积分（可为负） */
    public final long score;
    /** 月（1-12），与 total 一起显示为 "月/日"；时间未知时为 0 */
    public final int current;
    /** 日 */
    public final int total;
    /** 年；时间未知时为 0 */
    public final int year;

    /**
     * @param calendar used as scratch for the date fields; its time is overwritten
     */
    public ImportedItem(Context context, @NonNull PointsChangeRecord record, @NonNull Calendar calendar) {
        this.title = record.getChangeInfo();
        this.score = record.getPoints();
        this.id = parseTime(record.getTimestamp());
        // Only a positive time fills the date fields; a parsed time at or before the epoch is
        // handled as unknown.
        if (id > 0) {
            calendar.setTimeInMillis(id);
            this.year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so January gives 1 here.
            this.current = calendar.get(Calendar.MONTH) + 1;
            this.total = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            this.year = 0;
            this.current = 0;
            this.total = 0;
        }
    }

    /**
     * The timestamp is epoch milliseconds, or a "yyyy-MM-dd HH:mm:ss" local time; anything else
     * gives 0.
     */
    private static long parseTime(String timestamp) {
        if (TextUtils.isEmpty(timestamp)) {
            return 0;
        }
        try {
            // Numbers are tried first: "12345" becomes 12345 milliseconds directly, without date
            // parsing.
            return Long.parseLong(timestamp.trim());
        } catch (NumberFormatException e) {
            try {
                // A new formatter per call, since SimpleDateFormat keeps state while parsing;
                // Locale.US fixes the digits, and the time zone is the device default.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(timestamp.trim());
                return date == null ? 0 : date.getTime();
            } catch (ParseException pe) {
                return 0;
            }
        }
    }
}
