/*
 * Small working replacement for MPAndroidChart (com.github.mikephil.charting), which is not served here.
 * Only the members this app calls; it draws plainly what it is given.
 */
package com.github.mikephil.charting.components;

/**
 * Holds only the inherited switch and text colour, while MPAndroidChart's Legend also takes
 * position, form and entry settings.
 */
public class Legend extends ComponentBase {
}
