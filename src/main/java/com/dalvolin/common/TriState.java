/*
 * Three-valued flag; each state carries a fixed integer id of -1, 0 or 1.
 */
package com.dalvolin.common;

public enum TriState {
    UNKNOWN(-1),
    OFF(0),
    ON(1);

    private final int id;

    TriState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
