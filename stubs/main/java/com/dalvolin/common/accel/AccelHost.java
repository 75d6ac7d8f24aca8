/*
 * Stand-in for AccelHost of the maker's native accelerator SDK (not rebuilt): the engine side that an
 * AccelListener is attached to. Only AccelEngine implements it here.
 */
package com.dalvolin.common.accel;

/**
 * The engine that owns an {@link AccelListener} and calls it back.
 */
public interface AccelHost {
}
