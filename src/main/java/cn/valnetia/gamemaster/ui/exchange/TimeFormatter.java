/*
 * Formats millisecond timestamps as text with one shared SimpleDateFormat, whose pattern is read
 * once from a string resource when the class loads.
 */
package cn.valnetia.gamemaster.ui.exchange;

import android.annotation.SuppressLint;

import cn.valnetia.gamemaster.R;
import cn.valnetia.gamemaster.ui.image.UiUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 格式化时间为文本。
 */
class TimeFormatter {
    /**
     * This single instance is shared by all callers and is not synchronized, so formatTime calls
     * should stay on one thread.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat formatter = new SimpleDateFormat(UiUtils.getStringRes(null, R.string.time_range_mask));

    static String formatTime(long timestamp){
        return formatter.format(new Date(timestamp));
    }
}
