/*
 * Formats chart axis labels as a whole number followed by a localized time unit, or leaves them
 * blank.
 */
package cn.valnetia.gamemaster.ui.accel.detail;

import android.app.Activity;

import cn.valnetia.gamemaster.R;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * @file：TimeUnitAxisFormatter
 * <br/>详述：加速详情坐标轴单位
 */
public class TimeUnitAxisFormatter extends ValueFormatter {
    private boolean withUnit;
    private Activity activity;

    public TimeUnitAxisFormatter(boolean withUnit, Activity activity) {
        this.withUnit = withUnit;
        this.activity = activity;
    }

    @Override
    public String getAxisLabel(float value, AxisBase axis) {
        if (withUnit) {
            // The cast truncates toward zero, so 12.7 becomes "12" plus the unit string; without
            // an activity only the number is shown.
            return String.format("%d%s", (int)value, activity != null ? activity.getResources().getString(R.string.text_time_unit) : "");
        }
        return "";
    }
}
