/*
 * Small working replacement for MPAndroidChart (com.github.mikephil.charting), which is not served here.
 * Only the members this app calls; it draws plainly what it is given.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency dependency;

    public YAxis(AxisDependency dependency) {
        this.dependency = dependency;
    }
}
