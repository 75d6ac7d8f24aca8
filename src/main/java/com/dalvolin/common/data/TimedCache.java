/*
 * Keeps key/value pairs for a fixed time, measured on the elapsed-realtime clock, in a small list
 * searched linearly. Each put first drops expired entries, then adds, replaces or, for a null
 * value, removes the entry for its key, so a key appears at most once. indexOf takes no lock and
 * relies on being called from the synchronized put.
 */
package com.dalvolin.common.data;

import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.dalvolin.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class TimedCache<K, V> {

    private class Entry2 {
        final K key;
        final V value;
        /**
         * Absolute deadline in elapsedRealtime milliseconds; with a ttl of 5000 set at time 1000
         * it is 6000, and a put at 6000 or later discards the entry.
         */
        private final long expireTime;

        private Entry2(K key, V value, long expireTime) {
            this.key = key;
            this.value = value;
            this.expireTime = expireTime;
        }
    }

    private final long ttlMillis;
    private final List<Entry2> entries = new ArrayList<Entry2>(4);


    public TimedCache(long ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

    private static long now() {
        // This clock never jumps with wall-clock changes, so expiry is unaffected when the user
        // sets the time.
        return SystemClock.elapsedRealtime();
    }

    public synchronized void put(@Nullable K key, @Nullable V value) {
        long time = now();
        // Walking backwards keeps removals from shifting indices not yet visited.
        for (int i = entries.size() - 1; i >= 0; --i) {
            if (entries.get(i).expireTime <= time) {
                entries.remove(i);
            }
        }
        Entry2 entry = null;
        if (value != null) {
            entry = new Entry2(key, value, time + ttlMillis);
        }
        // Replacing an existing key also restarts its lifetime.
        int idx = indexOf(key);
        if (idx < 0) {
            if (value != null) {
                entries.add(entry);
            }
            return;
        }
        if (value == null) {
            entries.remove(idx);
        } else {
            entries.set(idx, entry);
        }
    }

    private int indexOf(@Nullable K key) {
        for (int i = entries.size() - 1; i >= 0; --i) {
            if (Utils.safeEquals(key, entries.get(i).key)) {
                return i;
            }
        }
        return -1;
    }
}
