/*
 * Keeps unique non-null items in a list, locking the list itself for each change and for the
 * snapshot copy. Subclasses can then iterate a copy from snapshot() without holding the lock.
 */
package com.dalvolin.common;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * 线程安全的集合的骨架实现
 *
 * @param <T> 集合元素类型
 */
public abstract class SynchronizedSet<T> {

    /**
     * Subclasses that touch this list directly must synchronize on it to stay consistent with the
     * methods here.
     */
    protected final List<T> items;

    public SynchronizedSet() {
        this(4);
    }

    public SynchronizedSet(int itemCapacity) {
        items = new ArrayList<>(itemCapacity);
    }

    public boolean addItem(T item) {
        if (item != null) {
            synchronized (items) {
                // Duplicates are found with equals through contains, which is a linear scan.
                if (!items.contains(item)) {
                    return items.add(item);
                }
            }
        }
        return false;
    }

    public boolean removeItem(T item) {
        if (item != null) {
            synchronized (items) {
                return items.remove(item);
            }
        }
        return false;
    }

    public void clearItems() {
        synchronized (items) {
            items.clear();
        }
    }

    public boolean isEmpty() {
        // Reads without taking the lock.
        return items.isEmpty();
    }

    /**
     * 同步的取内部数组快照
     *
     * @return 列表。内部为空时返回null
     */
    @Nullable
    protected final List<T> snapshot() {
        synchronized (items) {
            if (!items.isEmpty()) {
                return new ArrayList<>(items);
            }
            return null;
        }
    }

}
