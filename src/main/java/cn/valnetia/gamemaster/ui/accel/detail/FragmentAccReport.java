/*
 * Builds a styled MPAndroidChart line data set for one series of delay samples, either before or
 * after acceleration; the class holds no state and cannot be instantiated.
 */
package cn.valnetia.gamemaster.ui.accel.detail;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import cn.valnetia.gamemaster.R;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * 加速报告曲线的样式，与报告页（ActivityAccReport）的曲线一致。
 */
public class FragmentAccReport {

    private FragmentAccReport() {
    }

    /**
     * 由延迟列表生成一条曲线：x 为样本序号，y 为延迟。
     *
     * @param isBefore true 为加速前的曲线，false 为加速后的曲线
     */
    public static ILineDataSet createDataSet(Context context, ArrayList<Integer> delayValues, boolean isBefore) {
        // Each sample becomes an entry at its list position: delays [30, 45, 40] give the points
        // (0,30), (1,45) and (2,40).
        List<Entry> values = new ArrayList<>();
        int index = 0;
        for (Integer delay : delayValues) {
            values.add(new Entry(index, delay));
            index++;
        }
        // The label tells the two series apart. Values, circles and highlighting are turned off so
        // that only the smoothed, filled curve shows.
        LineDataSet set = new LineDataSet(values, isBefore ? "beforeDelay" : "afterDelay");
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set.setDrawCircles(false);
        set.setDrawFilled(true);
        set.setDrawValues(false);
        set.setHighlightEnabled(false);
        set.setFillAlpha(50);
        set.setDrawHorizontalHighlightIndicator(false);
        // Without a context, the set keeps the library's default colour and fill.
        if (context != null) {
            if (isBefore) {
                set.setColor(ContextCompat.getColor(context, R.color.befor_delay_line_color));
                set.setFillDrawable(ContextCompat.getDrawable(context, R.drawable.befor_delay_gradient_color));
            } else {
                set.setColor(ContextCompat.getColor(context, R.color.after_delay_line_color));
                set.setFillDrawable(ContextCompat.getDrawable(context, R.drawable.after_delay_gradient_color));
            }
        }
        return set;
    }
}
