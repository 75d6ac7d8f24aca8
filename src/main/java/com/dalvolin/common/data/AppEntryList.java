/*
 * Wraps a list of AppEntry values so they can be counted and iterated in the order they were
 * given.
 */
package com.dalvolin.common.data;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 应用条目列表
 */
public class AppEntryList implements Iterable<AppEntry> {

    @NonNull
    private final List<AppEntry> entries;

    public AppEntryList(@NonNull List<AppEntry> entries) {
        // Copies the list, so later changes to the caller's list do not affect this one.
        this.entries = new ArrayList<>(entries);
    }

    public int count() {
        return entries.size();
    }

    @NonNull
    @Override
    public Iterator<AppEntry> iterator() {
        return entries.iterator();
    }
}
