/*
 * Small working replacement for MPAndroidChart (com.github.mikephil.charting), which is not served here.
 * Only the members this app calls; it draws plainly the lines, axes and limit lines it is given.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
    private LineData data;
    private Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private String noDataText = "No chart data available.";
    private boolean drawBorders;
    private float visibleXRange = Float.MAX_VALUE;
    private float lowestVisibleX = Float.NaN;
    private float animationPhase = 1f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return data;
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (data != null) {
            data.notifyDataChanged();
        }
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    /**
     * Does nothing in this stub, unlike MPAndroidChart, which then fills the plot area with its
     * grid background color.
     */
    public void setDrawGridBackground(boolean enabled) {
    }

    /**
     * This setter and those down to setPinchZoom are ignored here, as this view handles no touch
     * at all; in MPAndroidChart they switch dragging, scaling and zoom gestures on or off.
     */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    /** Shows at most this many x units at once. */
    public void setVisibleXRangeMaximum(float range) {
        visibleXRange = range;
    }

    /** Scrolls so that the given x is the left edge of the visible range, as far as the data reaches. */
    public void moveViewToX(float x) {
        lowestVisibleX = x;
        invalidate();
    }

    /** Reveals the lines from left to right. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animationPhase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft() + 60f;
        float right = getWidth() - getPaddingRight() - 60f;
        float top = getPaddingTop() + 20f;
        float bottom = getHeight() - getPaddingBottom() - 20f;
        if (data == null || data.getEntryCount() == 0) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(36f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float minX = data.getXMin();
        float maxX = data.getXMax();
        if (visibleXRange != Float.MAX_VALUE) {
            if (!Float.isNaN(lowestVisibleX)) {
                // as MPAndroidChart's view port does, a move stops where the data ends
                minX = Math.max(minX, Math.min(lowestVisibleX, maxX - visibleXRange));
            } else {
                minX = Math.max(minX, maxX - visibleXRange);
            }
            maxX = Math.min(maxX, minX + visibleXRange);
        }
        if (maxX <= minX) {
            maxX = minX + 1f;
        }
        // Both y axes share one range, from the left axis unless only the right one is enabled,
        // and every set is plotted against it, whereas MPAndroidChart scales each set by the axis
        // it depends on.
        YAxis yAxis = axisLeft.isEnabled() || !axisRight.isEnabled() ? axisLeft : axisRight;
        float[] yRange = yAxis.getRange(Math.min(0f, data.getYMin()), data.getYMax());
        // room for the left labels, as wide as the top one
        paint.setTextSize(24f);
        left = Math.max(left, getPaddingLeft() + 16f + paint.measureText(axisLeft.getFormattedLabel(yRange[1])));
        drawAxis(canvas, axisLeft, yRange, left, right, top, bottom, true);
        drawAxis(canvas, axisRight, yRange, left, right, top, bottom, false);
        // Only the x axis line is drawn, with no x labels or x grid lines, and the description and
        // legend are never drawn, unlike MPAndroidChart.
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(xAxis.getGridColor());
            canvas.drawLine(left, bottom, right, bottom, paint);
        }
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(left, top, right, bottom, paint);
        }
        float limitX = minX + (maxX - minX) * animationPhase;
        for (ILineDataSet set : data.getDataSets()) {
            LineDataSet lineSet = set instanceof LineDataSet ? (LineDataSet) set : null;
            path.reset();
            boolean first = true;
            float lastPx = left;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (e.getX() < minX || e.getX() > limitX) {
                    continue;
                }
                float px = left + (e.getX() - minX) / (maxX - minX) * (right - left);
                float py = bottom - (e.getY() - yRange[0]) / (yRange[1] - yRange[0]) * (bottom - top);
                if (first) {
                    path.moveTo(px, py);
                    first = false;
                } else {
                    path.lineTo(px, py);
                }
                lastPx = px;
            }
            if (first) {
                continue;
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(null);
            paint.setColor(lineSet != null ? lineSet.getColor() : Color.BLUE);
            paint.setStrokeWidth(lineSet != null ? lineSet.getLineWidth() * 2f : 2f);
            canvas.drawPath(path, paint);
            if (lineSet != null && lineSet.isDrawFilled()) {
                path.lineTo(lastPx, bottom);
                path.lineTo(left, bottom);
                path.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(lineSet.getFillAlpha());
                canvas.drawPath(path, paint);
                paint.setAlpha(255);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1f);
    }

    private void drawAxis(Canvas canvas, YAxis axis, float[] range, float left, float right, float top,
                          float bottom, boolean labelsLeft) {
        if (!axis.isEnabled()) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        int count = axis.getLabelCount();
        for (int i = 0; i < count; i++) {
            float value = range[0] + (range[1] - range[0]) * i / (count - 1);
            float y = bottom - (value - range[0]) / (range[1] - range[0]) * (bottom - top);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(axis.getGridColor());
                paint.setPathEffect(axis.getGridDashPathEffect());
                canvas.drawLine(left, y, right, y, paint);
                paint.setPathEffect(null);
            }
            if (axis.isDrawLabelsEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(axis.getTextColor());
                paint.setTextSize(24f);
                paint.setTextAlign(labelsLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
                canvas.drawText(axis.getFormattedLabel(value), labelsLeft ? left - 8f : right + 8f, y + 8f, paint);
                paint.setStyle(Paint.Style.STROKE);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(axis.getGridColor());
            canvas.drawLine(labelsLeft ? left : right, top, labelsLeft ? left : right, bottom, paint);
        }
        for (LimitLine line : axis.getLimitLines()) {
            float y = bottom - (line.getLimit() - range[0]) / (range[1] - range[0]) * (bottom - top);
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(line.getLineWidth());
            paint.setPathEffect(line.getDashPathEffect());
            canvas.drawLine(left, y, right, y, paint);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(line.getTextColor());
            paint.setTextSize(24f);
            paint.setTextAlign(Paint.Align.LEFT);
            boolean below = line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_BOTTOM
                    || line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_BOTTOM;
            // Every limit line label starts at the left edge and only its top or bottom position
            // is honoured, while MPAndroidChart puts RIGHT_TOP and RIGHT_BOTTOM labels at the
            // right edge.
            canvas.drawText(line.getLabel(), left + 4f, below ? y + 28f : y - 8f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1f);
        }
    }
}
