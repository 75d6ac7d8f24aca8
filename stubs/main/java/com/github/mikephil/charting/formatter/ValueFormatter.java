/*
 * Small working replacement for MPAndroidChart (com.github.mikephil.charting), which is not served here.
 * Only the members this app calls; it draws plainly what it is given.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public abstract class ValueFormatter {
    /**
     * Truncates to an int here, so 2.7 gives "2", while MPAndroidChart returns
     * String.valueOf(value), which gives "2.7".
     */
    public String getAxisLabel(float value, AxisBase axis) {
        return String.valueOf((int) value);
    }
}
