/*
 * Sends the acceleration count once per day by comparing CalendarUtils day numbers with the last
 * report day stored in ConfigManager. checkAndReport runs reportIfNewDay with
 * reportAccelerateQuantity as the action, and a DailyReportCallback can replace that action.
 * isReportNotNeeded is a separate retention check.
 */
package cn.valnetia.gamemaster.constants;

import android.content.Context;
import android.util.Log;

import cn.valnetia.gamemaster.data.ConfigManager;

import com.dalvolin.common.Logger;
import com.dalvolin.common.utils.CalendarUtils;

/**
 * 日报
 */
public class DailyReportHelper {

    /**
     * 检查是否到了新的一天，若是则上报日报数据（每天一次）
     */
    public static void checkAndReport(Context context) {
        reportIfNewDay(context, null);
    }

    interface DailyReportCallback {

        void onReport(Context context, int today);
    }

    static void reportIfNewDay(Context context, DailyReportCallback callback) {
        boolean debug = Logger.isDebugLoggable("DalvolinStat");
        int today = CalendarUtils.todayDayNumber();
        ConfigManager configManager = ConfigManager.getInstance();
        int lastDay = configManager.getDayOfSettingValueReport();
        // The do-while(false) lets the first-day case break out and still store today, while the
        // same-day case returns without writing.
        do {
            if (lastDay == today) {
                if (debug) {
                    Log.d("DalvolinStat", "Day equals, do not need report");
                }
                return;
            }
            if (lastDay <= 0) {
                if (debug) {
                    Log.d("DalvolinStat", "First day, do not report");
                }
                break;
            }
            if (callback == null) {
                reportAccelerateQuantity(context, today);
            } else {
                callback.onReport(context, today);
            }
        } while (false);
        // Today is stored only after the report, so each day number reports at most once.
        configManager.setDayOfSettingValueReport(today);
    }

    /** 判断:报活(保留天数)/加速次数是否需要上报 */
    public static boolean isReportNotNeeded() {
        int retention = ConfigManager.getInstance().getRetention();
        return retention <= 0 || retention == CalendarUtils.getInvalidDay();
    }

    /** 上报: 加速次数 */
    static void reportAccelerateQuantity(Context context, int today) {
        ConfigManager.AccelerateQuota accelerateQuota = ConfigManager.getInstance()
                .getAccelerateQuota();
        // A stored maxQuantity equal to today skips reporting and keeps the quota.
        if (accelerateQuota.maxQuantity == today) {
            return;
        }
        int quantity = accelerateQuota.dayQuantity;
        if (quantity <= 0) {
            return;
        }
        // Counts 1 to 10 are sent as they are and larger ones share a bucket; for example, 12
        // gives (10,∞]. The quota is then reset to zero for the next day.
        String label = quantity <= 10 ? Integer.toString(quantity) : "(10,∞]";
        StatReporter.reportEventWithLabel(context,
                StatReporter.StatEvent.GAME_ACCELERATE_QUANTITY,
                label);
        ConfigManager.getInstance().setAccelerateQuota(0, 0);
    }
}
