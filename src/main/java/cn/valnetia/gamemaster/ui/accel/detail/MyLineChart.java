/*
 * A LineChart with a single helper, refreshChart, that redraws the chart after its data changes.
 */
package cn.valnetia.gamemaster.ui.accel.detail;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;

/**
 * 加速详情页的延迟曲线图。
 */
public class MyLineChart extends LineChart {

    public MyLineChart(Context context) {
        super(context);
    }

    public MyLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 数据变化后重新计算并重绘
     */
    public void refreshChart() {
        // The axis ranges are recomputed from the data first, so the invalidate that follows draws
        // with the new ranges.
        notifyDataSetChanged();
        invalidate();
    }
}
