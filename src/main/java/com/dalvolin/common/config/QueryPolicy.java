/*
 * Exposes one volatile, process-wide flag through shouldQueryImmediately; it starts false and the
 * class has no method that writes it.
 */
package com.dalvolin.common.config;

/**
 * When a game stops, its accel effect is built later on the effect handler's thread (which sees the
 * updated elapsed time) unless immediate querying is on. Nothing in this version turns it on.
 */
public class QueryPolicy {

    private static volatile boolean queryImmediately = false;

    public static boolean shouldQueryImmediately() {
        return queryImmediately;
    }
}
